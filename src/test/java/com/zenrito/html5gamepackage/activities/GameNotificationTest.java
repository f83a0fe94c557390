/*
 * Robolectric tests of game notifications scheduled through the bridge's sendPushNotification.
 * They cover alarm scheduling, the posted notification's content and actions, refusal of bad
 * delays or disabled notifications, and cancellation. sendPushNotification returns an id string,
 * or an empty string when it schedules nothing. A fired notification is recorded in default
 * preferences under notification_fired_ plus the id, and is posted under
 * Utils.generateNotificationId of that id. Alarms fire as the paused main looper's clock advances.
 */
package com.zenrito.html5gamepackage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zenrito.adserver.AdServer;
import com.zenrito.html5gamepackage.R;
import com.zenrito.html5gamepackage.Start;
import com.zenrito.html5gamepackage.interfaces.KiziJsInterface;
import com.zenrito.html5gamepackage.utils.Utils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationTest {
    private AdServer adServer;
    private HTML5GameActivity game;
    private KiziJsInterface bridge;
    private NotificationManager notifications;

    @Before
    public void launch() throws Exception {
        adServer = Start.startAdServer();
        game = Start.launch().get();
        bridge = (KiziJsInterface) shadowOf(Start.gameView(game)).getJavascriptInterface("jsinterface");
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-schedule makes alarms fire once the looper's clock reaches them, which deliver
        // relies on.
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @Test
    public void scheduledNotificationIsPostedWhenDueAndLaterDismissesIt() throws Exception {
        // The thumbnail URL points at the local ad server, so the large icon can actually be
        // fetched.
        String thumbUrl = "http://127.0.0.1:" + adServer.getPort() + "/close.png";
        // The arguments are the delay in ms as text, thumbnail URL, title, text, big title, big
        // text and extras JSON; this first notification gets id "1".
        assertEquals("1", bridge.sendPushNotification("60000", thumbUrl, "Title", "Text", "Big title", "Big text", "{\"level\":3}"));
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger is 60000 ms after the current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

        Notification notification = deliver("1", 60000);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Big title", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Big text", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.ic_small_notif, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue(prefs().getBoolean("notification_fired_1", false));

        assertEquals("Play Now", notification.actions[0].title);
        // getSavedIntents gives the intent that the Play Now action would launch.
        Intent playNow = shadowOf(notification.actions[0].actionIntent).getSavedIntents()[0];
        assertEquals(HTML5GameActivity.class.getName(), playNow.getComponent().getClassName());
        // The extras JSON comes back on the launch intent as gameExtras.
        assertEquals("{\"level\":3}", playNow.getStringExtra("gameExtras"));
        assertEquals("Later", notification.actions[1].title);
        // Sending the Later action runs NotificationActionReceiver, which cancels the posted
        // notification.
        notification.actions[1].actionIntent.send();
        Start.runLoopers(0);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void offOrBadDelaySchedulesNothing() {
        // A delay that is not a number schedules nothing and returns an empty string.
        assertEquals("", bridge.sendPushNotification("soon", null, "Title", "Text", "Big", "Big text", "{}"));
        // With notify set to false, even a valid delay schedules nothing.
        prefs().edit().putBoolean("notify", false).commit();
        assertEquals("", bridge.sendPushNotification("60000", null, "Title", "Text", "Big", "Big text", "{}"));
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelBeforeOrAfterFiringAndANewNotificationReplacesTheOld() throws Exception {
        String first = bridge.sendPushNotification("1000", null, "First", "Text", "Big", "Big text", "{}");
        bridge.cancelGameNotification(first);
        // Moving the clock past the 1 s delay shows that the cancelled alarm no longer posts
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No cancel_notification_ entry is left behind for the id.
        assertFalse(prefs().contains("cancel_notification_" + first));
        assertEquals(0, shadowOf(notifications).size());

        deliver(bridge.sendPushNotification("1000", null, "Second", "Text", "Big", "Big text", "{}"), 1000);
        String third = bridge.sendPushNotification("1000", null, "Third", "Text", "Big", "Big text", "{}");
        Notification shown = deliver(third, 1000);
        // Only one notification remains, so the third one replaced the second.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Third", shown.extras.getString(Notification.EXTRA_TITLE));

        bridge.cancelGameNotification(third);
        assertEquals(0, shadowOf(notifications).size());
        // Cancelling after firing also removes the fired flag.
        assertFalse(prefs().contains("notification_fired_" + third));
    }

    /** Lets the clock reach the alarm and the dispatcher fetch the thumbnail: the notification posted for id. */
    private Notification deliver(String id, long millis) throws InterruptedException {
        // Moving the clock past the delay fires the alarm. The thumbnail fetch then runs on a real
        // thread, so this polls the fired flag for up to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (int i = 0; i < 100 && !prefs().getBoolean("notification_fired_" + id, false); i++) {
            Start.runLoopers(50);
        }
        // Returns null if nothing was posted in time.
        return shadowOf(notifications).getNotification(Utils.generateNotificationId(id));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(game);
    }
}
