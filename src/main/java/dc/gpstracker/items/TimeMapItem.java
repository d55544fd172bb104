/*
 * Holds one timeline point as plain fields behind getters and setters, and derives from its time
 * text the hour that the point falls in.
 */
package dc.gpstracker.items;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One point of the time line: when, where, how accurate, how fast and which way.
 */
public class TimeMapItem
{
	private long timeStamp = 0;
	private String time = "";
	private double lat = 0;
	private double lng = 0;
	private float accuracy = 0;
	private int speed = 0;
	private int direction = 0;

	/**
	 * Milliseconds since the epoch.
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/**
	 * Local time as "yyyy-MM-dd HH:mm".
	 */
	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}

	public LatLng getLatLng()
	{
		return new LatLng(lat, lng);
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(float accuracy)
	{
		this.accuracy = accuracy;
	}

	/**
	 * Metres per second.
	 */
	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	/**
	 * Parses the stored time with the pattern that getTime describes and prints it back with the
	 * minutes fixed at 00, so 09:47 becomes 09:00 on the same day; text that does not match the
	 * pattern gives "-" rather than an exception.
	 */
	public String getItemHour()
	{
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String result;
		try
		{
			Date d = df.parse(time);
			// Both formats use the default zone, so the hour stays in local time.
			result = new SimpleDateFormat("yyyy-MM-dd HH:00").format(d);
		}
		catch(ParseException e)
		{
			result = "-";
		}
		return result;
	}
}
