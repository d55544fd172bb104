/*
 * Stand-in for Google Play licensing's ResponseData, in the modified form that the app's policies
 * read. The stand-in LicenseChecker never makes one.
 */
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public String userId;
    public long timestamp;
    public String extra;
    public String signedData;
    public String signature;
}
