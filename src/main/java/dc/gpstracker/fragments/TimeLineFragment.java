/*
 * Shows one device's recorded GPS points on a map, driven by a horizontal hour-by-hour timeline,
 * and also offers a live-tracking mode. When the map is ready, setupViews calls getData, which
 * fetches the points for the dateFrom–dateTo window, or reuses a restored response. setupDataArray
 * then builds dataMap, keyed by minute, and setupTimeLineViews builds the RecyclerView of hour
 * items. The scroll listener turns the accumulated scrollDx into an hour index and a minute, which
 * update the position label, the selected point and the three visible hours; addItems then syncs
 * the map clusters with those hours. Live mode instead sends package-local broadcasts, resends
 * them every 30 s and times out after 60 s without a point; liveTrackingReceiver draws each point
 * it receives.
 */
package dc.gpstracker.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import dc.gpstracker.AppClass;
import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.customs.CustomRecyclerView;
import dc.gpstracker.interfaces.AppFragment;
import dc.gpstracker.items.MapClusterItem;
import dc.gpstracker.items.TimeMapItem;
import dc.gpstracker.network.NetRequests;
import dc.gpstracker.network.RequestManager;
import dc.gpstracker.tutorials.LiveTrackingTutorial;
import dc.gpstracker.utils.AppUnitsConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map reports through onMapReady, and the scroll listener, skip buttons and loads all share
 * the window strings, scrollDx and dataMap, so any change must keep these fields consistent with
 * one another.
 */
public class TimeLineFragment extends AppFragment implements OnMapReadyCallback {
    LiveTrackingTutorial liveTrackingTutorial;
    SharedPreferences sharedPreferences;
    /**
     * A forward load near the end of the timeline happens only when dateTo is at least this many
     * minutes behind the current time.
     */
    private final int MINUTES_TO_UPDATE = 60;
    /**
     * Half the screen width. Item 0 is left-padded by this much, so at scrollDx 0 the centre
     * indicator sits on the first hour's start.
     */
    int firstItemLeftPadding = 0;
    /**
     * Computed after layout in setupTimeLineViews. The adapter uses it to pad the last hour item
     * so scrolling can stop with the indicator on dateTo's minute.
     */
    int lastItemRightPadding = 0;
    /**
     * Pixels per hour item, always 60 minute widths. For example, density 3 gives minuteWidth 6
     * and itemWidth 360.
     */
    float itemWidth = 0;
    float minuteWidth = 0;
    /**
     * Window bounds in "yyyy-MM-dd HH:mm" form. They are parsed by setupTimeRange, scrollToTime,
     * the load-more methods and the adapter, so the format must stay the same.
     */
    String dateFrom = "";
    String dateTo = "";
    /**
     * The dataMap key of the last point the indicator passed exactly, or "" when none is selected.
     * The renderer highlights the marker whose time equals it.
     */
    String lastTimeFound = "";
    /**
     * Offset in pixels from the start of the first hour item. scrollToTime scrolls by the
     * difference between a target position and this value, so it must match the RecyclerView's
     * real scroll position.
     */
    int scrollDx = 0;
    /**
     * Produces the "yyyy-MM-dd HH:" prefix. A two-digit minute appended to it forms a dataMap key.
     */
    DateFormat markerPointsTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:");
    int deviceId = 0;
    String deviceName = "";

    /**
     * Raw point rows: seconds, latitude, longitude, accuracy, speed and direction, read by index
     * in setupDataArray.
     */
    JSONArray dataJsonArray = new JSONArray();
    /**
     * Points keyed by minute string. Two rows in the same minute share a key, so the later row in
     * the array replaces the earlier one.
     */
    Map<String, TimeMapItem> dataMap = new HashMap<>();
    /**
     * Start time in ms of each hour shown on the timeline, one entry per adapter item. The adapter
     * holds this same list.
     */
    List<Long> data = new ArrayList<>();
    /**
     * Three "yyyy-MM-dd HH:00" strings: the hour before, the hour at and the hour after the
     * indicator. addItems keeps only points from these hours on the map.
     */
    List<String> visibleHours = new ArrayList<>();

    /**
     * Milliseconds since the epoch of the device's last activity, as reported by the server. 0
     * shows the "never" text.
     */
    long lastActiveTime = 0;

    /**
     * Set while a fetch is pending. Both load-more methods do nothing new until a response or
     * error clears it.
     */
    boolean isLoadingMore = false;
    /**
     * True until setUpClusterer's delayed scroll runs. While true, getData may reuse
     * cachedRequest, setupDataArray moves savedLastTime to the newest row, and scrollToTime always
     * scrolls smoothly.
     */
    boolean firstLoad = true;
    /**
     * While true, scrolling does not rewrite the position label. It is set when a load starts and
     * cleared by a non-first-load scrollToTime.
     */
    boolean lockTimeIndicator = false;
    boolean ownDevice = false;

    /**
     * The parsed server response for the whole current window. Rows from later loads are appended
     * into its "data" array; null forces a network fetch.
     */
    JSONObject cachedRequest = null;

    /**
     * Camera zoom restored from saved state and applied with savedCameraPos.
     */
    float zoom = 20;
    LatLng savedCameraPos;
    String savedLastTime = "";
    /**
     * Snapping range in ms (30 minutes). When scrolling stops, the nearest point closer than this
     * to the indicator is picked.
     */
    long timeToJump = 30 * 60 * 1000;
    /**
     * A value from the server response that is attached to the live-tracking broadcasts. When it
     * is empty, the live-tracking button stays invisible.
     */
    String ggk = "";

    boolean deviceLiveTracking = false;
    Timer liveUpdateTimer, lastActiveTimer, liveTimeOutTimer;
    /**
     * The accuracy circle drawn around the selected point. It is replaced each time another point
     * is highlighted.
     */
    Circle circle;

    boolean mapReady = false;
    /**
     * Time in ms when the last live point arrived. 0 means none has arrived yet in this session,
     * which keeps the waiting texts showing.
     */
    long lastLiveUpdate = 0;

    /**
     * Epoch seconds of the nearest server-known points after and before the window, taken from
     * "previous_next". 0 means there is no such point, and it is reset on a date change.
     */
    long futurePoint = 0;
    long pastPoint = 0;

    TimeLineAdapter mAdapter;
    CustomRecyclerView mRecyclerView;

    View mainView;
    MapView mapView;
    GoogleMap googleMap;
    private ClusterManager<MapClusterItem> mClusterManager;
    private CustomClusterRenderer customClusterRenderer;

