/*
 * Stand-in for Heyzap's IncentivizedAd (an ad service, not rebuilt here): available after
 * fetch(); display() uses the fetched video up, and it is watched to the end.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {
    private static HeyzapAds.OnIncentiveResultListener resultListener;
    private static boolean fetched = false;

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        resultListener = listener;
    }

    public static void fetch() {
        fetched = true;
    }

    public static boolean isAvailable() {
        return fetched;
    }

    /**
     * Completes at once with nothing shown; Heyzap plays the video first and may report it
     * incomplete.
     */
    public static void display(Activity activity) {
        if (!fetched) {
            return;
        }
        fetched = false;
        if (resultListener != null) {
            resultListener.onComplete("default");
        }
    }
}
