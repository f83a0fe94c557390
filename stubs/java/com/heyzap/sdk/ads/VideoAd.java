/*
 * Stand-in for Heyzap's VideoAd (an ad service, not rebuilt here): available after fetch(), and
 * display() uses the fetched video up.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class VideoAd {
    private static HeyzapAds.OnStatusListener statusListener;
    private static boolean fetched = false;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Available at once and synchronously; Heyzap fetches over the network and may report
     * onFailedToFetch.
     */
    public static void fetch() {
        fetched = true;
        if (statusListener != null) {
            statusListener.onAvailable("default");
        }
    }

    public static boolean isAvailable() {
        return fetched;
    }

    public static void display(Activity activity) {
        if (!fetched) {
            if (statusListener != null) {
                statusListener.onFailedToShow("default");
            }
            return;
        }
        fetched = false;
        HeyzapAds.show(statusListener, "default");
    }
}
