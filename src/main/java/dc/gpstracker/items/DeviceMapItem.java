package dc.gpstracker.items;

import com.google.android.gms.maps.model.LatLng;

import dc.gpstracker.utils.TimeUtils;

/**
 * A device shown on the devices map, own or shared, with its last known position.
 */
public class DeviceMapItem
{
	private int id = 0;
	private String maker = "";
	private String model = "";
	private String label = "";
	private String email = "";
	private long time = 0;
	private double lat = 0;
	private double lng = 0;
	private long coordsTime = 0;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setMaker(String maker)
	{
		this.maker = maker;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLng()
	{
		return lng;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}

	/**
	 * Unix time in seconds, as the server sends it.
	 */
	public void setCoordsTime(long coordsTime)
	{
		this.coordsTime = coordsTime;
	}

	public LatLng getLocation()
	{
		return new LatLng(lat, lng);
	}

	/**
	 * The label, or maker and model when the label is empty.
	 */
	public String getDeviceName()
	{
		return label.isEmpty() ? maker + " " + model : label;
	}

	/**
	 * The time of the position as "yyyy-MM-dd HH:mm" in the local zone.
	 */
	public String getCoordsDate()
	{
		return TimeUtils.dateFromUnix(coordsTime);
	}
}
