/*
 * Hosts an HTML5 game in a full-screen web view and wires it to ads, a rate prompt and scheduled
 * notifications. onCreate starts the ad libraries, reads ad settings from default preferences and
 * arms the first midroll timer. It then either loads an already unpacked index.html from the
 * external files directory, or first copies the bundled game assets there and unpacks game.zip on
 * a background task. The page calls back through the inner JavaScriptInterface, whose level-end
 * events can show a midroll ad once the timer has set midrollReady, and whose other calls show
 * rewarded videos or schedule and cancel notifications. Ad listeners push adStart and adComplete
 * events into the page and re-arm the midroll timer with a growing interval, while pause, resume
 * and level ends add play time to preferences for the rate prompt.
 */
package com.zenrito.html5gamepackage.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenrito.funtomicadssdk.AdsManager;
import com.zenrito.html5gamepackage.BuildConfig;
import com.zenrito.html5gamepackage.R;
import com.zenrito.html5gamepackage.interfaces.KiziJsInterface;
import com.zenrito.html5gamepackage.interfaces.WebViewCallbacks;
import com.zenrito.html5gamepackage.receivers.NotificationDispatcher;
import com.zenrito.html5gamepackage.utils.KiziWebview;
import com.zenrito.html5gamepackage.utils.RateDialog;
import com.zenrito.html5gamepackage.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.heyzap.sdk.ads.VideoAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.zip.ZipUtil;

public class HTML5GameActivity extends Activity {
    /**
     * Shared by every instance of the activity: one background thread runs the midroll timer
     * tasks, so a task fires off the UI thread and has to hop back with runOnUiThread before
     * touching the page.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Seconds played in this process, summed by updatePlayTime across activity instances and lost
     * only when the process ends; it must reach 420 before the rate prompt can appear.
     */
    private static long totalPlaySeconds = 0;
    /**
     * Only the most recently scheduled future is kept here: each ad show cancels it and schedules
     * a new one.
     */
    ScheduledFuture midrollTask;
    /**
     * Set by showRateDialog and checked before a new prompt is shown; static so the check spans
     * activity instances.
     */
    public static boolean rateDialogShowing = false;
    private KiziWebview webView;
    private long startTime;
    private boolean adLoaded =false;
    private boolean runOnce =false;
    /**
     * Minutes. midrollInterval starts at the base and grows by midrollIncrement after each ad
     * show, capped at the max; with the defaults 2, 2 and 6 the waits run 2, 4, 6, 6.
     */
    private int midrollBaseInterval;
    private int midrollMaxInterval;
    private int midrollInterval;
    /**
     * Set by the timer thread and cleared when an ad shows; mid_roll requests from the page are
     * ignored while it is false.
     */
    private boolean midrollReady;
    /**
     * Stays -1 when ads are disabled, which turns off interval growth in the ad listeners.
     */
    private int midrollIncrement = -1;
    private boolean adsEnabled;
    /**
     * Seconds after onCreate within which the page API must load for a video to be fetched; with
     * the fallback -1 no non-negative load time passes that check.
     */
    private int maxGameLoadingTime;
    private String prerollType;
    private boolean apiLoaded;
    private String midrollType;
    protected long actionResumeTime;
    private long resumeTime;
    private long pauseTime;
    private long sessionMillis;
    /**
     * Upper bound for the stored triesForRateUs count checked before showing the rate prompt.
     */
    private int maxRateTries =10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reference point for the load-time check in notifyApiLoaded.
        startTime = System.currentTimeMillis();
        initAds();
        // Must run before scheduleMidroll, because the timer delay is read from midrollInterval.
        loadAdPrefs();
        HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", this);

        setAdListeners();
        // Armed before the web view exists; the timer task checks webView for null before running
        // script.
        scheduleMidroll();
        // Window features have to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.html5_gamepage);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Restores the flags written by onSaveInstanceState when the activity is recreated.
        if (savedInstanceState != null) {
            adLoaded = savedInstanceState.getBoolean("adLoaded", false);
            runOnce = savedInstanceState.getBoolean("runOnce", false);
        }
        if(!runOnce){
            runOnce = true;
        }


