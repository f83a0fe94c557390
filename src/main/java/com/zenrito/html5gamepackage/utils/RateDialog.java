/*
 * Shows a five-star rating dialog and acts on the chosen rating. A single click listener, built in
 * the constructor, handles the stars and the rate and close buttons. It also handles the buttons
 * of the thanks layout that showThanksDialog swaps into the same dialog. Choosing a star sets
 * rating and enables the rate button. Pressing the rate button records the rating in the default
 * SharedPreferences, then opens the store page for ratings of minStoreRating or more and shows the
 * thanks layout below that. Closing the dialog or pressing back instead counts another try under
 * triesForRateUs.
 */
package com.zenrito.html5gamepackage.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenrito.html5gamepackage.BuildConfig;
import com.zenrito.html5gamepackage.R;

public class RateDialog extends Dialog {
    /**
     * Set by the first star click and then stays true. updateStars reads it to enable the rate
     * button.
     */
    private boolean starSelected = false;
    //minimum store rate that will send the user to the store
    private final int minStoreRating = 4;
    /**
     * Stays 0 until a star is clicked, then holds 1 to 5.
     */
    private int rating = 0;
    /**
     * Base store URL. openPlayStore appends to this field.
     */
    private String storeUrl = "https://play.google.com/store/apps/details?";
    private Context appContext;

