package dc.gpstracker.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import dc.gpstracker.fragments.DevicesMapFragment;
import dc.gpstracker.fragments.EmailPermissionsFragment;
import dc.gpstracker.fragments.Login;
import dc.gpstracker.fragments.MenuFragment;
import dc.gpstracker.fragments.Settings;
import dc.gpstracker.fragments.TimeLineFragment;

/**
 * Puts the app's screens into one container. Each screen goes on the back stack under its enum
 * name, which ToolbarController and MainActivity read; LOGIN and MENU are roots that empty the
 * back stack first.
 */
public class FragmentChanger
{
    public enum APP_FRAGMENTS
    {
        LOGIN, MENU, DEVICE_MAP, EMAIL, SETTINGS, TIME_LINE
    }

    private FragmentActivity activity;
    private int containerId;

    public FragmentChanger(FragmentActivity activity, int containerId)
    {
        this.activity = activity;
        this.containerId = containerId;
    }

    public void showFragment(APP_FRAGMENTS fragment)
    {
        showFragment(fragment, null);
    }

    /**
     * The arguments, when not null, are handed to the new screen, e.g. "id" and "name" of the
     * device for TIME_LINE.
     */
    public void showFragment(APP_FRAGMENTS fragment, Bundle args)
    {
        Fragment newFragment;
        switch (fragment)
        {
            case LOGIN:
                newFragment = Login.newInstance();
                break;
            case MENU:
                newFragment = MenuFragment.newInstance();
                break;
            case DEVICE_MAP:
                newFragment = DevicesMapFragment.newInstance();
                break;
            case EMAIL:
                newFragment = EmailPermissionsFragment.newInstance();
                break;
            case SETTINGS:
                newFragment = Settings.newInstance();
                break;
            default:
                newFragment = TimeLineFragment.newInstance();
                break;
        }
        if (args != null)
        {
            newFragment.setArguments(args);
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragment == APP_FRAGMENTS.LOGIN || fragment == APP_FRAGMENTS.MENU)
        {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction()
                .replace(containerId, newFragment)
                .addToBackStack(fragment.name())
                .commit();
    }
}
