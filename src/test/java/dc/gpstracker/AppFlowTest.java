/*
 * Drives MainActivity end to end under Robolectric: launch and splash, Google sign-in results, the
 * licence refusal dialog, stored sessions reaching the device menu, logout, relogin after an
 * expired session, connectivity changes and recreation. Each test prepares state through
 * TestSupport.storeLogin and the shared preferences file, launches with TestSupport.launch, then
 * runs the main looper through loginScreen or menu until the expected fragment shows. Sign-in is
 * simulated by clicking the button, checking the intent it started, and feeding a result back with
 * receiveResult. Dialog and broadcast checks read Robolectric's histories, so their counts cover
 * everything shown or sent earlier in the same test.
 */
package dc.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.db.AppDbHelper;
import dc.gpstracker.fragments.Login;
import dc.gpstracker.fragments.MenuFragment;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.network.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * The same preferences file that TestSupport.storeLogin writes, so tests can preset and read
     * back the login values and flags the app keeps there.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);

    @Test
    public void startShowsSplashThenLoginScreen() throws Exception {
        // Wall-clock time is measured because TestSupport.idle lets real time pass; the login
        // screen must not appear before the splash has lasted at least 2000 ms.
        long start = System.currentTimeMillis();
        MainActivity activity = TestSupport.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_splash_title).getVisibility());
        loginScreen(activity);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(View.GONE, activity.findViewById(R.id.app_splash_title).getVisibility());
    }

    @Test
    public void googleSignInEndsAtLicenceRefusalAndCancelLogsOut() throws Exception {
        MainActivity activity = loginScreen(TestSupport.launch());
        // A cancelled sign-in while online gives the could-not-connect toast and the
        // stop-location-updates broadcast, and the login screen stays.
        shadowOf(activity).receiveResult(signIn(activity), Activity.RESULT_CANCELED, null);
        TestSupport.idle(100);
        assertEquals(activity.getString(R.string.could_not_connect_to_google), ShadowToast.getTextOfLatestToast());
        assertTrue(stopBroadcastSent());
        loginScreen(activity);
        // A licence cached before sign-in must be wiped by the failed check: afterwards its signed
        // data reads back as an empty string.
        LicenseInfo old = new LicenseInfo();
        old.setSignedData("old");
        new LicenseCacher(app).saveLicense(old);
        shadowOf(activity).receiveResult(signIn(activity), Activity.RESULT_OK, new Intent()
                .putExtra("email", "alice@example.com").putExtra("display_name", "Alice").putExtra("id_token", "t"));
        // A successful result stores the display name, and the licence check then ends in exactly
        // one not-licensed dialog.
        TestSupport.waitFor(() -> shown(R.string.not_licensed_app) == 1);
        assertEquals("Alice", prefs.getString("displayname", ""));
        assertEquals("", new LicenseCacher(app).getLicense().getSignedData());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the store page of this package and the negative one finishes
        // the activity; idle(0) still runs the looper once, since idle loops do-while.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        assertEquals("market://details?id=dc.gpstracker", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedSessionOpensAccessibleDevicesWithBetaNoticeOnce() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        MainActivity activity = menu(TestSupport.launch());
        ListView list = activity.findViewById(R.id.devices_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.drawer_current_user)).getText().toString());
        // shown counts every dialog shown during the test, so the count staying at 1 after a
        // second launch proves the notice is not repeated once the flag is stored.
        assertEquals(1, shown(R.string.beta_notice_text));
        assertTrue(prefs.getBoolean("BETA_DIALOG_SHOWED", false));
        menu(TestSupport.launch());
        assertEquals(1, shown(R.string.beta_notice_text));
    }

    @Test
    public void betaNoticeFlagStoredBeforeAppStartIsKept() throws Exception {
        // The flag is set first and the application's onCreate is then run again, checking that
        // app start does not reset it.
        prefs.edit().putBoolean("BETA_DIALOG_SHOWED", true).commit();
        ((AppClass) app).onCreate();
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        menu(TestSupport.launch());
        assertEquals(0, shown(R.string.beta_notice_text));
    }

    @Test
    public void logoutClearsDataAndReturnsToLogin() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        MainActivity activity = menu(TestSupport.launch());
        // A time log row is added so the test can see logout empty the table.
        new AppDbHelper(app).insertTimeLogEntry(1000, 1, 2, 3, 4, 5);
        // Drawer row 5 logs out: the account and name keys, the time log and the session are
        // cleared and the stop broadcast is sent.
        TestSupport.drawerRow(activity, 5);
        loginScreen(activity);
        assertFalse(prefs.contains("aid") || prefs.contains("displayname"));
        assertTrue(new AppDbHelper(app).getTimes(false).isEmpty());
        assertEquals("", new SessionCacher(app).getSession());
        assertTrue(stopBroadcastSent());
    }

    @Test
    public void logoutDuringSplashClearsDataAndShowsLogin() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        MainActivity activity = TestSupport.launch();
        // Logout tapped while the splash still shows clears the session at once, yet the splash
        // stays visible until its timer ends and the login screen follows.
        TestSupport.drawerRow(activity, 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_splash_title).getVisibility());
        assertEquals("", new SessionCacher(app).getSession());
        loginScreen(activity);
    }

    @Test
    public void reloginWaitsForTheConnectingClient() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        MainActivity activity = menu(TestSupport.launch());
        TestSupport.waitFor(() -> ((ListView) activity.findViewById(R.id.devices_list)).getAdapter().getCount() == 3);
        Map<String, String> data = new HashMap<>();
        data.put("tk", "session-expired");
        data.put("req", "access");
        // A request made with the expired session; its reply is what starts the relogin.
        new RequestManager(activity, "https://device-hub.example/fetch.php", data, null, null, Request.Method.GET);
        // once the reply is due, and before it is handled, the activity's client starts connecting again
        long end = System.currentTimeMillis() + 10000;
        // Waits only until a message is queued on the main looper, without running it, so the
        // client can be made to reconnect before the reply is handled; real time must pass because
        // the reply comes from a network thread.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Disconnect then connect leaves the client connecting when the reply is handled; relogin
        // must wait for that connection and still end with the session-failed toast.
        activity.getmGoogleApiClient().disconnect();
        activity.getmGoogleApiClient().connect();
        String failed = activity.getString(R.string.google_session_failed);
        TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredSessionReloginEndsAtLoginScreen() throws Exception {
        // Launching with an expired session starts relogin at once; it must fall back to the login
        // screen with no progress dialog left open and a sign-in button that still starts the
        // sign-in intent.
        TestSupport.storeLogin("session-expired", 1, 1, "Alice");
        MainActivity activity = TestSupport.launch();
        String failed = activity.getString(R.string.google_session_failed);
        TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        loginScreen(activity);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        signIn(activity);
    }

    @Test
    public void reloginWithSignedInAccountRunsLicenceCheck() throws Exception {
        MainActivity first = loginScreen(TestSupport.launch());
        shadowOf(first).receiveResult(signIn(first), Activity.RESULT_OK, new Intent()
                .putExtra("email", "alice@example.com").putExtra("display_name", "Alice").putExtra("id_token", "t"));
        // After the first sign-in reaches the refusal, a relaunch with an expired stored session
        // must relog and run the licence check again, raising the refusal count to 2.
        TestSupport.waitFor(() -> shown(R.string.not_licensed_app) == 1);
        TestSupport.storeLogin("session-expired", 1, 1, "Alice");
        menu(TestSupport.launch());
        TestSupport.waitFor(() -> shown(R.string.not_licensed_app) == 2);
    }

    @Test
    public void connectivityReceiverShowsOfflineAndChecksAgainOnline() throws Exception {
        MainActivity activity = loginScreen(TestSupport.launch());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        TextView error = activity.findViewById(R.id.error_message);
        View button = activity.findViewById(R.id.sign_in_button);
        // Clearing the active network and sending the connectivity broadcast drives the activity's
        // receiver as a real loss of network would.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle(50);
        assertEquals(activity.getString(R.string.no_network_connection), error.getText().toString());
        // While offline the button click must not start the sign-in activity.
        button.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The button is hidden by hand, so its reappearance proves the online broadcast shows it
        // again along with clearing the error text.
        button.setVisibility(View.GONE);
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle(50);
        assertEquals("", error.getText().toString());
        assertTrue(button.isShown());
    }

    @Test
    public void sessionOfAnotherLoginVersionIsDiscarded() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        // storeLogin records version 20; a different stored version, here 19, makes the app
        // discard the session and show the login screen.
        prefs.edit().putInt("last_loggedin_version", 19).commit();
        loginScreen(TestSupport.launch());
        assertEquals("", new SessionCacher(app).getSession());
    }

    @Test
    public void otherRequestCodeAndOfflineCancelShowTheirMessages() throws Exception {
        MainActivity activity = loginScreen(TestSupport.launch());
        // With request code 1 even a successful result gives the could-not-connect toast, but
        // unlike the cancelled sign-in it sends no stop broadcast.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.could_not_connect_to_google), ShadowToast.getTextOfLatestToast());
        assertFalse(stopBroadcastSent());
        // With no network, a cancelled result for request code 6871 gives the network-error toast
        // instead.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onActivityResult(6871, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationAfterSplashKeepsLoginWithoutSplash() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        loginScreen(controller.get());
        MainActivity activity = controller.recreate().get();
        // The recreated activity skips the splash and keeps a single back-stack entry while
        // showing the login screen again.
        assertEquals(View.GONE, activity.findViewById(R.id.app_splash_title).getVisibility());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        loginScreen(activity);
    }

    /**
     * Waits until the container holds the Login fragment and its sign-in button is actually
     * visible on screen.
     */
    private static MainActivity loginScreen(MainActivity activity) throws Exception {
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Login
                && activity.findViewById(R.id.sign_in_button).isShown());
        return activity;
    }

    private static MainActivity menu(MainActivity activity) throws Exception {
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MenuFragment);
        return activity;
    }

    /**
     * Clicks sign-in, checks that the intent started for a result is the Google sign-in action,
     * and returns it so the caller can answer it with receiveResult.
     */
    private static Intent signIn(MainActivity activity) {
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.SIGN_IN", started.intent.getAction());
        return started.intent;
    }

    /**
     * Counts dialogs shown so far in this test whose message view holds the given string;
     * dismissed dialogs still count, so callers compare against running totals.
     */
    private long shown(int message) {
        String text = app.getString(message);
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView view = d.findViewById(android.R.id.message);
            return view != null && text.contentEquals(view.getText());
        }).count();
    }

    /**
     * Searches every broadcast the application has sent in this test for the stop-location-updates
     * action.
     */
    private boolean stopBroadcastSent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "dc.tracker.stop_location_updates".equals(i.getAction()));
    }
}
