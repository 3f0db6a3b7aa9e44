/*
 * Exposes the scheduler as static calls that need no Context, passing the UnityPlayer current
 * activity as the context on every call.
 */
package com.calrilin.android.notifications;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class UnityPlugin {

	public static final int MAX_NOTIFICATION_ID = 256;

	public static void cancelAllNotifications() {
		NotificationScheduler.cancelAllNotifications(context());
	}

	public static void cancelNotification(int notificationId) {
		NotificationScheduler.cancelNotification(context(), notificationId);
	}

	public static void clearReceivedNotifications() {
		NotificationScheduler.clearReceivedNotifications(context());
	}

	private static Context context() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * when is in wall-clock milliseconds and period in milliseconds, with 0 or less meaning a
	 * one-shot; notification is the JSON that NotificationBuilder reads.
	 */
	public static void notify(int notificationId, long when, long period, String notification) {
		NotificationScheduler.notify(context(), notificationId, when, period, notification);
	}

	public static String[] receivedNotifications() {
		return NotificationScheduler.receivedNotifications(context());
	}

}
