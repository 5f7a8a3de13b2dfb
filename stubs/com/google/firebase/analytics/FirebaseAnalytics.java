/* Stand-in for Firebase Analytics: one instance a context, sending nothing. */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new instance on each call, where Firebase returns one shared instance.
        return new FirebaseAnalytics();
    }
}
