package dc.gpstracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.android.volley.RequestQueue;

import dc.gpstracker.cachers.SessionCacher;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: a login stored as the server login leaves it (sessions of
 * stubs/backend/sample-data.json), the app launched as a phone does, and the main looper run
 * while real time passes, for the splash timer and the network threads.
 */
public final class TestSupport {

    /** Alice: account 1 on her phone, device 1; Bob has shared his phone (device 3) with her. */
    public static final String ALICE = "session-alice";

    public static void storeLogin(String session, int accountId, int deviceId, String name) throws Exception {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        new SessionCacher(context).saveSession(session);
        context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("last_loggedin_version", 20).putInt("aid", accountId).putInt("did", deviceId)
                .putString("displayname", name).commit();
    }

    private static RequestQueue lastQueue;

    /** The controller of the app launched last, to pause, stop or recreate it. */
    public static ActivityController<MainActivity> controller;

    /** Launches the app; replies still due to the app of an earlier test are not delivered. */
    public static MainActivity launch() {
        if (lastQueue != null) lastQueue.cancelAll(request -> true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        lastQueue = ((AppClass) activity.getApplication()).getRequestQueue();
        return activity;
    }

    /** Counts the requests to this address that the app's queue answers from now on, each after its listener ran. */
    public static AtomicInteger answered(String url) {
        AtomicInteger count = new AtomicInteger();
        ((AppClass) RuntimeEnvironment.getApplication()).getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().startsWith(url)) count.incrementAndGet();
        });
        return count;
    }

    /** Taps a row of the drawer's menu and runs the main looper a little. */
    public static void drawerRow(MainActivity activity, int position) throws InterruptedException {
        RecyclerView drawer = activity.findViewById(R.id.drawer_menu);
        waitFor(() -> drawer.findViewHolderForAdapterPosition(position) != null);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /** Runs the main looper while the given real time passes. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
