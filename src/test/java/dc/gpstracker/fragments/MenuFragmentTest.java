/*
 * Robolectric tests for the device menu, the first screen after login. A @Before stores a login;
 * each test launches MainActivity and uses devices() to wait until the MenuFragment's list holds
 * the expected number of laid-out rows, then checks titles, subtitles, item clicks and the edit
 * mode that hides devices. Hidden devices are read back from AppDbHelper's ignore list and the
 * device count and cached list from the "app_shared_prefs" preferences. offline() swaps the app's
 * Volley queue by reflection for one whose every request fails; other test classes in this package
 * reuse it.
 */
package dc.gpstracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;

import dc.gpstracker.AppClass;
import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;
import dc.gpstracker.db.AppDbHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Before
    public void login() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
    }

    @Test
    public void deviceOpensItsTimeline() throws Exception {
        MainActivity activity = TestSupport.launch();
        ListView list = devices(activity, 3);
        // The third row is a shared device, so its subtitle shows the owner's address.
        assertEquals("Alice's phone|Alice's tablet|Bob's phone|bob@example.com", text(list, 0) + "|" + text(list, 1) + "|" + text(list, 2)
                + "|" + ((TextView) list.getChildAt(2).findViewById(R.id.item_subtitle)).getText());
        // The number of listed devices is stored under linked_device_count.
        assertEquals(3, prefs().getInt("linked_device_count", 0));
        // The click is at position 2, yet the timeline gets id 3, so the argument carries the
        // device's id, not its row position.
        list.performItemClick(list.getChildAt(2), 2, 2);
        TestSupport.waitFor(() -> current(activity) instanceof TimeLineFragment);
        assertEquals(3, current(activity).getArguments().getInt("id"));
        assertEquals("Bob's phone", current(activity).getArguments().getString("name"));
    }

    @Test
    public void editModeHidesAndShowsDevice() throws Exception {
        MainActivity activity = TestSupport.launch();
        ListView list = devices(activity, 3);
        // The first click on edit_devices enters edit mode, where a row click toggles its mark
        // instead of opening the timeline.
        shadowOf(activity).clickMenuItem(R.id.edit_devices);
        TestSupport.idle(0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestSupport.idle(0);
        assertEquals("Hidden", mark(list, 1));
        assertEquals("Visible", mark(list, 2));
        // Leaving edit mode drops the hidden row and hides the marks, leaving two rows.
        shadowOf(activity).clickMenuItem(R.id.edit_devices);
        TestSupport.idle(0);
        assertEquals("Alice's phone|Bob's phone", text(list, 0) + "|" + text(list, 1));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_mark).getVisibility());
        // Entering again, clicking the hidden row and leaving restores all three rows and empties
        // the ignore list.
        shadowOf(activity).clickMenuItem(R.id.edit_devices);
        TestSupport.idle(0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(activity).clickMenuItem(R.id.edit_devices);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(new AppDbHelper(activity).getIgnoreList().isEmpty());
    }

    @Test
    public void storedIgnoreListLeavesDeviceOut() throws Exception {
        // Ignoring device 3 before launch keeps it out from the first load.
        new AppDbHelper(RuntimeEnvironment.getApplication()).addRemoveIgnore(3);
        ListView list = devices(TestSupport.launch(), 2);
        assertEquals("Alice's phone|Alice's tablet", text(list, 0) + "|" + text(list, 1));
    }

    @Test
    public void offlineShowsStoredListWithMakerAndModelForEmptyLabel() throws Exception {
        // The cached "my" entry has an empty label, so its title is built from the next two
        // fields, "Acme" and "X1", as "Acme X1"; the shared entry shows its label "Kid".
        prefs().edit().putString("cached_available_devices",
                "{\"data\":{\"my\":[[7,\"Acme\",\"X1\",\"\"]],\"shared\":[[8,\"Foo\",\"Bar\",\"f@example.com\",0,\"Kid\"]]}}").commit();
        // Going offline before launch makes the list come only from the cache, with a
        // network_error toast.
        offline();
        ListView list = devices(TestSupport.launch(), 2);
        assertEquals("Acme X1|Kid", text(list, 0) + "|" + text(list, 1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    /** Replaces the app's request queue with one whose every request fails as without network. */
    static void offline() throws Exception {
        // NoCache means no reply is ever served from a cache, and the stack's IOException makes
        // Volley deliver a network error for each request.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                throw new IOException("offline");
            }
        }));
        // The queue must be started, or its dispatchers would never run the requests.
        queue.start();
        // requestQueue is a private field of AppClass, replaced on the running application, so all
        // later requests in the test use this queue.
        Field field = AppClass.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        field.set(RuntimeEnvironment.getApplication(), queue);
    }

    private static ListView devices(MainActivity activity, int count) throws Exception {
        TestSupport.waitFor(() -> current(activity) instanceof MenuFragment);
        ListView list = activity.findViewById(R.id.devices_list);
        // Adapter count alone is not enough: getChildAt below needs the rows to be laid out too.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        return list;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
    }

    private static String mark(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_mark)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
    }
}
