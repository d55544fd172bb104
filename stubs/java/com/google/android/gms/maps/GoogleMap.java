/*
 * Stand-in for Google Maps' GoogleMap: an in-memory map that draws nothing. It keeps its markers,
 * circles and other shapes, map type, camera, my-location flag and listeners. A camera move (moved
 * or animated alike) sets the camera at once and then calls the camera-idle listener. The visible
 * region is the box around the camera target that is as many pixels wide and high as the MapView
 * (1080 x 1920 while it has no size), at 256 * 2^zoom pixels per 360 degrees, in plain degrees.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapView view;
    private final List<Object> shapes = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;

    /** Passes markers' info window requests on to whichever adapter is set when they ask. */
    private final InfoWindowAdapter infoWindows = new InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void clear() { shapes.clear(); }
    public Marker addMarker(MarkerOptions options) { return keep(new Marker(options, shapes, infoWindows)); }
    public Circle addCircle(CircleOptions options) { return keep(new Circle(options, shapes)); }
    public Polygon addPolygon(PolygonOptions options) { return keep(new Polygon(shapes)); }
    public Polyline addPolyline(PolylineOptions options) { return keep(new Polyline(shapes)); }
    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) { return keep(new GroundOverlay(shapes)); }

    private <T> T keep(T shape) {
        shapes.add(shape);
        return shape;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        // Latitude and longitude are neither clamped nor wrapped, unlike Google Maps: at the
        // starting zoom 2 on a 1080 x 1920 view, 360 / 1024 ≈ 0.352 degrees per pixel gives a half
        // width near 190 degrees and a half height near 338 degrees.
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        double halfWidth = (view.getWidth() > 0 ? view.getWidth() : 1080) * degreesPerPixel / 2;
        double halfHeight = (view.getHeight() > 0 ? view.getHeight() : 1920) * degreesPerPixel / 2;
        LatLng target = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfHeight, target.longitude - halfWidth),
                new LatLng(target.latitude + halfHeight, target.longitude + halfWidth))));
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /**
     * Only a flag is stored and no location permission is checked, unlike Google Maps, which
     * throws a SecurityException when this is enabled without that permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    /**
     * This listener and the map, info window, polygon and polyline click listeners are only stored
     * and never called here, unlike Google Maps, which calls them on taps.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { onPolygonClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { onPolylineClickListener = listener; }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
}
