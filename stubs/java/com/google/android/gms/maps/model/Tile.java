/*
 * Stand-in for Google Maps' Tile (used by android-maps-utils' heat maps, not by the app): tiles
 * are never drawn here, so none is kept.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public Tile(int width, int height, byte[] data) { }
}
