/*
 * Drives the rate-us prompt end to end under Robolectric. A levelEnded event reaches the launched
 * game through the page's bridge object, and each test checks which RateDialog appears, which star
 * and button images it sets, which preferences it writes and which page it opens. The @Before
 * method sets a stored version, stored play time and process play time that all allow the prompt,
 * so each test changes one condition at a time. Most clicks go through performClick; the rate
 * button gets a real touch through press(). Opened pages are read from the activity's queue of
 * started intents.
 */
package com.zenrito.html5gamepackage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenrito.html5gamepackage.R;
import com.zenrito.html5gamepackage.Start;
import com.zenrito.html5gamepackage.activities.HTML5GameActivity;
import com.zenrito.html5gamepackage.interfaces.KiziJsInterface;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private HTML5GameActivity game;
    /**
     * The object the page calls as jsinterface, so its events reach the activity as if the page
     * had sent them.
     */
    private KiziJsInterface bridge;
    /**
     * The default preferences, which hold lastVersion, elapsedPlayTime, ratedVersion,
     * dontshowagain and triesForRateUs for these checks.
     */
    private SharedPreferences prefs;

    /** The play time that the prompt needs: 900 s stored for this version, 420 s in this process. */
    @Before
    public void launchAfterEnoughPlay() throws Exception {
        Start.startAdServer();
        game = Start.launch().get();
        bridge = (KiziJsInterface) shadowOf(Start.gameView(game)).getJavascriptInterface("jsinterface");
        prefs = PreferenceManager.getDefaultSharedPreferences(game);
        // 10102 is the version the app reports, as the version-change check below shows; any other
        // lastVersion would set off that reset here.
        prefs.edit().putInt("lastVersion", 10102).putLong("elapsedPlayTime", 900).commit();
        // totalPlaySeconds is static, so a value left by an earlier test would carry over unless
        // it is set again.
        setProcessPlaySeconds(420);
        // Also static, so a flag left set by an earlier test would make every no-prompt check
        // fail.
        HTML5GameActivity.rateDialogShowing = false;
    }

    @Test
    public void levelEndedOpensTheRatingAndAHighRatingOpensTheStore() throws Exception {
        bridge.log_html5_game_event("levelEnded", "{}");
        // The cast fails if the last dialog shown was not a RateDialog.
        RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.style.kiziDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());

        dialog.findViewById(R.id.star4).performClick();
        // A rating of four lights images one to four; the first always uses the sad image, and the
        // fifth, the happy one, stays off below five.
        assertStars(dialog, R.drawable.sad_star_on, R.drawable.star_on, R.drawable.star_on, R.drawable.star_on, R.drawable.happy_star_off);
        assertEquals(R.drawable.rate_us_btn_on, drawableOf(dialog.findViewById(R.id.btn_rate_us)));
        press(dialog.findViewById(R.id.btn_rate_us));
        // At four stars the press records the rated version, opts out of later prompts, opens the
        // store page and closes the dialog.
        assertEquals(10102, prefs.getInt("ratedVersion", 0));
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertEquals("https://play.google.com/store/apps/details?id=YOUR_APP_ID", nextPageOpened());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptNeedsPlayTimeNetworkAndNoOptOutOrSpentTries() throws Exception {
        // 800 stored seconds blocks the prompt while 900 allows it, with 420 process seconds.
        prefs.edit().putLong("elapsedPlayTime", 800).commit();
        assertNoPromptOnLevelEnded();
        prefs.edit().putLong("elapsedPlayTime", 900).commit();
        // Process time counts on its own: 100 seconds blocks the prompt even with 900 stored.
        setProcessPlaySeconds(100);
        assertNoPromptOnLevelEnded();
        setProcessPlaySeconds(420);
        prefs.edit().putBoolean("dontshowagain", true).commit();
        assertNoPromptOnLevelEnded();
        // Clearing the opt-out is not enough when 10 tries are already spent.
        prefs.edit().putBoolean("dontshowagain", false).putInt("triesForRateUs", 10).commit();
        assertNoPromptOnLevelEnded();

        // A new version resets the opt-out, the tries and the stored play time once.
        prefs.edit().putInt("lastVersion", 10101).putBoolean("dontshowagain", true).commit();
        // The version change clears the opt-out first, yet no prompt follows; the checks below
        // show the state the reset left.
        assertNoPromptOnLevelEnded();
        assertEquals(10102, prefs.getInt("lastVersion", 0));
        assertFalse(prefs.getBoolean("dontshowagain", true));
        assertEquals(0, prefs.getInt("triesForRateUs", -1));
        assertTrue(prefs.getLong("elapsedPlayTime", -1) < 900);

        // Restored so that the network is the only condition that differs in the last check.
        prefs.edit().putLong("elapsedPlayTime", 900).commit();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports no connection as a null active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNoPromptOnLevelEnded();
    }

    @Test
    public void rateButtonWaitsForAStarAndALowRatingShowsThanks() {
        // Built directly, so these checks do not depend on the prompt's conditions.
        RateDialog dialog = showDialog();
        // With no star chosen the press changes nothing: no opt-out is stored and the dialog stays
        // open.
        press(dialog.findViewById(R.id.btn_rate_us));
        assertFalse(prefs.getBoolean("dontshowagain", false));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.star1).performClick();
        assertStars(dialog, R.drawable.sad_star_on, R.drawable.star_off, R.drawable.star_off, R.drawable.star_off, R.drawable.happy_star_off);
        dialog.findViewById(R.id.star5).performClick();
        assertStars(dialog, R.drawable.sad_star_on, R.drawable.star_on, R.drawable.star_on, R.drawable.star_on, R.drawable.happy_star_on);
        // The last star clicked wins: two stars replace the earlier five before the press.
        dialog.findViewById(R.id.star2).performClick();
        press(dialog.findViewById(R.id.btn_rate_us));
        // A low rating also opts out; the dialog then offers a feedback button, which opens a
        // contact page and closes it.
        assertTrue(prefs.getBoolean("dontshowagain", false));
        dialog.findViewById(R.id.rate_us_feedback_btn).performClick();
        assertEquals("http://games.example/contact", nextPageOpened());
        assertFalse(dialog.isShowing());

        // Three stars also lead to the thanks step, whose close button dismisses the dialog
        // without opening a page.
        dialog = showDialog();
        dialog.findViewById(R.id.star3).performClick();
        press(dialog.findViewById(R.id.btn_rate_us));
        dialog.findViewById(R.id.close_thanks_dialog_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, nextPageOpened());
    }

    @Test
    public void closeOrBackCountsATry() {
        RateDialog dialog = showDialog();
        dialog.findViewById(R.id.close_dialog_btn).performClick();
        assertFalse(dialog.isShowing());
        showDialog().onBackPressed();
        // Both the close button and the back press each counted one try, and neither opted out.
        assertEquals(2, prefs.getInt("triesForRateUs", 0));
        assertFalse(prefs.getBoolean("dontshowagain", false));
    }

    /** The next page that the app opened, past the interstitial that its launch asked for. */
    private String nextPageOpened() {
        // Each call removes the intent it returns, so intents that are not VIEW are skipped and a
        // later call sees only newer ones.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started.getDataString();
            }
        }
        return null;
    }

    private RateDialog showDialog() {
        RateDialog dialog = new RateDialog(game, R.style.kiziDialogTheme);
        dialog.show();
        return dialog;
    }

    private void assertNoPromptOnLevelEnded() {
        bridge.log_html5_game_event("levelEnded", "{}");
        assertFalse(HTML5GameActivity.rateDialogShowing);
    }

    private static void setProcessPlaySeconds(long seconds) throws Exception {
        Field total = HTML5GameActivity.class.getDeclaredField("totalPlaySeconds");
        total.setAccessible(true);
        // The null target works only because the field is static.
        total.setLong(null, seconds);
    }

    private static void assertStars(RateDialog dialog, int... drawables) {
        int[] stars = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        for (int i = 0; i < stars.length; i++) {
            // The message names the star, so a failure shows which image differs.
            assertEquals("star" + (i + 1), drawables[i], drawableOf(dialog.findViewById(stars[i])));
        }
    }

    private static int drawableOf(View image) {
        // Fails clearly on an unset image rather than with a null pointer inside shadowOf.
        assertNotNull(((ImageView) image).getDrawable());
        // The resource id the drawable was loaded from, which is what the assertions compare.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** A finger's press and release on the view, which only a clickable view turns into a click. */
    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Both events share one down time and the point (1, 1); the release comes 10 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The view posts its click after ACTION_UP, so the main looper must run before the click's
        // effects can be checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
