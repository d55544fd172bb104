/*
 * Robolectric tests for the settings screen, drawer row 4, whose rows sit in
 * settings_items_container in a fixed order: update interval, GPS upload, live tracking, measuring
 * system and privacy policy. row() builds the activity on its first call and keeps the controller,
 * activity and Settings fragment, and the helpers then work through the fragment's currentDialog.
 * Assertions check values written to several SharedPreferences files, the broadcasts recorded by
 * the shadow application and the toasts and intents that follow.
 */
package dc.gpstracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The Settings fragment found by row(); its currentDialog is the dialog its last clicked row
     * opened.
     */
    private Settings settings;

    /** Opens settings (drawer row 4), once the devices have loaded, and returns its row at the given index. */
    private View row(int index) throws Exception {
        // Only the first call sets up the screen, so preferences a test changes must be written
        // before its first row() call.
        if (activity == null) {
            TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            TestSupport.waitFor(() -> activity.findViewById(R.id.devices_list) != null
                    && ((ListView) activity.findViewById(R.id.devices_list)).getAdapter().getCount() > 0);
            TestSupport.drawerRow(activity, 4);
            TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Settings);
            settings = (Settings) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        return ((LinearLayout) activity.findViewById(R.id.settings_items_container)).getChildAt(index);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String text(View row) {
        return ((TextView) row.findViewById(R.id.value_text)).getText().toString();
    }

    private boolean broadcast(String action) {
        // Matches any broadcast sent since the test began, not only the last one.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private void confirm() {
        settings.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String message() {
        return ((TextView) settings.currentDialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void updateIntervalBelowFiveMinutesIsRefused() throws Exception {
        View interval = row(0);
        // The shown interval is in minutes.
        assertEquals("5", text(interval));
        interval.performClick();
        EditText input = settings.currentDialog.findViewById(R.id.text_input);
        input.setText("4");
        // Four minutes is below the minimum: the input gets the error, the dialog stays and no
        // change is broadcast.
        confirm();
        assertEquals(activity.getString(R.string.min_update_interval_error), input.getError());
        assertFalse(broadcast("dc.tracker.updated.interval"));
        input.setText("15");
        confirm();
        assertFalse(settings.currentDialog.isShowing());
        assertEquals("15", text(interval));
        // Fifteen minutes are stored as milliseconds, 15 × 60 × 1000 = 900000, in both preference
        // files.
        assertEquals(900000L, prefs("app_shared_prefs").getLong("update_interval", 0));
        assertEquals(900000L, prefs("update_setting").getLong("update_interval", 0));
        assertTrue(broadcast("dc.tracker.updated.interval"));
    }

    @Test
    public void unreadableIntervalSavesTheMinimum() throws Exception {
        row(0).performClick();
        ((EditText) settings.currentDialog.findViewById(R.id.text_input)).setText("");
        confirm();
        // Empty text can't be read as a number, so the five-minute minimum is stored: 5 × 60 ×
        // 1000 = 300000.
        assertEquals(300000L, prefs("update_setting").getLong("update_interval", 0));
    }

    @Test
    public void intervalDraftSurvivesRecreation() throws Exception {
        row(0).performClick();
        ((EditText) settings.currentDialog.findViewById(R.id.text_input)).setText("12");
        TestSupport.idle(0);
        // The dialog opened before recreation must be shown again with the draft "12".
        controller.recreate();
        Settings restored = (Settings) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(restored.currentDialog.isShowing());
        assertEquals("12", ((EditText) restored.currentDialog.findViewById(R.id.text_input)).getText().toString());
    }

    @Test
    public void gpsUploadChangesOnlyAfterConfirmation() throws Exception {
        View upload = row(1);
        upload.performClick();
        // With upload on, the confirmation offers turn_off; the negative button leaves the switch
        // on.
        assertEquals(activity.getString(R.string.confirm_gps_upload_setting_change, activity.getString(R.string.turn_off)), message());
        settings.currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(((SwitchCompat) upload.findViewById(R.id.value_toggle)).isChecked());
        upload.performClick();
        confirm();
        TestSupport.idle(0);
        assertFalse(((SwitchCompat) upload.findViewById(R.id.value_toggle)).isChecked());
        // The default passed is true, so reading false proves a false value was written.
        assertFalse(prefs("app_shared_prefs").getBoolean("gps_data_upload", true));
        assertFalse(prefs("gps_data_setting_cache").getBoolean("gps_data_upload", true));
        assertTrue(broadcast("dc.tracker.gps_upload_setting_changed"));
        upload.performClick();
        // After turning it off, the next confirmation offers turn_on.
        assertEquals(activity.getString(R.string.confirm_gps_upload_setting_change, activity.getString(R.string.turn_on)), message());
    }

    @Test
    public void liveTrackingTurnsOffAfterConfirmation() throws Exception {
        View live = row(2);
        live.performClick();
        confirm();
        TestSupport.idle(0);
        assertFalse(((SwitchCompat) live.findViewById(R.id.value_toggle)).isChecked());
        assertFalse(prefs("app_shared_prefs").getBoolean("enable_live_tracking", true));
        assertFalse(prefs("live_tracking_cache").getBoolean("enable_live_tracking", true));
        assertTrue(broadcast("dc.tracker.live_tracking_setting_change"));
    }

    @Test
    public void measuringSystemIsChosenFromTheList() throws Exception {
        View system = row(3);
        assertEquals("Metric", text(system));
        system.performClick();
        ListView list = settings.currentDialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter for position 1,
        // which is Imperial.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Imperial", text(system));
        // The choice is stored as its index in the list, Imperial being 1.
        assertEquals(1, prefs("app_shared_prefs").getInt("measure_system", 0));
        assertEquals(activity.getString(R.string.setting_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedSystemBeyondTheListShowsTheFirst() throws Exception {
        // Index 2 lies past the two listed systems, so the row falls back to the first, Metric.
        prefs("app_shared_prefs").edit().putInt("measure_system", 2).commit();
        assertEquals("Metric", text(row(3)));
    }

    @Test
    public void privacyPolicyOpensTheLink() throws Exception {
        row(4).performClick();
        // The policy opens as an ACTION_VIEW intent for the link below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://gps-tracker.example/privacy-policy.html", intent.getDataString());
    }
}
