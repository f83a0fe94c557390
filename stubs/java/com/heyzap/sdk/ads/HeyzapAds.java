/*
 * Stand-in for Heyzap's ad SDK (an ad service, not rebuilt here). An ad that is displayed opens
 * and is closed right after: its listener hears onShow, and onHide once the main thread is free.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HeyzapAds {
    private static boolean adOnScreen = false;

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    /**
     * Only logs and clears the flag; Heyzap's start initializes its SDK.
     */
    public static void start(String publisherId, Activity activity) {
        Log.i("HeyzapAds", "started for " + publisherId);
        adOnScreen = false;
    }

    /** True when an ad on screen took the back press. */
    public static boolean onBackPressed() {
        return adOnScreen;
    }

    /**
     * Closes itself with no user action, unlike a Heyzap ad, which stays until dismissed.
     */
    static void show(final OnStatusListener listener, final String tag) {
        adOnScreen = true;
        if (listener != null) {
            listener.onShow(tag);
        }
        // The ad is closed as soon as the main thread is free again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adOnScreen = false;
                if (listener != null) {
                    listener.onHide(tag);
                }
            }
        });
    }
}
