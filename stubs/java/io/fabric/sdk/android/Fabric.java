/*
 * Stand-in for Fabric, which starts Crashlytics (Google's crash reporting service): there is no
 * crash reporting here, so with() only lets the app start.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) { }
}
