/*
 * Stand-in for Google Maps' PolygonOptions (used by android-maps-utils' data layers, not by the
 * app): keeps the style values it hands back; the points are not kept, since nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class PolygonOptions {
    private int fillColor;
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 10;
    private float zIndex;
    private boolean geodesic;
    private boolean visible = true;

    public PolygonOptions addAll(Iterable<LatLng> points) { return this; }
    public PolygonOptions addHole(Iterable<LatLng> points) { return this; }
    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolygonOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolygonOptions visible(boolean visible) { this.visible = visible; return this; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public float getZIndex() { return zIndex; }
    public boolean isGeodesic() { return geodesic; }
    public boolean isVisible() { return visible; }
}
