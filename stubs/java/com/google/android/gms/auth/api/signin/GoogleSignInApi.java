/*
 * Stand-in for Google's sign-in service (GoogleSignInApi); no account service exists here.
 * getSignInIntent returns an Intent with the action "com.google.android.gms.auth.SIGN_IN" for the
 * host to answer. An answer carrying the string extras "email", "display_name" and "id_token"
 * signs that account in: it is kept in this stand-in's private preferences "signin_standin" until
 * signOut (the preferences are those of the client that asked for the sign-in intent). Any other
 * answer, null included, fails with status code 12501 (cancelled).
 * silentSignIn is done at once: it succeeds only while an account is kept, else fails with 4
 * (sign-in required). Results and callbacks carry no other data.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String[] EXTRAS = {"email", "display_name", "id_token"};
    private Context context;

    public Intent getSignInIntent(GoogleApiClient client) {
        context = client.getContext();
        return new Intent("com.google.android.gms.auth.SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRAS[0]) || !data.hasExtra(EXTRAS[1]) || !data.hasExtra(EXTRAS[2])) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : EXTRAS) {
            editor.putString(key, data.getStringExtra(key));
        }
        editor.apply();
        return silentResult();
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        context = client.getContext();
        return new OptionalPendingResult<>(silentResult());
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        context = client.getContext();
        prefs().edit().clear().apply();
        return new PendingResult<>(new Status(0));
    }

    private GoogleSignInResult silentResult() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(EXTRAS[0])) {
            return new GoogleSignInResult(null, new Status(4));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(prefs.getString(EXTRAS[0], null),
                prefs.getString(EXTRAS[1], null), prefs.getString(EXTRAS[2], null)), new Status(0));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("signin_standin", Context.MODE_PRIVATE);
    }
}
