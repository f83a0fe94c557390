/*
 * Stand-in for Heyzap's InterstitialAd (an ad service, not rebuilt here): always available.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {
    private static HeyzapAds.OnStatusListener statusListener;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Always shows; a real Heyzap ad can fail to show.
     */
    public static void display(Activity activity) {
        HeyzapAds.show(statusListener, "default");
    }
}
