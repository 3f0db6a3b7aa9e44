/*
 * Drives the local notification plugin under Robolectric and checks its results through shadows of
 * the notification and alarm managers. A past time shows a notification at once, and a future time
 * sets an RTC_WAKEUP alarm whose broadcast later shows it. A tap records the notification as JSON
 * and starts the Unity proxy activity. Cancelling by id or all at once removes both alarms and
 * shown notifications, and bad JSON or an out-of-range id schedules nothing.
 */
package com.calrilin.android.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Left without its closing brace so each test can append extra members such as Style before
     * adding "}". Counter is expected to appear as the info text.
     */
    static final String JSON = "{\"Title\":\"Chest ready\",\"Text\":\"Open it\",\"Icon\":\"app_icon\",\"Counter\":2";
    /**
     * One hour ahead and fixed when the class loads, so every alarm set with it lies in the
     * future.
     */
    static final long LATER = System.currentTimeMillis() + 3600000;

    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        final Context context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static String text(Notification notification, String extra) {
        return String.valueOf(notification.extras.getCharSequence(extra));
    }

    /**
     * Fires an alarm as the alarm manager would and idles the main looper so the receiver runs. It
     * reads id 3, so callers only pass alarms scheduled for id 3.
     */
    private Notification fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(3);
    }

    @Test
    public void pastTimeShowsAtOnceWithStyles() {
        // A when of 0 lies in the past, so the notification shows during the call without any
        // alarm.
        UnityPlugin.notify(1, 0, 0, JSON + "}");
        final Notification plain = shadowOf(notifications).getNotification(1);
        assertEquals("Chest ready", text(plain, Notification.EXTRA_TITLE));
        assertEquals("Open it", text(plain, Notification.EXTRA_TEXT));
        assertEquals("2", text(plain, Notification.EXTRA_INFO_TEXT));

        // With both BigText and Lines present, the checks expect the big-text title and text to be
        // used.
        UnityPlugin.notify(2, 0, 0, JSON + ",\"Style\":{\"BigTitle\":\"Big\",\"BigText\":\"Long text\","
                + "\"InboxTitle\":\"Inbox\",\"Lines\":[\"a\"]}}");
        final Notification big = shadowOf(notifications).getNotification(2);
        assertEquals("Big", text(big, Notification.EXTRA_TITLE_BIG));
        assertEquals("Long text", text(big, Notification.EXTRA_BIG_TEXT));

        UnityPlugin.notify(3, 0, 0, JSON + ",\"Style\":{\"InboxTitle\":\"Inbox\",\"Lines\":[\"a\",\"b\"],\"Summary\":\"s\"}}");
        final Notification inbox = shadowOf(notifications).getNotification(3);
        assertEquals("Inbox", text(inbox, Notification.EXTRA_TITLE_BIG));
        assertArrayEquals(new CharSequence[] {"a", "b"}, inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void laterTimeSetsAlarmThatShowsThroughReceiver() throws Exception {
        UnityPlugin.notify(3, LATER, 0, JSON + "}");
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(LATER, alarm.triggerAtTime);
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals("Chest ready", text(fire(alarm), Notification.EXTRA_TITLE));

        UnityPlugin.notify(4, LATER, 60000, JSON + "}");
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A nonzero period turns the alarm into a repeating one with that interval in
        // milliseconds.
        assertEquals(60000, alarm.interval);
    }

    @Test
    public void reschedulingAnIdShowsTheNewContent() throws Exception {
        UnityPlugin.notify(3, LATER, 0, JSON.replace("Chest ready", "A") + "}");
        // The second call for the same id is expected to replace what the first set, since the
        // fired alarm shows title B.
        UnityPlugin.notify(3, LATER, 0, JSON.replace("Chest ready", "B") + "}");
        assertEquals("B", text(fire(alarms.peekNextScheduledAlarm()), Notification.EXTRA_TITLE));
    }

    @Test
    public void tapRecordsTheNotificationAndStartsUnity() throws Exception {
        UnityPlugin.notify(5, 0, 0, JSON + "}");
        shadowOf(notifications).getNotification(5).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap removes the notification from the manager as well as starting the proxy activity
        // in a new task.
        assertNull(shadowOf(notifications).getNotification(5));
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerProxyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // Lets the clock move on between the two taps, whose records are then expected in tap
        // order.
        Thread.sleep(2);
        UnityPlugin.notify(6, 0, 0, JSON.replace("Chest ready", "Second") + "}");
        shadowOf(notifications).getNotification(6).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        final String[] received = UnityPlugin.receivedNotifications();
        assertEquals(2, received.length);
        final JSONObject first = new JSONObject(received[0]);
        assertEquals("Chest ready", first.getString("Title"));
        assertEquals(5, first.getInt("Id"));
        // Each record keeps the notification's JSON fields and adds Id and When entries.
        assertNotNull(first.getString("When"));
        assertEquals(6, new JSONObject(received[1]).getInt("Id"));

        UnityPlugin.clearReceivedNotifications();
        assertEquals(0, UnityPlugin.receivedNotifications().length);
    }

    @Test
    public void cancelRemovesAlarmAndNotification() {
        UnityPlugin.notify(1, 0, 0, JSON + "}");
        UnityPlugin.notify(2, 0, 0, JSON + "}");
        UnityPlugin.notify(3, LATER, 0, JSON + "}");
        // MAX_NOTIFICATION_ID - 1 is the largest id the plugin accepts;
        // badJsonOrIdSchedulesNothing shows MAX_NOTIFICATION_ID itself being refused.
        UnityPlugin.notify(NotificationScheduler.MAX_NOTIFICATION_ID - 1, LATER, 0, JSON + "}");
        UnityPlugin.cancelNotification(3);
        UnityPlugin.cancelNotification(1);
        // Ids 1 and 2 showed at once and set no alarm, so after cancelling 3 only the alarm for
        // the largest id is left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));

        UnityPlugin.cancelAllNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void badJsonOrIdSchedulesNothing() {
        // A missing Title, a negative id and MAX_NOTIFICATION_ID are each refused without showing
        // or scheduling anything.
        UnityPlugin.notify(1, 0, 0, "{\"Text\":\"Open it\",\"Icon\":\"app_icon\"}");
        UnityPlugin.notify(-1, 0, 0, JSON + "}");
        UnityPlugin.notify(NotificationScheduler.MAX_NOTIFICATION_ID, LATER, 0, JSON + "}");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