        loadGame();
    }

    private void initAds(){
        AdsManager.init(this);
        // When the cross-promotion ad is ready it is opened at once and crossPromotionCalled is
        // stored as true; the other callbacks do nothing.
        AdsManager.setOnStatusListener(new AdsManager.OnStatusListener() {
            @Override
            public void onAdReady() {
                AdsManager.openAdActivity(HTML5GameActivity.this);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HTML5GameActivity.this);
                prefs.edit().putBoolean("crossPromotionCalled", true).commit();
            }

            @Override
            public void onAdError(String error) {
            }

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }
        });

        // Starts the request whose readiness triggers onAdReady above.
        AdsManager.requestAd(this, AdsManager.AD_TYPE.STATIC_INTERSTITIAL);
    }


    /**
     * Compares the installed version code with the stored app_version and, on a mismatch, stores
     * the new one, so it returns true only once per update; the -1 default makes a first run count
     * as a change. A failed package lookup returns true so the game is unpacked again.
     */
    private boolean isVersionChanged() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if(packageInfo.versionCode != prefs.getInt("app_version", -1)) {
                prefs.edit().putInt("app_version", packageInfo.versionCode).commit();
                return true;
            } else {
                return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Because of short-circuit evaluation, isVersionChanged runs, and records the version, only
     * when index.html already exists; a missing file goes straight to unpacking.
     */
    private void loadGame() {
        // Unzip game bundle in case game in assets folder isn't already unzipped or the app version changed.
        if (new File(getExternalFilesDir(null) + "/game/index.html").exists() && !isVersionChanged()) {
            loadWebView("file://" + getExternalFilesDir(null) + "/game/index.html");
        } else {
            // Unpacking is file I/O, so it runs off the UI thread; onPostExecute then loads the
            // page on the UI thread whether or not unzipGame succeeded.
            new AsyncTask<Void, Void, Void>() {
                // Unzip game.zip in the background
                @Override
                protected Void doInBackground(Void... params) {
                    unzipGame();
                    return null;
                }

                // This happens on the UI thread
                @Override
                protected void onPostExecute(Void result) {
                    loadWebView("file://" + getExternalFilesDir(null) + "/game/index.html");
                }
            }.execute();

        }
}



    /**
     * Arms one timer that, after midrollInterval minutes, sets midrollReady and sets
     * HTML5API._isMidrollPending in the page. Any pending timer is cancelled first without
     * interrupting it, so only the newest delay counts. With ads disabled the interval stays 0 and
     * the task fires at once.
     */
    private void scheduleMidroll() {
        Runnable task = new Runnable() {
            public void run() {
                midrollReady = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null ) {
                            webView.runJS("javascript:HTML5API._isMidrollPending = true;");
                        }
                    }
                });
            }
        };

        if (midrollTask != null) {
            midrollTask.cancel(false);
        }
        midrollTask = scheduler.schedule(task, midrollInterval, TimeUnit.MINUTES);
    }

    /**
     * When countryWithAds is false nothing else is read, so the midroll fields keep their field
     * defaults: interval 0, increment -1, both types null.
     */
    private void loadAdPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        adsEnabled = prefs.getBoolean("countryWithAds", true);
        if (adsEnabled) {
            midrollIncrement = prefs.getInt("midroll_incremental", 2);
            midrollBaseInterval = prefs.getInt("midroll_base_interval", 2);
            midrollMaxInterval = prefs.getInt("midroll_max_interval", 6);
            midrollInterval = midrollBaseInterval;
            midrollType = prefs.getString("midrollType", null);
            prerollType = prefs.getString("prerollType", null);
            maxGameLoadingTime = prefs.getInt("max_game_loading_time", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("adLoaded", adLoaded);
        savedInstanceState.putBoolean("runOnce", runOnce);
    }



    @Override
    public void onStart() {
        super.onStart();
        // Activity start and stop are reported to Google Analytics so it can track screen
        // sessions.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    @TargetApi(11)
    public void onPause() {
        super.onPause();
        // webView is still null while the game is being unpacked, so each lifecycle call checks
        // it.
        if(webView != null) {
            webView.pause();
        }

        // Closes the play span that began in onResume.
        updatePlayTime();
    }

    /**
     * Adds the time since resumeTime to both the static total and the stored elapsedPlayTime, then
     * restarts resumeTime, so a call at a level end followed by onPause does not count the same
     * span twice.
     */
    private void updatePlayTime() {
        pauseTime = System.currentTimeMillis();
        sessionMillis = (pauseTime - resumeTime);

        double elapsedSeconds = sessionMillis / 1000.0;
        // Compound assignment to a long narrows the sum: 0 plus 2.7 seconds stores 2, so the
        // fraction of each span is dropped.
        totalPlaySeconds += elapsedSeconds;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long elapsedPlayTime = prefs.getLong("elapsedPlayTime", 0);
        // Narrowed the same way before being written back; the stored total counts whole seconds
        // across launches.
        elapsedPlayTime += elapsedSeconds;

        prefs.edit().putLong("elapsedPlayTime", elapsedPlayTime).commit();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    @TargetApi(11)
    public void onResume() {
        super.onResume();
        if(webView != null) {
            webView.resume();
        }

        actionResumeTime = System.currentTimeMillis();
        // Start of the span that the next updatePlayTime measures.
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        if(webView != null) {
            webView.destroy();
        }
        // cancel the midroll task.
        try {
            // cancel(true) may interrupt the timer thread if the task is running; any exception is
            // ignored so super.onDestroy still runs.
            midrollTask.cancel(true);
        }
        catch (Exception e) {}
        super.onDestroy();
    }

    private void showRateDialog() {
        // Touches outside the dialog do not close it; the static flag stops a second prompt from
        // opening while this one is up.
        RateDialog dialog = new RateDialog(this, R.style.kiziDialogTheme);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        HTML5GameActivity.rateDialogShowing = true;
    }

    private void loadWebView(String url) {
        WebViewCallbacks webviewCallbacks = new WebViewCallbacks() {
            @Override
            public void onPageLoad() {
                // Hides the bgImage backdrop once the page has finished loading.
                findViewById(R.id.bgImage).setVisibility(View.GONE);
            }

            @Override
            public void onLoadProgressChange(int progress) {

            }
        };
        JavaScriptInterface jsInterface = new JavaScriptInterface();
        RelativeLayout webViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
        // The web view is built inside webview_container, which is then stretched to match its
        // parent.
        this.webView = new KiziWebview(this, webViewContainer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        webViewContainer.setLayoutParams(params);

        // Passes the bridge object and callbacks, so the page can reach JavaScriptInterface
        // methods.
        this.webView.load(url, jsInterface, webviewCallbacks);
    }

    @Override
    public void onBackPressed() {
        try {
            // The back dialog appears only when HeyzapAds.onBackPressed returns false, that is,
            // when the ad library did not handle the press itself.
            if (!HeyzapAds.onBackPressed()) {
                final Dialog backDialog = new Dialog(HTML5GameActivity.this);
                backDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Transparent window background so only the dialog layout's own images show.
                backDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                backDialog.setContentView(R.layout.back_dialog);
                ImageView playButton = (ImageView) backDialog.findViewById(R.id.main_back_play_btn);
                ImageView homeButton = (ImageView) backDialog.findViewById(R.id.main_back_exit_btn);
                ImageView xButton = (ImageView) backDialog.findViewById(R.id.main_back_close_btn);
                View.OnClickListener backBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // handle button clicks here
                        switch (v.getId()) {
                            case R.id.main_back_play_btn: {

                                // Swaps in the home background image first, then dismisses after
                                // 1000 ms via a Handler on the UI thread.
                                ImageView back_image = (ImageView) backDialog.findViewById(R.id.main_back_dialog_bg);
                                back_image.setImageResource(R.drawable.background_back_home_page);

                                int delay = 1000;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        backDialog.dismiss();
                                    }
                                }, delay);
                                break;
                            }
                            case R.id.main_back_exit_btn: {
                                // Finishes the activity and also runs the default back behaviour.
                                finish();
                                HTML5GameActivity.super.onBackPressed();
                                break;
                            }
                            case R.id.main_back_close_btn: {
                                backDialog.dismiss();
                                break;
                            }
                        }
                    }
                };
                playButton.setOnClickListener(backBtnListener);
                homeButton.setOnClickListener(backBtnListener);
                xButton.setOnClickListener(backBtnListener);
                backDialog.show();
            }
        }catch(Exception e){
            // Any failure while building the dialog falls back to the default back behaviour.
            super.onBackPressed();
        }
    }

    private void setAdListeners() {
        InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
            @Override
            public void onAvailable(String tag) {
            }

            @Override
            public void onFailedToFetch(String tag) {
            }

            @Override
            public void onShow(String tag) {
                // The next delay counts from the moment the ad shows, not from when it hides:
                // interval 4 with increment 2 and max 6 becomes 6 and then stays at 6.
                midrollReady = false;
                if (midrollIncrement > 0) {
                    midrollInterval = Math.min(midrollMaxInterval, midrollInterval + midrollIncrement);
                }

                scheduleMidroll();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null) {
                            // Tells the page an ad has started so the game can react, for example
                            // by pausing.
                            webView.runJS("javascript:HTML5API.fireEvent(\"adStart\");");
                        }
                    }
                });
            }

            @Override
            public void onFailedToShow(String tag) {

            }

            @Override
            public void onClick(String tag) {
            }

            @Override
            public void onHide(String tag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null) {
                            // Pairs with adStart once the interstitial is closed.
                            webView.runJS("javascript:HTML5API.fireEvent(\"adComplete\");");
                        }
                    }
                });
            }

            @Override
            public void onAudioStarted() {

            }

            @Override
            public void onAudioFinished() {

            }
        });

        // Video ads drive the midroll timer and page events exactly as interstitials do above.
        VideoAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
            @Override
            public void onAvailable(String tag) {
            }

            @Override
            public void onFailedToFetch(String tag) {
            }

            @Override
            public void onShow(String tag) {
                midrollReady = false;
                if (midrollIncrement > 0) {
                    midrollInterval = Math.min(midrollMaxInterval, midrollInterval + midrollIncrement);
                }

                scheduleMidroll();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null) {
                            webView.runJS("javascript:HTML5API.fireEvent(\"adStart\");");
                        }
                    }
                });
            }

            @Override
            public void onFailedToShow(String tag) {

            }

            @Override
            public void onClick(String tag) {
            }

            @Override
            public void onHide(String tag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.runJS("javascript:HTML5API.fireEvent(\"adComplete\");");
                    }
                });
            }

            @Override
            public void onAudioStarted() {

            }

            @Override
            public void onAudioFinished() {

            }
        });
    }

    /**
     * Copies the "game" asset tree into the external files directory, then unpacks game.zip into
     * that same folder so index.html ends up beside the zip. On any exception the stored version
     * is dropped, so the next launch unzips again.
     */
    private void unzipGame() {
        try {
            // Writes assets/game/... under the external files directory, which is where game.zip
            // is read from next.
            copyAssets("game");

            String zippedGamePath = getExternalFilesDir(null) + "/game/game.zip";
            String unzipLocation = getExternalFilesDir(null) + "/game";
            // unpack zip
            ZipUtil.unpack(new File(zippedGamePath), new File(unzipLocation));
        } catch (Exception ex) {
            ex.printStackTrace();
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("app_version").commit();
        }
    }

    /**
     * Recursive: AssetManager.list returns no entries for a plain file, so that path is copied as
     * a file; otherwise the matching directory is made and each child is handled the same way.
     * Parents are made before their children, so a single-level mkdir is enough.
     */
    private void copyAssets(String path) {
        AssetManager assetManager = getAssets();
        String[] assets = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyAssetFile(path);
            } else {
                String fullPath = getExternalFilesDir(null) + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists())
                    dir.mkdir();
                for (String asset : assets) {
                    copyAssets(path + "/" + asset);
                }
            }
        } catch (IOException ex) {
            // Only logged, so an I/O error here ends this level's loop without reaching
            // unzipGame's catch.
            Log.e("tag", "I/O Exception", ex);
        }
    }

    /**
     * Streams one asset to the same relative path under the external files directory in 1024-byte
     * chunks.
     */
    private void copyAssetFile(String filename) {
        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            BufferedInputStream bis = new BufferedInputStream(in);
            String newFileName = getExternalFilesDir(null) + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = bis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            bis.close();
            in.close();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            try {
                // Closes the streams on the error path as well, so a failed copy does not leave
                // them open.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("tag", "I/O Exception", e);
            }
        }
    }

    /**
     * Bridge the page calls; results reach the page either as return values or as JavaScript run
     * on the UI thread.
     */
    public class JavaScriptInterface implements KiziJsInterface {

        @Override
        public boolean isIncentivizedVideoAvailable() {
            // Offline always answers false without touching the ad library.
            if (!Utils.isNetworkAvailable(HTML5GameActivity.this)) {
                return false;
            }

            // Starts a fetch when none is ready so a later call can succeed; availability is then
            // checked again.
            if (!IncentivizedAd.isAvailable()) {
                IncentivizedAd.fetch();
            }

            return IncentivizedAd.isAvailable();
        }

        @Override
        public void showIncentivizedVideo(final String callback) {
            if (!Utils.isNetworkAvailable(HTML5GameActivity.this)) {
                // Offline, the page's callback receives false right away.
                runJsCallback(callback, "false");
                return;
            }

            // If no rewarded ad is ready, the callback is not called at all.
            if (IncentivizedAd.isAvailable()) {
                // Completing the video passes true and skipping passes false; either way the next
                // rewarded ad is fetched.
                IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
                    @Override
                    public void onComplete(String s) {
                        Log.d("Incentivized ad tag: ", s);
                        runJsCallback(callback, "true");
                        IncentivizedAd.fetch();
                    }

                    @Override
                    public void onIncomplete(String s) {
                        Log.d("Incentivized ad tag: ", s);
                        runJsCallback(callback, "false");
                        IncentivizedAd.fetch();
                    }
                });
                IncentivizedAd.display(HTML5GameActivity.this);
            }
        }

        private void runJsCallback(String callback, String callbackParam) {
            // A callback named onReward with parameter true builds javascript:onReward(true); and
            // runs it on the UI thread.
            final String js = "javascript:" + callback + "(" + callbackParam + ");";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.runJS(js);
                }
            });
        }

        @Override
        public void callFromJS() {
        }

        @Override
        public void log_html5_game_event(String game_event_name, String event_params_hash) {
            // On levelEnded, once the timer has fired, a video is shown if midrollType is video in
            // any case and one is available; otherwise an interstitial is tried.
            if (adsEnabled && midrollReady) {
                if (game_event_name.equals("levelEnded")) {
                    if (midrollType != null &&
                            midrollType.toLowerCase().equals("video") &&
                            VideoAd.isAvailable()) {
                        showVideoAd("mid_roll");
                    } else {
                        showInterstitial("mid_roll");
                    }
                }
            }
            // The rate prompt is only considered at level ends and with a network connection.
            if (game_event_name.equals("levelEnded") && Utils.isNetworkAvailable(HTML5GameActivity.this)){
                //Rate dialog logic
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HTML5GameActivity.this);
                // The stored "lastVersion" is compared with the app's version code; whenever they
                // differ, the rate prompt's opt-out, try count and stored play time are reset once
                // and the version code is written back.
                if(BuildConfig.VERSION_CODE != prefs.getInt("lastVersion", 0)){//update cached values on update
                    prefs.edit().putBoolean("dontshowagain", false).commit();
                    prefs.edit().putInt("triesForRateUs", 0).commit();
                    prefs.edit().putInt("lastVersion", BuildConfig.VERSION_CODE).commit();
                    prefs.edit().putLong("elapsedPlayTime", 0).commit();
                }
                // The prompt is skipped once dontshowagain is set or the stored try count reaches
                // maxRateTries.
                int currNumOfTries = prefs.getInt("triesForRateUs",0);
                if(!prefs.getBoolean("dontshowagain",false) && currNumOfTries<maxRateTries){
                    // Brings the stored play time up to now before the threshold check.
                    updatePlayTime();
                    long elapsedTime = prefs.getLong("elapsedPlayTime",0);
                    // Both totals must be met: 950 stored seconds with 430 in this process shows
                    // the prompt, while 950 with 300 does not.
                    if(elapsedTime >= 900 && totalPlaySeconds >= 420 && !rateDialogShowing)
                    {
                        showRateDialog();
                    }
                }
            }
        }

        @Override
        public String sendPushNotification(String delay,String thumbnailUrl, String title, String text, String bigContentTitle, String bigContentText, String gameExtras) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HTML5GameActivity.this);
            if(!prefs.getBoolean("notify", true)) {
                return "";
            }
            try {
                // Parsed first, so a non-numeric delay returns an empty string before any id is
                // used up.
                long delayLong = Long.parseLong(delay);
                int notificationMessageId = prefs.getInt("notificationMessageId", 0);
                // Ids rise by one per call: stored 4 gives 5, which is saved and returned.
                notificationMessageId++;
                prefs.edit().putInt("notificationMessageId", notificationMessageId).commit();

                Intent notificationIntent = new Intent(HTML5GameActivity.this, NotificationDispatcher.class);
                notificationIntent.putExtra("title", title);
                notificationIntent.putExtra("text", text);
                notificationIntent.putExtra("bigContentTitle", bigContentTitle);
                notificationIntent.putExtra("bigContentText", bigContentText);
                notificationIntent.putExtra("gameExtras", gameExtras);
                notificationIntent.putExtra("notificationMessageId", notificationMessageId);

                if (thumbnailUrl != null) {
                    notificationIntent.putExtra("thumbUrl", thumbnailUrl);
                }

                // The id is the request code, so each notification gets its own pending intent and
                // alarm instead of replacing the previous one.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(HTML5GameActivity.this, notificationMessageId, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                // Delay counts on the since-boot clock, and the wakeup alarm type wakes the device
                // when it is due.
                long futureInMillis = SystemClock.elapsedRealtime() + delayLong;
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context. ALARM_SERVICE );
                alarmManager.set(AlarmManager. ELAPSED_REALTIME_WAKEUP, futureInMillis, alarmIntent);

                return String.valueOf(notificationMessageId);
            } catch (Exception ex){
                Log.d("JavescriptInterface", "error dispatching notification: " + ex.getMessage());
                return "";
            }
        }

        @Override
        public void showVideoAd(String source) {
            // Page-driven mid_roll requests only go through after the timer has fired; other
            // sources show at once.
            if (source.equals("mid_roll") && !midrollReady) {
                return;
            }
            VideoAd.display(HTML5GameActivity.this);
        }

        @Override
        public void showInterstitial(String source) {
            // Interstitials also require a network connection, unlike the video path.
            if (source.equals("mid_roll") && !midrollReady) {
                return;
            }
            if (!Utils.isNetworkAvailable(HTML5GameActivity.this)) {
                return;
            }
            InterstitialAd.display(HTML5GameActivity.this);
        }

        @Override
        public void notifyApiLoaded() {
            // The page calls this once its API has loaded.
            apiLoaded = true;
            // Time from onCreate to the API load, in milliseconds.
            long timeSpan =System.currentTimeMillis() - startTime;

            // Integer division truncates: with a limit of 10, a load after 10.9 seconds gives 10
            // and still passes.
            if (adsEnabled && apiLoaded && timeSpan / 1000 <= maxGameLoadingTime) {
                // Fetch a preroll.
                if (prerollType != null &&
                        prerollType.toLowerCase().equals("video") &&
                        VideoAd.isAvailable()) {
                }

                VideoAd.fetch();
            }
        }

        @Override
        public void cancelGameNotification(String messageId) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HTML5GameActivity.this);
            if (preferences.getBoolean("notification_fired_" + messageId, false)) {

                try {
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    int notificationId = Utils.generateNotificationId(messageId);
                    notificationManager.cancel(notificationId);
                } catch (Exception e) {
                    Log.d("JavaScriptInterface", "Failed to cancel notification by game: " + e.getMessage());
                }

                preferences.edit().remove("notification_fired_" + messageId).commit();
            }
            else {
                preferences.edit().putBoolean("cancel_notification_" + messageId, true).commit();
            }
        }
    }
}
