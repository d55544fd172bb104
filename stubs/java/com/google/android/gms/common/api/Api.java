/*
 * Stand-in for Google's API key class (Api): names an API that a GoogleApiClient is built with;
 * the stand-in client needs nothing from it.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
