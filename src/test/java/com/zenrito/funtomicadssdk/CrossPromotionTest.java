/*
 * Robolectric tests of the cross-promotion ad SDK, run against the local ad server started through
 * Start. Before each test the SDK's static ad metadata is cleared. Each test then either launches
 * the game, which requests and starts an interstitial itself, or calls AdsManager directly as a
 * host app would. Because the SDK works on background threads, the tests wait on real sleeps and
 * main-looper runs. They then check the interstitial's views, the cached campaigns, and the
 * request lines the server logged for impressions, clicks, closes, installs and errors. Status
 * events are collected into plain lists by a listener.
 */
package com.zenrito.funtomicadssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenrito.adserver.AdServer;
import com.zenrito.html5gamepackage.Start;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    /**
     * The shared server from Start.startAdServer; its queue of logged requests is emptied before
     * each test.
     */
    private AdServer adServer;

    @Before
    public void startAdServer() throws Exception {
        adServer = Start.startAdServer();
        // AdsManager keeps both fields as statics that survive from one test to the next, so a
        // leftover ad would otherwise be opened or checked.
        AdsManager.nextAdMetadata = null;
        AdsManager.displayingAdMetadata = null;
    }

    @Test
    public void launchShowsAnUninstalledCampaignAndReportsItsImpression() throws Exception {
        // With puzzlepets installed, racingpets is the campaign left to show.
        install("com.zenrito.puzzlepets");
        InterstitialActivity ad = launchAndOpenInterstitial();

        Context context = RuntimeEnvironment.getApplication();
        String cached = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE).getString("adCampaigns", null);
        // The cache keeps both campaigns, including the one whose target is already installed.
        assertEquals(2, new JSONArray(cached).length());
        assertEquals("com.zenrito.racingpets", AdsManager.displayingAdMetadata.getString("package_name"));

        ImageView image = ad.findViewById(R.id.adImageView);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        ImageView closeButton = ad.findViewById(R.id.closeAdBtn);
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        // The image is not measured yet when its bitmap arrives, so the fractions apply to the 320x470 px screen.
        assertEquals(64, params.width);
        assertEquals(64, params.height);
        assertEquals(15, params.topMargin);
        assertEquals(16, params.rightMargin);
        // ALIGN_RIGHT lines the button's right edge up with the image's, so rightMargin is
        // measured in from the image's right edge.
        assertEquals(R.id.adImageView, params.getRules()[RelativeLayout.ALIGN_RIGHT]);

        // Lines logged for other actions are skipped and dropped while waiting for the impression.
        String impression = Start.awaitRequest(adServer, "v1/ads/impression");
        assertNotNull(impression);
        for (String field : new String[] {"source_app=com.zenrito.html5gamepackage", "target_app=com.zenrito.racingpets",
                "campaign_id=102", "creative_id=1002", "impression_id=imp-102-1002", "type=STATIC_INTERSTITIAL",
                "device_language=", "advertising_id=", "timestamp=", "orientation=portrait",
                "cross_promotion_version=2", "platform=android"}) {
            // Each field is matched with a leading space. This keeps one key from matching the
            // tail of another. Keys given without a value, such as device_language=, check only
            // that the key is present.
            assertTrue(field, impression.contains(" " + field));
        }
    }

    @Test
    public void closeButtonReportsTheCloseAndFinishes() throws Exception {
        InterstitialActivity ad = launchAndOpenInterstitial();
        // The close button reacts to a plain click, with no touch coordinates needed.
        ad.findViewById(R.id.closeAdBtn).performClick();
        assertTrue(ad.isFinishing());
        // Closing clears both the queued ad and the displayed one.
        assertNull(AdsManager.nextAdMetadata);
        assertNull(AdsManager.displayingAdMetadata);
        assertTrue(Start.awaitRequest(adServer, "v1/ads/close").contains(" method=close_button"));
    }

    @Test
    public void pressOnTheImageOpensTheStoreAndReportsTheClick() throws Exception {
        InterstitialActivity ad = launchAndOpenInterstitial();
        // These are read before the press, because a close sets displayingAdMetadata to null and
        // the ad finishes on a click too.
        String target = AdsManager.displayingAdMetadata.getString("package_name");
        String campaign = AdsManager.displayingAdMetadata.getString("campaign_id");
        String creative = AdsManager.displayingAdMetadata.getString("creative_id");
        String impression = AdsManager.displayingAdMetadata.getString("impression_id");
        View image = ad.findViewById(R.id.adImageView);
        // A press at the image's centre lands on the creative, so it is reported as a click rather
        // than a close.
        press(image, image.getWidth() / 2, image.getHeight() / 2);

        // For example, campaign 102, creative 1002 and impression imp-102-1002 give
        // utm_medium=102&utm_term=1002&utm_content=2||imp-102-1002||STATIC_INTERSTITIAL&utm_campaign=102_1002.
        // The leading 2 matches the cross_promotion_version sent with the impression.
        String referrer = "utm_source=com.zenrito.html5gamepackage&utm_medium=" + campaign + "&utm_term=" + creative
                + "&utm_content=2||" + impression + "||STATIC_INTERSTITIAL&utm_campaign=" + campaign + "_" + creative;
        // Taking the next started activity also removes it from Robolectric's list.
        Intent store = shadowOf(ad).getNextStartedActivity();
        // URLEncoder escapes the '&', '=' and '|' characters, so the whole referrer stays a single
        // query parameter of the market link.
        assertEquals("market://details?id=" + target + "&referrer=" + URLEncoder.encode(referrer, "UTF-8"), store.getDataString());
        assertTrue(ad.isFinishing());
        assertTrue(Start.awaitRequest(adServer, "v1/ads/click").contains(" target_app=" + target));
    }

    @Test
    public void otherWaysToCloseReportTheirMethod() throws Exception {
        // A fresh ad is requested and opened for each close method, because each close finishes
        // the activity.
        InterstitialActivity ad = requestAndOpenInterstitial();
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        assertTrue(Start.awaitRequest(adServer, "v1/ads/close").contains(" method=back_button"));

        ad = requestAndOpenInterstitial();
        // A press at pixel (1,1) of the image is reported as an empty_pixel close, not a click.
        press(ad.findViewById(R.id.adImageView), 1, 1);
        assertTrue(ad.isFinishing());
        assertTrue(Start.awaitRequest(adServer, "v1/ads/close").contains(" method=empty_pixel"));

        ad = requestAndOpenInterstitial();
        View image = ad.findViewById(R.id.adImageView);
        // Half the image's left and top offsets puts the press between the layout's corner and the
        // image, outside the creative, which is also reported as empty_pixel.
        press(ad.findViewById(R.id.crossPromotionLayout), image.getLeft() / 2f, image.getTop() / 2f);
        assertTrue(ad.isFinishing());
        assertTrue(Start.awaitRequest(adServer, "v1/ads/close").contains(" method=empty_pixel"));
        // Each close sets displayingAdMetadata to null; here only the last one is checked.
        assertNull(AdsManager.displayingAdMetadata);
    }

    @Test
    public void closeButtonIsAtMost18mmWide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // On the 320 px wide test screen, a width fraction of 0.9 would give 288 px, so the 18 mm
        // limit has to be what sets the width.
        AdsManager.nextAdMetadata = new JSONArray(adServer.campaigns()).getJSONObject(0).put("static_close_button_width_portrait", 0.9);
        // Setting nextAdMetadata directly stands for a finished request, so openAdActivity has an
        // ad to open.
        AdsManager.openAdActivity(context);
        View closeButton = Start.openInterstitial().findViewById(R.id.closeAdBtn);
        // applyDimension turns 18 mm into pixels at the test display's density, and the layout
        // width must equal that value rounded.
        float mm18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 18, context.getResources().getDisplayMetrics());
        assertEquals(Math.round(mm18), closeButton.getLayoutParams().width);
    }

    @Test
    public void sdkCallsRequestAnAdReadTheAdvertisingIdAndReportAnInstall() throws Exception {
        InterstitialActivity ad = requestAndOpenInterstitial();
        assertNotNull(AdsManager.displayingAdMetadata);

        Context context = RuntimeEnvironment.getApplication();
        // A value is put in the cache first, so the first callback has something to return.
        context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE).edit().putString("advertising_id", "cached-id").commit();
        List<String> ids = new ArrayList<String>();
        // The callback fires twice: first with the cached id, then with the id read fresh from
        // AdvertisingIdClient, in that order.
        Tools.getAdvertisingId(context, ids::add);
        // The loop allows up to 100 rounds of 50 ms for the second callback to arrive.
        for (int i = 0; i < 100 && ids.size() < 2; i++) {
            Start.runLoopers(50);
        }
        String refreshed = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        assertEquals(Arrays.asList("cached-id", refreshed), ids);

        ArrayList<NameValuePair> install = new ArrayList<NameValuePair>();
        install.add(new BasicNameValuePair("target_app", "com.zenrito.html5gamepackage"));
        // Only target_app is passed in; the advertising id appears in the report without the
        // caller adding it.
        EventsManager.reportInstall(install, context);
        String line = Start.awaitRequest(adServer, "v1/ads/install");
        // The report carries the refreshed id, not "cached-id".
        assertTrue(line.contains(" target_app=com.zenrito.html5gamepackage") && line.contains(" advertising_id=" + refreshed));
    }

    @Test
    public void adErrorsReachTheListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> errors = listen();
        // With no ad loaded, the error arrives before any looper has run.
        AdsManager.openAdActivity(context);
        assertTrue(errors.remove(0).startsWith("Error opening ad activity"));

        // Asked for before init, the request fails in the background and reports that once.
        Tools.installedApps = null;
        AdsManager.requestInterstitial(context);
        awaitEvent(errors);
        // The extra looper time checks that the failure is not reported a second time.
        Start.runLoopers(200);
        assertEquals(1, errors.size());
        assertTrue(errors.remove(0).contains("installedApps"));

        install("com.zenrito.puzzlepets");
        install("com.zenrito.racingpets");
        // init is called again after the installs, so the request sees both targets as installed
        // and no campaign is left.
        AdsManager.init(context);
        AdsManager.requestInterstitial(context);
        awaitEvent(errors);
        assertEquals("No Cross Promotion Ad", errors.remove(0));

        Path dir = Files.createTempDirectory("ads");
        // This is a copy of the campaign list whose image names point to files that do not exist,
        // served by a second server on its own port.
        Files.writeString(dir.resolve("campaigns.json"), Files.readString(Paths.get("stubs/adserver/campaigns.json")).replace(".png", "-missing.png"));
        AdServer imagesMissing = new AdServer(0, dir);
        // This points the SDK at the second server; the next test's Start.startAdServer points it
        // back at the shared one.
        System.setProperty("funtomicads.server", "http://127.0.0.1:" + imagesMissing.getPort());
        // Removing racingpets makes campaign 102 the one chosen, so its image is the one that
        // fails to load.
        shadowOf(context.getPackageManager()).deletePackage("com.zenrito.racingpets");
        AdsManager.init(context);
        AdsManager.requestInterstitial(context);
        awaitEvent(errors);
        assertEquals("Error loading ad asset", errors.remove(0));
        String error = Start.awaitRequest(imagesMissing, "v1/ads/error");
        // Only this server is stopped, and only once its error line has arrived.
        imagesMissing.stop();
        assertTrue(error.contains(" target_app=com.zenrito.racingpets campaign_id=102 creative_id=1002 impression_id=imp-102-1002"));
        // After a failed asset, nothing is left queued to open.
        assertNull(AdsManager.nextAdMetadata);
    }

    @Test
    public void failedEventsAreBufferedAndStoredUpToTheCap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
        // The ad server refuses an action that it does not know.
        EventsManager.sendEventsJson(new JSONObject("{\"name\":\"levelEnded\"}"), context, "v1/ads/events");
        // The failed send is stored from a background thread, not the main looper, so the loop
        // uses real sleeps of up to 5 s in total.
        for (int i = 0; i < 100 && prefs.getString("ZenritoAds-Events", null) == null; i++) {
            Thread.sleep(50);
        }
        // The event is buffered as one element of a JSON array.
        assertEquals("[{\"name\":\"levelEnded\"}]", prefs.getString("ZenritoAds-Events", null));

        // A char array starts as all '\0'; replacing those gives 50001 'x' characters. Wrapped as
        // a JSON string inside an array, the stored value is 50005 characters long.
        String full = "[\"" + new String(new char[50001]).replace('\0', 'x') + "\"]";
        prefs.edit().putString("ZenritoAds-Events", full).commit();
        EventsManager.sendEventsJson(new JSONObject("{\"name\":\"dropped\"}"), context, "v1/ads/events");
        // There is no stored change to wait for, so a fixed 3.5 s sleep gives the failed send time
        // to finish.
        Thread.sleep(3500);
        // A buffer already over the cap is left exactly as it was, and the new event is not added.
        assertEquals(full, prefs.getString("ZenritoAds-Events", null));
    }

    /**
     * This goes through the game's own launch, which requests the interstitial and starts it
     * without the test doing so.
     */
    private static InterstitialActivity launchAndOpenInterstitial() throws Exception {
        Start.launch();
        return Start.openInterstitial();
    }

    /** The SDK's own calls, as a host app makes them: request an interstitial and open it when it is ready. */
    private InterstitialActivity requestAndOpenInterstitial() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AdsManager.init(context);
        // The listener is set before the request, so the ready event cannot be missed.
        List<String> events = listen();
        AdsManager.requestInterstitial(context);
        awaitEvent(events);
        // If the first event is an error instead of "ready", the test fails here.
        assertEquals("ready", events.get(0));
        AdsManager.openAdActivity(context);
        return Start.openInterstitial();
    }

    private static List<String> listen() {
        final List<String> events = new ArrayList<String>();
        // This replaces any listener set earlier; events are appended in the order they arrive.
        AdsManager.setOnStatusListener(new AdsManager.OnStatusListener() {
            public void onAdReady() {
                events.add("ready");
            }

            public void onAdStarted() {
            }

            public void onAdClicked() {
            }

            public void onAdClosed() {
            }

            public void onAdError(String errorMessage) {
                // An error delivered off the main thread is recorded as a marker instead of its
                // message, so any check of the message fails.
                events.add(Looper.myLooper() == Looper.getMainLooper() ? errorMessage : "off the main thread");
            }
        });
        return events;
    }

    /**
     * This waits up to 200 rounds of 50 ms for the first event. On timeout it returns with the
     * list still empty and leaves the caller's check to fail.
     */
    private static void awaitEvent(List<String> events) throws InterruptedException {
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Start.runLoopers(50);
        }
    }

    /**
     * A bare PackageInfo is enough for Robolectric's package manager to report the package as
     * installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * x and y are relative to the view. A down and an up are sent at the same point 10 ms apart,
     * then the main looper runs what the view's handlers posted.
     */
    private static void press(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
