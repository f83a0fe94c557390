/*
 * Turns a received broadcast into a visible game notification. onReceive first checks a
 * per-message cancel flag in the default SharedPreferences. If that flag is unset, it passes the
 * intent's extras to notify, which downloads the thumbnail off the main thread. Back on the main
 * thread, notify cancels every notification recorded under a notification_fired_ key and then
 * posts the new one. postNotification builds the Play Now, Later and content actions, then records
 * its own notification_fired_ key so the next post removes it. Ids always come from
 * Utils.generateNotificationId applied to the message id as a string, which keeps the cancel and
 * post ids in step.
 */
package com.zenrito.html5gamepackage.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zenrito.html5gamepackage.R;
import com.zenrito.html5gamepackage.activities.HTML5GameActivity;
import com.zenrito.html5gamepackage.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class NotificationDispatcher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras give gameId -1 and messageId 0. onReceive only passes gameId along to
        // notify.
        int gameId = intent.getIntExtra("gameId", -1);
        int messageId = intent.getIntExtra("notificationMessageId", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cancel flag is one-shot: when it is set, it is removed and nothing is posted. A
        // later broadcast for the same message id therefore shows again.
        if(prefs.getBoolean("cancel_notification_" + messageId,false))
            prefs.edit().remove("cancel_notification_" + messageId).commit();
        else{
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("text");
            String bigContentTitle = intent.getStringExtra("bigContentTitle");
            String bigContentText = intent.getStringExtra("bigContentText");
            String gameExtras = intent.getStringExtra("gameExtras");
            String thumbUrl = intent.getStringExtra("thumbUrl");
            notify(context, title, text, bigContentTitle, bigContentText, gameId, thumbUrl, gameExtras, messageId);
        }
    }

    /**
     * All values are final because the anonymous AsyncTask reads them later on other threads. The
     * method returns at once, and the notification appears only after the thumbnail attempt
     * finishes.
     */
    public static void notify(final Context context, final String title, final String text, final String bigContentTitle, final String bigContentText, final int gameId, final String thumbUrl, final String gameExtras, final int messageId) {

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs on a background thread, where Picasso's blocking get() may be called.
                return fetchThumbnail();
            }

            @Override
            protected void onPostExecute(Bitmap gameThumb) {
                // Runs on the main thread after fetchThumbnail. A null bitmap is passed through
                // and later replaced by the bundled large icon.
                onThumbnailReady(gameThumb);
            }

            protected Bitmap fetchThumbnail() {
                Bitmap bitmap = null;
                try {
                    // A null URL skips the download. Any exception is logged and also yields null.
                    if (thumbUrl != null) {
                        bitmap = Picasso.with(context).load(thumbUrl).get();
                    }
                } catch (Exception ex) {
                    Log.d("NotificationDispatcher", "" + ex.getMessage());
                }
                return bitmap;
            }

            protected void onThumbnailReady(Bitmap gameThumb) {
                //Check first if prev notifications exist, cancel them to avoid duplication
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                Map<String,?> allPrefs = preferences.getAll();
                int notificationIdToCancel;
                // These keys are never removed here, so every message that has fired is cancelled
                // again on each new post. That includes the current message if it fired before.
                for(String key : allPrefs.keySet()){
                    if(!key.startsWith("notification_fired_"))
                        continue;
                    // The message id is the text after the last underscore. For key
                    // notification_fired_42 this gives "42", the same string postNotification
                    // converts, so the cancelled id matches the one that was posted.
                    String messageIdStr = key.substring(key.lastIndexOf("_") + 1);
                    notificationIdToCancel = Utils.generateNotificationId(messageIdStr);
                    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(notificationIdToCancel);
                }

                NotificationDispatcher.postNotification(gameThumb, context,title,text,bigContentTitle,bigContentText,gameExtras, messageId);
            }
        }.execute();
    }

    private static void postNotification(Bitmap gameThumb, Context context, String title, String text, String bigContentTitle, String bigContentText, String gameExtras, int messageId){
        // Uses the same derivation as the cancel loop in notify. The id is also the request code
        // for all three PendingIntents.
        int notificationId = Utils.generateNotificationId(String.valueOf(messageId));
        Log.d("notificationDispatcher", "" + notificationId);
        //Start APP when Play Now is clicked
        Intent playNowIntent = new Intent(context, HTML5GameActivity.class);
        playNowIntent.putExtra("gameExtras", gameExtras);
        playNowIntent.putExtra("notification_title", title).putExtra("notification_text", text);
        playNowIntent.putExtra("opened_from_notification", true);
        playNowIntent.putExtra("notification_header", title);
        playNowIntent.putExtra("notification_id", notificationId);

        TaskStackBuilder playNowStackBuilder = TaskStackBuilder.create(context);
        playNowStackBuilder.addParentStack(HTML5GameActivity.class);
        playNowStackBuilder.addNextIntent(playNowIntent);

        // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent takes the new extras instead
        // of keeping those of an earlier post with the same request code.
        PendingIntent playNowPendingIntent = playNowStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        //unique data URI for the intent used by the content intent below
        playNowIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        // The Later action sends a broadcast to NotificationActionReceiver carrying
        // notificationId, title and text.
        Intent dismissButtonIntent = new Intent(context, NotificationActionReceiver.class);
        dismissButtonIntent.putExtra("notificationId", notificationId);
        dismissButtonIntent.putExtra("title", title);
        dismissButtonIntent.putExtra("text", text);
        PendingIntent btPendingIntent = PendingIntent.getBroadcast(context, notificationId, dismissButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_large_notif);

        // Falls back to ic_large_notif when no thumbnail was fetched. Auto-cancel is off, so
        // tapping the body does not remove the notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_small_notif)
                        .setLargeIcon(gameThumb != null ? gameThumb : icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .addAction(0, "Play Now", playNowPendingIntent)
                        .addAction(0, "Later", btPendingIntent)
                        .setAutoCancel(false);

        // The expanded view shows bigContentTitle and bigContentText in place of title and text.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(bigContentText);
        style.setBigContentTitle(bigContentTitle);
        mBuilder.setStyle(style);


        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        //TaskStackBuilder.addParentStack adds appropriate parent stack for the corresponding activity
        stackBuilder.addParentStack(HTML5GameActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(playNowIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d("notificationDisplatcher", "notif id: " + notificationId);
        // Replaces any notification already showing with the same id.
        mNotificationManager.notify(notificationId, mBuilder.build());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Recorded after posting so that the next notify call cancels this notification. commit
        // writes synchronously.
        prefs.edit().putBoolean("notification_fired_" + messageId, true).commit();
    }
}