    /**
     * feedbackBtn and closeThanksBtn are assigned only in showThanksDialog.
     */
    private ImageView rateUsButton, closeDialogButton, feedbackBtn,closeThanksBtn;
    private ImageView star1,star2,star3,star4,star5;
    private View.OnClickListener clickListener;
    public RateDialog(final Context context, int theme){
        super(context, theme);
        appContext = context;
        setContentView(R.layout.rate_us);
        star1 = (ImageView)findViewById(R.id.star1);
        star2 = (ImageView)findViewById(R.id.star2);
        star3 = (ImageView)findViewById(R.id.star3);
        star4 = (ImageView)findViewById(R.id.star4);
        star5 = (ImageView)findViewById(R.id.star5);
        rateUsButton = (ImageView)findViewById(R.id.btn_rate_us);
        closeDialogButton = (ImageView)findViewById(R.id.close_dialog_btn);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Star n sets rating to n and lights stars 1 through n. For example, star3 gives
                // rating 3 and calls updateStars(true, true, true, false, false).
                switch(v.getId()){
                    case R.id.star1:
                        rating = 1;
                        starSelected = true;
                        updateStars(true, false, false ,false, false);
                        break;
                    case R.id.star2:
                        rating = 2;
                        starSelected = true;
                        updateStars(true, true, false ,false, false);
                        break;
                    case R.id.star3:
                        rating = 3;
                        starSelected = true;
                        updateStars(true, true, true ,false, false);
                        break;
                    case R.id.star4:
                        rating = 4;
                        starSelected = true;
                        updateStars(true, true, true ,true, false);
                        break;
                    case R.id.star5:
                        rating = 5;
                        starSelected = true;
                        updateStars(true, true, true ,true, true);
                        break;
                    // markRated runs before the branch, so low ratings are recorded as rated too.
                    // With minStoreRating 4, ratings 4 and 5 open the store and ratings 1 to 3
                    // show the thanks layout.
                    case R.id.btn_rate_us:
                        markRated();
                        if(rating >= minStoreRating){
                            openPlayStore(context);
                        } else{
                            showThanksDialog();
                        }
                        break;
                    // Counts a try before dismissing. A failure in dismiss is only logged.
                    case R.id.close_dialog_btn:
                        incrementTries();
                        try{
                            dismiss();
                        }catch(Exception ex){
                            Log.e("RateDialog", "Error, onClick : case R.id.close_dialog_btn: " + (ex.getMessage() != null ? ex.getMessage() : ""));
                        }
                        break;
                    case R.id.rate_us_feedback_btn:
                        openContactPage();
                        break;
                    // Unlike close_dialog_btn, closing the thanks layout adds no try.
                    case R.id.close_thanks_dialog_btn:
                        try{
                            dismiss();
                        }catch(Exception ex){
                            Log.e("RateDialog", "Error, onClick : case R.id.close_thanks_dialog_btn: " + (ex.getMessage() != null ? ex.getMessage() : ""));
                        }
                        break;

                }
            }
        };
        star1.setOnClickListener(clickListener);
        star2.setOnClickListener(clickListener);
        star3.setOnClickListener(clickListener);
        star4.setOnClickListener(clickListener);
        star5.setOnClickListener(clickListener);
        rateUsButton.setOnClickListener(clickListener);
        // After setOnClickListener, which makes a view clickable: the button takes no press before a star is chosen.
        rateUsButton.setClickable(false);
        closeDialogButton.setOnClickListener(clickListener);
    }
    @Override
    public void onBackPressed() {
        // Pressing back counts a try, the same as the close button.
        incrementTries();
        super.onBackPressed();
    }
    private void incrementTries(){
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(appContext);
        // Reads and then rewrites the counter, starting from 0 when the key is absent.
        int currNumOfTries = prefs.getInt("triesForRateUs", 0);
        prefs.edit().putInt("triesForRateUs", (currNumOfTries + 1)).commit();
    }
    private void openContactPage(){
        appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.example/contact")));
        try{
            dismiss();
        }catch(Exception ex){
            Log.e("RateDialog", "Error, GoToContactWebPage: " + (ex.getMessage() != null ? ex.getMessage() : ""));
        }
    }
    private void showThanksDialog(){
        // Replaces the star layout within the same dialog, so the star and rate views are no
        // longer shown. The new buttons share clickListener, whose switch already handles their
        // ids.
        setContentView(R.layout.thanks_dialog);
        feedbackBtn = (ImageView)findViewById(R.id.rate_us_feedback_btn);
        closeThanksBtn = (ImageView)findViewById(R.id.close_thanks_dialog_btn);
        feedbackBtn.setOnClickListener(clickListener);
        closeThanksBtn.setOnClickListener(clickListener);
    }
    private void updateStars(boolean f1, boolean f2, boolean f3,boolean f4, boolean f5){
        // Turns the rate button on once any star has been chosen. Each star switches only between
        // its on and off images, and the end stars use sad and happy artwork.
        if(starSelected){
            rateUsButton.setImageResource(R.drawable.rate_us_btn_on);
            rateUsButton.setClickable(true);
        }
        if(f1)
            star1.setImageResource(R.drawable.sad_star_on);
        else
            star1.setImageResource(R.drawable.sad_star_off);
        if(f2)
            star2.setImageResource(R.drawable.star_on);
        else
            star2.setImageResource(R.drawable.star_off);
        if(f3)
            star3.setImageResource(R.drawable.star_on);
        else
            star3.setImageResource(R.drawable.star_off);
        if(f4)
            star4.setImageResource(R.drawable.star_on);
        else
            star4.setImageResource(R.drawable.star_off);
        if(f5)
            star5.setImageResource(R.drawable.happy_star_on);
        else
            star5.setImageResource(R.drawable.happy_star_off);
    }

    private void openPlayStore(Context context) {
        String appId = "YOUR_APP_ID";
        // Appends to the field, giving the base URL followed by id= and appId.
        storeUrl += "id=" + appId;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        try{
            dismiss();
        }catch(Exception ex){
            Log.e("RateDialog", "Error, GoToPlayStore: " + (ex.getMessage() != null ? ex.getMessage() : ""));
        }
    }
    private void markRated(){
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(appContext);
        // Stores the build's VERSION_CODE and the dontshowagain flag in two separate commits.
        prefs.edit().putInt("ratedVersion", BuildConfig.VERSION_CODE).commit();
        prefs.edit().putBoolean("dontshowagain", true).commit();
    }
}
