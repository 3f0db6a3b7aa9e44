/*
 * Checks the push plugin end to end under Robolectric. The test plays the device by installing the
 * push framework package, and plays the push service by delivering c2dm intents straight to
 * GCMIntentService. Registration requests go out as started services, and registration answers are
 * stored and reported to Unity. A received message is handed to the local notification plugin,
 * which shows it at once or sets an alarm from its when and period.
 */
package com.calrilin.android.notifications.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String JSON = "{\"Title\":\"Gift\",\"Text\":\"Come back\",\"Icon\":\"app_icon\"}";

    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    /** The device's part: the push service's framework is installed. */
    private void installPushService() {
        // Register is expected to send a request only when this package is installed on the
        // device.
        final PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        packages.installPackage(gsf);
    }

    /** The push service's part: it delivers an intent to the app's service. */
    private static void deliver(String action, String... extras) {
        // Extras come as name and value pairs, so their count must be even. handleIntent runs the
        // service's work on the calling thread, so results can be checked right after.
        final Intent intent = new Intent("com.google.android.c2dm.intent." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static String lastUnityMessage() {
        // Reads the newest entry logged under the Unity tag, which is where the assertions expect
        // messages sent to Unity objects, in the form Object.Method: argument.
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void registerSendsTheSenderIdFromMetaData() {
        installPushService();
        packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        // With metadata present but no sender id, register sends nothing.
        UnityPlugin.register();
        assertNull(shadowOf(app).getNextStartedService());

        // The sender id is looked up under the package name followed by .GCMSenderId.
        packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(app.getPackageName() + ".GCMSenderId", "4711");
        UnityPlugin.register();
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("4711", request.getStringExtra("sender"));
    }

    @Test
    public void deviceWithoutPushServiceSendsNothing() {
        UnityPlugin.register("4711");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationAnswersReachUnity() {
        installPushService();
        deliver("REGISTRATION", "registration_id", "reg-1");
        assertEquals("reg-1", UnityPlugin.registrationId());
        assertEquals("MFNotificationService.OnRegistered: reg-1", lastUnityMessage());
        // Once a registration id is stored, register is expected to send no new request.
        UnityPlugin.register("4711");
        assertNull(shadowOf(app).getNextStartedService());

        UnityPlugin.unregister();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        deliver("REGISTRATION", "unregistered", "reg-1");
        // The unregistered answer clears the stored id to an empty string and reports the old id.
        assertEquals("", UnityPlugin.registrationId());
        assertEquals("MFNotificationService.OnUnregistered: reg-1", lastUnityMessage());

        assertFalse(UnityPlugin.isRegisteredOnServer());
        UnityPlugin.setRegisteredOnServer(true);
        assertTrue(UnityPlugin.isRegisteredOnServer());
    }

    @Test
    public void messageSchedulesTheNotification() throws Exception {
        // A when in the past shows the notification at once under notifyId 7.
        deliver("RECEIVE", "notifyId", "7", "when", "2020-01-02T10:00:00.000+0000", "notification", JSON);
        shown(7).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Taps are recorded by the local notification plugin, named in full because this package
        // has its own UnityPlugin; push-delivered ones carry Origin 1.
        final String[] received = com.calrilin.android.notifications.UnityPlugin.receivedNotifications();
        assertEquals(1, new JSONObject(received[0]).getInt("Origin"));

        deliver("RECEIVE", "notifyId", "8", "when", "2099-01-02T10:00:00.000+0000", "period", "P1D", "notification", JSON);
        final ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The trigger is the epoch milliseconds of the when value, 4071031200 seconds. P1D becomes
        // an interval of 86400000 ms, one day from that start.
        assertEquals(4071031200000L, alarm.triggerAtTime);
        assertEquals(86400000L, alarm.interval);
    }

    @Test
    public void badMessagesFallBackOrScheduleNothing() {
        // A notifyId that is not a number falls back to id 0, and the notification still shows.
        deliver("RECEIVE", "notifyId", "seven", "notification", JSON);
        assertEquals("Gift", shown(0).extras.getString(Notification.EXTRA_TITLE));

        deliver("RECEIVE", "notifyId", "1", "when", "tomorrow", "notification", JSON);
        deliver("RECEIVE", "notifyId", "2", "period", "daily", "notification", JSON);
        // An unreadable when or period, or a message without notification JSON, shows nothing.
        deliver("RECEIVE", "notifyId", "3");
        assertNull(shown(1));
        assertNull(shown(2));
        assertNull(shown(3));
    }
}
