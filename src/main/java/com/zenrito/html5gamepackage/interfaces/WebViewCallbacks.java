/*
 * A listener that is told when a web page has finished loading and how far its loading has
 * progressed.
 */
package com.zenrito.html5gamepackage.interfaces;

public interface WebViewCallbacks {
    public void onPageLoad();

    public void onLoadProgressChange(int progress);
}