    public static TimeLineFragment newInstance() {
        TimeLineFragment fragment = new TimeLineFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file holds the device id "did", the map type, the tutorial flag and
        // the per-device cached timeline.
        sharedPreferences = getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
        Bundle args = getArguments();
        if (args != null) {
            deviceId = args.getInt("id", 0);
            deviceName = args.getString("name");
        }
        // Restored state overrides the arguments' id, and the saved response lets getData skip the
        // network on the first load.
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getInt("deviceid");
            double clat = savedInstanceState.getDouble("clat");
            double clng = savedInstanceState.getDouble("clng");
            zoom = savedInstanceState.getFloat("zoom");
            savedLastTime = savedInstanceState.getString("last_time");
            try {
                // An unparseable saved response becomes an empty object. It is still non-null, so
                // getData takes the cached path and setupDataArray finds no points.
                cachedRequest = new JSONObject(savedInstanceState.getString("request"));
            } catch (JSONException e) {
                cachedRequest = new JSONObject();
            }
            dateFrom = savedInstanceState.getString("datefrom");
            dateTo = savedInstanceState.getString("dateto");
            savedCameraPos = new LatLng(clat, clng);
            lastActiveTime = savedInstanceState.getLong("lastActiveTime");
            deviceLiveTracking = savedInstanceState.getBoolean("deviceLiveTracking");
            ggk = savedInstanceState.getString("ggk");
        } else {
            // Default window: from the start of the hour 24 hours ago up to the current minute. At
            // 14:37, for example, this gives yesterday 14:00 to today 14:37.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:00");
            if (dateFrom.isEmpty() || dateTo.isEmpty()) {
                dateFrom = df2.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
                dateTo = df.format(new Date(System.currentTimeMillis()));
            }
            savedLastTime = dateFrom;
        }
        // Compares the stored own-device id (default -1) with the shown device. The tutorial
        // appears only when viewing another device.
        ownDevice = sharedPreferences.getInt("did", -1) == deviceId;
        firstItemLeftPadding = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
        // Two density pixels per minute, rounded, so that a whole number of pixels maps to each
        // minute.
        minuteWidth = Math.round(2 * getDensity());
        itemWidth = Math.round(minuteWidth * 60);

    }


    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (googleMap != null) {
            outState.putDouble("clat", googleMap.getCameraPosition().target.latitude);
            outState.putDouble("clng", googleMap.getCameraPosition().target.longitude);
            outState.putFloat("zoom", googleMap.getCameraPosition().zoom);
        }
        outState.putInt("deviceid", deviceId);
        // The full response is saved so the restored fragment can redraw without a new request;
        // the selected point's key is saved as last_time.
        outState.putString("request", cachedRequest != null ? cachedRequest.toString() : new JSONObject().toString());
        outState.putString("last_time", lastTimeFound);
        outState.putString("datefrom", dateFrom);
        outState.putString("dateto", dateTo);
        outState.putLong("lastActiveTime", lastActiveTime);
        outState.putBoolean("deviceLiveTracking", deviceLiveTracking);
        outState.putString("ggk", ggk);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_time_line, null);
        mapView = (MapView) mainView.findViewById(R.id.timeline_map);
        // MapView needs its lifecycle calls forwarded. getMapAsync later calls onMapReady, which
        // starts the first data load.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        ((TextView) mainView.findViewById(R.id.device_name)).setText(deviceName);
        mainView.findViewById(R.id.live_tracking_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLiveTracking();
            }
        });
        return mainView;
    }

    private void showTutorialDialog() {
        // Stops once the user has closed the tutorial, a flag stored in preferences.
        if (getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).getBoolean("live_tracking_tutorial_closed", false))
            return;
        // The tutorial points at the live-tracking button, so it is shown only for another device
        // whose button is visible.
        if (!ownDevice && mainView.findViewById(R.id.live_tracking_button).getVisibility() == View.VISIBLE) {
            // Waits for a layout pass so the button's on-screen coordinates are known before the
            // tutorial dialog is placed at them.
            mainView.findViewById(R.id.live_tracking_button).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final int[] scrLoc = new int[2];
                    mainView.findViewById(R.id.live_tracking_button).getLocationOnScreen(scrLoc);
                    liveTrackingTutorial = LiveTrackingTutorial.newInstance();
                    liveTrackingTutorial.setPosCoords(scrLoc);
                    liveTrackingTutorial.show(getFragmentManager(), "dialog");
                }
            });
        }
    }

    /**
     * Cancels the one-second status ticker and clears lastActiveTime. It is safe to call when no
     * timer exists yet.
     */
    private void stopLastActiveTimer() {
        if (lastActiveTimer != null) {
            lastActiveTimer.cancel();
            lastActiveTimer.purge();
        }
        lastActiveTime = 0;

    }

    /**
     * Replaces any running ticker with a new one.
     */
    private void setupLastActiveTimer() {
        stopLastActiveTimer();
        lastActiveTimer = new Timer();
        // Starts after 1 s and repeats every second on the Timer thread. The UI update is posted
        // to the main thread.
        lastActiveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The label counts seconds since the last live point and only after one
                        // has arrived; "%2d" pads one digit, so 5 s shows as " 5".
                        if (lastLiveUpdate > 0) {
                            long time = (System.currentTimeMillis() - lastLiveUpdate) / 1000;
                            ((TextView) mainView.findViewById(R.id.status1)).setText(getString(R.string.last_active_1) + String.format("%2d", time) + getString(R.string.last_active_2));
                        }
                    }
                });

            }
        }, 1000, 1000);
    }

    /**
     * The button stays disabled until the receiver gets a request-sent broadcast for either
     * direction. setupViews then either starts the live timers or reloads the timeline.
     */
    private void toggleLiveTracking() {
        deviceLiveTracking = !deviceLiveTracking;
        mainView.findViewById(R.id.live_tracking_button).setEnabled(false);
        if (deviceLiveTracking) {
            ((TextView) mainView.findViewById(R.id.status1)).setText(getString(R.string.sending_request));
            ((TextView) mainView.findViewById(R.id.device_point_time)).setText("");
            ((TextView) mainView.findViewById(R.id.device_point_speed)).setText("");
            ((TextView) mainView.findViewById(R.id.device_point_accuracy)).setText("");
        } else {
            // Turning live mode off stops all three timer flows and tells the listener to stop,
            // before setupViews reloads the historic data.
            stopLastActiveTimer();
            if (liveUpdateTimer != null) {
                liveUpdateTimer.cancel();
                liveUpdateTimer.purge();
            }
            lastActiveTime = 0;
            lastLiveUpdate = 0;
            stopListeningLiveUpdates();
        }
        setupViews();
    }

    /**
     * A one-shot 30 s task that resends the request and then reschedules itself, so requests
     * repeat every 30 s until the timer is cancelled.
     */
    private void setupLiveUpdateTimer() {
        if (liveUpdateTimer != null) {
            liveUpdateTimer.cancel();
            liveUpdateTimer.purge();
        }
        liveUpdateTimer = new Timer();
        liveUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startListeningLiveUpdates();
                setupLiveUpdateTimer();
            }
        }, 30000);
    }

    /**
     * setPackage limits the broadcast to this app's own receivers; the activity check keeps a
     * detached fragment from sending.
     */
    private void startListeningLiveUpdates() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("dc.tracker.request_live_tracking_updates");
            intent.putExtra("ggk", ggk);
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    private void stopTimeOutTimer() {
        if (liveTimeOutTimer != null) {
            liveTimeOutTimer.cancel();
            liveTimeOutTimer.purge();
        }
    }

    /**
     * Each received live point calls this again, so the timeout fires only after 60 s with no
     * point at all.
     */
    private void resetTimeOutTimer() {
        stopTimeOutTimer();
        liveTimeOutTimer = new Timer();
        liveTimeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so the alert is posted to the UI thread, and
                // only while the fragment is attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            alertAboutTimeOut();
                            stopLastActiveTimer();
                        }
                    });
                }
            }
        }, 60000);
    }

    /**
     * Error code 1 selects the key-error message and any other code the network-error message.
     * Live mode is switched off before the alert.
     */
    private void alertAboutRequestError(int error) {
        if (deviceLiveTracking) {
            toggleLiveTracking();
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setMessage(getString(error == 1 ? R.string.location_request_key_error : R.string.location_request_net_error));
            ab.setNeutralButton(getString(R.string.close), null);
            ab.create().show();
        }
    }

    /**
     * Shown only while live mode is on; toggleLiveTracking first switches it off and reloads the
     * timeline.
     */
    private void alertAboutTimeOut() {
        if (deviceLiveTracking) {
            toggleLiveTracking();
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle(getString(R.string.response_timeout));
            ab.setMessage(getString(R.string.response_timeout_msg) + " " + deviceName);
            ab.setNeutralButton(getString(R.string.close), null);
            ab.create().show();
        }
    }

    /**
     * Mirrors startListeningLiveUpdates with the stop action and the same value.
     */
    private void stopListeningLiveUpdates() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("dc.tracker.stop_live_tracking_updates");
            intent.putExtra("ggk", ggk);
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * The dismiss listener is empty, so closing the dialog only dismisses it.
     */
    private void alertAboutLiveTrackingServiceOff() {
        if (deviceLiveTracking) {
            toggleLiveTracking();
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle(getString(R.string.tracking_not_available));
            ab.setMessage(getString(R.string.live_tracking_off_msg) + " " + deviceName);
            ab.setNeutralButton(getString(R.string.close), null);
            ab.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
            ab.create().show();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Every branch except the second
     * request-sent case requires live mode to be on, so late broadcasts after switching off are
     * ignored.
     */
    BroadcastReceiver liveTrackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            // Broadcasts can arrive after the fragment detaches, when getString and getResources
            // would fail.
            if (getActivity() == null)
                return;
            if (intent.getAction().equals("dc.tracker.live_tracking_request_failed") && deviceLiveTracking) {
                int error = intent.getExtras().getInt("error");
                alertAboutRequestError(error);
            } else if (intent.getAction().equals("dc.tracker.live_status_update") && deviceLiveTracking) {
                // A missing device id becomes "", which never equals the shown id, so only this
                // device's off status triggers the alert.
                String did = intent.getExtras().get("device_id") != null ? intent.getExtras().getString("device_id") : "";
                boolean liveTrackingOff = intent.getExtras().getBoolean("live_tracking_off");
                if (did.equals(String.valueOf(deviceId)) && liveTrackingOff) {
                    alertAboutLiveTrackingServiceOff();
                } else {
                    // Before the first point, the status line moves on from the request text to
                    // the waiting text.
                    if (lastLiveUpdate == 0)
                        ((TextView) mainView.findViewById(R.id.status1)).setText(getString(R.string.waiting_for_location_update));
                }
            } else if (intent.getAction().equals("dc.tracker.live_tracking_request_sent") && deviceLiveTracking) {
                // The request reached the device side, so the seconds ticker starts and the button
                // works again.
                setupLastActiveTimer();
                if (lastLiveUpdate == 0)
                    ((TextView) mainView.findViewById(R.id.status1)).setText(getString(R.string.waiting_for_device));
                mainView.findViewById(R.id.live_tracking_button).setEnabled(true);
            } else if (intent.getAction().equals("dc.tracker.live_tracking_request_sent") && !deviceLiveTracking) {
                ((TextView) mainView.findViewById(R.id.status1)).setText("");
                mainView.findViewById(R.id.live_tracking_button).setEnabled(true);
            } else if (intent.getAction().equals("dc.tracker.received_live_point_update") && deviceLiveTracking) {
                // Recording the arrival time feeds the seconds ticker, and resetting the timeout
                // pushes the 60 s deadline forward.
                lastLiveUpdate = System.currentTimeMillis();
                resetTimeOutTimer();
                Bundle b = intent.getExtras();
                double lat = 0, lon = 0;
                int spd = 0;
                float acc = 0;
                // Fields are parsed in order. A bad value stops parsing, so that field and all
                // later ones stay 0.
                try {
                    lat = b.containsKey("lat") ? Double.parseDouble(b.getString("lat")) : 0;
                    lon = b.containsKey("lon") ? Double.parseDouble(b.getString("lon")) : 0;
                    spd = b.containsKey("spd") ? Integer.parseInt(b.getString("spd")) : 0;
                    acc = b.containsKey("acc") ? Float.parseFloat(b.getString("acc")) : 0;
                } catch (NumberFormatException ignored) {
                }
                LatLng position = new LatLng(lat, lon);
                if (googleMap != null) {
                    // Clearing the map removes the previous live marker and circle, so only the
                    // newest point is drawn.
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_green))));
                    // Zooms out further than level 5 are raised to 15; otherwise the current zoom
                    // is kept.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, googleMap.getCameraPosition().zoom < 5 ? 15 : googleMap.getCameraPosition().zoom));
                    // The circle's radius is the reported accuracy in metres.
                    googleMap.addCircle(new CircleOptions()
                            .center(position)
                            .radius(acc)
                            .fillColor(Color.parseColor("#8890CAF9")).strokeColor(Color.parseColor("#1976D2"))
                            .strokeWidth(1));
                }
                setMarkerInfoCard(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                        AppUnitsConverter.countSpeed(getActivity(), spd), AppUnitsConverter.countDistance(getActivity(), acc));
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // The tutorial dialog is dismissed when the fragment pauses, so it does not stay over
        // another screen.
        if (liveTrackingTutorial != null && liveTrackingTutorial.isVisible()) {
            liveTrackingTutorial.dismiss();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // All timers stop when the fragment is no longer visible. onStart re-runs setupViews,
        // which restarts live requests if the mode is still on.
        if (liveUpdateTimer != null) {
            liveUpdateTimer.cancel();
            liveUpdateTimer.purge();
        }
        lastActiveTime = 0;
        stopLastActiveTimer();
        stopTimeOutTimer();
        // Unregistering throws if the receiver was never registered, so the exception is ignored.
        try {
            getActivity().unregisterReceiver(liveTrackingReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag defaults to true here, so the dialog is reshown only when the stored flag is
        // explicitly false.
        if (liveTrackingTutorial != null && !getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).getBoolean("live_tracking_tutorial_closed", true) && !ownDevice) {
            liveTrackingTutorial.show(getFragmentManager(), "dialog");
        }
        ((MainActivity) getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setHasOptionsMenu(true);
        // Listens only for the four live-tracking actions that the receiver handles.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("dc.tracker.live_tracking_request_sent");
            intentFilter.addAction("dc.tracker.live_tracking_request_failed");
            intentFilter.addAction("dc.tracker.live_status_update");
            intentFilter.addAction("dc.tracker.received_live_point_update");
            getActivity().registerReceiver(liveTrackingReceiver, intentFilter);
        } catch (Exception ignored) {
        }
        // When returning to a fragment whose map is already loaded, the view is rebuilt: live
        // requests restart or the timeline is fetched again.
        if (mapReady) {
            setupViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timeline_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toggles the map's own-location layer.
            case R.id.my_location:
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(!googleMap.isMyLocationEnabled());
                }
                break;
            case R.id.change_date:
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setDatePickedListener(new DatePickerFragment.DatePickedListener() {
                    @Override
                    public void onDatePicked(String from, String to) {
                        // A new date range resets all timeline state: the nulled cachedRequest
                        // forces a network fetch and the zeroed server points hide skip-to-load.
                        if (mRecyclerView != null)
                            mRecyclerView.removeOnScrollListener(scrollListener);
                        lastTimeFound = "";
                        scrollDx = 0;
                        cachedRequest = null;
                        firstLoad = true;
                        // Dropping these references makes setupTimeLineViews look up the same view
                        // again and build a new adapter.
                        mRecyclerView = null;
                        mAdapter = null;
                        futurePoint = 0;
                        pastPoint = 0;
                        dateTo = to;
                        dateFrom = from;
                        getData(from, to);
                    }
                });
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.map_type:
                changeMapType();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the server's error codes to localized messages for the error reporter.
     */
    private Map<String, String> getErrorsMap() {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("INVALID_DEVICE", getString(R.string.INVALID_DEVICE));
        errorMap.put("NOT_LINKED", getString(R.string.NOT_LINKED));
        errorMap.put("BAD_FROM", getString(R.string.BAD_FROM));
        errorMap.put("BAD_TO", getString(R.string.BAD_TO));
        errorMap.put("FROM_MORE_THAN_TO", getString(R.string.FROM_MORE_THAN_TO));
        return errorMap;
    }

    /**
     * Rebuilds the hour list from the window: the hour count rounded up, plus one when dateTo is
     * on the hour, so dateTo's own hour is always included.
     */
    private void setupTimeRange() {
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date dFrom = df.parse(dateFrom);
            Date dTo = df.parse(dateTo);
            // For example, 14:00 to 14:37 the next day is 24.6 hours, which gives 25 hours. 14:00
            // to 14:00 the next day gives 24, and the check below adds the 25th.
            int hourCount = (int) Math.ceil((float) (dTo.getTime() - dFrom.getTime()) / (1000f * 60f * 60f));
            Calendar c = Calendar.getInstance();
            c.setTime(dTo);
            int minutes = c.get(Calendar.MINUTE);
            if (minutes == 0) {
                hourCount++;
            }
            // The list is shared with the adapter, so it is changed in place rather than replaced.
            // A parse failure leaves it untouched.
            data.clear();
            for (int i = 0; i < hourCount; i++) {
                data.add(dFrom.getTime() + i * 1000L * 60 * 60);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty arguments fall back to the window fields. For load-more calls, from/to cover only the
     * new span, while the fields already cover the whole widened window.
     */
    private void getData(String from, String to) {
        Map<String, String> data = new HashMap<>();
        data.put("tk", new SessionCacher(getActivity()).getSession());
        data.put("req", "points");
        // The server gets UTC times, while every local window and key string stays in device time.
        data.put("fr", AppUnitsConverter.convertTimeToUTC(from.isEmpty() ? dateFrom : from));
        data.put("to", AppUnitsConverter.convertTimeToUTC(to.isEmpty() ? dateTo : to));
        Log.d(TAG, "getData: " + data.get("fr") + " " + data.get("to"));
        if (deviceId != 0)
            data.put("dev", String.valueOf(deviceId));
        // The hour list is rebuilt from the window fields before any response, so it already
        // matches the widened window when the rows arrive.
        setupTimeRange();
        // On a restored first load, the saved response is redrawn without a request.
        if (cachedRequest != null && firstLoad) {
            isLoadingMore = false;
            setupDataArray();
        } else if (getActivity() != null) {
            ((MainActivity) getActivity()).showProgressDialog();
            new RequestManager(getActivity(), "https://tracker-backend.example/fetch.php", data,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Clearing the flag here allows the next load-more, whatever the
                            // response holds.
                            isLoadingMore = false;
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).dismissProgressDialog();
                                // This exact response text means the session expired, so the
                                // activity logs out.
                                if (response.equals("login_failed_need_relog") && getActivity() != null) {
                                    ((MainActivity) getActivity()).logout();
                                } else {
                                    // With an existing non-empty response, this is a load-more:
                                    // the new rows are appended to its data array. Row order does
                                    // not matter, because dataMap is keyed by minute.
                                    if (cachedRequest != null && cachedRequest.length() > 0) {
                                        JSONArray data = NetRequests.responseToJson(response).optJSONArray("data");
                                        if (data != null)
                                            for (int i = 0; i < data.length(); i++) {
                                                try {
                                                    cachedRequest.optJSONArray("data").put(data.getJSONArray(i));
                                                } catch (JSONException ignored) {
                                                }
                                            }
                                    } else {
                                        cachedRequest = NetRequests.responseToJson(response);
                                    }
                                    JSONObject result = NetRequests.responseToJson(response);
                                    if (result.optInt("ok", 0) == 1) {
                                        // The merged response and its window are cached per
                                        // device. The error path falls back to this copy when
                                        // offline.
                                        sharedPreferences.edit()
                                                .putString("cached_timeline_data_" + deviceId, cachedRequest.toString())
                                                .putString("cached_timeline_from_" + deviceId, dateFrom)
                                                .putString("cached_timeline_to_" + deviceId, dateTo)
                                                .apply();
                                        // The server sends seconds, which are stored as
                                        // milliseconds.
                                        lastActiveTime = NetRequests.responseToJson(response).optLong("last_active") * 1000;
                                        // The value is taken only for a device other than this
                                        // phone's own, so the live button stays hidden for one's
                                        // own device.
                                        if (deviceId != getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).getInt("did", 0)) {
                                            ggk = NetRequests.responseToJson(response).optString("ggk", "");
                                        }
                                        mainView.findViewById(R.id.live_tracking_button).setVisibility(ggk.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                                        showTutorialDialog();
                                        // "previous_next" holds the timestamps of points outside
                                        // the window, which feed the skip buttons' load targets.
                                        JSONArray a = NetRequests.responseToJson(response).optJSONArray("previous_next");
                                        additionalPoints(a);
                                        setupDataArray();
                                    } else {
                                        ((AppClass) getActivity().getApplication()).getErrorReporter().showErrors(getActivity(),
                                                result.optJSONArray("error"), getErrorsMap());
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isLoadingMore = false;
                            if (getActivity() == null)
                                return;
                            // After a network failure, the last saved response and window for this
                            // device are used, and the hours are rebuilt to match that window.
                            cachedRequest = NetRequests.responseToJson(sharedPreferences.getString("cached_timeline_data_" + deviceId, ""));
                            dateTo = sharedPreferences.getString("cached_timeline_to_" + deviceId, dateTo);
                            dateFrom = sharedPreferences.getString("cached_timeline_from_" + deviceId, dateFrom);
                            lastActiveTime = cachedRequest.optLong("last_active") * 1000;
                            mainView.findViewById(R.id.live_tracking_button).setVisibility(ggk.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                            ((MainActivity) getActivity()).dismissProgressDialog();
                            showToast(getString(R.string.network_error));
                            setupTimeRange();
                            setupDataArray();
                        }

                    }, Request.Method.GET
            );
        }
    }

    /**
     * Widens pastPoint to the smallest and futurePoint to the largest given timestamp, in seconds,
     * then drops either one that lies inside the window.
     */
    private void additionalPoints(JSONArray array) {
        long from = 0;
        long to = 0;
        try {
            from = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateFrom).getTime() / 1000;
            to = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTo).getTime() / 1000;
        } catch (ParseException ignored) {
        }
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                if (pastPoint == 0 || array.optLong(i, 0) < pastPoint) {
                    pastPoint = array.optLong(i, 0);
                }
                if (futurePoint == 0 || array.optLong(i, 0) > futurePoint) {
                    futurePoint = array.optLong(i, 0);
                }
            }
        }
        // For example, with a window of seconds 1000–5000, the values [800, 6000] keep both
        // points, while [1200] clears both because it lies inside the window.
        if (from < pastPoint)
            pastPoint = 0;
        if (to > futurePoint)
            futurePoint = 0;

    }

    /**
     * In live mode the timeline is hidden, so nothing is rebuilt.
     */
    private void setupDataArray() {
        if (!deviceLiveTracking) {
            JSONObject result = cachedRequest;
            // Only a successful response replaces the rows. Otherwise the previous rows are drawn
            // again.
            if (result.optInt("ok", 0) == 1 && result.optJSONArray("data") != null) {
                dataJsonArray = result.optJSONArray("data");
            }
            dataMap.clear();
            // The empty string clears visibleHours, so addItems removes every clustered marker
            // before dataMap is refilled.
            if (mClusterManager != null) {
                setVisibleHours("");
                addItems();
            }
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONArray item;
                try {
                    item = dataJsonArray.getJSONArray(i);
                } catch (JSONException e) {
                    continue;
                }
                // Row index 0 is in seconds; every later index is read with a 0 default when
                // missing.
                Date date = new Date(item.optLong(0, 0) * 1000);
                DateFormat markerIndicator = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                TimeMapItem tmp = new TimeMapItem();
                tmp.setTimeStamp(item.optLong(0, 0) * 1000);
                tmp.setTime(markerIndicator.format(date));
                tmp.setLat(item.optDouble(1, 0));
                tmp.setLng(item.optDouble(2, 0));
                tmp.setAccuracy((float) item.optDouble(3, 0));
                tmp.setSpeed(item.optInt(4, 0));
                tmp.setDirection(item.optInt(5, 0));
                // On a first load, the selection becomes the last row in array order.
                if (firstLoad) {
                    savedLastTime = tmp.getTime();
                }
                dataMap.put(markerIndicator.format(date), tmp);
            }
            // With no points at all, the first load selects the current minute instead.
            if (dataMap.size() == 0 && firstLoad)
                savedLastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            setupTimeLineViews();
        }
    }

    private void setVisibleHours(String timeString) {
        if (timeString.isEmpty())
            visibleHours.clear();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = df.parse(timeString);
            visibleHours.clear();
            for (int i = -1; i <= 1; i++) {
                visibleHours.add(new SimpleDateFormat("yyyy-MM-dd HH:00").format(new Date(date.getTime() + i * 60 * 60 * 1000)));
            }
        } catch (ParseException ignored) {
        }

    }

    private void setVisibleHours(Date date) {
        visibleHours.clear();
        for (int i = -1; i <= 1; i++) {
            visibleHours.add(new SimpleDateFormat("yyyy-MM-dd HH:00").format(new Date(date.getTime() + i * 60 * 60 * 1000)));
        }

    }

    /**
     * The layout manager is rebuilt on each call, which resets the scroll position to the start,
     * matching the scrollDx reset made by callers.
     */
    private void setupTimeLineViews() {
        mainView.findViewById(R.id.timeline_last_active_time).setVisibility(View.VISIBLE);
        ((TextView) mainView.findViewById(R.id.timeline_last_active_time)).setText(getString(R.string.last_activity) + (lastActiveTime == 0 ? getString(R.string.never_or_more_than_a_month) : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastActiveTime))));
        mainView.findViewById(R.id.timeline_block_wrap).setVisibility(View.VISIBLE);
        if (mRecyclerView == null) {
            mRecyclerView = (CustomRecyclerView) mainView.findViewById(R.id.my_recycler_view);
            mRecyclerView.setHasFixedSize(true);
        }
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is reused when possible. After a load-more, notifyDataSetChanged redraws the
        // extended hour list.
        if (mAdapter == null) {
            mAdapter = new TimeLineAdapter(data);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setmDataset(data);
            mAdapter.notifyDataSetChanged();
        }
        // Listeners are added on every call. Callers remove the old listener first, through
        // removeOnScrollListener or clearOnScrollListeners, so the offset is not counted twice.
        mRecyclerView.addOnScrollListener(scrollListener);
        setupSkipButtons();
        // After layout, the indicator is centred on the half-screen point, and the padding that
        // lets the last minute reach the indicator is computed.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                View v = mainView.findViewById(R.id.time_line_indicator);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.setMargins(firstItemLeftPadding - v.getWidth() / 2, (int) (20 * getDensity()), 0, 0);
                v.setLayoutParams(params);

                RelativeLayout r = (RelativeLayout) v.getParent();
                // For example, a 1080 px parent with 540 px left padding and 6 px minutes gives
                // 534.
                lastItemRightPadding = (int) (r.getWidth() - firstItemLeftPadding - minuteWidth);
            }
        });

        // A new clusterer is bound to the map, and the timeline then scrolls to savedLastTime.
        // Scrolling is re-enabled after a load disabled it.
        setUpClusterer();
        mRecyclerView.setScrollable(true);
    }

    /**
     * The reference is savedLastTime, or the position label when it is empty. Points before that
     * time count as previous, and points from the next minute on count as next.
     */
    private void setupSkipButtons() {
        long time = 0;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse((!savedLastTime.isEmpty() ? savedLastTime : ((TextView) mainView.findViewById(R.id.pos)).getText().toString())).getTime();
        } catch (ParseException ignored) {
        }
        boolean hasNext = false;
        boolean hasPrevious = false;
        for (Map.Entry<String, TimeMapItem> entry : dataMap.entrySet()) {
            if (entry.getValue().getTimeStamp() < time && !hasPrevious)
                hasPrevious = true;
            if (entry.getValue().getTimeStamp() >= time + 60000 && !hasNext)
                hasNext = true;
            if (hasNext && hasPrevious)
                break;
        }
        // A button is hidden only when no loaded point lies that way and no server point lies
        // beyond the window either.
        mainView.findViewById(R.id.timeline_forward).setVisibility(!hasNext && futurePoint <= 0 ? View.INVISIBLE : View.VISIBLE);
        mainView.findViewById(R.id.timeline_back).setVisibility(!hasPrevious && pastPoint <= 0 ? View.INVISIBLE : View.VISIBLE);
        mainView.findViewById(R.id.timeline_back).setOnClickListener(skipTime);
        mainView.findViewById(R.id.timeline_forward).setOnClickListener(skipTime);
    }

    /**
     * Jumps to the nearest loaded point in that direction. If none is loaded, it loads the window
     * out to the server's next known point.
     */
    View.OnClickListener skipTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.timeline_forward:
                    if (!findNextPoint().isEmpty()) {
                        savedLastTime = findNextPoint();
                        scrollToTime(savedLastTime, false);
                        setupSkipButtons();
                        zoomToPickedPoint(15);
                        if (mClusterManager != null)
                            addItems();
                    } else if (futurePoint > 0) {
                        loadMoreToPoint(true);
                    }
                    break;
                case R.id.timeline_back:
                    if (!findPreviousPoint().isEmpty()) {
                        savedLastTime = findPreviousPoint();
                        scrollToTime(savedLastTime, false);
                        setupSkipButtons();
                        zoomToPickedPoint(15);
                        if (mClusterManager != null)
                            addItems();
                    } else if (pastPoint > 0) {
                        loadMoreToPoint(false);
                    }
                    break;
            }
        }
    };

    /**
     * Returns the earliest point at or after the start of the minute following the label. With the
     * label at 10:05, a point at 10:05:40 is skipped and one at 10:06:10 is returned as "…10:06".
     */
    private String findNextPoint() {
        String s = "";
        try {
            long current = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(((TextView) mainView.findViewById(R.id.pos)).getText().toString()).getTime();
            long next = 0;
            for (Map.Entry<String, TimeMapItem> entry : dataMap.entrySet()) {
                if (current + 60000 <= entry.getValue().getTimeStamp() && (next == 0 || entry.getValue().getTimeStamp() < next))
                    next = entry.getValue().getTimeStamp();
            }
            s = next != 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(next)) : "";
        } catch (ParseException ignored) {
        }

        return s;
    }

    /**
     * Returns the latest point strictly before the start of the label's minute; with the label at
     * 10:05, a point at 10:04:50 qualifies.
     */
    private String findPreviousPoint() {
        String s = "";
        try {
            long current = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(((TextView) mainView.findViewById(R.id.pos)).getText().toString()).getTime();
            long previous = 0;
            for (Map.Entry<String, TimeMapItem> entry : dataMap.entrySet()) {
                if (current > entry.getValue().getTimeStamp() && (previous == 0 || previous < entry.getValue().getTimeStamp()))
                    previous = entry.getValue().getTimeStamp();
            }
            s = previous != 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(previous)) : "";
        } catch (ParseException ignored) {
        }

        return s;
    }

    /**
     * Synchronized and guarded by isLoadingMore. Until the response rebuilds the timeline, the
     * scroll listener is removed, the label is frozen and scrolling is off.
     */
    private synchronized void loadMoreToPoint(boolean positive) {
        if (!isLoadingMore) {
            mRecyclerView.removeOnScrollListener(scrollListener);
            isLoadingMore = true;
            lockTimeIndicator = true;
            mRecyclerView.setScrollable(false);
            // A backward load starts at midnight of pastPoint's day and ends at the old dateFrom.
            // dateFrom is widened first so setupTimeRange covers the whole new window.
            if (!positive) {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(pastPoint * 1000));
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                String tmpDateFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
                String tmpDateTo = dateFrom;
                dateFrom = tmpDateFrom;
                // The selection is set to the target point, so that the rebuilt timeline scrolls
                // to it.
                savedLastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(pastPoint * 1000));
                getData(tmpDateFrom, tmpDateTo);
                return;
            } else {
                try {
                    Calendar c = Calendar.getInstance();
                    // A forward load ends at the midnight after futurePoint's day, capped at the
                    // current time. A point at 15:20 therefore loads up to the next midnight, or
                    // up to now if that midnight has not yet arrived.
                    c.setTime(new Date(futurePoint * 1000));
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    long timeTo = c.getTime().getTime() + 24 * 60 * 60 * 1000;
                    if (timeTo > System.currentTimeMillis())
                        timeTo = System.currentTimeMillis();
                    Date lastDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTo);
                    String tmpDateFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastDate);
                    String tmpDateTo = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(timeTo);
                    dateTo = tmpDateTo;
                    savedLastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(futurePoint * 1000));
                    getData(tmpDateFrom, tmpDateTo);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when a load is already pending or the date parse failed; it only re-syncs the
        // map markers.
        addItems();
    }

    /**
     * A zoom of 0 keeps the current zoom, raising it to 15 when below 5. The camera moves only if
     * the selected point's hour is among the visible hours.
     */
    private void zoomToPickedPoint(float zoom) {
        if (googleMap != null) {
            float cameraZoom = zoom;
            if (cameraZoom == 0) {
                cameraZoom = googleMap.getCameraPosition().zoom < 5 ? 15 : googleMap.getCameraPosition().zoom;
            }
            TimeMapItem currentTimeMapItem = dataMap.get(lastTimeFound);
            if (currentTimeMapItem != null) {
                if (visibleHours.contains(currentTimeMapItem.getItemHour()))
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentTimeMapItem.getLatLng(), cameraZoom));
                // The renderer exists once setUpClusterer has run. The selected marker is
                // highlighted and its time, speed and accuracy fill the info card.
                if (customClusterRenderer != null) {
                    customClusterRenderer.reloadMarker(lastTimeFound);
                    setMarkerInfoCard(dataMap.get(lastTimeFound).getTime(),
                            AppUnitsConverter.countSpeed(getActivity(), dataMap.get(lastTimeFound).getSpeed()),
                            AppUnitsConverter.countDistance(getActivity(), dataMap.get(lastTimeFound).getAccuracy()));
                }

            }
        }

    }


    private void setUpClusterer() {
        // A new manager and renderer are made on each timeline rebuild; the renderer reads
        // mClusterManager, so the manager must be assigned first.
        mClusterManager = new ClusterManager<>(getActivity(), googleMap);
        customClusterRenderer = new CustomClusterRenderer();
        // Groups of fewer than 40 nearby items are drawn as single markers rather than a cluster
        // icon.
        customClusterRenderer.setMinClusterSize(40);
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapClusterItem>() {
            @Override
            public boolean onClusterItemClick(MapClusterItem mapClusterItem) {
                // Clicking a point scrolls the timeline smoothly to its minute; returning false
                // keeps the map's default marker handling.
                scrollToTime(mapClusterItem.getTime(), true);
                return false;
            }
        });
        mClusterManager.setRenderer(customClusterRenderer);

        googleMap.setOnCameraIdleListener(mClusterManager);
        googleMap.setOnMarkerClickListener(mClusterManager);
        if (!savedLastTime.isEmpty() && mRecyclerView != null) {
            // Waits 500 ms on the first load so the RecyclerView is laid out before scrolling, and
            // runs without delay after a reload.
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setVisibleHours(savedLastTime);
                                addItems();
                                // After a reload the RecyclerView starts again at position 0, so
                                // the offset is reset before scrolling to the kept selection.
                                if (!firstLoad)
                                    scrollDx = 0;
                                scrollToTime(savedLastTime, false);
                                if (savedCameraPos != null) {
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(savedCameraPos, zoom));
                                }
                                if (!firstLoad)
                                    zoomToPickedPoint(0);
                                // From here on, scrolls follow the smooth or instant choice, and
                                // getData no longer reuses cachedRequest.
                                firstLoad = false;
                            }
                        });
                    }
                }
            }, firstLoad ? 500 : 0);
        } else if (savedCameraPos != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(savedCameraPos, zoom));
        }
    }

    /**
     * Empty strings clear the card. The accuracy gets the plus-minus prefix only when present.
     */
    private void setMarkerInfoCard(String time, String speed, String accuracy) {
        ((TextView) mainView.findViewById(R.id.device_point_time)).setText(time);
        ((TextView) mainView.findViewById(R.id.device_point_speed)).setText(speed.isEmpty() ? "" : speed);
        ((TextView) mainView.findViewById(R.id.device_point_accuracy)).setText(accuracy.isEmpty() ? "" : getString(R.string.plus_minus) + accuracy);
    }

    /**
     * Turns the scroll offset into the time under the indicator and, once scrolling stops, snaps
     * to a point and loads more data when near either end.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int last = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollDx += dx; // accumulated horizontal scroll offset
            // With 6 px minutes and 360 px hours, a scrollDx of 1000 gives hour index 2 and a
            // remainder of 280 px; 280 / 6 ≈ 46.7 rounds to minute 47.
            int tmp = (int) (scrollDx / itemWidth);
            int minute = Math.round((scrollDx - tmp * itemWidth) / minuteWidth);
            // The visible hours move only when the indicator enters another hour item, which
            // limits the work done per scroll event.
            if (last != tmp) {
                last = tmp;
                if (last < data.size()) {
                    setVisibleHours(new Date(data.get(last)));
                }

            }
            // The bounds check skips the update when the hour list is empty or shorter than the
            // index.
            if (last <= data.size() - 1) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:");
                Date date = new Date(data.get(last));

                String indicatorToFind = markerPointsTimeFormat.format(date) + (minute < 10 ? "0" : "") + minute;
                // The selection changes only on a minute that holds a point, so between points the
                // last one passed stays selected.
                if (!lastTimeFound.equals(indicatorToFind) && dataMap.get(indicatorToFind) != null) {
                    lastTimeFound = indicatorToFind;
                }
                if (!lockTimeIndicator) {
                    ((TextView) mainView.findViewById(R.id.pos)).setText(df.format(date) + (minute < 10 ? "0" : "") + minute);
                } else {
                    Log.d(TAG, "onScrolled: LOCK");
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Idle is the only state that snaps, zooms or loads; live mode skips it because the
            // timeline is hidden.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (deviceLiveTracking)
                    return;
                setupSkipButtons();
                long snapTime = timeToJump;
                TimeMapItem picked = null;
                // Picks the visible-hour point nearest to the label within timeToJump, keeping the
                // smallest difference found so far.
                for (Map.Entry<String, TimeMapItem> entry : dataMap.entrySet()) {
                    try {
                        Date itemDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(entry.getValue().getTime());
                        Date current = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(((TextView) mainView.findViewById(R.id.pos)).getText().toString());
                        int timeDiff = (int) Math.abs(current.getTime() - itemDate.getTime());
                        if (visibleHours.contains(entry.getValue().getItemHour()) && timeDiff < snapTime) {
                            snapTime = timeDiff;
                            picked = entry.getValue();
                        }
                    } catch (ParseException ignored) {
                    }
                }
                if (picked != null) {
                    savedLastTime = picked.getTime();
                    scrollToTime(picked.getTime(), false);
                }
                zoomToPickedPoint(0);
                // Stopping within the first hour item loads the previous 24 hours.
                if (scrollDx / itemWidth < 1) {
                    loadMoreData(false);
                } else if (last > data.size() - 3) {
                    int minutesToNextDate = 0;
                    try {
                        Date nextDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTo);
                        minutesToNextDate = (int) ((System.currentTimeMillis() - nextDate.getTime()) / 60000);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (minutesToNextDate >= MINUTES_TO_UPDATE) {
                        loadMoreData(true);
                    } else {
                        addItems();
                    }
                } else {
                    addItems();
                }
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    /**
     * Converts a minute to a pixel offset from dateFrom and scrolls by its difference from
     * scrollDx. With dateFrom 14:00, a target of 15:30 and 6 px minutes, the target is 540 px;
     * with scrollDx at 200 it scrolls by 340.
     */
    private void scrollToTime(String itemTime, boolean smooth) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            long timeFrom = df.parse(dateFrom).getTime();
            long selectedTime = df.parse(itemTime).getTime();
            int minutePosition = (int) Math.round(minuteWidth * ((double) (selectedTime - timeFrom) / (60 * 1000)));
            // The first load always scrolls smoothly. Later calls also unlock the position label
            // frozen by a load.
            if (firstLoad)
                mRecyclerView.smoothScrollBy(minutePosition - scrollDx, 0);
            else {
                lockTimeIndicator = false;
                if (smooth) {
                    mRecyclerView.smoothScrollBy(minutePosition - scrollDx, 0);
                } else mRecyclerView.scrollBy(minutePosition - scrollDx, 0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the clustered markers in line with visibleHours: items from other hours are removed,
     * and points from visible hours not yet on the map are added.
     */
    private void addItems() {
        List<String> itemsOnMap = new ArrayList<>();
        // Iterates over an array copy, so removeItem does not alter the collection being looped
        // over.
        for (MapClusterItem m : mClusterManager.getAlgorithm().getItems().toArray(
                new MapClusterItem[mClusterManager.getAlgorithm().getItems().size()])) {
            if (!visibleHours.contains(m.getItemHour())) {
                // Removing the selected point clears the selection and the info card; the accuracy
                // circle goes if it is centred on a removed item.
                if (lastTimeFound.equals(m.getTime())) {
                    lastTimeFound = "";
                    setMarkerInfoCard("", "", "");
                }
                if (circle != null && circle.getCenter().latitude == m.getPosition().latitude &&
                        circle.getCenter().longitude == m.getPosition().longitude)
                    circle.remove();
                mClusterManager.removeItem(m);
            } else {
                itemsOnMap.add(m.getItemHour());
            }
        }
        for (Map.Entry<String, TimeMapItem> entry : dataMap.entrySet()) {
            // Adding is done per hour: an hour with any item still on the map gets no new items,
            // so its existing items are not duplicated.
            if (visibleHours.contains(entry.getValue().getItemHour()) && !itemsOnMap.contains(entry.getValue().getItemHour())) {
                MapClusterItem tmp = new MapClusterItem(entry.getValue().getLatLng());
                tmp.setTime(entry.getKey());
                tmp.setAccuracy(entry.getValue().getAccuracy());
                mClusterManager.addItem(tmp);
            }
        }
        // Re-clustering applies the additions and removals to the map.
        mClusterManager.cluster();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapReady = true;
        this.googleMap = googleMap;
        this.googleMap.setMapType(getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Keeps scroll-triggered loads blocked until the first response or error clears the flag.
        isLoadingMore = true;
        setupViews();
    }


    /**
     * Switches the screen between the two modes. The timeline branch resets all state and fetches
     * the current window again.
     */
    private void setupViews() {
        if (deviceLiveTracking) {
            // Sends the first request at once, then the 30 s repeat and the 60 s timeout take
            // over.
            startListeningLiveUpdates();
            setupLiveUpdateTimer();
            resetTimeOutTimer();
            mainView.findViewById(R.id.live_tracking_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.live_tracking_off_selector));
            mainView.findViewById(R.id.live_tracking_button).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.status1).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.timeline_block_wrap).setVisibility(View.GONE);
            mainView.findViewById(R.id.timeline_last_active_time).setVisibility(View.GONE);
            googleMap.clear();
        } else {
            mainView.findViewById(R.id.live_tracking_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.live_tracking_selector));
            mainView.findViewById(R.id.status1).setVisibility(View.INVISIBLE);
            mainView.findViewById(R.id.live_tracking_button).setVisibility(View.GONE);
            mainView.findViewById(R.id.timeline_block_wrap).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.timeline_last_active_time).setVisibility(View.VISIBLE);
            // Dropping all scroll listeners together with the scrollDx reset keeps the offset
            // consistent with the rebuilt list.
            if (mRecyclerView != null) {
                mRecyclerView.clearOnScrollListeners();
            }
            googleMap.clear();
            scrollDx = 0;
            cachedRequest = null;
            firstLoad = true;
            mRecyclerView = null;
            mAdapter = null;
            getData("", "");
        }
    }

    /**
     * Synchronized and guarded like loadMoreToPoint. The current label becomes savedLastTime, so
     * the view returns to the same minute after the reload.
     */
    private synchronized void loadMoreData(boolean positive) {
        if (!isLoadingMore) {
            savedLastTime = ((TextView) mainView.findViewById(R.id.pos)).getText().toString();
            mRecyclerView.removeOnScrollListener(scrollListener);
            isLoadingMore = true;
            lockTimeIndicator = true;
            mRecyclerView.setScrollable(false);
            // A backward load fetches the 24 hours before dateFrom, after moving dateFrom back so
            // the hour list covers the whole window.
            if (!positive) {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateFrom);
                    Date date1 = new Date(date.getTime() - (24 * 60 * 60 * 1000));
                    String tmpDateFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date1);
                    String tmpDateTo = dateFrom;
                    dateFrom = tmpDateFrom;
                    getData(tmpDateFrom, tmpDateTo);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    long minutesPerDay = 60 * 24;
                    Date lastDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTo);
                    // A forward load starts at dateTo. It ends a day later if dateTo is at least a
                    // day behind now, otherwise at now; dateTo three hours back is 180 minutes,
                    // which is below 1440, so it loads up to now.
                    int minutesToNextDate = (int) ((System.currentTimeMillis() - lastDate.getTime()) / 60000);
                    String tmpDateFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastDate);
                    String tmpDateTo;
                    tmpDateTo = minutesToNextDate >= minutesPerDay ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastDate.getTime() + 60 * minutesPerDay * 1000)) :
                            new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                    dateTo = tmpDateTo;
                    getData(tmpDateFrom, tmpDateTo);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when a load is pending or a parse fails; it only re-syncs the map markers.
        addItems();
    }

    /**
     * Draws each single point as an image icon with no background and highlights the point whose
     * time equals lastTimeFound.
     */
    private class CustomClusterRenderer extends DefaultClusterRenderer {
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity());
        private ImageView mImageView;


        public CustomClusterRenderer() {
            super(getActivity(), googleMap, mClusterManager);
            mImageView = new ImageView(getActivity());
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The generator renders the image view into a bitmap; the view's image is set per item
            // before makeIcon.
            mIconGenerator.setContentView(mImageView);
            mIconGenerator.setBackground(null);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected String getClusterText(int bucket) {
            return super.getClusterText(bucket);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
            // The selected point is green, anchored at its bottom centre and opaque, and its
            // accuracy circle replaces the previous one. Every other point is grey, centred and
            // half transparent.
            MapClusterItem mapClusterItem = (MapClusterItem) item;
            int image = mapClusterItem.getTime().equals(lastTimeFound) ? R.drawable.marker_green : R.drawable.marker_grey;
            if (mapClusterItem.getTime().equals(lastTimeFound)) {
                if (circle != null)
                    circle.remove();
                circle = googleMap.addCircle(new CircleOptions()
                        .center(mapClusterItem.getPosition())
                        .radius(mapClusterItem.getAccuracy())
                        .fillColor(Color.parseColor("#8890CAF9")).strokeColor(Color.parseColor("#1976D2"))
                        .strokeWidth(1));
            }
            mImageView.setImageResource(image);
            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title("");
            markerOptions.anchor(0.5f, mapClusterItem.getTime().equals(lastTimeFound) ? 1 : 0.5f);
            markerOptions.alpha(!mapClusterItem.getTime().equals(lastTimeFound) ? 0.5f : 1);
        }

        /**
         * Re-styles markers already on the map without re-clustering, so the selection can change
         * while scrolling. Items with no marker of their own, such as those inside a cluster, are
         * skipped.
         */
        public void reloadMarker(String time) {
            for (MapClusterItem m : mClusterManager.getAlgorithm().getItems().toArray(
                    new MapClusterItem[mClusterManager.getAlgorithm().getItems().size()])) {
                Marker marker = getMarker(m);
                if (m.getTime().equals(time)) {
                    if (marker != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.marker_green)));
                        marker.setAlpha(1);
                        marker.setAnchor(0.5f, 1);
                        if (circle != null)
                            circle.remove();
                        circle = googleMap.addCircle(new CircleOptions()
                                .center(m.getPosition())
                                .radius(m.getAccuracy())
                                .fillColor(Color.parseColor("#8890CAF9")).strokeColor(Color.parseColor("#1976D2"))
                                .strokeWidth(1));
                    }
                } else {
                    if (marker != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.marker_grey)));
                        marker.setAlpha(0.5f);
                        marker.setAnchor(0.5f, 0.5f);
                    }
                }
            }

        }

    }

    /**
     * Dialog indexes 0–3 map to the normal, satellite, hybrid and terrain types, so the order of
     * R.array.map_types must match.
     */
    private void changeMapType() {
        int selected = 0;
        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                selected = 0;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                selected = 1;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                selected = 2;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                selected = 3;
                break;
        }
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(getString(R.string.choose_map_type));
        ab.setSingleChoiceItems(R.array.map_types, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int map = GoogleMap.MAP_TYPE_NORMAL;
                switch (i) {
                    case 0:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map = GoogleMap.MAP_TYPE_NORMAL;
                        break;
                    case 1:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        map = GoogleMap.MAP_TYPE_SATELLITE;
                        break;
                    case 2:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        map = GoogleMap.MAP_TYPE_HYBRID;
                        break;
                    case 3:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        map = GoogleMap.MAP_TYPE_TERRAIN;
                        break;
                }
                // The chosen type is stored so onMapReady applies it the next time the map is
                // created.
                getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putInt("map_type", map).apply();
                dialogInterface.dismiss();
            }
        });
        ab.create().show();
    }

    /**
     * One item per hour: its label and a tick for each minute that has a point, positioned so that
     * minute i sits i minute widths from the item's left edge.
     */
    public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineAdapter.ViewHolder> {
        /**
         * Holds the same list object as the fragment's data, so setupTimeRange's in-place changes
         * reach the adapter.
         */
        private List<Long> mDataset;

        class ViewHolder extends RecyclerView.ViewHolder {
            public View parent;
            public TextView hourText;
            public RelativeLayout minutesWrap;

            public ViewHolder(View v) {
                super(v);
                parent = v;
                hourText = (TextView) v.findViewById(R.id.item_hour_text);
                minutesWrap = (RelativeLayout) v.findViewById(R.id.time_item_minutes_wrap);
            }
        }

        public TimeLineAdapter(List<Long> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_timeline_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        public void setmDataset(List<Long> mDataset) {
            this.mDataset = mDataset;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The first item is padded by half the screen so the first minute can reach the centre
            // indicator. When there is only one item, this branch wins.
            if (position == 0) {
                holder.parent.setPadding(firstItemLeftPadding, 0, 0, 0);
            } else if (position == mDataset.size() - 1) {
                // The last item's right padding is cut by the minutes after dateTo, so scrolling
                // ends with the indicator on dateTo's minute. With 534 px padding, 6 px minutes
                // and dateTo at :37, it is 534 − 6 × 23 = 396.
                int minutes = 0;
                try {
                    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTo);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    minutes = c.get(Calendar.MINUTE);
                } catch (ParseException ignored) {
                }
                holder.parent.setPadding(0, 0, (int) (lastItemRightPadding - minuteWidth * (60 - minutes)), 0);
            } else {
                holder.parent.setPadding(0, 0, 0, 0);
            }

            DateFormat hourTimeFormat = new SimpleDateFormat("HH:00");
            Date date = new Date(mDataset.get(position));
            holder.hourText.setText(hourTimeFormat.format(date));
            int itemW = (int) (1 * getDensity());
            int itemH = (int) (10 * getDensity());
            RelativeLayout.LayoutParams minWrapParams = new RelativeLayout.LayoutParams((int) itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.minutesWrap.setLayoutParams(minWrapParams);
            // Recycled holders still hold the previous hour's ticks, so they are cleared before
            // drawing.
            holder.minutesWrap.removeAllViews();
            for (int i = 0; i < 60; i++) {
                String pointTime = markerPointsTimeFormat.format(date) + (i < 10 ? "0" : "") + i;
                // Each tick is 1 dp wide and 10 dp tall, aligned to the bottom and offset i minute
                // widths from the left.
                if (dataMap.get(pointTime) != null) {
                    View v = new View(getActivity());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemW, itemH);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins((int) (i * minuteWidth), 0, 0, 0);
                    v.setLayoutParams(params);
                    v.setBackgroundColor(getResources().getColor(R.color.time_line_minute));
                    holder.minutesWrap.addView(v);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

    }

}
