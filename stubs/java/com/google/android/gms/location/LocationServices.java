/*
 * Stand-in for Google's location services entry point (LocationServices): only the API key that a
 * GoogleApiClient is built with.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Void> API = new Api<>();
}
