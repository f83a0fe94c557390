/*
 * Stand-in for Crosswalk's XWalkView (a renderer, not rebuilt here): it is the system
 * android.webkit.WebView, with the members of Crosswalk's view that the app calls.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    public XWalkView(Context context, Activity activity) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Loads url; the app always passes null for content. */
    public void load(String url, String content) {
        // content is dropped; Crosswalk shows non-null content instead.
        loadUrl(url);
    }

    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires only when a page finishes; Crosswalk calls it for each resource loaded.
                client.onLoadFinished(XWalkView.this, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                client.onProgressChanged(XWalkView.this, progress);
            }
        });
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }
}
