/*
 * Sends HTTP requests through a Volley RequestQueue taken from the application object.
 * customRequest and customJsonRequest wrap the caller's listeners in ResponseReporter and
 * ErrorReporter, so either listener may be null, and they add a User-Agent header built by
 * getAgent to their requests. customRequest puts GET data in the URL through makeGetLink,
 * customJsonRequest posts a JSON body, and imageRequest loads a bitmap straight into an ImageView.
 * The static helpers log a VolleyError and parse a response string into a JSONObject.
 */
package dc.gpstracker.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import dc.gpstracker.AppClass;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetRequests
{
	private static final String TAG = "NetRequests debug";

	private Context context;

	private RequestQueue requestQueue;

	public NetRequests(Context context)
	{
		this.context = context;
		// Casts the application context to AppClass to reuse its RequestQueue; any other
		// Application class makes this cast throw.
		requestQueue = ((AppClass) context.getApplicationContext()).getRequestQueue();
	}

	private void logResponse(String link, String response)
	{
		Log.d(TAG, "Link: " + link);
		Log.d(TAG, "Response length: " + String.valueOf(response).length());
		Log.d(TAG, String.valueOf(response));
	}

	/**
	 * Each step tolerates missing parts. A null networkResponse or data is caught and logged as
	 * "Data: is null", and a null cause is swallowed by the second catch.
	 */
	public static void logError(VolleyError error)
	{
		Log.e(TAG, "Error report ---------------");
		try
		{
			Log.e(TAG, "Status code: " + error.networkResponse.statusCode);
			Log.e(TAG, "Data length: " + error.networkResponse.data.length);
			Log.e(TAG, "Data: " + new String(error.networkResponse.data));
		}
		catch(NullPointerException e)
		{
			Log.e(TAG, "Data: is null");
		}
		Log.d(TAG, "Network response: " + error.networkResponse);
		Log.d(TAG, "Network response: message " + error.getMessage());
		try
		{
			error.getCause().printStackTrace();
		}
		catch(Exception e)
		{
		}
	}

	public boolean networkState()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// False when there is no active network, or when there is one but it is not connected.
		return ni != null && ni.isConnected();
	}

	public String getAgent()
	{
		String androidVersion = "Android: " + Build.VERSION.RELEASE;
		String deviceModel = "Device: " + Build.MODEL;
		String appName = "App name: (not found)";
		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appName = "App name: " + pinfo.packageName;
		}
		catch(PackageManager.NameNotFoundException e) {}
		String appVersion = "App version: (not found)";
		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = "App version: " + pinfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e) {}
		String appCodeNumber = "Version code: (not found)";
		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appCodeNumber = "Version code: " + pinfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e) {}
		// Joins the parts in the order Android release, package name, model, version name and
		// version code. It then adds the int "did" from "app_shared_prefs" (0 if unset) and ends
		// with ";". Each package lookup falls back to "(not found)" on its own.
		String s = androidVersion + "; " + appName + "; " + deviceModel + "; " + appVersion + "; " + appCodeNumber;
		s += "; " + "did: " + String.valueOf(context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE)
				.getInt("did", 0));
		s += ";";
		return s;
	}


	public void customRequest (String url, final Map<String, String> data, Response.Listener<String> responseListener,
							   Response.ErrorListener errorListener, int method)
	{
		// Volley's Request.Method.GET is 0, so a negative method such as DEPRECATED_GET_OR_POST is
		// sent as GET.
		if (method < 0) method = 0;
		Response.ErrorListener responseError = new ErrorReporter(errorListener);
		Response.Listener<String> responseOk = new ResponseReporter(url, responseListener);
		// For GET, data is appended to the URL as a query string; other methods send the same map
		// through getParams.
		if (method == Request.Method.GET) Log.d(TAG, "customRequest: " + url + makeGetLink(data));
		StringRequest request = new StringRequest(
				method, method == Request.Method.GET? url + makeGetLink(data): url, responseOk, responseError)
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<>();
				params.putAll(data);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = super.getHeaders();
				// Volley's default is an immutable empty map, so it is replaced with a HashMap
				// before User-Agent is put into it.
				if (headers == null || headers.equals(Collections.emptyMap()))
				{
					headers = new HashMap<>();
				}
				headers.put("User-Agent", getAgent());
				return headers;
			}
		};
		requestQueue.add(request);
	}

	public void customJsonRequest (String url, final JSONObject data, final Map<String, String> customHeaders, 
									Response.Listener<String> responseListener, Response.ErrorListener errorListener)
	{
		Response.ErrorListener responseError = new ErrorReporter(errorListener);
		Response.Listener<String> responseOk = new ResponseReporter(url, responseListener);
		// Always POST; the body is data.toString() encoded as UTF-8, with a JSON content type.
		StringRequest request = new StringRequest(Request.Method.POST, url, responseOk, responseError)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = super.getHeaders();
				if (headers == null || headers.equals(Collections.emptyMap()))
				{
					headers = new HashMap<>();
				}
				headers.put("User-Agent", getAgent());
				// Custom headers are added after User-Agent, so a caller-supplied "User-Agent"
				// replaces the built one.
				if (customHeaders != null) headers.putAll(customHeaders);
				return headers;
			}

			@Override
			public String getBodyContentType()
			{
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() throws AuthFailureError
			{
				try
				{
					Log.d(TAG, "getBody: " + data.toString());
					return data.toString().getBytes("utf-8");
				}
				catch(UnsupportedEncodingException uee)
				{

				}
				return null;
			}
		};
		requestQueue.add(request);
	}

	/**
	 * Values are URL-encoded, a space as %20. Key order follows the map's iteration
	 * order; empty or null data yields "".
	 */
	private String makeGetLink(Map<String, String> data)
	{
		String result = "";
		if (data != null && data.size() > 0)
		{
			result += "?";
			String[] keys = data.keySet().toArray(new String[data.size()]);
			for (int i = 0; i < data.size(); i++)
			{
				result += keys[i];
				result += "=";
				result += Uri.encode(data.get(keys[i]));
				if (i != data.size() - 1) result += "&";
			}
		}
		// Uri.encode already turns spaces in values into %20, so this replacement only changes
		// spaces in keys, e.g. {"a b": "x y"} gives "?a%20b=x%20y".
		result = result.replace(" ", "%20");
		return result;
	}

	public void imageRequest(String link, final ImageView imageView)
	{
		// A width and height of 0 leave the bitmap at its decoded size. With no error listener,
		// only a successful load touches the view.
		ImageRequest imageRequest = new ImageRequest(link, new Response.Listener<Bitmap>()
		{

			@Override
			public void onResponse(Bitmap response)
			{
				imageView.setImageBitmap(response);
			}
		}, 0, 0, null, null);
		requestQueue.add(imageRequest);
	}

	/**
	 * Forwards a successful response to the caller's listener only when one was given, so callers
	 * may pass null.
	 */
	private class ResponseReporter implements Response.Listener<String>
	{
		private Response.Listener<String> responseListener;
		private String url = "";

		ResponseReporter(String url, Response.Listener<String> responseListener)
		{
			this.responseListener = responseListener;
			this.url = url;
		}

		@Override
		public void onResponse(String response)
		{
			if (responseListener != null) responseListener.onResponse(response);
		}
	}

	/**
	 * Passes errors to the caller's listener only when one was given, so a null error listener is
	 * allowed.
	 */
	private class ErrorReporter implements Response.ErrorListener
	{

		private Response.ErrorListener errorListener;

		ErrorReporter(Response.ErrorListener errorListener)
		{
			this.errorListener = errorListener;
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (errorListener != null) errorListener.onErrorResponse(error);
		}
	}

	public static JSONObject responseToJson(String response)
	{
		JSONObject responseJsonObject;
		try
		{
			// Text that is not a JSON object, such as an array or a malformed string, yields an
			// empty JSONObject rather than an exception.
			responseJsonObject = new JSONObject(response);
		} catch(JSONException e)
		{
			responseJsonObject = new JSONObject();
		}
		return responseJsonObject;
	}

}
