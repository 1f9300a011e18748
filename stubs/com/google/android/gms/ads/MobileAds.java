/*
 * Stand-in for Google Mobile Ads, which is not served here: only the members the app calls. It
 * shows no ads; it logs what it is asked to do under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.i("Ads", "initialised for " + applicationId);
    }
}
