/*
 * Sends and queues ad events for a server reached through Tools.HTTPPostRequest. The report
 * methods each name an action path and pass it to reportEventAsync, which adds the device language
 * and advertising id and posts the list once from a background task, ignoring the reply.
 * sendEventsJson instead posts a single JSON event. On a failed post it adds that event to a
 * static buffer. A timer then moves the buffer into SharedPreferences every three seconds. The
 * buffer is shared with the timer thread under the EventsManager class lock.
 */
package com.zenrito.funtomicadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventsManager {

	// Save events and send them again if send operation failed
	private static JSONArray bufferedEvents;
	
	/**
	 * Send event data to the server
	 * * create events json
	 * @param data events json
	 * @param context - any Context instance (should not be null)
	 * @param action (API-wise, "v1/ads/click")
	 */
	public static void sendEventsJson(
			final JSONObject data, 
			final Context context, 
			final String action) {

		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();

		// The batch always holds exactly the one event passed in, so the server receives
		// {"events":[data]}.
		JSONArray eventsData = new JSONArray();
		eventsData.put(data);

		JSONObject obj = new JSONObject();
		try {
			obj.put("events", eventsData);
		} catch (Exception e) {
			Log.e("ZenritoAds", e.getMessage());
		}

		requestParams.add(new BasicNameValuePair("data", obj.toString()));
		HttpResponse response = Tools.HTTPPostRequest(action, requestParams, context);
		
		// Only a 200 counts as success; a null response or any other status, such as 201 or 404,
		// sends the event to the buffer.
		if(response == null || response.getStatusLine().getStatusCode() != 200) {
			Log.d("ZenritoAds", "Error reporting events");
			
			// The timer thread replaces the buffer while flushing, so both hold this lock.
			synchronized (EventsManager.class) {
				// Save events
			
				if(bufferedEvents == null) {
					// The buffer is null only until the first failure, because the flush replaces
					// it with an empty array rather than null, so at most one timer is ever
					// started.
					bufferedEvents = new JSONArray();
				
					Timer timer = new Timer();
					// Runs at once and then every 3000 ms on the timer's own thread; the timer is
					// never kept or cancelled.
					timer.schedule(new TimerTask() {
						public void run() {	
							flushBufferedEvents(context);
						}
					}, 0, 3000);
				}
			
				try {
					// The failed request's events: data itself, as wrapped above.
					for (int i = 0; i < eventsData.length(); i++) {
						JSONObject event = eventsData.getJSONObject(i);
						bufferedEvents.put(event);
					}
					Log.d("ZenritoAds", eventsData.length() + " events added to _eventsBuffer. " + bufferedEvents.length() + " events in total");
				}
				catch (Exception ex) {
					Log.e("ZenritoAds", "Error add events to _eventsBuffer");
				}
			}
		}		
		
	}
	
	

	// Asynchronously execute reporting event and add device language
	public static void reportEventAsync(final ArrayList<NameValuePair> eventParams, final Context context, final String action) {
		new AsyncTask<Void,Void,Void>() {
			
			protected Void doInBackground(Void... params) {
				
				// Add device language
				eventParams.add(new BasicNameValuePair("device_language", Locale.getDefault().toString()));
				
				// Add advertising id
				SharedPreferences prefs = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
				String advertisingId = prefs.getString("advertising_id", null);
				
				// When Tools returns null, putString with null removes the key, so the next event
				// asks for the id again.
				if(advertisingId == null) {
					advertisingId = Tools.getAdvertisingIdFromGms(context);
					
					try {
						prefs.edit().putString("advertising_id", advertisingId).commit();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				
				eventParams.add(new BasicNameValuePair("advertising_id", advertisingId));
				
				Log.v("funtomicads","reportEventAsync");
				// The response is dropped, so events sent this way are never buffered or retried.
				Tools.HTTPPostRequest(action, eventParams,context);
				return null;
			}
		}.execute();
	}
	

	public static void reportImpression(ArrayList<NameValuePair> eventParams, final Context context) {
		reportEventAsync(eventParams, context, "v1/ads/impression");
	}

	public static void reportClose(ArrayList<NameValuePair> eventParams, final Context context) {
		reportEventAsync(eventParams, context, "v1/ads/close");
	}

	public static void reportClick(final ArrayList<NameValuePair> eventParams, final Context context) {		
		reportEventAsync(eventParams, context, "v1/ads/click");
	}

	public static void reportInstall(ArrayList<NameValuePair> eventParams, final Context context) {
		reportEventAsync(eventParams, context, "v1/ads/install");
	}
	
	// Report an ad creative failure
	public static void reportCreativeFailedToLoad(ArrayList<NameValuePair> eventParams, final Context context) {
		reportEventAsync(eventParams, context, "v1/ads/error");

	}

	/**
	 * Store buffered events on commit/flush to disk
	 * @param context - any Context instance (should not be null)
	 */
	private static synchronized void flushBufferedEvents(Context context) {

		if(bufferedEvents == null || bufferedEvents.length() == 0) {
			Log.d("ZenritoAds", "persistEventsBuffer: No buffered events, returning..");
			return;
		}

		SharedPreferences sharedPref = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
		String pendingEventsStr = sharedPref.getString("ZenritoAds-Events", "[]");
		
		Log.d("ZenritoAds", pendingEventsStr);
		
		// The limit counts characters of the stored JSON text: at 50001 characters the buffered
		// events are discarded and the stored list is left as it is.
		if(pendingEventsStr.length() > 50000) {
			Log.d("ZenritoAds", "Pending events reached max sized limit, ignoring buffered events");
			bufferedEvents = new JSONArray();
			return;
		}
		
		JSONArray pendingEvents = new JSONArray();
		int eventsFlushed = 0;
		
		try {
			
			pendingEvents = new JSONArray(pendingEventsStr);
			
			for (int i = 0; i < bufferedEvents.length(); i++) {
				JSONObject event = bufferedEvents.getJSONObject(i);
				pendingEvents.put(event);
				eventsFlushed++;
			}
			
		}
		catch (Exception ex) {
			Log.e("ZenritoAds", "Error read pending events");
		}
		
		Log.d("ZenritoAds","Flushed " + eventsFlushed + " events to disk");
		Log.d("ZenritoAds",pendingEvents.length() + " events pending in total");
		
		// The buffer is reset to an empty array so the next timer tick returns early until new
		// failures arrive.
		bufferedEvents = new JSONArray();
		sharedPref.edit().putString("ZenritoAds-Events", pendingEvents.toString()).commit();
	}

}
