package dc.gpstracker.cachers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the location update interval, in milliseconds, in a preferences file of its own.
 */
public class UpdateSetting
{
    private SharedPreferences sharedPreferences;

    public UpdateSetting(Context context)
    {
        sharedPreferences = context.getSharedPreferences("update_setting", Context.MODE_PRIVATE);
    }

    public void saveValue(long interval)
    {
        sharedPreferences.edit().putLong("update_interval", interval).apply();
    }
}
