/*
 * Stand-in for Google Maps' BitmapDescriptorFactory: fromBitmap wraps the bitmap; the default
 * marker has no picture here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(image); }
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(null); }
}
