/*
 * Stand-in for Firebase's FirebaseApp: there is no Firebase project to join, so initializing only
 * lets the instance id keep its token in the install's private preferences.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {
    public static void initializeApp(Context context) {
        FirebaseInstanceId.getInstance().useInstallToken(context.getApplicationContext());
    }
}
