/*
 * Stand-in for Firebase's FirebaseInstanceId (Google's messaging service): getToken gives a
 * random token that stays the same for the life of the process. Once FirebaseApp.initializeApp
 * has run, the token is also kept for the install in the private preferences "firebase_standin":
 * a token already given out is stored there, else the stored one is used.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Called by FirebaseApp.initializeApp. */
    public synchronized void useInstallToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_standin", Context.MODE_PRIVATE);
        if (token == null) {
            token = prefs.getString("token", UUID.randomUUID().toString());
        }
        prefs.edit().putString("token", token).apply();
    }
}
