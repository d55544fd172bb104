/*
 * Tests the device map screen opened from drawer row 1: markers and list rows built from the
 * linked devices, list toggling, camera moves and info windows, the offline path that falls back
 * to a stored reply, and the cases where the map is not shown. openMap launches with a stored
 * login, waits for the menu, taps the row and polls until the expected marker count and list rows
 * exist and the list animation has ended. Markers and info windows are read by reflection from
 * private fields of GoogleMap and Marker.
 */
package dc.gpstracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;
import dc.gpstracker.utils.FragmentChanger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicesMapFragmentTest {

    MainActivity activity;

    @Before
    public void login() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
    }

    @Test
    public void markersAndToggledListForLinkedDevices() throws Exception {
        // Online, the linked devices of the stored session give two markers and two list rows in
        // this order.
        DevicesMapFragment map = openMap(2);
        assertEquals(new LatLng(52.50476, 13.41873), markers(map).get(0).getPosition());
        assertEquals(new LatLng(48.8592, 2.35456), markers(map).get(1).getPosition());
        ListView list = activity.findViewById(R.id.phones_list);
        assertEquals("Alice's tablet", title(list, 0));
        assertEquals("Bob's phone", title(list, 1));
        // Each click on the toggle animates the list out or back in; animatingList must be false
        // before the next step reads state.
        activity.findViewById(R.id.toggle_device_list).performClick();
        TestSupport.waitFor(() -> list.getVisibility() == View.GONE);
        activity.findViewById(R.id.toggle_device_list).performClick();
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && !map.animatingList);
        // After a pause-to-resume cycle the test waits until no progress dialog is showing and a
        // further 300 ms, and the list must still be visible.
        TestSupport.controller.pause().stop().start().resume();
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        TestSupport.idle(300);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void rowMovesCameraAndOpensInfoWindow() throws Exception {
        DevicesMapFragment map = openMap(2);
        ListView list = activity.findViewById(R.id.phones_list);
        // Tapping the second row centres the camera on that device's position at zoom 15 and fills
        // the info window of the matching marker.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(new LatLng(48.8592, 2.35456), map.googleMap.getCameraPosition().target);
        assertEquals(15f, map.googleMap.getCameraPosition().zoom, 0);
        View window = infoWindow(markers(map).get(1));
        assertEquals("Bob's phone", ((TextView) window.findViewById(R.id.marker_title)).getText().toString());
        assertEquals("bob@example.com", ((TextView) window.findViewById(R.id.marker_email)).getText().toString());
    }

    @Test
    public void offlineShowsStoredReplyAndMarksOnlyPlacedDevices() throws Exception {
        // Stored reply: own devices 1 and 5, shared device 6, and points only for devices 1 and 6;
        // linked_device_count of 3 lets the map open.
        prefs().edit().putInt("linked_device_count", 3).putString("cached_available_devices", "{\"data\":{"
                + "\"my\":[[1,\"Acme\",\"A\",\"Mine\"],[5,\"Acme\",\"X1\",\"\"]],\"shared\":[[6,\"Foo\",\"Bar\",\"f@example.com\",0,\"Kid\"]],"
                + "\"points\":[[1,1700000000,1.5,2.5],[6,1700000000,10.5,20.5]]}}").commit();
        MenuFragmentTest.offline();
        DevicesMapFragment map = openMap(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Only device 6 gets a marker: device 1, the device id storeLogin stored, is neither
        // marked nor listed, and device 5 has no point.
        assertEquals(new LatLng(10.5, 20.5), markers(map).get(0).getPosition());
        ListView list = activity.findViewById(R.id.phones_list);
        // Device 5's name is empty, so its row shows maker and model; tapping it gives the
        // no-location toast, while the shared device's marker takes the name at the end of its
        // entry.
        assertEquals("Acme X1", title(list, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_available_location), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Kid", ((TextView) infoWindow(markers(map).get(0)).findViewById(R.id.marker_title)).getText().toString());
    }

    @Test
    public void offlineWithNothingStoredShowsAnEmptyList() throws Exception {
        // Offline with no stored reply the screen still opens, with an empty list.
        prefs().edit().putInt("linked_device_count", 3).commit();
        MenuFragmentTest.offline();
        activity = TestSupport.launch();
        TestSupport.waitFor(() -> current() instanceof MenuFragment);
        TestSupport.drawerRow(activity, 1);
        ListView list = activity.findViewById(R.id.phones_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void backgroundBeforeTheMapIsReadyKeepsTheMap() throws Exception {
        activity = TestSupport.launch();
        TestSupport.waitFor(() -> current() instanceof MenuFragment);
        activity.getFragmentChanger().showFragment(FragmentChanger.APP_FRAGMENTS.DEVICE_MAP);
        // State is saved while the map may still be preparing; after resume the fragment must
        // still obtain its GoogleMap.
        TestSupport.controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
        TestSupport.waitFor(() -> current() instanceof DevicesMapFragment && ((DevicesMapFragment) current()).googleMap != null);
    }

    @Test
    public void oneLinkedDeviceShowsAlertInsteadOfMap() throws Exception {
        // With only one linked device the row shows an alert and the menu stays in the container.
        prefs().edit().putInt("linked_device_count", 1).commit();
        MenuFragmentTest.offline();
        activity = TestSupport.launch();
        TestSupport.waitFor(() -> current() instanceof MenuFragment);
        TestSupport.drawerRow(activity, 1);
        assertTrue(current() instanceof MenuFragment);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_map_not_available), message.getText().toString());
    }

    private DevicesMapFragment openMap(int markerCount) throws Exception {
        activity = TestSupport.launch();
        TestSupport.waitFor(() -> current() instanceof MenuFragment);
        // Only the online case waits for the menu's three devices before opening the map.
        if (markerCount == 2) {
            ListView menu = activity.findViewById(R.id.devices_list);
            TestSupport.waitFor(() -> menu.getAdapter().getCount() == 3);
        }
        TestSupport.drawerRow(activity, 1);
        DevicesMapFragment map = (DevicesMapFragment) current();
        ListView list = activity.findViewById(R.id.phones_list);
        // Polls until the markers, two list rows and the end of the list animation are all in
        // place.
        TestSupport.waitFor(() -> markers(map).size() == markerCount && list.getChildCount() == 2 && !map.animatingList);
        return map;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
    }

    /** The markers the maps stand-in holds. */
    private static List<Marker> markers(DevicesMapFragment map) {
        List<Marker> markers = new ArrayList<>();
        // googleMap stays null until the map is ready, and an empty list is returned meanwhile.
        if (map.googleMap != null) {
            for (Object shape : (List<?>) read(map.googleMap, GoogleMap.class, "shapes")) {
                if (shape instanceof Marker) markers.add((Marker) shape);
            }
        }
        return markers;
    }

    private static View infoWindow(Marker marker) {
        return (View) read(marker, Marker.class, "infoWindow");
    }

    /**
     * Reads a private field declared on the given class; a reflection failure becomes an
     * AssertionError so the test fails at this point.
     */
    private static Object read(Object object, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The same preferences file the app and storeLogin use, so cached replies and device counts
     * can be preset.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
    }
}
