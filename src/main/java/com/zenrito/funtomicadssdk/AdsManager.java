package com.zenrito.funtomicadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so one app process holds a single ad pipeline: nextAdMetadata is the
 * fetched ad waiting to be shown, and displayingAdMetadata is the ad whose images have been laid
 * out.
 */
public class AdsManager {

	public enum AD_TYPE {
		BANNER, STATIC_INTERSTITIAL, VIDEO_INTERSTITIAL
	}

	public interface OnStatusListener {

		/**
		 * When received - ready to display ads
		 */
		public void onAdReady();

		/**
		 * When interstitial ad starts to show
		 */
		public void onAdStarted();

		/**
		 * When interstitial ad is clicked
		 */
		public void onAdClicked();

		/**
		 * The interstial ad has been closed
		 */
		public void onAdClosed();

		/**
		 * Receieved an error
		 */
		public void onAdError(String errorMessage);
	}

	public interface OnAdLoadedListener {
		public void onAdLoaded();
	}
	
	public static final String VERSION = "2";// SDK VERSION

	public static Context currentContext;
	public static JSONObject nextAdMetadata, displayingAdMetadata;

	private static OnStatusListener statusListener;
	// Set an OnStatusListener to receieve events from this class
	public static void setOnStatusListener(OnStatusListener osl) {
		statusListener = osl;
	}
	public static void onAdReady() {
		if(statusListener != null) statusListener.onAdReady();
	}
	public static void onAdStarted() {
		if(statusListener != null) statusListener.onAdStarted();
	}
	public static void onAdClicked() {
		if(statusListener != null) statusListener.onAdClicked();
	}
	public static void onAdClosed() {
		if(statusListener != null) statusListener.onAdClosed();
	}
	public static void onAdError(String error) {
		if(statusListener != null) statusListener.onAdError(error);
	}

	// Helper for assets loading
	private static int loadedAssetCount = 0;
	/**
	 * setAdImages resets this to 2: the main image for the current orientation plus the close
	 * button.
	 */
	private static int expectedAssetCount = 0;

	/**
	 * Clears cached campaigns and preloads device information
	 * @param context any Context instance (should not be null)
	 */
	public static void init(final Context context) {
		
		SharedPreferences sharedPref = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
		// Dropping the cached list makes the next requestAd fetch campaigns from the server again.
		sharedPref.edit().remove("adCampaigns").commit();
		
		// Preload installed apps and advertising id
		Tools.storeInstalledApps(context); 
		Tools.storeAdvertisingId(context, null);
		
	}

	
	/**
	 * Request an ad for display
	 * @param context - any Context instance (should not be null)
	 */
	public static void requestInterstitial(
			final Context context
	) {
		requestAd(context, AD_TYPE.STATIC_INTERSTITIAL);
	}
	
	/**
	 * Request an ad for display
	 * @param context - any Context instance (should not be null)
	 * @param type the ad type (see AD_TYPE for options)
	 */
	public static void requestAd(
			final Context context, 
			final AD_TYPE type
	) {				

		Log.d("AdsManager", "Entered requestAd");
		// The application's Context, so that a static field keeps no Activity alive.
		currentContext = context.getApplicationContext();

		new AsyncTask<Void,Void,JSONObject>() {
			// What onPostExecute reports, on the main thread, when no ad is returned.
			String error = "No Cross Promotion Ad";

			// Fetch ad asynchronously
			protected JSONObject doInBackground(Void... params) {

				try {

					// An ad was already fetched and has not been shown yet
					if(nextAdMetadata != null) {
						// A pending ad is reused without any network call. Within this class, only
						// handleAssetFailure resets it to null.
						return nextAdMetadata;
					}

					// Check if ads are cached in shared preferences
					SharedPreferences sharedPref = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
					JSONArray ads = null;

					if(sharedPref.getString("adCampaigns", null) != null) {
						// Read ad metadata from sharedPreferences
						try {
							ads = new JSONArray(sharedPref.getString("adCampaigns", null));
						} catch(JSONException jsonEx) {
							// Fetch from web
							ads = fetchAdCampaigns(context, type);
							sharedPref.edit().putString("adCampaigns", ads.toString()).commit();
						}
					}
					else {
						// Once cached, the list is reused for every later request until init
						// clears it, whatever type is asked for; type only matters when fetching.
						ads = fetchAdCampaigns(context, type);
						if(ads != null) sharedPref.edit().putString("adCampaigns", ads.toString()).commit();
					}

					if(ads != null) {						
						// Null when every campaign's package is already installed; onPostExecute
						// then reports "No Cross Promotion Ad".
						JSONObject adMetadata = selectUninstalledAd(ads);
						if(adMetadata != null) {
							sharedPref.edit().putString("currentAdMetadata",adMetadata.toString()).commit();
						}
						return adMetadata;
					}
				}
				catch(Exception ex) {
					error = ex.getMessage();
					// With null metadata the failure report carries only source_app, message and
					// type.
					reportCreativeFailure(context, null, ex);
					// null is then returned, so onPostExecute reports this error to the listener.
				}
				return null;
			}

			// Fetched ad metadata from server
			protected void onPostExecute(JSONObject adJson) {

				if(adJson != null) {
					nextAdMetadata = adJson;
					requestAdAssets(context);
				}
				else {
					onAdError(error);
				}
			}




		}.execute();

	}


