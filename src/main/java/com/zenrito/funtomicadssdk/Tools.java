/*
 * Static helpers for the ad SDK: the advertising ID is fetched from Google Play services on a
 * background thread and cached in the "ZenritoAds" preferences. A static list of installed
 * non-system packages is also kept here, along with a JSON array shuffle and the HTTP POST used
 * for server calls. HTTPPostRequest resolves the endpoint with buildUri and appends shared fields
 * with addCommonParams before sending a form-encoded body.
 */
package com.zenrito.funtomicadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Tools {
	/**
	 * Holds lowercase names of non-system packages; it is replaced as a whole by each
	 * storeInstalledApps call.
	 */
	public static ArrayList<String> installedApps;

	public static void storeAdvertisingId(final Context context, final Callback callback) {
		new AsyncTask<Void, Void, String>() {
			// getAdvertisingIdInfo blocks, so it runs here off the UI thread.
			@Override protected String doInBackground(Void... params) {
				return fetchAdvertisingId(params);
			}

			// Runs on the UI thread; a null ID is not saved but is still passed to the callback.
			@Override protected void onPostExecute(String result) {
				saveAdvertisingId(result);
			}

			protected String fetchAdvertisingId(Void... params) {
				return getAdvertisingIdFromGms(context);
			}

			protected void saveAdvertisingId(String result) {
				if(result != null) {
					SharedPreferences prefs = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
					prefs.edit().putString("advertising_id", result).commit();
				}
				if(callback != null) {
					callback.callback(result);
				}
			}
		}.execute();
	}

	public static String getAdvertisingIdFromGms(Context context) {
		String googleAdId = null;
		try {
			googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch(Exception exception) {}
		return googleAdId;
	}

	public static String getAdvertisingIdFromPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
		return prefs.getString("advertising_id", null);
	}

	/**
	 * The callback can fire twice: once at once with the cached ID, and again after the fresh
	 * lookup completes.
	 */
	public static void getAdvertisingId(Context context, Callback callback) {
		final String advertisingId = getAdvertisingIdFromPref(context);
		if(advertisingId != null ) {
			callback.callback(advertisingId);
		}
		storeAdvertisingId(context, callback);
	}

	/**
	 * On failure the list built so far is still stored, so installedApps is never left unassigned
	 * by this method.
	 */
	public static void storeInstalledApps(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		ArrayList<String> res = new ArrayList<String>();
		try {
			List<PackageInfo> packs = packageManager.getInstalledPackages(0);
			for( int i = 0; i < packs.size(); i++ ) {
				PackageInfo packageInfo = packs.get(i);
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					res.add(packageInfo.packageName.toLowerCase());
				}
			}
		} catch(Exception e) {
			Log.e("PortalDebug", e.toString());
		}

		installedApps = res;
	}

	public static JSONArray shuffleJsonArray(JSONArray array) throws JSONException {
		// Implementing Fisher-Yates shuffle
		Random rnd = new Random();
		// Walks from the end, swapping each slot with a random index at or below it; for length 3,
		// i = 2 picks j in 0..2, then i = 1 picks j in 0..1. The array is shuffled in place and
		// the same object is returned.
		for (int i = array.length() - 1; i >= 0; i--) {
			int j = rnd.nextInt(i + 1);
			// Simple swap
			Object object = array.get(j);
			array.put(j, array.get(i));
			array.put(i, object);
		}
		return array;
	}

	public static String getScreenOrientationName(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		String orientationName = orientation == Configuration.ORIENTATION_PORTRAIT
				? "portrait"
				: orientation == Configuration.ORIENTATION_LANDSCAPE
					? "landscape"
					: "unknown";
		return orientationName;
	}

	/**
	 * Blocks the calling thread until the server replies, and returns null on any exception or
	 * error instead of throwing.
	 */
	public static HttpResponse HTTPPostRequest(String action, ArrayList<NameValuePair> params, Context context) {
		Log.v("PromoAds", "inside HTTPPostRequest: action: " + action);
		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(buildUri(action));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(addCommonParams(params, context)));
			response = httpClient.execute(httppost);
			Log.v("PromoAds", "response code: " + response.toString() + " action: " + action);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		} catch (Throwable e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

	public static String buildUri(String action) {
		// The system property funtomicads.server (scheme and authority) points the SDK at another ad server.
		Uri server = Uri.parse(System.getProperty("funtomicads.server", "https://api.adnetwork.example"));
		Uri.Builder uri = new Uri.Builder().scheme(server.getScheme()).encodedAuthority(server.getEncodedAuthority()).path(action);
		Log.v("PromoAds", "build uri: " + uri.build().toString());
		return uri.build().toString();
	}

	/**
	 * Appends to the given list and returns that same list, so callers see the added fields; the
	 * timestamp is in whole seconds, so 12345678 ms becomes "12345".
	 */
	public static List<NameValuePair> addCommonParams(ArrayList<NameValuePair> eventParams, Context context) {
		eventParams.add(new BasicNameValuePair("timestamp", String.valueOf(new Date().getTime() / 1000)));
		eventParams.add(new BasicNameValuePair("orientation", Tools.getScreenOrientationName(context)));
		eventParams.add(new BasicNameValuePair("cross_promotion_version", AdsManager.VERSION));
		eventParams.add(new BasicNameValuePair("platform", "android"));
		return eventParams;
	}
}
