/*
 * Sends a server request through NetRequests and recovers once when the JSON reply reports a
 * token, session or login error. Recovery is a chain of callbacks: setupGoogleClient gets or
 * builds a GoogleApiClient, startLoginProcess runs a silent Google sign-in, googleLoginSuccess
 * reuses a cached license or runs a fresh license check, and loginToServer registers with the
 * server and stores the new session. makeRequest then repeats the original call with that session
 * added to data. The reloged flag, set by the register reply, allows only one relogin per manager.
 * Failures along the chain end in showErrorToast, which needs the context to be a MainActivity.
 */
package dc.gpstracker.network;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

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
import com.google.firebase.iid.FirebaseInstanceId;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.items.AppUser;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.utils.FragmentChanger;
import dc.gpstracker.utils.LicenseUtilityResponseListener;
import dc.gpstracker.utils.LicensingUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages all requests to webserver, or to Google services.
 */

public class RequestManager{

    private final String TAG = getClass().getName();
    private Context context;
    /**
     * Request parameters. After a successful relogin the replayed request also carries the new
     * session under "tk", and a null map is first replaced so that key can be added.
     */
    private Map<String, String> data;
    private Response.Listener<String> responseListener;
    private Response.ErrorListener errorListener;
    private int method;
    private String link;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled from the Google sign-in result. Its ID token is sent to the server as "glk" in
     * loginToServer.
     */
    private AppUser appUser = new AppUser();
    private Toast toast;
    /**
     * Set by the first register reply, whatever its outcome. Once it is true, a further relogin
     * error is passed to responseListener as "login_failed_need_relog" instead of starting another
     * relogin.
     */
    private boolean reloged = false;

    /**
     * The request is sent as soon as the manager is built, so the listeners may be called at any
     * time after construction.
     */
    public RequestManager(Context context, String link, Map<String, String> data, Response.Listener<String> responseListener, Response.ErrorListener errorListener, int method) {
        this.context = context;
        this.link = link;
        this.data = data;
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.method = method;
        makeRequest();
    }