	/**
	 * Parse ad information from JSONArray response
	 * Find an ad that hasn't been installed yet
	 * @param JSONArray adsArray
	 * @return JSONObject that includes ad information
	 */
	private static JSONObject selectUninstalledAd(JSONArray adsArray) {	
		try {
			// Shuffling picks a random uninstalled campaign instead of always the first one. An
			// entry without package_name throws, and that ends the whole search with null.
			adsArray = Tools.shuffleJsonArray(adsArray); // Shuffle array
			for (int i = 0; i < adsArray.length(); i++) {
				// The lowercased name only matches if installedApps holds lowercase names.
				if(Tools.installedApps.contains(adsArray.getJSONObject(i).getString("package_name").toLowerCase())) {
					continue;
				}
				else {
					return adsArray.getJSONObject(i);
				}
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Fetch ad campaigns from the server
	private static JSONArray fetchAdCampaigns(Context context, AD_TYPE type) {
		
		Log.d("AdsManager", "Entered requestAdMetadata");

		try {

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("package", context.getPackageName()));
			// Sent as the enum ordinal (BANNER 0, STATIC_INTERSTITIAL 1, VIDEO_INTERSTITIAL 2), so
			// reordering AD_TYPE changes what the server receives.
			params.add(new BasicNameValuePair("type", Integer.toString(type.ordinal())));
			
			HttpResponse response = Tools.HTTPPostRequest("v1/ads", params, context);
			
			// Only 500 counts as a failed status here. Any other error body fails JSONArray
			// parsing and returns null through the catch.
			if(response != null && response.getStatusLine().getStatusCode() != 500) {
				
				HttpEntity httpEntity = response.getEntity();
				String responseBody = EntityUtils.toString(httpEntity);
				
				Log.d("AdsManager", "Receieved server response text:" + responseBody);
				return new JSONArray(responseBody);
				
			}
			else {
				Log.d("AdsManager", "response error in requestAdMetadata");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	protected static void requestAdAssets(final Context context) {

		Log.d("AdsManager", "Getting Assets");
		final JSONObject adJson = nextAdMetadata;

		final String portraitAssetUrl, landscapeAssetUrl, closeButtonAssetUrl;

		try {
			// All three URLs are required. A missing key reports a failure and discards the
			// pending ad.
			portraitAssetUrl = adJson.getString("static_portrait_url");
			landscapeAssetUrl = adJson.getString("static_landscape_url");
			closeButtonAssetUrl = adJson.getString("static_close_button_url");
		}
		catch (Exception e) {
			e.printStackTrace();
			handleAssetFailure(context);
			return; // WRONG AD METADATA
		}

		new AsyncTask<Void,Void,Boolean>() {

			// Download assets : ensure that assets are downloaded before continuing
			protected Boolean doInBackground(Void... params) {

				Boolean result;
				try {
					// Picasso's get() blocks, so it must stay off the main thread. All three
					// images are fetched before onAdReady, so both orientations are known to load.
					Bitmap closeBtn = Picasso.with(context).load(closeButtonAssetUrl).get();
					Bitmap mainImgPortrait = Picasso.with(context).load(portraitAssetUrl).get();
					Bitmap mainImgLandscape = Picasso.with(context).load(landscapeAssetUrl).get();

					result = (closeBtn != null && mainImgPortrait != null && mainImgLandscape != null);
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}

				return result;
			}

			// Assets downloaded
			protected void onPostExecute(Boolean success) {

				if(success) {
					Log.d("AdsManager", "Assets downloaded");
					onAdReady();
				}
				else {
					Log.d("AdsManager", "Error downloading assets");
					handleAssetFailure(context);
				}


			}


		}.execute();

	}

	// When asset is done loading ...
	private static void onAssetLoaded(
			final Context context,
			final ImageView mainAdImageView, 
			final ImageView closeBtnImgView,
			final OnAdLoadedListener onAdLoaded
	) {

		// This runs from Picasso success callbacks. If either image fails, onAdLoaded never fires;
		// the failure callbacks report it through handleAssetFailure.
		loadedAssetCount++;

		if(loadedAssetCount >= expectedAssetCount) {

			displayingAdMetadata = nextAdMetadata;

			// Set Close Button Position
			BitmapDrawable closeBtn = ((BitmapDrawable)closeBtnImgView.getDrawable());

			int mainImgWidth = mainAdImageView.getWidth();
			int mainImgHeight = mainAdImageView.getHeight();

			if(mainImgWidth == 0 || mainImgHeight == 0) {		
				// View not measured yet, fall back to the display size
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Display.getSize exists from API 13. Older devices use the deprecated getWidth
				// and getHeight.
				if (Build.VERSION.SDK_INT >= 13) {
					Point size = new Point();
					display.getSize(size);
					mainImgWidth = size.x;
					mainImgHeight = size.y; 
				} else {
					mainImgWidth = display.getWidth(); 
					mainImgHeight = display.getHeight(); 
				}
			}

			JSONObject adJson = displayingAdMetadata;

			// Widths are fractions of the main image width. The defaults are 0.15 in portrait and
			// 0.08 in landscape. 0.2 remains only if reading the JSON throws before the width is
			// set.
			double closeButtonWidth = 0.2;
			double closeButtonMarginTop = 0, 
					closeButtonMarginRight = 0;

			try {

				if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

					if(adJson.has("static_close_button_width_portrait")) {
						closeButtonWidth = adJson.getDouble("static_close_button_width_portrait");
					}
					else {
						closeButtonWidth = 0.15;
					}

					if(adJson.has("static_close_button_margin_top_portrait")) {
						closeButtonMarginTop = adJson.getDouble("static_close_button_margin_top_portrait");
					}
					if(adJson.has("static_close_button_margin_right_portrait")) {
						closeButtonMarginRight = adJson.getDouble("static_close_button_margin_right_portrait");
					}

				}
				else {

					if(adJson.has("static_close_button_width_landscape")) {
						closeButtonWidth = adJson.getDouble("static_close_button_width_landscape");
					}
					else {
						closeButtonWidth = 0.08;
					}

					if(adJson.has("static_close_button_margin_top_landscape")) {
						closeButtonMarginTop = adJson.getDouble("static_close_button_margin_top_landscape");
					}

					if(adJson.has("static_close_button_margin_right_landscape")) {
						closeButtonMarginRight = adJson.getDouble("static_close_button_margin_right_landscape");
					}

				}


			}
			catch (Exception jsonError) {
				Log.e("AdsManager", "ERROR PARSING adJson");
			}

			// Example: a 1080 px wide portrait image at 0.15 gives a 162 px button.
			int closeButtonWidthRounded = (int) Math.round(mainImgWidth * closeButtonWidth);

			// Check if width is over physical limit (18mm) and make it smaller
			float xdpi = context.getApplicationContext().getResources().getDisplayMetrics().xdpi;
			// px / dpi * 25.4 = mm. Example: 162 px at 420 xdpi is about 9.8 mm, under the cap.
			float closeBtnPhysicalX = ((float)closeButtonWidthRounded / xdpi) * 25.4f;
			if(closeBtnPhysicalX > 18.0f) {
				// COMPLEX_UNIT_MM also converts with xdpi. Example: 18 mm at 420 xdpi is 297.6,
				// which rounds to 298 px.
				int maxCloseBtnPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 18.0f, context.getApplicationContext().getResources().getDisplayMetrics()));
				closeButtonWidthRounded = maxCloseBtnPx;
			}

			// Set height as close to accurate scale as possible
			int closeButtonHeightRounded = closeButtonWidthRounded;

			if(closeBtn != null && closeBtn.getBitmap() != null) {
				// Keeps the close bitmap's aspect ratio. Example: 162 px wide with a 100x120
				// bitmap gives 194 px high.
				closeButtonHeightRounded = (int) Math.round((double) closeButtonWidthRounded / closeBtn.getBitmap().getWidth() * closeBtn.getBitmap().getHeight());
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonWidthRounded, closeButtonHeightRounded);
			// Requires the close button to sit in the same RelativeLayout as a view with id
			// adImageView.
			params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.adImageView);
			params.addRule(RelativeLayout.ALIGN_TOP, R.id.adImageView);

			// The margin fraction marks where the button centre should sit, so half the button is
			// subtracted. Example: 1920 * 0.05 - 162 * 0.5 = 15 px. Negative values clamp to 0.
			int closeButtonMarginTopRelative = (int) (mainImgHeight * closeButtonMarginTop - closeButtonHeightRounded * 0.5);
			if(closeButtonMarginTopRelative < 0) closeButtonMarginTopRelative = 0;

			int closeButtonMarginRightRelative = (int) (mainImgWidth * closeButtonMarginRight - closeButtonWidthRounded * 0.5);
			if(closeButtonMarginRightRelative < 0) closeButtonMarginRightRelative = 0;

			if(closeButtonMarginRightRelative > 0 || closeButtonMarginTopRelative > 0)
				params.setMargins(0, closeButtonMarginTopRelative, closeButtonMarginRightRelative, 0);

			closeBtnImgView.setLayoutParams(params);
			closeBtnImgView.setVisibility(View.VISIBLE);

			onAdLoaded.onAdLoaded();

		}

	}


	// When asset has failed to load
	private static void handleAssetFailure(
		Context context
	) {		
		
		reportCreativeFailure(context, nextAdMetadata, null);
		
		nextAdMetadata = null;
		onAdError("Error loading ad asset");
	}


	/**
	 * Sets given ImageViews to appropriate images (main ad creative, close button)
	 * @param mainAdImageView - ImageView in ad display layout
	 * @param closeBtnImgView - ImageView in ad display layout
	 */
	public static void setAdImages(
			final Context context, 
			final ImageView mainAdImageView,
			final ImageView closeBtnImgView,
			final OnAdLoadedListener onAdLoaded
	) {

		// The counters are reset on every call, so only callbacks from the latest call complete
		// the count.
		loadedAssetCount = 0;
		expectedAssetCount = 2;

		final int currentOrientation = context.getResources().getConfiguration().orientation;
		final JSONObject adJson = nextAdMetadata;

		try {
			final String portraitAssetUrl = adJson.getString("static_portrait_url");
			final String landscapeAssetUrl = adJson.getString("static_landscape_url");

			if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				Picasso
				.with(context)
				.load(portraitAssetUrl)
				.into(mainAdImageView, new com.squareup.picasso.Callback() {
					public void onError() { handleAssetFailure(context); }
					public void onSuccess() {
						Log.d("AdsManager", "portraitAssetUrl displayed");
						onAssetLoaded(context, mainAdImageView, closeBtnImgView, onAdLoaded);
					}
				});
			}
			else {
				Picasso
				.with(context)
				.load(landscapeAssetUrl)
				.into(mainAdImageView, new com.squareup.picasso.Callback() {
					public void onError() { handleAssetFailure(context); }
					public void onSuccess() {
						Log.d("AdsManager", "landscapeAssetUrl displayed");
						onAssetLoaded(context, mainAdImageView, closeBtnImgView, onAdLoaded);
					}
				});	
			}



			// Set close button
			final String closeButtonAssetUrl = adJson.getString("static_close_button_url");

			Picasso
			.with(context)
			.load(closeButtonAssetUrl)
			.into(closeBtnImgView, new com.squareup.picasso.Callback() {
				public void onError() { handleAssetFailure(context); }
				public void onSuccess() {
					Log.d("AdsManager", "closeButtonAssetUrl displayed");
					onAssetLoaded(context, mainAdImageView, closeBtnImgView, onAdLoaded);
				}
			});

		}
		catch (Exception e) {
			// WRONG AD METADATA
		}

		// The click handler is attached even when reading the image URLs failed.
		clickToBuy(context, mainAdImageView, adJson);
	}

