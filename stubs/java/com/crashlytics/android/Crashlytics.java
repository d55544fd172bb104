/*
 * Stand-in for Crashlytics (Google's crash reporting service): a kit for Fabric.with() that
 * reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