    /**
     * Does nothing when context is null. The constructor calls it, and loginToServer calls it
     * again after a successful relogin, reusing link, data and method.
     */
    private void makeRequest() {
        if (context != null) {

            NetRequests netRequests = new NetRequests(context);
            netRequests.customRequest(link, data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonObject = NetRequests.responseToJson(response);

                    JSONArray errors = jsonObject.optJSONArray("error");

                    boolean relog = false;

                    // Any one of the three codes anywhere in the array triggers relogin, e.g.
                    // ["X","SESSION_FAILED"] sets relog to true.
                    if (errors != null && errors.length() > 0) {
                        for (int i = 0; i < errors.length(); i++) {
                            String e = errors.optString(i);
                            if(e.equals("INVALID_TOKEN") || e.equals("SESSION_FAILED") || e.equals("LOGIN_FAILED")){
                                relog = true;
                            }
                        }
                    }

                    // Stores the server clock together with the elapsed-realtime reading taken
                    // when the reply arrived. A missing or zero server_time leaves the previously
                    // stored pair in place.
                    long serverTime = jsonObject.optLong("server_time", 0);

                    if (serverTime > 0 && context != null) {
                        context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putLong("server_time", serverTime).putLong("real_time", SystemClock.elapsedRealtime()).apply();
                    }

                    // On a relogin error the response is withheld. The listener later hears from
                    // the replayed request, gets "" if server login fails, or is not called at all
                    // if Google sign-in or the license check fails.
                    if (relog) {
                        //try to reloging to server only once.
                        //if login fails second time, stop.
                        if(!reloged) {
                            Log.d(TAG, "Reloging to server!");
                            setupGoogleClient();
                        }
                        else{
                            if (responseListener != null) {
                                responseListener.onResponse("login_failed_need_relog");
                            }
                        }
                    } else {
                        if (responseListener != null) {
                            responseListener.onResponse(response);
                        }
                    }

                }
            }, errorListener, method);
        }
    }

    /**
     * Reuses the activity's client when it has one, otherwise builds a client with the sign-in
     * options. The cast needs context to be a MainActivity, and building a client also needs it to
     * be a FragmentActivity for enableAutoManage.
     */
    private void setupGoogleClient() {

        mGoogleApiClient = ((MainActivity) context).getmGoogleApiClient();
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            showErrorToast(context.getString(R.string.could_not_connect_to_google));

                        }
                    })
                    .enableAutoManage((FragmentActivity) context /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            showErrorToast(context.getString(R.string.could_not_connect_to_google));
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, getGoogleSignInOption())
                    .build();

        }

        // A client that is already connected goes straight to sign-in. Otherwise this manager
        // listens to the client (the activity's reports to the activity), an idle client is
        // connected, and onConnected then starts the same sign-in.
        if (mGoogleApiClient.isConnected()) {
            startLoginProcess();
        } else {
            mGoogleApiClient.registerConnectionCallbacks(connectionCallbacks);
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Attached through the builder for a new client, or registered later on the activity's client.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // A later reconnect of the activity's client must not start this relogin again.
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            startLoginProcess();
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspended connection ends the relogin at the login screen with a toast.
            showErrorToast(context.getString(R.string.could_not_connect_to_google));
        }
    };

    /**
     * Asks for email, id, profile and an ID token for the web key in resources. That ID token is
     * what loginToServer sends.
     */
    public GoogleSignInOptions getGoogleSignInOption() {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(context.getString(R.string.web_auth_key))
                .build();
    }

    private void startLoginProcess() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (opr.isDone()) {
                // The silent sign-in result is already available, use it right away.
                GoogleSignInResult result = opr.get();
                updateFromAutoLogin(result);
            } else {
                // The silent sign-in result is not available yet, wait for it in onResult().
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        updateFromAutoLogin(result);
                    }
                });
            }
        } else {
            // With no connected client the relogin stops without a toast. The empty message still
            // dismisses progress and shows the login screen.
            showErrorToast("");
        }
    }

    /**
     * A failed silent sign-in ends at the login screen with a session-failed toast.
     */
    private void updateFromAutoLogin(GoogleSignInResult result) {
        if (result.isSuccess()) {
            setAppUser(result);
            googleLoginSuccess();
        } else {
            showErrorToast(context.getString(R.string.google_session_failed));
        }
    }

    /**
     * A null result gives an empty AppUser, although updateFromAutoLogin passes only successful
     * results.
     */
    private void setAppUser(GoogleSignInResult result) {
        if (result == null) {
            appUser = new AppUser();
        } else {
            appUser = new AppUser().createFromGoogleSignInResult(result);
        }
    }

    /**
     * elapsedRealtime counts from boot, so a cached time later than now makes the difference
     * negative and forces a recheck. Example: now 10,000,000 ms and cached 6,000,000 ms gives
     * 4,000,000, which exceeds 3,600,000, so the license is checked again.
     */
    private void googleLoginSuccess() {
        //now need to login to our server
        LicenseInfo licenseInfo = new LicenseCacher(context).getLicense();

        // a cached license is reused only if it is complete, licensed and at most one hour old
        if (licenseInfo == null
                || licenseInfo.getSignature().isEmpty()
                || licenseInfo.getSignedData().isEmpty()
                || licenseInfo.getServerResponse() != 0
                || SystemClock.elapsedRealtime() - licenseInfo.getTime() < 0
                || SystemClock.elapsedRealtime() - licenseInfo.getTime() > 1000 * 60 * 60) {
            // nextInt(9999) gives a value from 0 to 9998 for the licensing utility. The outcome
            // arrives in licenseCheckerCallback.
            LicensingUtility licensingUtility = new LicensingUtility((Activity) context, new Random().nextInt(9999));
            licensingUtility.setLicenseUtilityResponseListener(licenseCheckerCallback);
            licensingUtility.checkLicensing();
        } else {
            loginToServer();
        }
    }

    /**
     * A licensed result continues to loginToServer. That method reads the license from
     * LicenseCacher again rather than receiving it here.
     */
    LicenseUtilityResponseListener licenseCheckerCallback = new LicenseUtilityResponseListener() {
        @Override
        public void onAppLicensed() {
            loginToServer();
        }

        @Override
        public void onLicenseFail(int licError) {
            // Any license error code ends the relogin at the login screen without a toast.
            showErrorToast("");
        }
    };

    /**
     * Builds the register form: signed license data and signature, ANDROID_ID, manufacturer,
     * model, a fixed app version, the Google ID token and the Firebase token.
     */
    private void loginToServer() {
        LicenseInfo licenseInfo = new LicenseCacher(context).getLicense();
        Map<String, String> data = new HashMap<>();
        data.put("res", licenseInfo.getSignedData());
        data.put("sig", licenseInfo.getSignature());
        data.put("hid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("man", Build.MANUFACTURER);
        // Removes the manufacturer text from the model, e.g. manufacturer "ABC" and model "ABC Z1"
        // give " Z1", keeping the leading space.
        data.put("mod", Build.MODEL.replace(Build.MANUFACTURER, ""));
        data.put("app", "1.1.6");
        data.put("glk", appUser.getIdToken());
        data.put("ggk", FirebaseInstanceId.getInstance().getToken());

        new NetRequests(context).customRequest("https://api.example/register.php", data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Any reply, even a failed login, uses up the single relogin. If the replayed
                // request again reports a session error, it goes to the caller instead of
                // relogging.
                reloged = true;
                JSONObject jsonObject = NetRequests.responseToJson(response);

                // The session is saved even when empty, replacing the cached one.
                String session = jsonObject.optString("ses", "");
                new SessionCacher(context).saveSession(session);
                context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putInt("last_loggedin_version", 20).apply();
                int loggedIn = jsonObject.optInt("ok", 0);

                if (loggedIn == 1) {
                    //save account and device ids, reset the service login counter
                    int aid = jsonObject.optInt("aid", 0);
                    int did = jsonObject.optInt("did", 0);
                    // commit() writes synchronously, so the ids and the reset counter are stored
                    // before the replay is sent.
                    context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putInt("aid", aid).putInt("did", did).putInt("service_login_counter", 0).commit();
                    if (RequestManager.this.data == null) {
                        RequestManager.this.data = new HashMap<>();
                    }
                    // The session is read back from SessionCacher, and any existing "tk" value is
                    // overwritten.
                    RequestManager.this.data.put("tk", new SessionCacher(context).getSession());
                    makeRequest();
                } else {
                    // The caller gets an empty string as the response, then the login screen.
                    if (responseListener != null) {
                        responseListener.onResponse("");
                    }
                    showErrorToast(context.getString(R.string.could_not_login_to_server));
                }
            }
        }, new Response.ErrorListener() {
            // A network error here does not reach the caller's errorListener. Only the toast and
            // the login screen follow.
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorToast(context.getString(R.string.network_error));
            }
        }, Request.Method.POST);
    }

    /**
     * Cancels the previous toast so repeated errors do not queue. Always dismisses the caller's
     * progress dialog and switches to the login fragment, even when message is empty.
     */
    private void showErrorToast(String message) {
        if (!message.isEmpty()) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }
        ((MainActivity) context).dismissProgressDialog();
        ((MainActivity) context).getFragmentChanger().showFragment(FragmentChanger.APP_FRAGMENTS.LOGIN);
    }
}
