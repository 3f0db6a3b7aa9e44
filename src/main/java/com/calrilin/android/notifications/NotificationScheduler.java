/*
 * Schedules, cancels and lists notifications for ids 0 through 255. notify builds the notification
 * from JSON and then either posts it at once or sets an AlarmManager alarm, whose broadcast
 * NotificationReceiver turns into a posted notification. The cancel paths rebuild the same
 * schedule-action PendingIntent from the id so that AlarmManager can match it and drop it.
 * Notifications the user tapped are read back from the shared preferences file, sorted by their
 * timestamp keys.
 */
package com.calrilin.android.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class NotificationScheduler {

	/**
	 * This is an exclusive id bound: notify accepts 0 to 255, and cancelAllNotifications walks
	 * exactly this range, one PendingIntent per id.
	 */
	public static final int MAX_NOTIFICATION_ID = 256;

	private static final String	TAG	= "MFNotificationService";

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static void cancelAllNotifications(final Context context) {
		final AlarmManager alarmManager = alarmManager(context);
		if (alarmManager != null) {
			final Intent intent = new Intent(context, NotificationReceiver.class);
		    intent.setAction(NotificationReceiver.ACTION_NOTIFICATION_SCHEDULE);
			// Alarms cannot be listed, so each possible request code is rebuilt instead. The
			// intent matches the scheduled one by action and component, because extras are not
			// compared.
			for (int notificationId = 0; notificationId < MAX_NOTIFICATION_ID; ++notificationId) {
				final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, 0);
				alarmManager.cancel(pendingIntent);
			}
		}

		final NotificationManager notificationManager = notificationManager(context);
		if (notificationManager != null) {
			// cancelAll only clears notifications already posted in the tray; the loop above
			// handled the pending alarms.
			notificationManager.cancelAll();
		}
	}

	public static void cancelNotification(final Context context, final int notificationId) {
		final AlarmManager alarmManager = alarmManager(context);
		if (alarmManager != null) {
			final Intent intent = new Intent(context, NotificationReceiver.class);
		    intent.setAction(NotificationReceiver.ACTION_NOTIFICATION_SCHEDULE);
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, 0);
			alarmManager.cancel(pendingIntent);
		}

		final NotificationManager notificationManager = notificationManager(context);
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}
	}

	public static void clearReceivedNotifications(final Context context) {
		// Removes every stored tapped-notification record, and commit writes synchronously.
		NotificationPreferences.get(context).edit().clear().commit();
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void notify(final Context context, final int notificationId, final long when, final long period, final String content) {
		try {

			// ids outside the range that cancelAllNotifications covers are silently ignored
			if (notificationId >= 0 && notificationId < MAX_NOTIFICATION_ID) {

				final Notification notification = NotificationBuilder.fromJSON(context, content);

				notification.contentIntent = NotificationBuilder.createNotificationIntent(context, notificationId, content);

				if (notification != null) {
					// A positive period always leads to a repeating alarm, even when when has
					// already passed. A one-shot whose time has passed is posted immediately;
					// otherwise it waits for its alarm. For example, with when = now - 1000,
					// period 0 shows it now, while period 60000 calls setRepeating.
					if (period > 0) {
						scheduleNotificationLater(context, notificationId, when, period, notification);
					}
					else {
						final Calendar cal = Calendar.getInstance();
						if (cal.getTimeInMillis() > when) {
							scheduleNotificationNow(context, notificationId, notification);
						} else {
							scheduleNotificationLater(context, notificationId, when, period, notification);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to build notification from JSON -> " + content, e);
		}
	}

	public static String[] receivedNotifications(Context context) {
		final SharedPreferences preferences = NotificationPreferences.get(context);

		final ArrayList<String> keys = new ArrayList<String>(preferences.getAll().keySet());
		final ArrayList<String> outs = new ArrayList<String>(keys.size());

		// The keys are the UTC timestamps written by NotificationReceiver, so sorting them as
		// strings returns the records oldest first.
		Collections.sort(keys);

		for (String key : keys) {
		  // Entries with empty values are skipped.
		  final String notification = preferences.getString(key, "");
		  if (notification.equals("") == false) {
		    outs.add(notification);
		  }
		}

		return outs.toArray(new String[outs.size()]);
	}

	private static void scheduleNotificationLater(Context context, int notificationId, long when, long period, Notification notification) {
		final Intent intent = new Intent(context, NotificationReceiver.class);
	    intent.setAction(NotificationReceiver.ACTION_NOTIFICATION_SCHEDULE);
	    intent.putExtra(NotificationReceiver.EXTRA_NOTIFICATION, notification);
	    intent.putExtra(NotificationReceiver.EXTRA_NOTIFICATION_ID, notificationId);
		// The request code is the id, which is what both cancel paths rebuild. FLAG_UPDATE_CURRENT
		// replaces the extras of an earlier alarm with the same id.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager alarmManager = alarmManager(context);
		if (alarmManager != null) {
			if (period > 0) {
				// RTC_WAKEUP reads when as wall-clock milliseconds and wakes the device when the
				// alarm fires.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, when, period, pendingIntent);
			}
			else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
			}
		}
	}

	/**
	 * No time check happens here: the notification goes straight to the tray under its id,
	 * replacing any notification already shown with that id.
	 */
	private static void scheduleNotificationNow(Context context, int notificationId, Notification notification) {
		final NotificationManager notificationManager = notificationManager(context);
		if (notificationManager != null) {
			notificationManager.notify(notificationId, notification);
		}
	}

}
