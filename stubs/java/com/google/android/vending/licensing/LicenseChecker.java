/*
 * Stand-in for Google Play licensing's LicenseChecker, in the modified form that the app calls.
 * There is no licence server here and the stand-in always refuses: checkAccess hands the policy
 * the not-licensed answer 561 with no response data, then calls dontAllow(561) on the main thread.
 * Nothing (key, nonce, policy, setting or date) makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private static final int NOT_LICENSED = 561;
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) { this.policy = policy; }

    public void checkAccess(final LicenseCheckerCallback callback, long nonce) {
        policy.processServerResponse(NOT_LICENSED, null);
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }
}
