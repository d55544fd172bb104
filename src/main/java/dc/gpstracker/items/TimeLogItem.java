/*
 * Plain record of one position sample: id, epoch-millisecond time, latitude, longitude, accuracy,
 * speed and direction, with helpers to round coordinates and compare two samples.
 */
package dc.gpstracker.items;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeLogItem
{
	int id = 0;
	long time = 0;
	double lat = 0;
	double lon = 0;
	float acu = 0;
	float spd = 0;
	float dir = 0;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public double getLat()
	{
		return lat;
	}

	public double getLatRounded()
	{
		return round6Places(lat);
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLon()
	{
		return lon;
	}

	public double getLonRounded()
	{
		return round6Places(lon);
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}

	public float getAcu()
	{
		return acu;
	}

	public void setAcu(float acu)
	{
		this.acu = acu;
	}

	public float getSpd()
	{
		return spd;
	}

	public void setSpd(float spd)
	{
		this.spd = spd;
	}

	public float getDir()
	{
		return dir;
	}

	public void setDir(float dir)
	{
		this.dir = dir;
	}

	public double round6Places(double d)
	{
		// Rounds half up to six decimal places: 12.3456789 becomes 12345678.9, rounds to 12345679,
		// then 12.345679.
		return Math.round(d * 1000000) / (double) 1000000;
	}

	public boolean compareItems(TimeLogItem item)
	{
		// Latitude and longitude must agree to six decimal places and accuracy after truncation to
		// int, so 4.1 and 4.9 match. Time, speed and direction are ignored, and null never
		// matches.
		return item != null &&
				round6Places(this.lat) == round6Places(item.getLat()) &&
				round6Places(this.lon) == round6Places(item.lon) &&
				(int)this.acu == (int)item.acu;
	}

	@Override
	public String toString()
	{
		// A negative time is printed as the raw number instead of as a date.
		return time < 0 ? String.valueOf(time) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
