/*
 * Shows the user's own and shared devices on a Google map and in a toggleable list. Once the map
 * is ready, and again on each later start, getData posts the session to the server. It keeps the
 * reply in cachedResponse and preferences, and setupViews parses it into the devices list.
 * showPoints then rebuilds the markers, each tagged with its index in devices, and the list
 * adapter reads the same list. Selection is shared through selectedDeviceMarker, a device id that
 * list or marker clicks set and a map click clears to 0.
 */
package dc.gpstracker.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.interfaces.AppFragment;
import dc.gpstracker.items.DeviceMapItem;
import dc.gpstracker.network.NetRequests;
import dc.gpstracker.network.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and info window adapter, so info windows are built from the
 * same devices list that the marker tags index into.
 */
public class DevicesMapFragment extends AppFragment implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter{
    /**
     * Rebuilt on every setupViews call. Marker tags and list positions are indices into this list,
     * so its order must not change between showPoints and a click.
     */
    List<DeviceMapItem> devices = new ArrayList<>();
    /**
     * Holds markers only for devices that have a location, so its positions do not line up with
     * devices. Match entries by tag instead.
     */
    List<Marker> markers = new ArrayList<>();
    /**
     * Raw server reply, either loaded from the network or read back from preferences. setupViews
     * parses only this field.
     */
    String cachedResponse = "";
    /**
     * Set once onMapReady runs. onStart checks it so the first fetch waits for the map, since
     * setupViews draws on googleMap.
     */
    boolean mapReady = false;
    /**
     * Guards showHideDeviceList so a tap during the 200 ms animation is ignored instead of
     * starting a competing animation.
     */
    boolean animatingList = false;
    /**
     * zoom and savedCenter are set only when restoring from a bundle. On a fresh start savedCenter
     * stays null, which skips the camera move in onMapReady.
     */
    float zoom = 0;
    LatLng savedCenter;
    /**
     * Visibility the list should have after data loads. Defaults to VISIBLE and is replaced by the
     * saved value on recreation.
     */
    int listVisibility = View.VISIBLE;

    SharedPreferences sharedPreferences;
    View mainView;
    MapView mapView;
    GoogleMap googleMap;

    /**
     * Id of the highlighted device, not a list index. 0 means no selection.
     */
    int selectedDeviceMarker = 0;

