package dc.gpstracker.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Unit texts in the "measure_system" chosen in Settings (0 metric, 1 imperial) and local to UTC
 * time for the server.
 */
public class AppUnitsConverter
{
    private static boolean imperial(Context context)
    {
        return context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).getInt("measure_system", 0) == 1;
    }

    /**
     * E.g. 5 m/s gives "18 km/h", or "11 mph" in the imperial system.
     */
    public static String countSpeed(Context context, int metresPerSecond)
    {
        return imperial(context)
                ? Math.round(metresPerSecond * 2.236936) + " mph"
                : Math.round(metresPerSecond * 3.6) + " km/h";
    }

    /**
     * E.g. 40 m gives "40 m", or "131 ft" in the imperial system.
     */
    public static String countDistance(Context context, float metres)
    {
        return imperial(context)
                ? Math.round(metres * 3.28084) + " ft"
                : Math.round(metres) + " m";
    }

    /**
     * Turns local "yyyy-MM-dd HH:mm" into the same pattern in UTC; text that does not parse comes
     * back unchanged.
     */
    public static String convertTimeToUTC(String time)
    {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try
        {
            Date date = format.parse(time);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        }
        catch(ParseException e)
        {
            return time;
        }
    }
}
