/*
 * Robolectric tests of the feedback dialog that the main screen opens from its navigation drawer.
 * Each test starts with open, which logs in, launches MainActivity and types into the dialog; send
 * then clicks the dialog's send button. The tests check the toast, whether the dialog fragment is
 * still attached or showing, and the progress dialog. They cover four cases: a successful send, a
 * reply that arrives after the activity is recreated, blank text, and a connection that is
 * refused.
 */
package dc.gpstracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackDialogTest {

    /**
     * Reassigned by open and again after recreate; lambdas that use it read the field when they
     * run, so they see the current activity.
     */
    private MainActivity activity;

    /** Opens the feedback dialog (drawer row 2) as Bob, once his devices have loaded, and writes the text. */
    private UserFeedbackDialog open(String text) throws Exception {
        TestSupport.storeLogin("session-bob", 2, 3, "Bob");
        activity = TestSupport.launch();
        // The drawer is only touched once the device list view exists and its adapter holds at
        // least one row.
        TestSupport.waitFor(() -> activity.findViewById(R.id.devices_list) != null
                && ((ListView) activity.findViewById(R.id.devices_list)).getAdapter().getCount() > 0);
        TestSupport.drawerRow(activity, 2);
        // Lets pending work run first, because findFragmentByTag does not find a fragment whose
        // transaction has not been executed yet.
        TestSupport.idle(0);
        UserFeedbackDialog dialog = (UserFeedbackDialog) activity.getSupportFragmentManager().findFragmentByTag("user_input_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.user_input_text)).setText(text);
        return dialog;
    }

    /**
     * Returns the same dialog, so calls can be nested as send(open(...)) and the test still holds
     * the fragment.
     */
    private static UserFeedbackDialog send(UserFeedbackDialog dialog) {
        dialog.getDialog().findViewById(R.id.send_feedback).performClick();
        return dialog;
    }

    /**
     * True only while the most recent dialog Robolectric recorded is a ProgressDialog that is
     * still showing; once it is dismissed, this gives false.
     */
    private boolean progressShown() {
        return ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void feedbackIsSent() throws Exception {
        send(open("Works well"));
        TestSupport.waitFor(() -> activity.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
        // A successful send removes the dialog fragment, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("user_input_dialog"));
    }

    @Test
    public void replyAfterRotationIsIgnored() throws Exception {
        UserFeedbackDialog dialog = open("Sent before turning");
        // The counter for the feedback address is taken before send, so it covers the request this
        // test makes.
        AtomicInteger answered = TestSupport.answered("https://gps-tracker.example/feedback.php");
        send(dialog);
        // The activity is recreated while the request is in flight; once one answer has come back,
        // no toast may have been shown for it.
        activity = TestSupport.controller.recreate().get();
        TestSupport.waitFor(() -> answered.get() == 1);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankTextIsRefusedWithTheServerMessage() throws Exception {
        // Two spaces are sent unchanged; the refusal is shown with the EMPTY_TEXT string, and the
        // dialog stays open for another try.
        UserFeedbackDialog dialog = send(open("  "));
        TestSupport.waitFor(() -> activity.getString(R.string.EMPTY_TEXT).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void networkErrorKeepsTheDialogAndItsText() throws Exception {
        UserFeedbackDialog dialog = open("Kept text");
        // Saved so the finally block can restore the JVM-wide default; otherwise later tests in
        // the same JVM would keep the refusing selector.
        ProxySelector system = ProxySelector.getDefault();
        // every connection goes through a proxy that refuses it
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Port 1 on loopback, where the connection is expected to be refused, so the
                // request fails before reaching any server.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            send(dialog);
            // The progress dialog must be up right after the click; the wait below ends when it
            // closes, which marks the failed request as finished.
            assertTrue(progressShown());
            TestSupport.waitFor(() -> !progressShown());
            assertTrue(dialog.getDialog().isShowing());
            assertEquals("Kept text", ((EditText) dialog.getDialog().findViewById(R.id.user_input_text)).getText().toString());
            // A network failure shows no toast, unlike the success and EMPTY_TEXT cases.
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
