package dc.gpstracker.cachers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the live tracking setting in a preferences file of its own.
 */
public class LiveTrackingCacher
{
    private SharedPreferences sharedPreferences;

    public LiveTrackingCacher(Context context)
    {
        sharedPreferences = context.getSharedPreferences("live_tracking_cache", Context.MODE_PRIVATE);
    }

    public void saveSetting(boolean enabled)
    {
        sharedPreferences.edit().putBoolean("enable_live_tracking", enabled).apply();
    }
}
