/*
 * Stand-in for Firebase Analytics, which is not served here: only the members the app calls. It
 * sends nothing; it logs its collection flag under the tag "Analytics".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        // A new instance each call, where the real getInstance returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i("Analytics", "collection enabled: " + enabled);
    }
}
