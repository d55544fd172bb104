/*
 * Stand-in for Google Maps' Polyline (used by android-maps-utils' data layers, not by the app):
 * kept by its map until removed or the map is cleared; nothing is drawn, so its setters change
 * nothing.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final Collection<Object> map;

    public Polyline(Collection<Object> map) { this.map = map; }
    public void setClickable(boolean clickable) { }
    public void setVisible(boolean visible) { }
    public void setZIndex(float zIndex) { }
    public void remove() { map.remove(this); }
}
