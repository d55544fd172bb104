/*
 * Stand-in for Google's OAuth scope (Scope): a scope name.
 */
package com.google.android.gms.common.api;

public class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }
}
