package dc.gpstracker.cachers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the GPS data upload setting in a preferences file of its own.
 */
public class GPSDataSettingCacher
{
    private SharedPreferences sharedPreferences;

    public GPSDataSettingCacher(Context context)
    {
        sharedPreferences = context.getSharedPreferences("gps_data_setting_cache", Context.MODE_PRIVATE);
    }

    public void saveSetting(boolean enabled)
    {
        sharedPreferences.edit().putBoolean("gps_data_upload", enabled).apply();
    }
}
