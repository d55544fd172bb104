/*
 * Takes the app through a timed splash, Google sign-in, a license check and server registration
 * before showing the main menu, then serves a navigation drawer. onStart waits out the splash, and
 * start builds and connects the GoogleApiClient. onConnected either reuses a cached session or
 * hands off to the Login fragment. A successful sign-in passes through googleLoginSuccess, the
 * license check and loginToServer, whose response stores the session and account ids before
 * startServicesAndContinueToApp. Navigation state lives in the fragment back stack, whose top
 * entry name drives the toolbar, and login state lives in the "app_shared_prefs" preferences and
 * SessionCacher, which logout wipes.
 */
package dc.gpstracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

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
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;

import dc.gpstracker.adapters.DrawerMenuAdapter;
import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.db.AppDbHelper;
import dc.gpstracker.fragments.Login;
import dc.gpstracker.fragments.MenuFragment;
import dc.gpstracker.fragments.UserFeedbackDialog;
import dc.gpstracker.interfaces.AppActivity;
import dc.gpstracker.interfaces.DrawerClickListener;
import dc.gpstracker.items.AppUser;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.network.NetRequests;
import dc.gpstracker.utils.FragmentChanger;
import dc.gpstracker.utils.LicenseUtilityResponseListener;
import dc.gpstracker.utils.LicensingUtility;
import dc.gpstracker.utils.ToolbarController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private final String TAG = this.getClass().getName();
    int fragmentContainer = R.id.fragment_container;
    SharedPreferences sharedPreferences;
    FragmentChanger fragmentChanger;
    DrawerLayout drawerLayout;
    RecyclerView drawerRecycler;
    private GoogleApiClient mGoogleApiClient;
    AppUser appUser = new AppUser();
    ToolbarController toolbarController;
    /**
     * Both splash fields are saved in onSaveInstanceState so recreation does not restart the
     * splash; splashEnd holds the wall-clock end time in milliseconds, and 0 means not yet
     * scheduled.
     */
    boolean splashLoaded = false;
    long splashEnd = 0;
    /**
     * Replaced by a new instance whenever the splash is scheduled, because onPause cancels it and
     * a cancelled Timer accepts no further tasks.
     */
    Timer timer = new Timer();

    /**
     * Positions follow the order of the drawer_menu_items array given to DrawerMenuAdapter in
     * setupDrawer; any other position only closes the drawer.
     */
    private DrawerClickListener drawerClickListener = new DrawerClickListener() {
        @Override
        public void onMenuItemClick(int menuItem) {
            switch (menuItem) {
                case 0:
                    fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.MENU);
                    break;
                case 1:
                    // The device map opens only with more than one linked device, so a count of 1,
                    // or a missing key read as 0, shows the alert instead.
                    if (sharedPreferences.getInt("linked_device_count", 0) > 1)
                        fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.DEVICE_MAP);
                    else
                        alertAboutNoLinkedDevices();
                    break;
                case 2:
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Looking up the tag first keeps a second tap from stacking another feedback
                    // dialog while one is already shown; its transaction goes on the back stack
                    // unnamed.
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("user_input_dialog");
                    if (prev == null) {
                        ft.addToBackStack(null);
                        DialogFragment newFragment = UserFeedbackDialog.newInstance();
                        newFragment.setCancelable(true);
                        newFragment.show(ft, "user_input_dialog");
                    }
                    break;
                case 3:
                    fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.EMAIL);
                    break;
                case 4:
                    fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.SETTINGS);
                    break;
                case 5:
                    logout();
                    break;
            }
            // Runs after every item, including logout, so the drawer never stays open over the new
            // screen.
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring the splash state lets onStart continue the same countdown instead of starting
        // a fresh two-second wait.
        if (savedInstanceState != null) {
            splashLoaded = savedInstanceState.getBoolean("splashLoaded");
            splashEnd = savedInstanceState.getLong("splashEnd");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbarController = new ToolbarController(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer starts locked closed; setupDrawer at the end of onCreate unlocks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setSupportActionBar(toolbarController.getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbarController.getToolbar(),
                R.string.close,
                R.string.save
        );

        toolbarController.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.drawer_btn));

        drawerLayout.setDrawerListener(mDrawerToggle);

        findViewById(R.id.app_version).setVisibility(View.INVISIBLE);

        sharedPreferences = getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);

        fragmentChanger = new FragmentChanger(this, fragmentContainer);

        // On a fresh start the Login fragment is shown; after recreation the fragment manager
        // restores the previous fragments itself, so only the toolbar is updated from the top
        // entry's name.
        if (savedInstanceState == null)
            fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.LOGIN);
        else toolbarController.fragmentChanged(getCurrentFragmentName());


        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        int count = getSupportFragmentManager().getBackStackEntryCount();
                        // Only named entries change the toolbar, so unnamed ones such as the
                        // feedback dialog keep the current title; an empty stack hides the
                        // toolbar.
                        if (count > 0) {
                            if (getSupportFragmentManager().getBackStackEntryAt(count - 1).getName() != null) {
                                toolbarController.fragmentChanged(getCurrentFragmentName());
                            }
                        } else {
                            toolbarController.hide();
                        }
                    }
                });

        setupDrawer();

    }

    /**
     * Returns the name of the top back-stack entry, or "" when the stack is empty or that entry
     * has no name.
     */
    private String getCurrentFragmentName() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            return getSupportFragmentManager().getBackStackEntryAt(count - 1).getName() == null
                    ? ""
                    : getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
        }
        return "";
    }

    public DrawerLayout getDrawer() {
        return drawerLayout;
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("splashLoaded", splashLoaded);
        outState.putLong("splashEnd", splashEnd);
    }

    /**
     * The name comes from "displayname", written by setAppUser, so it is empty before the first
     * sign-in and after logout.
     */
    public void setActiveUser() {
        ((TextView) findViewById(R.id.drawer_current_user)).setText(sharedPreferences.getString("displayname", ""));
    }

    /**
     * Called from onCreate and again after login so the header shows the newly stored user name;
     * each call builds a fresh adapter.
     */
    private void setupDrawer() {
        setActiveUser();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerRecycler = (RecyclerView) findViewById(R.id.drawer_menu);
        drawerRecycler.setLayoutManager(new LinearLayoutManager(this));
        drawerRecycler.setHasFixedSize(true);
        drawerRecycler.setAdapter(new DrawerMenuAdapter(this, getResources().getStringArray(R.array.drawer_menu_items), drawerClickListener));
    }

    private void alertAboutNoLinkedDevices() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.no_linked_devices));
        ab.setMessage(getString(R.string.device_map_not_available));
        ab.setNeutralButton(getString(R.string.close), null);
        AlertDialog dialog = ab.create();
        dialog.show();
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Example: on the first onStart splashEnd is 0 and becomes now + 2000 ms, and the timer
        // fires at that absolute time. If the activity is recreated one second later, the restored
        // splashEnd still points to the same moment, so only the remaining second is waited. A
        // moment already past makes the Timer run the task at once.
        if (!splashLoaded) {
            if (splashEnd == 0)
                splashEnd = System.currentTimeMillis() + 2000 - splashEnd; //show splash for 2 seconds.
            if (splashEnd <= 0) {
                splashLoaded = true;
                start();
            } else {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the timer's thread, which must not touch views, so the
                        // switch to the app is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                splashLoaded = true;
                                start();
                            }
                        });
                    }
                }, new Date(splashEnd));
            }
        } else {
            // Once the splash has run, every later onStart goes straight to start, which
            // reconnects the Google client disconnected in onStop.
            start();
        }
        Log.d(TAG, "onStart: " + AppClass.isDebugger(sharedPreferences.getInt("did", 0)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling keeps a pending splash task from firing while paused; onStart schedules a new
        // Timer for the same end time.
        timer.cancel();
        timer.purge();
        sharedPreferences.edit().putLong("last_update_time", 0).apply();
    }

    /**
     * Removes the splash background and title, shows the fragment container, and then connects
     * Google, whose onConnected continues the login flow.
     */
    private void start() {
        findViewById(R.id.main_root).setBackgroundDrawable(null);
        findViewById(R.id.app_splash_title).setVisibility(View.GONE);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        setupGoogleClient();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client object is kept, and setupGoogleClient reconnects it on the next start.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    private boolean netConnected() {
        return new NetRequests(this).networkState();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Closes the progress dialog opened by setupGoogleClient.
        dismissProgressDialog();

        // A reconnect while a screen other than Login is on top, for example on return from the
        // background, must not rerun the login flow, so the callback stops here.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && !(getSupportFragmentManager().findFragmentById(fragmentContainer) instanceof Login)) {
            return;
        }
        if (getSupportFragmentManager().findFragmentById(fragmentContainer) instanceof Login) {

            // A session stored under any version marker other than 20, the value loginToServer
            // writes, is discarded so the user registers again.
            if (sharedPreferences.getInt("last_loggedin_version", 0) != 20) {
                new SessionCacher(this).saveSession("");
            }
            String ses = new SessionCacher(this).getSession();
            // A non-empty session skips Google and licensing entirely; without one, Login checks
            // the sign-in when online or shows the form directly when offline.
            if (!ses.isEmpty()) {
                startServicesAndContinueToApp();
            } else {
                if (netConnected()) {
                    ((Login) getSupportFragmentManager().findFragmentById(fragmentContainer)).checkLogin();
                } else ((Login) getSupportFragmentManager().findFragmentById(fragmentContainer)).showSignInForm();
            }
        }
    }

    /**
     * Tries a silent Google sign-in and does nothing when the client is missing or not connected.
     * A result that is already available is handled at once; otherwise a progress dialog covers
     * the wait until the callback delivers it.
     */
    public void isLoggedIn() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (pendingResult.isDone()) {
                updateFromAutoLogin(pendingResult.get());
            } else {
                showProgressDialog();
                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                        dismissProgressDialog();
                        updateFromAutoLogin(googleSignInResult);
                    }
                });
            }
        }
    }

    /**
     * On failure the sign-in form is shown only while Login is still the current fragment.
     */
    private void updateFromAutoLogin(GoogleSignInResult googleSignInResult) {
        if (googleSignInResult.isSuccess()) {
            setAppUser(googleSignInResult);
            googleLoginSuccess();
        } else {
            if (getSupportFragmentManager().findFragmentById(fragmentContainer) instanceof Login) {
                ((Login) getSupportFragmentManager().findFragmentById(fragmentContainer)).showSignInForm();
            }
        }
    }

    private void googleLoginSuccess() {
        LicenseInfo licenseInfo = new LicenseCacher(this).getLicense();
        // a cached, successful license check younger than one hour is reused
        if (licenseInfo != null && !licenseInfo.getSignature().isEmpty() && !licenseInfo.getSignedData().isEmpty()
                && licenseInfo.getServerResponse() == 0
                && SystemClock.elapsedRealtime() - licenseInfo.getTime() >= 0
                && SystemClock.elapsedRealtime() - licenseInfo.getTime() <= 60 * 60 * 1000) {
            loginToServer();
        } else {
            // A random value below 9999 is passed to LicensingUtility, and licenseCheckerCallback
            // receives the outcome.
            LicensingUtility licensingUtility = new LicensingUtility(this, new Random().nextInt(9999));
            licensingUtility.setLicenseUtilityResponseListener(licenseCheckerCallback);
            licensingUtility.checkLicensing();
        }
    }

    /**
     * Posts as a form the cached license response and signature, the Android id, the manufacturer,
     * the model with the manufacturer name removed, the Google id token and the Firebase token.
     * For example, manufacturer "Acme" with model "Acme X1" sends " X1".
     */
    private void loginToServer() {
        // Relies on LicenseCacher holding the license from the check that led here.
        LicenseInfo licenseInfo = new LicenseCacher(this).getLicense();
        Map<String, String> data = new HashMap<>();
        data.put("res", licenseInfo.getSignedData());
        data.put("sig", licenseInfo.getSignature());
        data.put("hid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("man", Build.MANUFACTURER);
        data.put("mod", Build.MODEL.replace(Build.MANUFACTURER, ""));
        data.put("app", "1.1.6");
        data.put("glk", appUser.getIdToken());
        data.put("ggk", FirebaseInstanceId.getInstance().getToken());

        // Logs only the key names, not their values.
        Log.d(TAG, "loginToServer: " + data.keySet());

        showProgressDialog();
        new NetRequests(this).customRequest(
                "https://login-service.example/register.php",
                data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgressDialog();
                        JSONObject result = NetRequests.responseToJson(response);
                        // The session is stored even when empty, and the version marker is set to
                        // 20 before "ok" is checked. A refused registration therefore leaves an
                        // empty session, and onConnected goes back through Login next time.
                        String ses = result.optString("ses", "");
                        new SessionCacher(MainActivity.this).saveSession(ses);
                        sharedPreferences.edit().putInt("last_loggedin_version", 20).apply();
                        if (result.optInt("ok", 0) == 1) {
                            // commit writes synchronously, so "aid" and "did" are on disk before
                            // the broadcast in startServicesAndContinueToApp starts location work.
                            sharedPreferences.edit()
                                    .putInt("aid", result.optInt("aid", 0))
                                    .putInt("did", result.optInt("did", 0))
                                    .putInt("service_login_counter", 0)
                                    .commit();
                            startServicesAndContinueToApp();
                        } else {
                            // A refused registration shows the "error" array as its JSON text, or
                            // "null" when the key is absent.
                            showToast(String.valueOf(result.optJSONArray("error")));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showToast(getString(R.string.network_error));
                        // After a network failure the sign-in form is restored if Login is
                        // showing, so the user can retry.
                        if (getSupportFragmentManager().findFragmentById(fragmentContainer) instanceof Login) {
                            ((Login) getSupportFragmentManager().findFragmentById(fragmentContainer)).showSignInForm();
                        }
                    }
                }, Request.Method.POST
        );
    }

    /**
     * Shows the one-time beta notice, broadcasts "dc.tracker.update_location", replaces the screen
     * with the menu and refreshes the drawer header.
     */
    private void startServicesAndContinueToApp() {
        showBetaNotice();
        sendBroadcast(new Intent("dc.tracker.update_location"));
        fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.MENU);
        setupDrawer();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: ");
        showToast("Connection to Google suspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        showToast(getString(R.string.could_not_connect_to_google));
    }

    public GoogleSignInOptions getGoogleSignInOption() {
        return new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(getString(R.string.web_auth_key))
                .build();
    }

    /**
     * The progress dialog shown here is closed in onConnected. The client is built once, and
     * enableAutoManage ties it to this activity and routes failures to onConnectionFailed. Later
     * calls only reconnect it when it is neither connected nor connecting.
     */
    private void setupGoogleClient() {
        showProgressDialog();
        if (mGoogleApiClient == null && !isFinishing()) {
            mGoogleApiClient = new GoogleApiClient.Builder(this, this, this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, getGoogleSignInOption())
                    .build();
        }
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Request code 6871 is the one onActivityResult matches to read the sign-in result.
     */
    public void googleLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, 6871);
    }

    public void logout() {
        // When the Google client is not built yet (during the splash) or not connected, local data
        // is cleared at once; otherwise only after a successful Google sign-out.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            clearPersonalData();
        } else {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        clearPersonalData();
                    }
                }
            });
        }
    }

    /**
     * Clears the whole preferences file with a synchronous commit, including "did", "displayname",
     * the version marker and "BETA_DIALOG_SHOWED". AppClass keeps its in-memory beta flag, so the
     * notice stays hidden until the process restarts.
     */
    private void clearPersonalData() {
        sharedPreferences
                .edit()
                .clear()
                .commit();
        new AppDbHelper(this).clearTimes();
        new SessionCacher(this).saveSession(""); //clear session.
        setAppUser(null);
        fragmentChanger.showFragment(FragmentChanger.APP_FRAGMENTS.LOGIN);
        sendBroadcast(new Intent("dc.tracker.stop_location_updates"));
    }

    public FragmentChanger getFragmentChanger() {
        return fragmentChanger;
    }

    public void setFragmentChanger(FragmentChanger fragmentChanger) {
        this.fragmentChanger = fragmentChanger;
    }

    /**
     * A null result resets to an empty AppUser. Otherwise the display name, or the email when the
     * name is empty, is stored as "displayname" for the drawer header.
     */
    private void setAppUser(GoogleSignInResult result) {
        if (result == null) {
            appUser = new AppUser();
        } else {
            appUser = new AppUser().createFromGoogleSignInResult(result);
            sharedPreferences.edit().putString("displayname", (!appUser.getDisplayName().isEmpty() ? appUser.getDisplayName() : appUser.getEmail())).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6871) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(TAG, "onActivityResult: status code " + result.getStatus().getStatusCode());
            // On success the id token is kept in preferences and the flow moves on to licensing.
            // On failure the toast reports a network error when offline and a Google error
            // otherwise, and logout clears local data.
            if (result.isSuccess()) {
                setAppUser(result);
                sharedPreferences.edit().putString("id_token", result.getSignInAccount().getIdToken()).apply();
                googleLoginSuccess();
            } else {
                if (!new NetRequests(this).networkState())
                    showToast(getString(R.string.network_error));
                else
                    showToast(getString(R.string.could_not_connect_to_google));
                logout();
            }
        } else {
            // Any other request code is treated as a Google connection failure.
            showToast(getString(R.string.could_not_connect_to_google));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then leaves menu edit mode, then pops the stack. With
        // one entry or none the activity finishes instead of popping to an empty container.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (getSupportFragmentManager().getBackStackEntryCount() != 0
                && getSupportFragmentManager().findFragmentById(fragmentContainer) instanceof MenuFragment
                && ((MenuFragment) getSupportFragmentManager().findFragmentById(fragmentContainer)).isInEditMode()) {
            ((MenuFragment) getSupportFragmentManager().findFragmentById(fragmentContainer)).toggleEditMode(false);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public GoogleApiClient getmGoogleApiClient() {
        return mGoogleApiClient;
    }

    private void showBetaNotice() {
        // The flag is set before the dialog is built, so later logins in the same process skip the
        // notice.
        if (!((AppClass) getApplication()).isBetaNoticeShowed()) {
            ((AppClass) getApplication()).setBetaNoticeShowed(true);
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(getString(R.string.notice));
            ab.setMessage(getString(R.string.beta_notice_text));
            ab.setPositiveButton(getString(R.string.close), null);
            AlertDialog dialog = ab.create();
            dialog.show();
        }
    }

    /**
     * A licensed result continues to loginToServer, which reads the license back from
     * LicenseCacher.
     */
    LicenseUtilityResponseListener licenseCheckerCallback = new LicenseUtilityResponseListener() {
        @Override
        public void onAppLicensed() {
            loginToServer();
        }

        @Override
        public void onLicenseFail(int reason) {
        }
    };
}
