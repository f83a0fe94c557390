/*
 * Robolectric tests of the JavaScript bridge between the game page and the app. They cover ads
 * shown from page events, preroll and midroll videos, rewarded videos, the back dialog, and
 * lifecycle bookkeeping. Settings are written to default shared preferences before a launch so the
 * activity reads them. The tests call the KiziJsInterface object registered on the web view
 * directly. They read results from the last JavaScript the app evaluated in the page. VideoAd
 * keeps its state between tests, so the setup uses up any available video first.
 */
package com.zenrito.html5gamepackage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.heyzap.sdk.ads.VideoAd;
import com.zenrito.html5gamepackage.R;
import com.zenrito.html5gamepackage.Start;
import com.zenrito.html5gamepackage.interfaces.KiziJsInterface;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    /**
     * The script the app evaluates when an ad begins; AD_COMPLETE is the one for when it ends.
     */
    private static final String AD_START = "javascript:HTML5API.fireEvent(\"adStart\");";
    private static final String AD_COMPLETE = "javascript:HTML5API.fireEvent(\"adComplete\");";
    private SharedPreferences prefs;

    @Before
    public void startAdServer() throws Exception {
        Start.startAdServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The video stand-in keeps a fetched video from an earlier test: use it up.
        if (VideoAd.isAvailable()) {
            VideoAd.display(null);
        }
        // This runs what display posted, so every test starts with no video available.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void midrollShowsAnAdOnLevelEndedAndBacksOff() throws Exception {
        // The delays checked below fit these values as minutes. After the first ad the delay is
        // 0+2 = 2 min = 120 s. After the next it is 2+2 = 4, capped at 3 min = 180 s.
        prefs.edit().putInt("midroll_base_interval", 0).putInt("midroll_incremental", 2).putInt("midroll_max_interval", 3).commit();
        HTML5GameActivity game = relaunch();
        // This waits up to 5 s for the app to tell the page that a midroll is pending.
        for (int i = 0; i < 100 && !"javascript:HTML5API._isMidrollPending = true;".equals(lastJs(game)); i++) {
            Start.runLoopers(50);
        }
        assertEquals("javascript:HTML5API._isMidrollPending = true;", lastJs(game));

        // A level end while a midroll is pending shows the ad at once.
        bridge(game).log_html5_game_event("levelEnded", "{}");
        assertEquals(AD_START, lastJs(game));
        // The tolerance of 2 s allows for time passing between scheduling the task and this check.
        assertEquals(120, game.midrollTask.getDelay(TimeUnit.SECONDS), 2);
        Start.runLoopers(0);
        // Running the looper lets the shown ad finish and report its completion to the page.
        assertEquals(AD_COMPLETE, lastJs(game));

        // Not due again yet: the midroll shows nothing, other sources show at once.
        bridge(game).log_html5_game_event("levelEnded", "{}");
        bridge(game).showVideoAd("mid_roll");
        bridge(game).showInterstitial("mid_roll");
        // Neither midroll request ran, so the last script is still AD_COMPLETE.
        assertEquals(AD_COMPLETE, lastJs(game));
        bridge(game).showInterstitial("pause_menu");
        assertEquals(AD_START, lastJs(game));
        // Showing the pause_menu ad also pushes the next midroll back, this time to the capped
        // interval.
        assertEquals(180, game.midrollTask.getDelay(TimeUnit.SECONDS), 2);
    }

    @Test
    public void videoMidrollNeedsAFetchedVideo() throws Exception {
        // With midrollType set to video, a level end has to use up a fetched video.
        prefs.edit().putInt("midroll_base_interval", 0).putString("midrollType", "video").commit();
        HTML5GameActivity game = relaunch();
        Start.runLoopers(100);
        VideoAd.fetch();
        bridge(game).log_html5_game_event("levelEnded", "{}");
        // The video is no longer available, which shows it was the one displayed.
        assertFalse(VideoAd.isAvailable());
        assertEquals(AD_START, lastJs(game));
    }

    @Test
    public void prerollFetchesAVideoWhenTheGameLoadedInTime() throws Exception {
        // The game has to load within 30 seconds for the preroll video to be fetched.
        prefs.edit().putString("prerollType", "video").putInt("max_game_loading_time", 30).commit();
        // The page reports that its API has loaded.
        bridge(Start.launch().get()).notifyApiLoaded();
        assertTrue(VideoAd.isAvailable());
    }

    @Test
    public void prerollFetchesNothingByDefaultOrTooLate() throws Exception {
        // No prerollType is set, so nothing is fetched.
        bridge(Start.launch().get()).notifyApiLoaded();
        assertFalse(VideoAd.isAvailable());

        prefs.edit().putInt("max_game_loading_time", 0).commit();
        HTML5GameActivity game = Start.launch().get();
        // With the limit set to 0, sleeping 1.1 s puts the API load past it.
        Thread.sleep(1100);
        bridge(game).notifyApiLoaded();
        assertFalse(VideoAd.isAvailable());
    }

    @Test
    public void rewardedVideoCallsThePageBack() throws Exception {
        HTML5GameActivity game = Start.launch().get();
        // A rewarded video is available only while a network is up.
        assertTrue(bridge(game).isIncentivizedVideoAvailable());
        bridge(game).showIncentivizedVideo("onReward");
        // The callback name the page passed is called with true when the reward is granted.
        assertEquals("javascript:onReward(true);", lastJs(game));
    }

    @Test
    public void withoutNetworkNoRewardAndNoInterstitial() throws Exception {
        HTML5GameActivity game = Start.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utils.isNetworkAvailable returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(bridge(game).isIncentivizedVideoAvailable());
        bridge(game).showIncentivizedVideo("onReward");
        assertEquals("javascript:onReward(false);", lastJs(game));
        bridge(game).showInterstitial("pause_menu");
        // The script is unchanged, which shows no interstitial started.
        assertEquals("javascript:onReward(false);", lastJs(game));
    }

    @Test
    public void backButtonOpensTheBackDialog() throws Exception {
        HTML5GameActivity game = Start.launch().get();
        game.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing play does not close the dialog at once.
        dialog.findViewById(R.id.main_back_play_btn).performClick();
        ImageView background = dialog.findViewById(R.id.main_back_dialog_bg);
        assertEquals(R.drawable.background_back_home_page, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertTrue(dialog.isShowing());
        // The dialog closes only after a second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());

        game.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.main_back_close_btn).performClick();
        assertFalse(dialog.isShowing());
        // The close button dismisses the dialog but leaves the game running, whereas exit finishes
        // it.
        assertFalse(game.isFinishing());

        game.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.main_back_exit_btn).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void lifecycleCountsPlayTimeReportsAndCleansUp() throws Exception {
        ActivityController<HTML5GameActivity> controller = Start.launch();
        HTML5GameActivity game = controller.get();
        // Over one second of real time passes before the pause.
        Thread.sleep(1100);
        controller.pause();
        // About 1.1 s of play is stored as 1, which fits a count of whole seconds.
        assertEquals(1, prefs.getLong("elapsedPlayTime", 0));
        controller.stop();
        assertEquals("activity start: " + HTML5GameActivity.class.getName(), ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
        assertEquals("activity stop: " + HTML5GameActivity.class.getName(), ShadowLog.getLogsForTag("GoogleAnalytics").get(1).msg);
        controller.destroy();
        // On destroy the web view loads about:blank, unloading the game page.
        assertEquals("about:blank", shadowOf(Start.gameView(game)).getLastLoadedUrl());
        // The pending midroll task is cancelled on destroy.
        assertTrue(game.midrollTask.isCancelled());

        Bundle saved = new Bundle();
        saved.putBoolean("adLoaded", true);
        saved.putBoolean("runOnce", true);
        Bundle again = new Bundle();
        // The flags restored from one bundle are written again into the next saved state.
        Robolectric.buildActivity(HTML5GameActivity.class).setup(saved).saveInstanceState(again);
        assertTrue(again.getBoolean("adLoaded") && again.getBoolean("runOnce"));
    }

    /**
     * The game's third start: the first unzips the game without storing the version, the second stores it and
     * unzips again, and from then on the page is there before the first midroll fires.
     */
    private static HTML5GameActivity relaunch() throws InterruptedException {
        Start.launch();
        Start.launch();
        return Start.launch().get();
    }

    private static KiziJsInterface bridge(HTML5GameActivity game) {
        // The bridge object registered under "jsinterface", the name the page calls it by.
        return (KiziJsInterface) shadowOf(Start.gameView(game)).getJavascriptInterface("jsinterface");
    }

    private static String lastJs(HTML5GameActivity game) {
        return shadowOf(Start.gameView(game)).getLastEvaluatedJavascript();
    }
}
