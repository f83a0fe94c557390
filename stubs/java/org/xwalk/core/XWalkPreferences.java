/*
 * Stand-in for Crosswalk's XWalkPreferences (a renderer, not rebuilt here): remote debugging is
 * handed on to the system WebView.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        // Other keys are ignored here, unlike in Crosswalk.
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
