/*
 * A test-side harness that the Robolectric tests share. It keeps one ad server for the whole run
 * and offers helpers to launch the game and to give the web view the load callbacks a device would
 * deliver. Further helpers open the interstitial the app started and wait for request lines the
 * server logged. Background work runs on real threads while the main looper stays paused, so every
 * wait pairs a real sleep with advancing the looper's clock.
 */
package com.zenrito.html5gamepackage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrito.adserver.AdServer;
import com.zenrito.funtomicadssdk.AdsManager;
import com.zenrito.funtomicadssdk.InterstitialActivity;
import com.zenrito.html5gamepackage.activities.HTML5GameActivity;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, not a test: `mvn -q test -Dtest=Start`. It starts the ad server stand-in,
 * points the SDK at it, launches HTML5GameActivity as Android's launcher would, and runs its
 * background work and loopers until the game page has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // This waits for the impression so the run does not end before the SDK has reported it.
        AdServer adServer = startAdServer();
        HTML5GameActivity game = launch().get();
        System.out.println("game page loaded: " + shadowOf(gameView(game)).getLastLoadedUrl());
        InterstitialActivity ad = openInterstitial();
        System.out.println("ad opened: " + ad.getClass().getName() + " for " + AdsManager.displayingAdMetadata.getString("package_name"));
        awaitRequest(adServer, "v1/ads/impression");
    }

    /**
     * Null until the first call to startAdServer.
     */
    private static AdServer adServer;

    /**
     * Starts the ad server stand-in on a free loopback port, once: the app's background requests outlive a test,
     * and one to a stopped server would hold up the tasks queued behind it. Points the SDK at it.
     */
    public static AdServer startAdServer() throws IOException {
        if (adServer == null) {
            adServer = new AdServer(0, Paths.get("stubs/adserver"));
        }
        // Clearing the queue drops lines left by an earlier test, so awaitRequest sees only this
        // test's requests.
        adServer.requests.clear();
        // The server was created with port 0, so the SDK learns the actual port from this
        // property.
        System.setProperty("funtomicads.server", "http://127.0.0.1:" + adServer.getPort());
        return adServer;
    }

    /** The next request for action that the ad server printed, or null after 10 s. */
    public static String awaitRequest(AdServer adServer, String action) throws InterruptedException {
        // Each poll waits up to 10 s for the next line. Lines that do not match are consumed and
        // lost, and the total wait can pass 10 s while other lines keep arriving.
        for (String line; (line = adServer.requests.poll(10, TimeUnit.SECONDS)) != null; ) {
            // The trailing space keeps one action from matching a longer action name that begins
            // with it.
            if (line.startsWith(action + " ")) {
                return line;
            }
        }
        return null;
    }

    /** Launches the game from its launcher intent and lets it run until its page has loaded. */
    public static ActivityController<HTML5GameActivity> launch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume.
        ActivityController<HTML5GameActivity> controller = Robolectric.buildActivity(HTML5GameActivity.class, launcher).setup();
        HTML5GameActivity game = controller.get();
        // The web view is added to the container only after background work, so this polls for up
        // to 200 rounds of 50 ms.
        for (int i = 0; i < 200 && gameView(game) == null; i++) {
            runLoopers(50);
        }
        // Robolectric's WebView renders nothing: here the host tells the view's clients that the page has loaded.
        WebView gameView = gameView(game);
        String url = shadowOf(gameView).getLastLoadedUrl();
        shadowOf(gameView).getWebChromeClient().onProgressChanged(gameView, 100);
        shadowOf(gameView).getWebViewClient().onPageFinished(gameView, url);
        // With a zero delay, runLoopers runs what the two callbacks posted without sleeping.
        runLoopers(0);
        return controller;
    }

    /** Opens the interstitial that the app started, as Android would, and waits until its images are in place. */
    public static InterstitialActivity openInterstitial() throws InterruptedException {
        // Taking the intent also removes it, so each call consumes one started activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = 0; i < 200 && intent == null; i++) {
            runLoopers(50);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        // The progress bar turning GONE marks the images as in place; after about 10 s the
        // activity is returned anyway.
        for (int i = 0; i < 200 && ad.findViewById(R.id.progress_bar).getVisibility() != View.GONE; i++) {
            runLoopers(50);
        }
        return ad;
    }

    public static WebView gameView(HTML5GameActivity game) {
        ViewGroup container = game.findViewById(R.id.webview_container);
        // This returns null until the app has added its web view as the container's first child.
        return container.getChildCount() == 0 ? null : (WebView) container.getChildAt(0);
    }

    /** Gives background threads some real time, then runs what they posted to the main looper. */
    public static void runLoopers(long millis) throws InterruptedException {
        // The sleep lets real threads make progress. idleFor then moves the paused main looper's
        // clock ahead by the same amount and runs the tasks due by then.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