	// When ad image is clicked, send the user to the play store
	private static void clickToBuy(final Context context, ImageView adImageView, final JSONObject adMetadata) {
		
		// Keep the image's aspect ratio
		adImageView.setAdjustViewBounds(true);
		
		adImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// The market: scheme opens the Play Store app on the target package.
					String navigateUrl = "market://details?id=" + adMetadata.getString("package_name");
					String referrerDetails = "utm_source=" + context.getApplicationContext().getPackageName();

					if(adMetadata.has("campaign_id")) {
						referrerDetails += "&utm_medium=" + adMetadata.getString("campaign_id");
					}
					if(adMetadata.has("creative_id")) {
						referrerDetails += "&utm_term=" + adMetadata.getString("creative_id");
					}
					if(adMetadata.has("impression_id")) {
						// Yields "2||<impression_id>||STATIC_INTERSTITIAL": the SDK version, and the
						// type is always the static one.
						referrerDetails += "&utm_content=" + TextUtils.join("||", new String[] {VERSION, adMetadata.getString("impression_id"), AD_TYPE.STATIC_INTERSTITIAL.toString()});
					}
					if(adMetadata.has("campaign_id") && adMetadata.has("creative_id")) {
						referrerDetails += "&utm_campaign=" + adMetadata.getString("campaign_id") + "_" + adMetadata.getString("creative_id");
					}

					// The referrer is encoded as one value, so its & separators stay inside the
					// referrer parameter.
					navigateUrl += "&referrer=" + URLEncoder.encode(referrerDetails);

					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(navigateUrl)));

					// Notify parent
					onAdClicked();

					// Close activity
					((Activity)context).finish();

					onAdClosed();

					// Report click event
					ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
					Context applicationContext = context.getApplicationContext();

					eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
					eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
					// Unlike the referrer, these reads throw when a key is missing, and then no
					// click is reported.
					eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
					eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
					eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
					eventParams.add(new BasicNameValuePair("type", AD_TYPE.STATIC_INTERSTITIAL.toString()));

					// Send event to server
					EventsManager.reportClick(eventParams, applicationContext);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Report impression of the displayed ad
	 * @param context any Context instance (should not be null)
	 */
	public static void reportImpression(final Context context) {

		try {
			// Null until onAssetLoaded has run. The NullPointerException is caught and nothing is
			// reported.
			JSONObject adMetadata = displayingAdMetadata;

			// Report impression event
			ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
			Context applicationContext = context.getApplicationContext();

			eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
			eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
			eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
			eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
			eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
			eventParams.add(new BasicNameValuePair("type", AD_TYPE.STATIC_INTERSTITIAL.toString()));

			// Report event
			EventsManager.reportImpression(eventParams, applicationContext);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	// Report a failure to load ad resources
	private static void reportCreativeFailure(Context context, JSONObject adMetadata, Exception ex) {
		
		ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
		Context applicationContext = context.getApplicationContext();
		eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
		
		if(adMetadata != null) {
			// The keys are read in order, so a missing key drops that key and every one after it.
			try {
				eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
				eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
				eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
				eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
			} catch(Exception jsonException) {
				// Something bad with adMetadata?
			}
		}
		
		if(ex != null) {
			eventParams.add(new BasicNameValuePair("message", ex.getMessage()));
		}
		
		// Always the static interstitial name, whatever type was requested.
		eventParams.add(new BasicNameValuePair("type", AD_TYPE.STATIC_INTERSTITIAL.toString()));
		
		// Report asset failure event
		EventsManager.reportCreativeFailedToLoad(eventParams, applicationContext);
		
	}

	/**
	 * Open after making sure ad is ready (by receieving OnStatusListener.onAdReady)
	 * @param context any Context instance (should not be null)
	 */
	public static void openAdActivity(Context context) {

		Log.d("AdsManager", "Opening ad activity...");
		
		// Without a pending ad there is nothing to hand to InterstitialActivity.
		if(nextAdMetadata == null) {
			Log.e("AdsManager", "Error opening ad activity: No nextAdMetadata");
			onAdError("Error opening ad activity: nextAdMetadata is null. Please make sure you got AdsManager.OnStatusListener.onAdReady before calling AdsManager.openAdActivity");
			return;
		}

		try {
			Intent myIntent = new Intent(context, InterstitialActivity.class);
			
			// Flags: New task and clear top
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			        Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The activity receives the ad as a JSON string rather than reading the static field.
			myIntent.putExtra("adMetadata", nextAdMetadata.toString());
			context.startActivity(myIntent); 
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e("AdsManager", "Error opening ad activity: " + ex.getMessage());
			reportCreativeFailure(context, nextAdMetadata, ex);
			onAdError("Error opening ad activity: " + ex.getMessage());
		}

	}


}
