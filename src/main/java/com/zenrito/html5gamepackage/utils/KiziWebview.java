/*
 * Wraps a full-screen game view: a Crosswalk XWalkView when one can be built, otherwise an Android
 * WebView, and routes each call to whichever was created. The constructor adds the chosen view to
 * the given RelativeLayout. load then wires page-load and progress callbacks and registers a
 * JavaScript bridge named jsinterface before loading the URL. runJS, pause, resume and destroy all
 * check xWalkView first, so only the view that was built is ever driven. The inner
 * webviewKiziJsInterface forwards every page call to the activity's JavaScriptInterface.
 */
package com.zenrito.html5gamepackage.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zenrito.html5gamepackage.activities.HTML5GameActivity;
import com.zenrito.html5gamepackage.interfaces.KiziJsInterface;
import com.zenrito.html5gamepackage.interfaces.WebViewCallbacks;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class KiziWebview {
    /**
     * After construction, exactly one of xWalkView and webView is non-null.
     */
    XWalkView xWalkView;
    WebView webView;
    RelativeLayout container;
    public KiziWebview(Activity activity, RelativeLayout relativeLayout){
        container = relativeLayout;
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(activity);
        boolean useDefaultWebview = prefs.getBoolean("useDefaultWebView", false);
        // Once the fallback flag has been stored, later constructions go straight to WebView
        // without trying XWalk.
        if(!useDefaultWebview){
            int count = 0;
            int maxTries = 3;
            // Tries to build an XWalkView up to maxTries times. Throwable is caught, so errors
            // count as failures as well as exceptions. On the third failure the fallback flag is
            // committed and a WebView is created instead.
            while(true) {
                try {
                    xWalkView = new XWalkView(activity, activity);
                    break;
                } catch (Throwable e) {
                    if (++count == maxTries) {
                        prefs.edit().putBoolean("useDefaultWebView", true).commit();
                        webView = new WebView(activity);
                        break;
                    }
                }
            }
        } else{
            webView = new WebView(activity);
        }
        // Uses the WebView when XWalk creation failed or was skipped.
        View view = xWalkView;
        if(xWalkView == null)
            view = webView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(view,params);
    }

    /**
     * Must be called after construction. It picks the setup path according to which view exists.
     */
    public void load(String url, HTML5GameActivity.JavaScriptInterface jsInterface, WebViewCallbacks webViewCallbacks){
        if(xWalkView != null)
            loadXWalk(url, jsInterface, webViewCallbacks);
        else if(webView != null)
            initializeFallbackWebView(url, jsInterface, webViewCallbacks);
    }

    public void initializeFallbackWebView(String url, HTML5GameActivity.JavaScriptInterface jsInterface, final WebViewCallbacks webViewCallbacks){
        webView.setVisibility(View.VISIBLE);

        // Page-finished and progress events go to the same WebViewCallbacks used by the XWalk
        // path.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewCallbacks.onPageLoad();
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                webViewCallbacks.onLoadProgressChange(progress);
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Answers the page's window-open requests with a new WebView. That view is handed
                // back through the transport message and is never added to a layout. Returning
                // true reports that a window was created.
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });


        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Uses the same bridge name as the XWalk path, so page scripts see the same object on
        // either view.
        webView.addJavascriptInterface(new webviewKiziJsInterface(jsInterface), "jsinterface");
        //to create multiple windows
        webView.getSettings().setSupportMultipleWindows(true);
        //Enable local storage to be able to share same data
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app-private databases directory.
        String databasePath = webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setAppCacheEnabled(true);

        //Scrollbars overlay the content inside the padding
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
        webView.loadUrl(url);

        //enable cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);


    }

    /**
     * XWalk evaluates the string directly, with no result callback. The WebView path passes it to
     * loadUrl, where it runs as script only if it is a javascript: URL.
     */
    public void runJS(String javascriptCode){
        if(xWalkView != null)
            xWalkView.evaluateJavascript(javascriptCode, null);
        else if(webView != null)
            webView.loadUrl(javascriptCode);
    }

    /**
     * XWalk pauses its timers and hides the view. The WebView only receives onPause.
     */
    public void pause(){
        if(xWalkView != null){
            xWalkView.pauseTimers();
            xWalkView.onHide();
        } else if(webView != null)
            webView.onPause();
    }
    public void resume(){
        if(xWalkView != null){
            xWalkView.resumeTimers();
            xWalkView.onShow();
        } else if(webView != null)
            webView.onResume();
    }

    /**
     * Loads about:blank first so the running page is replaced before the view is torn down.
     */
    public void destroy(){
        if(xWalkView != null){
            xWalkView.load("about:blank", null);
            xWalkView.onDestroy();
        } else if(webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
    }

    private void loadXWalk(String url, HTML5GameActivity.JavaScriptInterface jsInterface, final WebViewCallbacks webViewCallbacks){
        xWalkView.setVisibility(View.VISIBLE);
        xWalkView.setVerticalScrollBarEnabled(false);
        //XWalk remote debugging
        Debug.isDebuggerConnected();
        // Tests the FLAG_DEBUGGABLE bit of the app's flags, so remote debugging is on only for
        // debuggable builds. The XWalk preference is static and is set before this view loads.
        boolean debuggable = (xWalkView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, debuggable);

        // A local resource client that forwards load-finished events and progress, in percent, to
        // webViewCallbacks.
        class XWalkClient extends XWalkResourceClient{
            XWalkClient(XWalkView view) {
                super(view);
            }
            @Override
            public void onLoadFinished(XWalkView view, String url){
                webViewCallbacks.onPageLoad();
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent){
                webViewCallbacks.onLoadProgressChange(progressInPercent);
            }
        }
        xWalkView.setResourceClient(new XWalkClient(xWalkView));
        xWalkView.addJavascriptInterface(new webviewKiziJsInterface(jsInterface), "jsinterface");
        xWalkView.load(url, null);
        // Resumes timers and shows the view after loading, so the page runs even if pause was
        // called earlier.
        xWalkView.resumeTimers();
        xWalkView.onShow();
    }
    /**
     * Each method carries both the XWalk and the Android JavascriptInterface annotations, so the
     * same object is exposed under either view. On current Android WebViews, methods without the
     * annotation are hidden from page script. Every method simply delegates to the activity's
     * interface.
     */
    public class webviewKiziJsInterface implements KiziJsInterface{
        HTML5GameActivity.JavaScriptInterface jsInterface;
        public webviewKiziJsInterface(HTML5GameActivity.JavaScriptInterface jsInterface){
            this.jsInterface = jsInterface;
        }
        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void callFromJS(){
            jsInterface.callFromJS();
        }
        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void log_html5_game_event(String event_name, String event_params_hash){
            jsInterface.log_html5_game_event(event_name, event_params_hash);
        }

        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public String sendPushNotification(String delay, String thumbUrl, String title, String text, String bigContentTitle, String bigContentText, String custom){
          // The String returned by the activity goes straight back to the calling page.
          return jsInterface.sendPushNotification(delay, thumbUrl, title, text, bigContentTitle, bigContentText, custom);
        }

        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void cancelGameNotification(String messageId){
            jsInterface.cancelGameNotification(messageId);
        }
        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public boolean isIncentivizedVideoAvailable() {
            return jsInterface.isIncentivizedVideoAvailable();
        }
        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void showIncentivizedVideo(String networkName) {
            jsInterface.showIncentivizedVideo(networkName);
        }
        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void showVideoAd(final String networkName) {
            jsInterface.showVideoAd(networkName);
        }

        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void showInterstitial(String networkName) {
            jsInterface.showInterstitial(networkName);
        }

        @Override
        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public void notifyApiLoaded(){
            jsInterface.notifyApiLoaded();
        }

    }
}
