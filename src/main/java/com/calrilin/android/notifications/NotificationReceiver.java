/*
 * Handles the two broadcasts this plugin sends to itself: a scheduled alarm that posts a prebuilt
 * notification, and a tap on a posted notification. On a tap it removes the notification from the
 * tray and stores its JSON, with a UTC timestamp and the id added, in the shared preferences so it
 * can be read later. It then launches the Unity proxy activity. Intents with any other action are
 * ignored.
 */
package com.calrilin.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayerProxyActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

	public static final String	ACTION_NOTIFICATION_CLICKED   		= "com.calrilin.android.notifications.action.NOTIFICATION_CLICKED";
	public static final String	ACTION_NOTIFICATION_SCHEDULE  		= "com.calrilin.android.notifications.action.NOTIFICATION_SCHEDULE";
	public static final String	EXTRA_NOTIFICATION	    					        = "com.calrilin.android.notifications.extra.NOTIFICATION";
	public static final String	EXTRA_NOTIFICATION_ID 						    = "com.calrilin.android.notifications.extra.NOTIFICATION_ID";
	public static final String	EXTRA_NOTIFICATION_JSON                         = "com.calrilin.android.notifications.extra.NOTIFICATION_JSON";
	
	private static final String TAG = "MFNotificationService";
	
	private void showScheduledNotification(final Context context, final Intent intent) {
		final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
		// -1 marks a missing id, and nothing is posted unless both a parcelled notification and an
		// id are present.
		final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID , -1);
		if (notification != null && notificationId != -1) {
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.notify(notificationId, notification);
			}
		}
	}
	
	private void startUnity(final Context context, final Intent intent) {
		final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID , -1);
		final String json = intent.getStringExtra(EXTRA_NOTIFICATION_JSON);
		if (notificationId != -1) {
			// cancel notification

			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(notificationId);
			}

			// save the notification for later reads

		    try {
		    	// The fixed-width UTC format makes the keys sort as text in time order, which
		    	// receivedNotifications relies on. Two taps within the same millisecond would
		    	// share a key, and the later write would replace the earlier one.
		    	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		    	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    	final String when = dateFormat.format(Calendar.getInstance().getTime());
		    	
		    	// A null or malformed JSON extra throws here, so nothing is stored, but the
		    	// activity below is still started.
		    	final JSONObject data = new JSONObject(json);
		    	data.put("When", when);
		    	data.put("Id", notificationId);

		    	final SharedPreferences preferences = NotificationPreferences.get(context);
		    	final SharedPreferences.Editor prefsEditor = preferences.edit();
		    	prefsEditor.putString(when, data.toString());
		    	prefsEditor.commit();

		    }
		    catch (Exception e) {
		    	Log.e(TAG, "Failed to parse receiver notification from JSON!", e);
		    }

		    
		}
		// This runs even when the id is missing, and FLAG_ACTIVITY_NEW_TASK is needed because a
		// receiver's context is not an activity.
		final Intent newIntent = new Intent(context, UnityPlayerProxyActivity.class);
	    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(newIntent);	
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
			startUnity(context, intent);
		}
		else if (ACTION_NOTIFICATION_SCHEDULE.equals(intent.getAction())) {
			showScheduledNotification(context, intent);
		}
	}

}
