/*
 * Stand-in for Google Maps' TileProvider (implemented by android-maps-utils' heat maps, not used
 * by the app).
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
