/*
 * Static helpers: a check for whether a network connection is up, and a mapping from a message id
 * string to an int notification id.
 */
package com.zenrito.html5gamepackage.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Null active network info counts as no network, and so does a network that exists but is
        // not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The same message id string always gives the same notification id, so a notification can be
     * found again to cancel it.
     */
    public static int generateNotificationId(String messageId) {
        // A null messageId throws NullPointerException here.
        return messageId.hashCode();
    }
}
