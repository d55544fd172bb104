/*
 * Stand-in for Google Maps' Circle: kept by its map until removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Object> map;
    private final LatLng center;

    public Circle(CircleOptions options, Collection<Object> map) {
        this.map = map;
        center = options.getCenter();
    }

    public LatLng getCenter() { return center; }
    public void remove() { map.remove(this); }
}
