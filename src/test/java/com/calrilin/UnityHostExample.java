/*
 * Runs the notification plugin as a game would, from the command line. System properties choose
 * the id, time, period and content, and the run prints what the notification manager shows and
 * what the plugin records after a tap.
 */
package com.calrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.calrilin.android.notifications.UnityPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part under Robolectric: starts the game's activity, schedules the notification given
 * by -Did, -Dwhen, -Dperiod and -Djson, prints what shows, taps it and prints the recorded taps.
 * mvn test -Dtest=UnityHostExample -Djson='{"Title":"Chest ready","Text":"Open it","Icon":"app_icon"}'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        final int id = Integer.parseInt(System.getProperty("id", "1"));
        // The activity is set up before notify, as the tests do, and its context supplies the
        // notification manager that is read below.
        final Context game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        UnityPlugin.notify(id, Long.parseLong(System.getProperty("when", "0")),
                Long.parseLong(System.getProperty("period", "0")), System.getProperty("json", "{}"));

        final Notification shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        if (shown == null) {
            System.out.println("Nothing shows now: the notification is scheduled for later, or its JSON lacks Title, Text or Icon.");
            return;
        }
        System.out.println("Shown: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The tap is handled only once the main looper is idled, so the list printed next includes
        // it.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (String tap : UnityPlugin.receivedNotifications()) {
            System.out.println("Received: " + tap);
        }
    }
}
