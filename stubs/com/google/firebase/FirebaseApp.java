/*
 * Stand-in for Firebase's FirebaseApp (Firebase's client needs Google's servers and Play
 * services): there is nothing to configure, so initializing gives the one app. See README.md.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp instance = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        // The context is ignored and the one instance always comes back, unlike Firebase, which
        // reads the app's options from its resources and gives null when they are missing.
        return instance;
    }
}
