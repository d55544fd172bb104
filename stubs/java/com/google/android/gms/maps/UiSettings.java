/*
 * Stand-in for Google Maps' UiSettings: nothing is drawn, so settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) { }
}
