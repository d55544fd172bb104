/*
 * Holds a signed-data record with its signature, user id, server response code, optional string
 * extras and two times, and converts it to and from JSON. The constructor stamps time from
 * SystemClock.elapsedRealtime(), while timestamp is set only by setTimestamp or fromJson. toJson
 * and fromJson use the same key names, so the output of one parses back through the other.
 */
package dc.gpstracker.items;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo
{
	private long timestamp = 0;
	private String signedData = "";
	private String signature = "";
	private String userId = "";
	private Map<String, String> extras;
	private int serverResponse = 0;
	private long time = 0;

	public LicenseInfo()
	{
		setTime();
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getSignedData()
	{
		return signedData;
	}

	public void setSignedData(String signedData)
	{
		this.signedData = signedData;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Builds a new map on each call, keyed "response" and "signature" rather than the field names
	 * that toJson uses.
	 */
	public Map<String, String> getAuthData()
	{
		Map<String, String> authData = new HashMap<String, String>();
		authData.put("response", signedData);
		authData.put("signature", signature);
		return authData;
	}

	public int getServerResponse()
	{
		return serverResponse;
	}

	public void setServerResponse(int serverResponse)
	{
		this.serverResponse = serverResponse;
	}

	public Map<String, String> getExtras()
	{
		// When extras was never set, each call returns a fresh empty map, so entries put into it
		// are not kept.
		return extras == null ? new HashMap<String, String>() : extras;
	}

	public void setExtras(Map<String, String> extras)
	{
		this.extras = extras;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime()
	{
		// Milliseconds since boot, including deep sleep; it is not wall-clock time and it restarts
		// from zero when the device reboots.
		this.time = SystemClock.elapsedRealtime();
	}

	public String toJson()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("signedData", signedData);
			jsonObject.put("signature", signature);
			jsonObject.put("userId", userId);
			jsonObject.put("serverResponse", serverResponse);
			jsonObject.put("time", time);
			if (extras != null)
			{
				JSONObject extras = new JSONObject();
				for (Map.Entry<String, String> entry : this.extras.entrySet())
				{
					extras.put(entry.getKey(), entry.getValue());
				}
				jsonObject.put("extras", extras);
			}
		}
		catch(JSONException e)
		{
		}
		return jsonObject.toString();
	}

	public void fromJson(JSONObject jsonObject)
	{
		timestamp = jsonObject.optLong("timestamp", 0);
		signedData = jsonObject.optString("signedData", "");
		signature = jsonObject.optString("signature", "");
		userId = jsonObject.optString("userId", "");
		serverResponse = jsonObject.optInt("serverResponse", 0);
		time = jsonObject.optLong("time", 0);

		// Unlike the other fields, extras is always replaced by a new map, so after this call it
		// is never null and a record without "extras" ends up with an empty map.
		JSONObject extras = jsonObject.optJSONObject("extras");
		this.extras = new HashMap<>();
		if (extras != null && extras.length() > 0)
		{
			JSONArray names = extras.names();
			for (int i = 0; i < names.length(); i ++)
			{
				// Each value is read with optString, so a non-string value is stored as its string
				// form, e.g. a value 5 becomes "5".
				this.extras.put(names.optString(i, ""), extras.optString(names.optString(i, "")));
			}
		}
	}

	@Override
	public String toString()
	{
		return "timestamp: " + new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(timestamp)) +
				"\nsignedData: " + signedData +
				"\nsignature: " + signature +
				"\nuserID: " + userId +
				"\nserverResponse: " + serverResponse +
				"\ntime: " + new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
