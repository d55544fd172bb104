/*
 * Checks drawer navigation in MainActivity for a logged-in user: which screen and toolbar title
 * each menu row opens, and how the back button pops screens, leaves the menu's edit mode and
 * finally finishes the activity. Setup launches with a stored session and waits until the menu
 * fragment shows and its device list holds three entries, so the drawer rows and the list are
 * ready before each test.
 */
package dc.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import dc.gpstracker.fragments.DevicesMapFragment;
import dc.gpstracker.fragments.EmailPermissionsFragment;
import dc.gpstracker.fragments.MenuFragment;
import dc.gpstracker.fragments.Settings;
import dc.gpstracker.fragments.UserFeedbackDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    MainActivity activity;

    @Before
    public void openMenu() throws Exception {
        TestSupport.storeLogin(TestSupport.ALICE, 1, 1, "Alice");
        activity = TestSupport.launch();
        TestSupport.waitFor(() -> current() instanceof MenuFragment);
        ListView list = activity.findViewById(R.id.devices_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void rowsOpenTheirScreensWithTheirTitles() throws Exception {
        TestSupport.drawerRow(activity, 3);
        assertTrue(current() instanceof EmailPermissionsFragment);
        assertEquals("User management", title());
        TestSupport.drawerRow(activity, 4);
        assertTrue(current() instanceof Settings);
        assertEquals("Settings", title());
        TestSupport.drawerRow(activity, 1);
        assertTrue(current() instanceof DevicesMapFragment);
        assertEquals("Device map", title());
        // Row 0 returns to the menu without stacking it again: the back stack is down to one
        // entry.
        TestSupport.drawerRow(activity, 0);
        assertTrue(current() instanceof MenuFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Accessible devices", title());
        // Row 2 only adds the feedback dialog under its tag, so the fragment in the container and
        // the toolbar title stay the menu's.
        TestSupport.drawerRow(activity, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("user_input_dialog") instanceof UserFeedbackDialog);
        assertEquals("Accessible devices", title());
    }

    @Test
    public void backPopsLeavesEditModeAndFinishesAtRoot() throws Exception {
        TestSupport.drawerRow(activity, 4);
        activity.onBackPressed();
        TestSupport.idle(0);
        assertTrue(current() instanceof MenuFragment);
        assertEquals("Accessible devices", title());
        shadowOf(activity).clickMenuItem(R.id.edit_devices);
        assertTrue(((MenuFragment) current()).isInEditMode());
        // At the menu in edit mode the first back press only leaves edit mode; the next one, at
        // the root, finishes the activity.
        activity.onBackPressed();
        assertFalse(((MenuFragment) current()).isInEditMode());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * getTitle returns a CharSequence; String.valueOf turns a null title into the text "null"
     * instead of throwing.
     */
    private String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.app_toolbar)).getTitle());
    }
}
