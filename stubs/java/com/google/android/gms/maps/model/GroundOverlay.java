/*
 * Stand-in for Google Maps' GroundOverlay (used by android-maps-utils' KML layer, not by the app):
 * kept by its map until removed or the map is cleared; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<Object> map;

    public GroundOverlay(Collection<Object> map) { this.map = map; }
    public void setVisible(boolean visible) { }
    public void remove() { map.remove(this); }
}
