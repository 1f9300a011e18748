/*
 * Stand-in for Google Mobile Ads' interstitial, which is not served here: only the members the
 * app calls. loadAd makes it loaded at once; show() logs under the tag "Ads" and closes the ad
 * at once through the listener's onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i("Ads", "interstitial loaded: " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        Log.i("Ads", "interstitial shown: " + adUnitId);
        // The real ad calls onAdClosed only when the user dismisses it, not from within show().
        if (listener != null) listener.onAdClosed();
    }
}