    /**
     * Attaches an empty argument bundle; all state comes from the saved-state bundle and
     * preferences instead.
     */
    public static DevicesMapFragment newInstance(){
        Bundle args = new Bundle();

        DevicesMapFragment fragment = new DevicesMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file that onMapReady reads. It holds the cached reply, the "did" id and
        // the map type.
        sharedPreferences = getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
        // Keys here must match those written in onSaveInstanceState. For example, a saved center
        // of (51.5, -0.1) with zoom 12 is replayed by onMapReady.
        if (savedInstanceState != null){
            listVisibility = savedInstanceState.getInt("list_visibility");
            double lat = savedInstanceState.getDouble("clat");
            double lng = savedInstanceState.getDouble("clng");
            savedCenter = new LatLng(lat, lng);
            zoom = savedInstanceState.getFloat("zoom");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_device_map, null);
        mapView = (MapView) mainView.findViewById(R.id.devices_map);
        // The MapView gets no bundle, so its camera is restored by hand from savedCenter and zoom.
        // getMapAsync later calls onMapReady on this fragment.
        mapView.onCreate(null);
        mapView.getMapAsync(this);

        mainView.findViewById(R.id.toggle_device_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideDeviceList();
            }
        });
        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the list's actual visibility at this moment. A list hidden by the toggle comes
        // back as GONE, so setupViews will not run the toggle.
        outState.putInt("list_visibility", mainView.findViewById(R.id.phones_list).getVisibility());
        // The center of the visible region, together with the current zoom, is what onMapReady
        // animates back to. Before the map is ready there is no camera to save.
        if (googleMap != null){
            LatLng center = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            outState.putDouble("clat", center.latitude);
            outState.putDouble("clng", center.longitude);
            outState.putFloat("zoom", googleMap.getCameraPosition().zoom);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mapView is set only in onCreateView, so the forward is skipped when no view exists yet.
        if (mapView != null){
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null){
            mapView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null){
            mapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null){
            mapView.onStart();
        }
        setHasOptionsMenu(true);
        // The first fetch comes from onMapReady. This branch refetches when the fragment restarts
        // after the map already exists, so data is refreshed on every return.
        if (mapReady){
            getData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_map_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.my_location:
                if (googleMap != null){
                    // Flips the map's my-location layer on each tap of the menu item.
                    googleMap.setMyLocationEnabled(!googleMap.isMyLocationEnabled());
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapReady = true;
        this.googleMap = googleMap;
        // Map type comes from the "map_type" preference, defaulting to the normal map.
        this.googleMap.setMapType(getActivity().getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (savedCenter != null){
            // Animated rather than jumped, so a restored fragment eases back to its previous view.
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(savedCenter, zoom));
        }
        getData();
    }

    /**
     * Hiding shrinks the list's width to half and its height to zero, and showing reverses that.
     * The pivot is the view's top-left corner by default.
     */
    private void showHideDeviceList(){
        if (!animatingList) {
            final View v = mainView.findViewById(R.id.phones_list);
            final long aDuration = 200;
            if (v.getVisibility() == View.VISIBLE) {
                ScaleAnimation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.0f);
                // Fill-after keeps the collapsed transform until onAnimationEnd sets GONE, so the
                // list does not flash back to full size.
                scale.setFillAfter(true);
                scale.setDuration(aDuration);
                scale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ((ImageButton)mainView.findViewById(R.id.toggle_device_list)).setImageResource(R.drawable.expand_list_icon);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is applied only after the animation ends, so the list stays drawn
                        // while it shrinks.
                        v.setVisibility(View.GONE);
                        animatingList = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animatingList = true;
                v.startAnimation(scale);
            } else {
                ScaleAnimation scale = new ScaleAnimation(0.5f, 1.0f, 0, 1.0f);
                scale.setFillAfter(true);
                scale.setDuration(aDuration);
                scale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ((ImageButton)mainView.findViewById(R.id.toggle_device_list)).setImageResource(R.drawable.collapse_list_icon);
                        // Made visible at the start because a GONE view would not draw the
                        // expanding animation.
                        v.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingList = false;
                        v.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animatingList = true;
                v.startAnimation(scale);
            }
        }
    }

    private void showProgress(){
        // getActivity can be null once the fragment is detached, for example when a response
        // arrives after leaving the screen.
        if (getActivity() != null){
            ((MainActivity)getActivity()).showProgressDialog();
        }
    }

    private void dismissProgress(){
        if (getActivity() != null){
            ((MainActivity)getActivity()).dismissProgressDialog();
        }
    }

    /**
     * On success the reply becomes cachedResponse and is stored in preferences. On a network error
     * a stored string is read back instead. Both paths end in setupViews, so the map and list are
     * rebuilt either way.
     */
    private void getData(){
        String link = "https://device-hub.example/fetch.php";
        Map<String, String> data = new HashMap<>();
        data.put("tk", new SessionCacher(getActivity()).getSession());
        data.put("req", "access");
        data.put("ap", "1");

        showProgress();

        new RequestManager(getActivity(), link, data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();
                // This exact reply string signals an expired session, so the user is logged out
                // and nothing is drawn.
                if (response.equals("login_failed_need_relog")){
                    if (getActivity() != null){
                        ((MainActivity)getActivity()).logout();
                    }
                } else {
                    // Skips everything once the fragment is detached, since setupViews needs the
                    // activity and its views.
                    if (getActivity() != null){
                        cachedResponse = response;
                        sharedPreferences.edit().putString("cached_available_devices", cachedResponse).apply();
                        setupViews();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null){
                    dismissProgress();
                    // Falls back to the preferences string stored under this key, or an empty
                    // string when nothing was stored.
                    cachedResponse = sharedPreferences.getString("cached_available_devices", "");
                    showToast(getString(R.string.network_error));
                    setupViews();
                }
            }
        }, Request.Method.GET);
    }

    /**
     * Parses cachedResponse into devices, redraws the markers, wires up the list, then applies the
     * wanted list visibility.
     */
    private void setupViews(){
        JSONObject response = NetRequests.responseToJson(cachedResponse);
        // An empty or unreadable reply, such as a network error with nothing stored, has no data.
        JSONObject data = response.optJSONObject("data") != null ? response.optJSONObject("data") : new JSONObject();
        // Rows of "my" are [id, maker, model, label]. Rows of "shared" are [id, maker, model,
        // email, time, label]. Rows of "points" are [id, time, lat, lng].
        JSONArray myDevices = data.optJSONArray("my");
        JSONArray shared = data.optJSONArray("shared");
        JSONArray points = data.optJSONArray("points");

        // Both lists are cleared before the refill so repeated loads don't duplicate entries;
        // googleMap.clear in showPoints removes the old markers themselves.
        devices.clear();
        markers.clear();

        if (myDevices != null){
            for (int i = 0; i < myDevices.length(); i++){
                // A malformed device row or point row throws before devices.add runs, so that
                // whole device is dropped while the loop continues.
                try {
                    // Skips the device whose id equals the "did" preference. When that preference
                    // is missing, the default 0 is compared.
                    if (myDevices.getJSONArray(i).getInt(0) != sharedPreferences.getInt("did", 0)) {
                        DeviceMapItem deviceMapItem = new DeviceMapItem();
                        deviceMapItem.setId(myDevices.getJSONArray(i).getInt(0));
                        deviceMapItem.setMaker(myDevices.getJSONArray(i).getString(1));
                        deviceMapItem.setModel(myDevices.getJSONArray(i).getString(2));
                        deviceMapItem.setLabel(myDevices.getJSONArray(i).getString(3));
                        // Every point row is scanned, so when several rows share an id the last
                        // one wins.
                        if (points != null) {
                            for (int j = 0; j < points.length(); j++) {
                                if (points.getJSONArray(j).getInt(0) == deviceMapItem.getId()) {
                                    deviceMapItem.setLat(points.getJSONArray(j).getDouble(2));
                                    deviceMapItem.setLng(points.getJSONArray(j).getDouble(3));
                                    deviceMapItem.setCoordsTime(points.getJSONArray(j).getLong(1));
                                }
                            }
                        }
                        devices.add(deviceMapItem);
                    }
                } catch (JSONException ignored){
                }
            }
        }

        if (shared != null){
            for (int i = 0; i < shared.length(); i++){
                // Same handling as above: a bad row is skipped without stopping the loop.
                try {
                    DeviceMapItem deviceMapItem = new DeviceMapItem();
                    deviceMapItem.setId(shared.getJSONArray(i).getInt(0));
                    deviceMapItem.setMaker(shared.getJSONArray(i).getString(1));
                    deviceMapItem.setModel(shared.getJSONArray(i).getString(2));
                    deviceMapItem.setEmail(shared.getJSONArray(i).getString(3));
                    deviceMapItem.setTime(shared.getJSONArray(i).getLong(4));
                    deviceMapItem.setLabel(shared.getJSONArray(i).getString(5));
                    if (points != null){
                        for (int j = 0; j < points.length(); j++){
                            if (points.getJSONArray(j).getInt(0) == deviceMapItem.getId()){
                                deviceMapItem.setLat(points.getJSONArray(j).getDouble(2));
                                deviceMapItem.setLng(points.getJSONArray(j).getDouble(3));
                                deviceMapItem.setCoordsTime(points.getJSONArray(j).getLong(1));
                            }
                        }
                    }
                    devices.add(deviceMapItem);
                } catch (JSONException ignored){
                }
            }
        }

        // Markers are drawn only after devices is filled, because their tags index into it.
        showPoints();

        ((ListView)mainView.findViewById(R.id.phones_list)).setAdapter(new DevicesAdapter());
        ((ListView)mainView.findViewById(R.id.phones_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A position of exactly (0, 0) counts as no location, matching showPoints, which
                // creates no marker for it.
                if (devices.get(i).getLat() == 0 && devices.get(i).getLng() == 0){
                    showToast(getString(R.string.no_available_location));
                } else {
                    // Selection is stored by id so it survives list redraws. refreshList then
                    // bolds this row.
                    selectedDeviceMarker = devices.get(i).getId();
                    refreshList();
                    // Moves the camera to the device at zoom 15, without animation.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(devices.get(i).getLocation(), 15f));
                    // markers only exist for devices with a location, so look the marker up by its device index tag
                    for (Marker marker : markers) {
                        // Example: devices [A at (0,0), B at (10,20)] gives one marker tagged 1.
                        // Tapping row 1 opens B's window, while row 0 never reaches this loop.
                        if (marker.getTag() != null && (Integer) marker.getTag() == i) {
                            marker.showInfoWindow();
                            break;
                        }
                    }
                }
            }
        });

        // Runs the toggle only while the list is hidden, so every load leaves it open.
        if (listVisibility == View.VISIBLE && mainView.findViewById(R.id.phones_list).getVisibility() != View.VISIBLE){
            showHideDeviceList();
        }
    }

    private void refreshList(){
        // The adapter is null until the first setupViews, so a selection change before then
        // updates only the field.
        if (((ListView)mainView.findViewById(R.id.phones_list)).getAdapter() != null){
            ((DevicesAdapter)((ListView)mainView.findViewById(R.id.phones_list)).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Adapter over devices. getItem returns the position rather than the device.
     */
    private class DevicesAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Inflates only when no recycled row is passed in. A recycled row keeps its old style,
            // so both branches below reset typeface and background.
            if (v == null){
                v = getActivity().getLayoutInflater().inflate(R.layout.item_device_map_list_item, null);
            }
            // Comparing ids rather than positions lets a selection made on the map highlight the
            // right row.
            if (selectedDeviceMarker == devices.get(i).getId()){
                ((TextView)v.findViewById(R.id.item_title)).setTypeface(null, Typeface.BOLD);
                //noinspection deprecation
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.device_item_selected_background));
            } else {
                ((TextView)v.findViewById(R.id.item_title)).setTypeface(null, Typeface.NORMAL);
                ((TextView)v.findViewById(R.id.item_title)).setTextColor(Color.WHITE);
                //noinspection deprecation
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.device_item_background));
            }
            ((TextView)v.findViewById(R.id.item_title)).setText(devices.get(i).getDeviceName());
            return v;
        }
    }

    /**
     * Clears the map and re-registers the listeners on each load. It then adds a marker, tagged
     * with its devices index, for every device not at exactly (0, 0).
     */
    private void showPoints(){
        googleMap.clear();
        googleMap.setInfoWindowAdapter(this);

        googleMap.setOnInfoWindowClickListener(null);
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker.getTag() != null){
                    selectedDeviceMarker = devices.get((Integer) marker.getTag()).getId();
                    refreshList();
                }
                // Returning false keeps the map's default marker handling, which centers on the
                // marker and opens its info window.
                return false;
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection, which un-highlights every row.
                selectedDeviceMarker = 0;
                refreshList();
            }
        });

        for (int i = 0; i < devices.size(); i++){
            if (devices.get(i).getLat() != 0 || devices.get(i).getLng() != 0){
                Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(devices.get(i).getLat(), devices.get(i).getLng())));
                // The tag is the index into devices. List clicks, marker clicks and the info
                // window all read it back.
                marker.setTag(i);
                markers.add(marker);
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Because a view is always returned here, the map uses it for the whole window and never
        // calls getInfoContents.
        return createMarkerInfoView(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return createMarkerInfoView(marker);
    }

    private View createMarkerInfoView(Marker marker){
        // Builds a fresh view on each call, showing the name, email and coordinate time of the
        // device at the marker's tag index. Every marker added by showPoints has a tag.
        View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_view, null);
        ((TextView)v.findViewById(R.id.marker_title)).setText(devices.get((int) marker.getTag()).getDeviceName());
        ((TextView)v.findViewById(R.id.marker_email)).setText(devices.get((int) marker.getTag()).getEmail());
        ((TextView)v.findViewById(R.id.marker_subtitle)).setText(devices.get((int) marker.getTag()).getCoordsDate());
        return v;
    }
}
