/*
 * Robolectric tests for the screen that links e-mail addresses, reached from drawer row 3 of
 * MainActivity. Each test stores a login and builds the activity, waits until the device list has
 * rows, opens the screen and waits for its list, then works the fragment's add and unlink dialogs
 * through its alertDialog field. Replies arrive asynchronously, so every check polls with
 * TestSupport.waitFor and reads toasts, row texts or dialog state. Several tests recreate the
 * activity through the shared controller to check that open dialogs and typed text survive, and
 * that replies reaching a left screen are dropped without failing.
 */
package dc.gpstracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailPermissionsFragmentTest {

    /**
     * Set by open() and then used by tests to pause, resume or recreate the same activity, so
     * open() must run before any use of it.
     */
    private ActivityController<MainActivity> controller;

    /** Opens user management (drawer row 3), once the devices have loaded, and waits for the list. */
    private MainActivity open(String session, int account, int device) throws Exception {
        // The login is stored before the activity is built so that setup starts already signed in.
        TestSupport.storeLogin(session, account, device, "User");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The drawer is only used once the first screen's device list has at least one row.
        TestSupport.waitFor(() -> activity.findViewById(R.id.devices_list) != null
                && ((ListView) activity.findViewById(R.id.devices_list)).getAdapter().getCount() > 0);
        TestSupport.drawerRow(activity, 3);
        waitForList(activity);
        return activity;
    }

    private static void waitForList(MainActivity activity) throws InterruptedException {
        // Both checks are needed: the view can exist before its adapter has been set.
        TestSupport.waitFor(() -> activity.findViewById(R.id.linked_emails_list) != null
                && ((ListView) activity.findViewById(R.id.linked_emails_list)).getAdapter() != null);
    }

    /** The row of the list showing this e-mail, or null, once the list has laid out its rows. */
    private static View row(MainActivity activity, String email) throws InterruptedException {
        ListView list = activity.findViewById(R.id.linked_emails_list);
        // Equal counts mean every adapter row has a laid-out child, so the loop below can see all
        // of them; an empty adapter passes at once with zero children.
        TestSupport.waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is on the exact text of email_value, so case and spacing must agree.
            if (email.equals(((TextView) list.getChildAt(i).findViewById(R.id.email_value)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null means no laid-out row shows the address; the unlink test asserts on this.
        return null;
    }

    private static AlertDialog dialog(MainActivity activity) {
        // Fails with ClassCastException if another fragment fills the container; alertDialog is
        // whichever dialog the fragment last built.
        return ((EmailPermissionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).alertDialog;
    }

    private static AlertDialog addDialog(MainActivity activity, String email) {
        // The dialog is read after the menu click, since the click is what makes the fragment
        // build it.
        shadowOf(activity).clickMenuItem(R.id.add_user);
        AlertDialog dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.email_input)).setText(email);
        // On a refused address the dialog stays showing with an error on the input; on a valid one
        // it closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast still standing from an earlier step with
        // the same text would also satisfy this.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void linksAnAddressOnceThenReportsAlreadyLinked() throws Exception {
        MainActivity activity = open(TestSupport.ALICE, 1, 1);
        // The dialog closes as soon as a well-formed address is confirmed, before the reply
        // arrives.
        assertFalse(addDialog(activity, "carol@example.com").isShowing());
        waitForToast(activity.getString(R.string.email_added));
        assertTrue(((TextView) row(activity, "carol@example.com").findViewById(R.id.email_desc)).getText().toString()
                .startsWith(activity.getString(R.string.linked_on)));
        // A second link of the same address must be answered with the ALREADY_LINKED message.
        addDialog(activity, "carol@example.com");
        waitForToast(activity.getString(R.string.ALREADY_LINKED));
    }

    @Test
    public void refusedLinkShowsTheServerMessageAndKeepsTheAddress() throws Exception {
        MainActivity activity = open(TestSupport.ALICE, 1, 1);
        // Linking the logged-in user's own address is refused with SELF_LINK.
        addDialog(activity, "alice@example.com");
        waitForToast(activity.getString(R.string.SELF_LINK));
        // Reopening the dialog must show the refused address again, not an empty field.
        shadowOf(activity).clickMenuItem(R.id.add_user);
        assertEquals("alice@example.com", ((EditText) dialog(activity).findViewById(R.id.email_input)).getText().toString());
    }

    @Test
    public void invalidAddressIsRefusedInTheDialog() throws Exception {
        MainActivity activity = open(TestSupport.ALICE, 1, 1);
        // "carol@example" has no dot part after the domain, so validation refuses it.
        AlertDialog dialog = addDialog(activity, "carol@example");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.enter_valid_email), ((EditText) dialog.findViewById(R.id.email_input)).getError());
        // A one-letter last part such as ".c" fails, while capitals, dots, a plus sign and a
        // six-letter last part such as ".museum" pass.
        assertFalse(EmailPermissionsFragment.validate("carol@example.c"));
        assertTrue(EmailPermissionsFragment.validate("Carol.B+x@mail.example.museum"));
    }

    @Test
    public void unlinkDialogSurvivesRecreationAndRemovesTheAddress() throws Exception {
        MainActivity activity = open(TestSupport.ALICE, 1, 1);
        View bob = row(activity, "bob@example.com");
        // Before unlinking, this row shows user_have_unlinked as its description.
        assertEquals(activity.getString(R.string.user_have_unlinked), ((TextView) bob.findViewById(R.id.email_desc)).getText().toString());
        bob.findViewById(R.id.unlink_email).performClick();
        TestSupport.idle(0);
        controller.recreate();
        MainActivity recreated = controller.get();
        waitForList(recreated);
        // The dialog is read from the recreated fragment, so the confirmation must have been
        // rebuilt there.
        AlertDialog dialog = dialog(recreated);
        assertEquals(activity.getString(R.string.remove_account), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The old adapter is kept so the wait below can tell when the list has been given a new
        // one after the unlink.
        ListAdapter before = ((ListView) recreated.findViewById(R.id.linked_emails_list)).getAdapter();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ((ListView) recreated.findViewById(R.id.linked_emails_list)).getAdapter() != before);
        assertNull(row(recreated, "bob@example.com"));
    }

    @Test
    public void addDialogSurvivesRecreationWithTheTypedText() throws Exception {
        // A second login, account 3 and device 4; here the on-screen add_email_btn opens the
        // dialog instead of the menu item.
        MainActivity activity = open("session-carol", 3, 4);
        activity.findViewById(R.id.add_email_btn).performClick();
        ((EditText) dialog(activity).findViewById(R.id.email_input)).setText("dave@exa");
        TestSupport.idle(0);
        controller.recreate();
        waitForList(controller.get());
        AlertDialog dialog = dialog(controller.get());
        assertTrue(dialog.isShowing());
        assertEquals("dave@exa", ((EditText) dialog.findViewById(R.id.email_input)).getText().toString());
    }

    @Test
    public void pauseAndResumeWithoutStopKeepsTheScreen() throws Exception {
        open(TestSupport.ALICE, 1, 1);
        // Two pause and resume rounds with no stop in between must leave the list visible.
        controller.pause().resume().pause().resume();
        assertTrue(controller.get().findViewById(R.id.linked_emails_list).isShown());
    }

    @Test
    public void repliesAfterLeavingTheScreenAreIgnored() throws Exception {
        MainActivity activity = open(TestSupport.ALICE, 1, 1);
        shadowOf(activity).clickMenuItem(R.id.add_user);
        TestSupport.idle(0);
        ((EditText) dialog(activity).findViewById(R.id.email_input)).setText("carol@example.com");
        // The wait below needs this counter for the link URL to reach 1 after the first
        // recreation, so the link reply lands after the fragment that sent it is gone.
        AtomicInteger answered = TestSupport.answered("https://api.example/link.php");
        dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.recreate();
        TestSupport.waitFor(() -> answered.get() == 1);
        waitForList(controller.get());
        // From here every request fails as if offline.
        MenuFragmentTest.offline();
        EmailPermissionsFragment shown = (EmailPermissionsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Calling the receiver directly with a connectivity action starts a reload that now fails.
        shown.connectivityReceiver.onReceive(controller.get(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Recreating again before that failure arrives checks that the network_error toast still
        // appears and that the late reply does no harm.
        controller.recreate();
        waitForToast(activity.getString(R.string.network_error));
        // Runs remaining queued work so late callbacks finish inside the test.
        TestSupport.idle(100);
    }

    @Test
    public void emptyListOfflineShowsTheNetworkErrorWithoutTheAddButton() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network before the screen opens, the empty list explains the network
        // error.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = open("session-carol", 3, 4);
        assertEquals(activity.getString(R.string.network_error), ((TextView) activity.findViewById(R.id.empty_emails_list_text)).getText().toString());
        // The add button is hidden as INVISIBLE, keeping its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.add_email_btn).getVisibility());
    }
}
