/*
 * Stand-in for Google's connection result (ConnectionResult): the stand-in client never fails to
 * connect, so none is ever made; it exists for the failure listeners' signature.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
