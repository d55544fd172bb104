/*
 * Map marker data for the Maps clustering utility: a LatLng position plus a time string and an
 * accuracy value, with no title or snippet since both getters return null.
 */
package dc.gpstracker.items;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MapClusterItem implements ClusterItem
{

	private LatLng position;
	private String time = "";
	private float accuracy = 0;

	public MapClusterItem(double lat, double lon)
	{
		position = new LatLng(lat, lon);
	}

	public MapClusterItem(LatLng position)
	{
		this.position = position;
	}

	@Override
	public LatLng getPosition()
	{
		return position;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public String getSnippet()
	{
		return null;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(float accuracy)
	{
		this.accuracy = accuracy;
	}

	public String getItemHour()
	{
		// Truncates time to the hour, so 14:37 on any day yields that day at 14:00. Parsing reads
		// only the leading "yyyy-MM-dd HH:mm" part, so trailing seconds are ignored. An empty or
		// differently shaped time gives "-".
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String result;
		try
		{
			Date d = df.parse(time);
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:00");
			result = df1.format(d);
		}
		catch(ParseException e)
		{
			result = "-";
		}
		return result;
	}
}
