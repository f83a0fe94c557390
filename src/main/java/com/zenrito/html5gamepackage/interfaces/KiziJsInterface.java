/*
 * Declares the calls a game page's JavaScript can make into the app: logging events, scheduling
 * and cancelling game notifications, and checking or showing ads.
 * KiziWebview.webviewKiziJsInterface implements it by forwarding each call.
 */
package com.zenrito.html5gamepackage.interfaces;

public interface KiziJsInterface {
    /**
     * This method will be called from Java script
     */
    public void callFromJS();

    /**
     * @param event_name event name to log
     * @param event_params_hash custom params to push
     */
    public void log_html5_game_event(String event_name, String event_params_hash);

    /**
     * Every argument arrives from JavaScript as a String, including delay. The returned String
     * goes back to the page.
     */
    public String sendPushNotification(String delay, String thumbUrl, String title, String text, String bigContentTitle, String bigContentText, String custom);

    public void cancelGameNotification(String messageId);

    /**
     * Checks if an incentivized video is available at the moment
     *
     * @return true if available , false otherwise
     */
    public boolean isIncentivizedVideoAvailable();

    /**
     * Shows an incentivized video
     */
    public void showIncentivizedVideo(String networkName);

    /**
     * Shows a video ad
     */
    public void showVideoAd(String networkName);


    /**
     * Shows an interstitial ad
     */
    public void showInterstitial(String networkName);


    /**
     * Takes no arguments and returns nothing. What it triggers depends on the implementation.
     */
    public void notifyApiLoaded();
}
