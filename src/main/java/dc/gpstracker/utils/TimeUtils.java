package dc.gpstracker.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils
{
    /**
     * Converts a UTC date string in the form yyyy-MM-dd HH:mm to the same format in the default time zone.
     * Returns "-" if the date cannot be parsed.
     */
    public static String dateFromUnix(String date)
    {
        // The same formatter parses in UTC and then formats in the local zone, so "2020-01-01
        // 12:00" becomes "2020-01-01 14:00" in UTC+2.
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateToConvert = null;

        try
        {
            dateToConvert = parser.parse(date);
        }
        catch(ParseException e)
        {
            Log.e("TimeUtils","Cannot parse date! "+date);
            return "-";
        }

        parser.setTimeZone(TimeZone.getDefault());
        return parser.format(dateToConvert);
    }

    /**
     * Converts a Unix time in seconds to a formatted String that will be yyyy-MM-dd HH:mm
     */
    public static String dateFromUnix(long date)
    {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Seconds are multiplied by 1000 for Date; for example 60 gives 00:01 past the epoch in
        // UTC, shown in the local zone.
        return parser.format(new Date(date * 1000));
    }
}
