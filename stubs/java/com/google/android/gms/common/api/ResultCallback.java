/*
 * Stand-in for Google's result callback (ResultCallback).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
