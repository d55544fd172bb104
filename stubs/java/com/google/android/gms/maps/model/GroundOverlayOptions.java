/*
 * Stand-in for Google Maps' GroundOverlayOptions (used by android-maps-utils' KML layer, not by
 * the app): nothing is drawn, so the options are not kept.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    public GroundOverlayOptions image(BitmapDescriptor image) { return this; }
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) { return this; }
    public GroundOverlayOptions bearing(float bearing) { return this; }
    public GroundOverlayOptions zIndex(float zIndex) { return this; }
    public GroundOverlayOptions visible(boolean visible) { return this; }
}
