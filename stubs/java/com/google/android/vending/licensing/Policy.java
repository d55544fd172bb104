/*
 * Stand-in for Google Play licensing's Policy: turns the server's answer into a decision.
 */
package com.google.android.vending.licensing;

public interface Policy {
    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
