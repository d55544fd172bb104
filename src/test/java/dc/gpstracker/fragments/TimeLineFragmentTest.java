/*
 * Robolectric tests for the timeline of one device and for live tracking of another. open() stores
 * the login, measuring system and tutorial flag, clicks a row of the device list, then runs the
 * main looper with until() until the point card is filled; the fragment's dateFrom, dateTo,
 * mRecyclerView, googleMap and liveTimeOutTimer are then read directly. Map markers are read by
 * reflection from the GoogleMap's private shapes list. Live tracking is driven by sending the
 * broadcasts the fragment listens for and checked through the broadcasts it sends. The last two
 * tests check TimeMapItem's hour and DatePickerFragment's range for today without an activity.
 */
package dc.gpstracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;
import dc.gpstracker.items.TimeMapItem;
import dc.gpstracker.tutorials.LiveTrackingTutorial;
import dc.gpstracker.utils.FragmentChanger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeLineFragmentTest {

    private ActivityController<MainActivity> controller;
    /**
     * The current activity; tests that recreate must reassign it from the controller.
     */
    private MainActivity a;

    /** Alice's device list, row 0 her phone, row 2 Bob's phone; the timeline once its first point is picked. */
    private TimeLineFragment open(int row, int measureSystem, boolean tutorialClosed) throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        // measure_system 0 shows metric and 1 imperial units; the tutorial flag decides whether
        // the live tracking tutorial may show.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("measure_system", measureSystem).putBoolean("live_tracking_tutorial_closed", tutorialClosed).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        TestSupport.waitFor(() -> fragment() instanceof MenuFragment);
        ListView list = a.findViewById(R.id.devices_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        // With a null view and id 0 only the position picks the device.
        list.performItemClick(null, row, 0);
        until(() -> fragment() instanceof TimeLineFragment && !text(R.id.device_point_time).isEmpty());
        return (TimeLineFragment) fragment();
    }

    private Object fragment() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String card() {
        return text(R.id.device_point_time) + " " + text(R.id.device_point_speed) + " " + text(R.id.device_point_accuracy);
    }

    /** Runs the main looper, its clock too, until the condition holds, failing after ten seconds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; each round advances the looper's clock by 50 ms so
        // delayed posts run, and the sleep lets background replies arrive.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static List<LatLng> markers(GoogleMap map) {
        List<LatLng> result = new ArrayList<>();
        try {
            Field shapes = GoogleMap.class.getDeclaredField("shapes");
            shapes.setAccessible(true);
            for (Object o : (List<?>) shapes.get(map)) {
                // Other shape objects in the list are skipped.
                if (o instanceof Marker) result.add(((Marker) o).getPosition());
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test instead of returning an empty list.
            throw new AssertionError(e);
        }
        return result;
    }

    /** Midnight of the day so many days ago, as the app writes times. */
    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // "00:00" is a literal, so the result compares as a day's start against times in
        // "yyyy-MM-dd HH:mm"; its first 11 characters are the date and a space.
        return new SimpleDateFormat("yyyy-MM-dd 00:00").format(c.getTime());
    }

    private static void untilAlert(String message) throws InterruptedException {
        // Any showing AlertDialog with that message counts, not only the latest dialog.
        until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
    }

    // Job 7: the timeline.

    @Test
    public void deviceShowsItsLatestPointOnTimelineMapAndCardInImperialUnits() throws Exception {
        TimeLineFragment f = open(0, 1, false);
        // The card begins with the selected position's time and shows imperial units, mph and ft.
        assertEquals(text(R.id.pos) + " 83 mph ±66 ft", card());
        assertEquals(25, f.mRecyclerView.getAdapter().getItemCount());
        until(() -> markers(f.googleMap).contains(new LatLng(52.52168, 13.399)));
        // For the own device the live tracking button is hidden and no tutorial shows, though its
        // flag is still open.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.live_tracking_button).getVisibility());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void backAndForwardStepBetweenPointsAndBackAtTheFirstLoadsTheEarlierDay() throws Exception {
        TimeLineFragment f = open(0, 0, true);
        // The range start before stepping back, used to know when an earlier day has loaded.
        String from = f.dateFrom;
        a.findViewById(R.id.timeline_back).performClick();
        // Stepping back moves both the card and the map camera to the previous point.
        until(() -> card().equals(text(R.id.pos) + " 86 km/h ±13 m"));
        assertEquals(new LatLng(52.51785, 13.40051), f.googleMap.getCameraPosition().target);
        a.findViewById(R.id.timeline_forward).performClick();
        until(() -> card().equals(text(R.id.pos) + " 133 km/h ±20 m"));
        a.findViewById(R.id.timeline_back).performClick();
        until(() -> card().endsWith(" 86 km/h ±13 m"));
        // Times in "yyyy-MM-dd HH:mm" sort as strings, so the loop steps back until the shown time
        // falls before the old start, which happens only once the earlier day is loaded; each step
        // waits for the time to change.
        while (text(R.id.pos).compareTo(from) >= 0) {
            String pos = text(R.id.pos);
            a.findViewById(R.id.timeline_back).performClick();
            until(() -> !text(R.id.pos).equals(pos));
        }
        // The new start is midnight of the shown point's day: its date with a space, then "00:00".
        assertEquals(text(R.id.pos).substring(0, 11) + "00:00", f.dateFrom);
        until(() -> card().equals(text(R.id.pos) + " 115 km/h ±10 m"));
        assertEquals(new LatLng(52.52396, 13.41056), f.googleMap.getCameraPosition().target);
    }

    @Test
    public void forwardWithNoLaterPointAsksForNoRange() throws Exception {
        TimeLineFragment f = open(0, 0, true);
        String to = f.dateTo;
        a.findViewById(R.id.timeline_back).performClick();
        until(() -> card().endsWith(" 86 km/h ±13 m"));
        // Scrolls far past the last item, then waits for the scroll to settle.
        f.mRecyclerView.smoothScrollBy(100000, 0);
        until(() -> f.mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        a.findViewById(R.id.timeline_forward).performClick();
        TestSupport.idle(300);
        // Forward at the last point changes neither the range end nor the item count.
        assertEquals(to, f.dateTo);
        assertEquals(25, f.mRecyclerView.getAdapter().getItemCount());
    }

    private void pickDay(int daysAgo) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.change_date);
        until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the card shows a time on the picked date.
        until(() -> text(R.id.device_point_time).startsWith(day(daysAgo).substring(0, 11)));
    }

    @Test
    public void pickedDayIsLoadedAndKeptAcrossRecreation() throws Exception {
        TimeLineFragment f = open(0, 0, true);
        pickDay(2);
        // a last point in the day's last two hours also loads the next day: the range ends at day(1) or later
        assertEquals(day(2), f.dateFrom);
        assertTrue(f.dateTo.compareTo(day(1)) >= 0);
        controller.recreate();
        a = controller.get();
        until(() -> !text(R.id.device_point_time).isEmpty());
        TimeLineFragment g = (TimeLineFragment) fragment();
        assertEquals(day(2), g.dateFrom);
        // After recreation the shown time lies strictly between the kept start and end of the
        // range.
        assertTrue(text(R.id.device_point_time).compareTo(day(2)) > 0 && text(R.id.device_point_time).compareTo(g.dateTo) < 0);
    }

    @Test
    public void swipingToTheDaysEndLoadsTheNextDay() throws Exception {
        TimeLineFragment f = open(0, 0, true);
        pickDay(2);
        f.mRecyclerView.smoothScrollBy(100000, 0);
        // Reaching the day's end extends the range to today's midnight; the wait also needs the
        // latest dialog to be closed.
        until(() -> f.dateTo.equals(day(0)) && !ShadowDialog.getLatestDialog().isShowing());
        // The list then holds both days' items, 49 in all.
        assertEquals(49, f.mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void chosenMapTypeIsKeptForTheNextTimeline() throws Exception {
        TimeLineFragment f = open(0, 0, true);
        shadowOf(a).clickMenuItem(R.id.map_type);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, f.googleMap.getMapType());
        show(1);
        until(() -> fragment() != f && ((TimeLineFragment) fragment()).googleMap != null);
        // The next timeline, for another device, opens with the same map type.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, ((TimeLineFragment) fragment()).googleMap.getMapType());
    }

    private void show(int device) {
        Bundle args = new Bundle();
        args.putInt("id", device);
        args.putString("name", "Device " + device);
        // Opens the timeline the way the device list does, with id and name arguments.
        a.getFragmentChanger().showFragment(FragmentChanger.APP_FRAGMENTS.TIME_LINE, args);
    }

    @Test
    public void serverErrorCodesShowTheirMessages() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        a = TestSupport.launch();
        TestSupport.waitFor(() -> fragment() instanceof MenuFragment);
        // Device 4 is answered with NOT_LINKED, and device 99 below with INVALID_DEVICE.
        show(4);
        until(() -> a.getString(R.string.NOT_LINKED).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).clickMenuItem(R.id.change_date);
        until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // Toasts are reset so the wait below needs the date pick's own NOT_LINKED toast.
        ShadowToast.reset();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> a.getString(R.string.NOT_LINKED).equals(ShadowToast.getTextOfLatestToast()));
        show(99);
        until(() -> a.getString(R.string.INVALID_DEVICE).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void networkErrorAfterLeavingTheTimelineIsIgnored() throws Exception {
        open(0, 0, true);
        MenuFragmentTest.offline();
        shadowOf(a).clickMenuItem(R.id.change_date);
        until(() -> a.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        Calendar c = Calendar.getInstance();
        ((DatePickerFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        controller.recreate();
        a = controller.get();
        // The network_error toast must still appear once, and the idle after it runs late work
        // inside the test.
        until(() -> a.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle(100);
    }

    @Test
    public void futureDayShowsFromMoreThanTo() throws Exception {
        open(0, 0, true);
        shadowOf(a).clickMenuItem(R.id.change_date);
        until(() -> a.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        Calendar c = Calendar.getInstance();
        // Tomorrow's date starts after now, which is refused with FROM_MORE_THAN_TO.
        c.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePickerFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        until(() -> a.getString(R.string.FROM_MORE_THAN_TO).equals(ShadowToast.getTextOfLatestToast()));
    }

    // Job 8: live tracking of another device.

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private void sendLive(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        a.sendBroadcast(intent);
    }

    @Test
    public void liveTrackingRequestsAndFollowsTheComponentsAnswers() throws Exception {
        // Row 2 is a device shared by another user, which offers live tracking.
        TimeLineFragment f = open(2, 0, true);
        View button = a.findViewById(R.id.live_tracking_button);
        button.performClick();
        Intent request = lastBroadcast();
        assertEquals("dc.tracker.request_live_tracking_updates", request.getAction());
        assertEquals("fcm-bob-phone", request.getStringExtra("ggk"));
        // The request is limited to the app's own package.
        assertEquals(a.getPackageName(), request.getPackage());
        assertEquals(a.getString(R.string.sending_request), text(R.id.status1));
        // The button stays disabled until the request is reported as sent.
        assertFalse(button.isEnabled());
        // A pause and resume before the answers checks that they are still received afterwards.
        controller.pause().resume();
        sendLive("dc.tracker.live_tracking_request_sent");
        until(() -> button.isEnabled() && text(R.id.status1).equals(a.getString(R.string.waiting_for_device)));
        sendLive("dc.tracker.live_status_update", "device_id", "4");
        until(() -> text(R.id.status1).equals(a.getString(R.string.waiting_for_location_update)));
        // spd 10 shows as 36 km/h, since 10 × 3.6 = 36, so the speed arrives in metres per second.
        sendLive("dc.tracker.received_live_point_update", "lat", "48.1", "lon", "2.2", "spd", "10", "acc", "15");
        until(() -> card().endsWith(" 36 km/h ±15 m"));
        // The live point replaces the timeline's markers with its own single marker.
        assertEquals(List.of(new LatLng(48.1, 2.2)), markers(f.googleMap));
        // device_id 3 with live_tracking_off ends tracking, shows the alert with the device name
        // and sends a stop request.
        Intent off = new Intent("dc.tracker.live_status_update").putExtra("device_id", "3").putExtra("live_tracking_off", true);
        a.sendBroadcast(off);
        untilAlert(a.getString(R.string.live_tracking_off_msg) + " Bob's phone");
        assertEquals("dc.tracker.stop_live_tracking_updates", lastBroadcast().getAction());
        assertEquals(a.getPackageName(), lastBroadcast().getPackage());
    }

    @Test
    public void failedRequestsAndTimeoutEndLiveTrackingWithTheirAlerts() throws Exception {
        TimeLineFragment f = open(2, 0, true);
        View button = a.findViewById(R.id.live_tracking_button);
        String[] expected = {a.getString(R.string.location_request_key_error), a.getString(R.string.location_request_net_error)};
        // Error 1 maps to the key error message and error 2 to the network one, hence
        // expected[error - 1].
        for (int error = 1; error <= 2; error++) {
            // Each failure hides the button for a while, so the next request waits until it shows
            // again.
            until(() -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            a.sendBroadcast(new Intent("dc.tracker.live_tracking_request_failed").putExtra("error", error));
            untilAlert(expected[error - 1]);
        }
        until(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // A request starts the timeout timer.
        assertTrue(f.liveTimeOutTimer != null);
        // The minute of the real-time timer is not waited for: its task runs this.
        Method timeout = TimeLineFragment.class.getDeclaredMethod("alertAboutTimeOut");
        timeout.setAccessible(true);
        timeout.invoke(f);
        untilAlert(a.getString(R.string.response_timeout_msg) + " Bob's phone");
    }

    @Test
    public void tutorialShowsUntilClosed() throws Exception {
        TimeLineFragment f = open(2, 0, false);
        // With the flag not closed, the tutorial is shown as a dialog fragment tagged "dialog".
        LiveTrackingTutorial t = (LiveTrackingTutorial) a.getSupportFragmentManager().findFragmentByTag("dialog");
        t.getDialog().findViewById(R.id.close_tutorial).performClick();
        show(3);
        until(() -> fragment() != f && !text(R.id.device_point_time).isEmpty());
        // Once closed, it is not shown again for the next device's timeline.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    // Rules of this part.

    @Test
    public void itemHourTruncatesToTheHour() {
        TimeMapItem item = new TimeMapItem();
        item.setTime("2020-05-01 14:37");
        // "14:37" becomes "14:00", and unreadable text such as "x" gives "-".
        assertEquals("2020-05-01 14:00", item.getItemHour());
        item.setTime("x");
        assertEquals("-", item.getItemHour());
    }

    @Test
    public void todayRangesFromMidnightToNow() {
        DatePickerFragment picker = new DatePickerFragment();
        String[] range = new String[2];
        picker.setDatePickedListener((from, to) -> { range[0] = from; range[1] = to; });
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Read before onDateSet, so the range end must lie between this and a later reading, at
        // minute precision.
        String before = minutes.format(new Date());
        Calendar c = Calendar.getInstance();
        picker.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        assertEquals(day(0), range[0]);
        assertTrue(range[1].compareTo(before) >= 0 && range[1].compareTo(minutes.format(new Date())) <= 0);
    }
}
