/*
 * Stand-in for Google Maps' Marker: kept by its map until removed or the map is cleared. It keeps
 * its position, title, snippet and tag; appearance setters are accepted and ignored, since nothing
 * is drawn. showInfoWindow asks the map's info window adapter for the window (getInfoWindow, else
 * getInfoContents) and keeps that view. Markers are equal only to themselves.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.Collection;

public final class Marker {
    private final Collection<Object> map;
    private final GoogleMap.InfoWindowAdapter infoWindows;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private View infoWindow;

    public Marker(MarkerOptions options, Collection<Object> map, GoogleMap.InfoWindowAdapter infoWindows) {
        this.map = map;
        this.infoWindows = infoWindows;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void setIcon(BitmapDescriptor icon) { }
    public void setAlpha(float alpha) { }
    public void setAnchor(float anchorU, float anchorV) { }
    public void setVisible(boolean visible) { }
    public void setZIndex(float zIndex) { }

    public void showInfoWindow() {
        View window = infoWindows.getInfoWindow(this);
        infoWindow = window != null ? window : infoWindows.getInfoContents(this);
    }

    public void remove() { map.remove(this); }
}
