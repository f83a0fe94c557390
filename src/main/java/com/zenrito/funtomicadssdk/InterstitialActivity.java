/*
 * Shows a full-screen static interstitial ad and reports how it was closed. onCreate wires three
 * close paths (the close button, a press on a transparent pixel of the ad image, and a press on
 * the surrounding layout) and asks AdsManager to load the images. When loading finishes, the
 * impression is reported once per ad, even across activity recreation, because the adLoaded flag
 * is saved to the instance state. Every close path goes through close(), which sends a close event
 * built from AdsManager.displayingAdMetadata, clears the stored metadata and finishes the
 * activity.
 */
package com.zenrito.funtomicadssdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InterstitialActivity extends Activity {

	/**
	 * Becomes true only in the load callback; onSaveInstanceState stores it so a recreated
	 * activity knows the impression was already reported.
	 */
	private boolean adLoaded = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_interstitial);
		findViewById(R.id.closeAdBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close("close_button");
			}
		});
		// On a press, a transparent pixel under the finger closes the ad and consumes the touch;
		// an opaque pixel returns false, so the touch is not consumed here.
		findViewById(R.id.adImageView).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean should_close = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// While no drawable is set yet, the press is consumed but the ad stays open.
					if(v == null || ((ImageView)v).getDrawable() == null) {
						should_close = true;
					} else if(isTransparentPixel((ImageView) v, (int) event.getX(), (int) event.getY())) {
						close("empty_pixel");
						should_close = true;
					}
				}
				return should_close;
			}
		});
		// Any press that reaches the surrounding layout closes the ad; returning false leaves the
		// event unconsumed.
		findViewById(R.id.crossPromotionLayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					close("empty_pixel");
				}
				return false;
			}
		});
		AdsManager.setAdImages(this, (ImageView) findViewById(R.id.adImageView), (ImageView) findViewById(R.id.closeAdBtn), new AdsManager.OnAdLoadedListener() {
			@Override
			public void onAdLoaded() {
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				// Reports on a fresh start, or after recreation only if the earlier instance had
				// not finished loading, so rotating the screen does not count a second impression.
				if(savedInstanceState == null || !savedInstanceState.getBoolean("impressionReported", false)) {
					AdsManager.reportImpression(InterstitialActivity.this);
					AdsManager.onAdStarted();
				}
				adLoaded = true;
			}
		});
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d("InterstitialActivity", "save impressionReported "+adLoaded);
		savedInstanceState.putBoolean("impressionReported", adLoaded);
	}

	@Override
	public void onBackPressed() {
		close("back_button");
		super.onBackPressed();
	}

	/**
	 * Alpha test: 0x00FFFFFF masks and shifts to 0, so it is transparent; 0x80FFFFFF gives a
	 * nonzero value, so it is not.
	 */
	private boolean isTransparentPixel(ImageView image, int left, int top) {
		int pixelColor = getPixelColor(image, left, top);
		int transparency = (pixelColor & 0xFF000000) >> 24;
		return (transparency == 0x00);
	}

	/**
	 * Inverts the ImageView's image matrix to turn view coordinates into bitmap coordinates; for
	 * example, with a 2x scale and no offset, touch (100, 40) maps to pixel (50, 20). The cast
	 * requires the drawable to be a BitmapDrawable.
	 */
	private int getPixelColor(ImageView picImageView, int eventX, int eventY) {
		float[] event_xy = new float[] {eventX, eventY};
		Matrix invertMatrix = new Matrix();
		picImageView.getImageMatrix().invert(invertMatrix);

		// map touch point from ImageView to actual image size in pixels
		invertMatrix.mapPoints(event_xy);

		int x = (int) event_xy[0];
		int y = (int) event_xy[1];

		Drawable imgDrawable = picImageView.getDrawable();
		Bitmap bitmap = ((BitmapDrawable)imgDrawable).getBitmap();

		// Limit x, y range within bitmap
		if (x < 0) {
			x = 0;
		} else if (x > bitmap.getWidth()-1) {
			x = bitmap.getWidth()-1;
		}

		if (y < 0) {
			y = 0;
		} else if (y > bitmap.getHeight()-1) {
			y = bitmap.getHeight()-1;
		}

		return bitmap.getPixel(x, y);
	}

	/**
	 * Records the close method and AD_TYPE.STATIC_INTERSTITIAL with the ad's ids, then closes.
	 */
	public void close(String method) {
		try {
			JSONObject adMetadata = AdsManager.displayingAdMetadata;
			ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
			Context applicationContext = getApplicationContext();
			eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
			eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
			eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
			eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
			eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
			eventParams.add(new BasicNameValuePair("type", AdsManager.AD_TYPE.STATIC_INTERSTITIAL.toString()));
			eventParams.add(new BasicNameValuePair("method", method));
			EventsManager.reportClose(eventParams, applicationContext);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Clears both the queued and the displayed ad metadata before finishing, then notifies
		// AdsManager that the ad closed.
		AdsManager.nextAdMetadata = null;
		AdsManager.displayingAdMetadata = null;
		finish();
		AdsManager.onAdClosed();
	}
}
