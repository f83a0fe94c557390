/*
 * Stand-in for Crosswalk's XWalkResourceClient (a renderer, not rebuilt here): hears the page
 * loads of the XWalkView stand-in.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }
}
