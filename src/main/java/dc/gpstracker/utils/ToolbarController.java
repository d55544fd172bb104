package dc.gpstracker.utils;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import dc.gpstracker.R;

/**
 * Helper Class To handle toolbar Logic In one place
 */
public class ToolbarController
{
    Toolbar toolbar;
    Activity context;

    public ToolbarController(Activity context)
    {
        this.context= context;

        setup();
    }

    private void setup()
    {

        // The activity must already have inflated a layout containing app_toolbar, or later calls
        // fail on a null toolbar.
        this.toolbar = (Toolbar) context.findViewById(R.id.app_toolbar);

        this.toolbar.setTitle("");

        hide();
    }

    /**
     * Call this function to handle new fragments so toolbar can handle fragments the right way
     * This function will handle the Visibility and Title of the toolbar
     *
     * @param fragment The new fragment
     */
    public void fragmentChanged(String fragment)
    {
        // A null fragment name throws here; the login screen and an empty name hide the toolbar,
        // and every other name shows it.
        if (fragment.equals("LOGIN") || fragment.isEmpty())
        {
            hide();
        }
        else
        {
            show();
        }


        // Names not listed below keep the previous title while the toolbar is shown.
        if(fragment.equals("MENU"))
        {
            setTitle(this.context.getString(R.string.accessible_devices));
        }
        else if(fragment.equals("EMAIL"))
        {
            setTitle(this.context.getString(R.string.user_management));
        }
        else if(fragment.equals("SETTINGS"))
        {
            setTitle(this.context.getString(R.string.settings));
        }
        else if(fragment.equals("TIME_LINE"))
        {
            setTitle(this.context.getString(R.string.time_line));
        }
        else if(fragment.equals("DEVICE_MAP"))
        {
            setTitle(this.context.getString(R.string.device_map));
        }
    }

    public void setTitle(String title)
    {
        toolbar.setTitle(title);
    }

    public void hide()
    {
        this.toolbar.setVisibility(View.GONE);
    }

    public void show()
    {
        this.toolbar.setVisibility(View.VISIBLE);
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }
}
