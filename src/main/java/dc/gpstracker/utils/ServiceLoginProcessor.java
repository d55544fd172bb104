/*
 * Runs a background re-login chain: it connects a Google API client (the one supplied or one it
 * builds), signs the user in silently, reuses a recent cached license or starts a fresh license
 * check, then posts license, device and token values to the server. Control passes through
 * callbacks: onConnected leads to isLoggedIn, then googleLoginSuccess, then loginToServer either
 * directly or through licenseCheckerCallback. A failing step reports its ERROR_ code to the
 * ServiceLoginResponse when one was given. A successful reply stores the session and the returned
 * ids.
 */
package dc.gpstracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import dc.gpstracker.R;
import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.items.AppUser;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.network.NetRequests;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class ServiceLoginProcessor
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private String TAG = getClass().getName();
    /**
     * Error codes passed to ServiceLoginResponse.onFail; each one names the step of the chain that
     * stopped.
     */
    public static final int ERROR_GOOGLE_CONNECTION_SUSPENDED = 0;
    public static final int ERROR_GOOGLE_CONNECTION_FAILED = 1;
    public static final int ERROR_GOOGLE_API_NULL = 2;
    public static final int ERROR_LICENSE_FAILED = 3;
    public static final int ERROR_LOGIN_TO_SERVER_FAILED = 4;
    public static final int ERROR_NETWORK_CONNECTION_FAILED = 5;

    private Context context;
    private AppUser appUser = new AppUser();
    private ServiceLoginResponse serviceLoginResponse = null;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True only when setupGoogleClient built the client, so googleLoginSuccess disconnects only a
     * client this object created and leaves a supplied one connected.
     */
    private boolean ownClient = false;
    /**
     * Receives the result of the fresh license check started in googleLoginSuccess: a licensed app
     * goes on to the server login, and any license error code is reported as ERROR_LICENSE_FAILED.
     */
    LicenseUtilityResponseListener licenseCheckerCallback = new LicenseUtilityResponseListener()
    {
        @Override
        public void onAppLicensed()
        {
            loginToServer();
        }

        @Override
        public void onLicenseFail(int ERROR_CODE)
        {
            if(serviceLoginResponse != null)
            {
                serviceLoginResponse.onFail(ERROR_LICENSE_FAILED);
            }
        }
    };

    public interface ServiceLoginResponse
    {
        void onSuccess();

        void onFail(int ERROR_CODE);
    }

    /**
     * The constructor starts the whole chain, so with an already connected client the sign-in and
     * license steps can run before the constructor returns.
     */
    public ServiceLoginProcessor(Context context, GoogleApiClient mGoogleApiClient,
                                 ServiceLoginResponse serviceLoginResponse)
    {
        Log.d(TAG, "ServiceLoginProcessor: Reloging to server from service");
        this.context = context;
        this.mGoogleApiClient = mGoogleApiClient;
        this.serviceLoginResponse = serviceLoginResponse;
        setupGoogleClient();
    }

    /**
     * Sets Up Google Signing
     */
    private void setupGoogleClient()
    {
        if(mGoogleApiClient == null)
        {
            ownClient = true;
            // This object is both the connection and the failure listener, and the client carries
            // the sign-in and location APIs.
            mGoogleApiClient = new GoogleApiClient.Builder(context, this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, getGoogleSignInOption())
                    .addApi(LocationServices.API)
                    .build();
        }
        // A client that is not connected yet calls onConnected here once this processor listens to
        // it (a supplied client may have been built with other callbacks), so calling isLoggedIn
        // here too would run the chain twice. Only an idle client is connected.
        if(!mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.registerConnectionCallbacks(this);
            if(!mGoogleApiClient.isConnecting())
            {
                mGoogleApiClient.connect();
            }
        }
        else
        {
            isLoggedIn();
        }
    }

    /**
     * @return GoogleSignInOptions
     */
    public GoogleSignInOptions getGoogleSignInOption()
    {
        // Asking for an ID token with the web_auth_key string gives the sign-in result a token
        // meant for the server side.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(context.getString(R.string.web_auth_key))
                .build();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        // A later reconnect of a supplied client must not run the chain again.
        mGoogleApiClient.unregisterConnectionCallbacks(this);
        isLoggedIn();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // A suspension is only reported; the processor does not reconnect or resume the chain.
        if(serviceLoginResponse != null)
        {
            serviceLoginResponse.onFail(ERROR_GOOGLE_CONNECTION_SUSPENDED);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        if(serviceLoginResponse != null)
        {
            serviceLoginResponse.onFail(ERROR_GOOGLE_CONNECTION_FAILED);
        }
    }

    /**
     * Checks if User is LoggedIn with google or not
     */
    public void isLoggedIn()
    {
        // Also reached from onConnected; a client that is missing or no longer connected gets the
        // same ERROR_GOOGLE_API_NULL code.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            OptionalPendingResult<GoogleSignInResult> result = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if(result.isDone())
            {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                setAppUser(result.get());
                googleLoginSuccess();
            }
            else
            {
                // If the user has not previously signed in on this device or the sign-in has expired,
                // this asynchronous branch will attempt to sign in the user silently.  Cross-device
                // single sign-on will occur in this branch.
                result.setResultCallback(new ResultCallback<GoogleSignInResult>()
                {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult googleSignInResult)
                    {
                        setAppUser(googleSignInResult);
                        googleLoginSuccess();
                    }
                });
            }
        }
        else
        {
            if(serviceLoginResponse != null)
            {
                serviceLoginResponse.onFail(ERROR_GOOGLE_API_NULL);
            }
        }
    }

    private void googleLoginSuccess()
    {
        // The sign-in is done with the Google client, so one built here is released.
        if(ownClient)
        {
            mGoogleApiClient.disconnect();
        }
        LicenseCacher licenseCacher = new LicenseCacher(context);
        LicenseInfo licenseInfo = licenseCacher.getLicense();
        // One hour in milliseconds, the greatest age at which a cached license is reused.
        long time_limit = 60 * 60 * 1000;

        /*
         * If arguments are not null and is not empty then check if license is fine
         */
        if(licenseInfo != null && !licenseInfo.getSignature().isEmpty() && !licenseInfo.getSignedData().isEmpty()
                && licenseInfo.getServerResponse() == 0 &&
                SystemClock.elapsedRealtime() - licenseInfo.getTime() >= 0 &&
                SystemClock.elapsedRealtime() - licenseInfo.getTime() <= time_limit)
        {
            loginToServer();
        }
                /* otherwise check the license again */
        else
        {
            // The licensing utility gets a random int from 0 to 9998 and reports back through
            // licenseCheckerCallback.
            ServiceLicensingUtility licensingUtility = new ServiceLicensingUtility(context,
                    (new Random()).nextInt(9999));
            licensingUtility.setLicenseUtilityResponseListener(licenseCheckerCallback);
            licensingUtility.checkLicensing();
        }
    }

    /**
     * Sets up app user
     *
     * @param result Result of google user
     */
    private void setAppUser(GoogleSignInResult result)
    {
        // A null result gives an empty AppUser instead of null, so loginToServer can still call
        // appUser.getIdToken.
        if(result == null)
        {
            appUser = new AppUser();
        }
        else
        {
            appUser = new AppUser().createFromGoogleSignInResult(result);
        }
    }

    private void loginToServer()
    {
        LicenseCacher licenseCacher = new LicenseCacher(context);
        // Read again because this method is also reached from licenseCheckerCallback, which holds
        // no license object. A non-null cached license is required here, since its fields are read
        // at once.
        LicenseInfo licenseInfo = licenseCacher.getLicense();
        /*
         * Login to server , if already licensed
         */
        Map<String, String> data = new HashMap<>();
        data.put("res", licenseInfo.getSignedData());
        data.put("sig", licenseInfo.getSignature());
        data.put("hid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("man", Build.MANUFACTURER);
        // Removes the manufacturer text from the model name. For example, manufacturer "Acme" and
        // model "Acme X1" give " X1", with the leading space kept.
        data.put("mod", Build.MODEL.replace(Build.MANUFACTURER, ""));
        data.put("app", "1.1.6");
        data.put("glk", appUser.getIdToken());
        // Firebase is initialized before the instance id token is read. getToken can return null
        // when no token has been issued yet, and that null is then sent as the value.
        FirebaseApp.initializeApp(context);
        data.put("ggk", FirebaseInstanceId.getInstance().getToken());

        /*
         * Make Request to login
         */
        NetRequests netRequests = new NetRequests(context);
        netRequests.customRequest("https://api-server.example/register.php", data, new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        JSONObject jsonObject = NetRequests.responseToJson(response);
                        // The session is saved before ok is checked, so a reply without ok equal
                        // to 1 still overwrites the stored session, with an empty string when
                        // "ses" is absent.
                        String session = jsonObject.optString("ses", "");
                        SessionCacher sessionCacher = new SessionCacher(context);
                        sessionCacher.saveSession(session);
                        int ok = jsonObject.optInt("ok", 0);
                        // With ok equal to 1, aid and did are stored (0 when absent) and
                        // service_login_counter is reset to 0 with a synchronous commit before
                        // onSuccess. Code reading app_shared_prefs, such as SharedAppPreferences,
                        // therefore sees the new values by the time the callback runs. Nothing is
                        // stored when no listener was given.
                        if(ok == 1 && serviceLoginResponse != null)
                        {
                            SharedPreferences sharedPreferences = context.getSharedPreferences(
                                    "app_shared_prefs", Context.MODE_PRIVATE);
                            sharedPreferences.edit()
                                             .putInt("aid",
                                                     jsonObject.optInt("aid", 0))
                                             .putInt("did",
                                                     jsonObject.optInt("did", 0))
                                             .putInt("service_login_counter", 0)
                                             .commit();

                            serviceLoginResponse.onSuccess();
                        }
                        else if(ok != 1 && serviceLoginResponse != null)
                        {
                            serviceLoginResponse.onFail(ERROR_LOGIN_TO_SERVER_FAILED);
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Every Volley error, including an HTTP error status from the server, is
                        // reported as ERROR_NETWORK_CONNECTION_FAILED.
                        if(serviceLoginResponse != null)
                        {
                            serviceLoginResponse.onFail(ERROR_NETWORK_CONNECTION_FAILED);
                        }
                    }
                }, Request.Method.POST);
    }

}
