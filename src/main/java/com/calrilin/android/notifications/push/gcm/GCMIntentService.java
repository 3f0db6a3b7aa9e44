/*
 * Receives push messages and registration callbacks from GCM through GCMBaseIntentService. A
 * message's string extras give the id, the notification JSON, an optional start time and an
 * optional repeat period. These are converted to milliseconds, the JSON is tagged as remote, and
 * the result goes to NotificationScheduler.notify, which chooses between immediate display and an
 * alarm. Registration and unregistration ids are forwarded to a Unity object through
 * UnitySendMessage.
 */
package com.calrilin.android.notifications.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.calrilin.android.notifications.NotificationScheduler;
import com.calrilin.android.utils.Duration;
import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	

	private static final int DEFAULT_NOTIFICATION_ID = 0;
	
	private static final int ORIGIN_REMOTE = 1;
	
	private static final String EXTRA_NOTIFICATION_ID = "notifyId";
	private static final String EXTRA_NOTIFICATION_JSON = "notification";
	private static final String EXTRA_NOTIFICATION_WHEN = "when";
	private static final String EXTRA_NOTIFICATION_PERIOD = "period";
	
    private static final String UNITY_GCM_MANAGER = "MFNotificationService";
    private static final String UNITY_METHOD_ON_REGISTERED = "OnRegistered";
    private static final String UNITY_METHOD_ON_UNREGISTERED = "OnUnregistered";

	    
	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMBaseIntentService", errorId );
	}

	@Override
	protected	void onMessage(Context context, Intent intent) {

		// A missing or non-numeric notifyId falls back to id 0, so such pushes replace one
		// another.
		int notificationId = DEFAULT_NOTIFICATION_ID;
		
		try {
			notificationId = Integer.parseInt(intent.getStringExtra(EXTRA_NOTIFICATION_ID));
		}
		catch (NumberFormatException e) {
			Log.e("GCMBaseIntentService", "Failed to extract notification id -> setting to default", e );
		}
		
		final String notification = intent.getStringExtra(EXTRA_NOTIFICATION_JSON);
		final String period = intent.getStringExtra(EXTRA_NOTIFICATION_PERIOD);
		
		final String when = intent.getStringExtra(EXTRA_NOTIFICATION_WHEN);
		
		if (notification != null) {
			
			try {

				// With these zero defaults the message is a one-shot due in the past, which notify
				// posts immediately.
				long whenMillis = 0;
				long periodMillis = 0;
				
				if (when != null ) {
					// The pattern ends in a numeric zone offset such as +0000. A parse failure
					// lands in the catch below, and the message is dropped.
					final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
					whenMillis = dateFormat.parse(when).getTime();
				}
				
				if (period != null) {
					periodMillis = new Duration(period).getTimeInMillis(new Date());
				}
				
				final JSONObject json = new JSONObject(notification);
				
				// Origin 1 marks a remotely delivered notification inside the JSON that the
				// receiver later stores when it is tapped.
				json.put("Origin", ORIGIN_REMOTE);
				
				NotificationScheduler.notify(context, notificationId, whenMillis, periodMillis, json.toString());
			}
			catch (Exception e) {
				Log.e("GCMBaseIntentService", "Failed to parse notification scheduling orders!", e );
			}
				
		}
		else {
			Log.e("GCMBaseIntentService", "Received empty push notification!" );
		}
		
		
	}

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	UnityPlayer.UnitySendMessage(UNITY_GCM_MANAGER, UNITY_METHOD_ON_REGISTERED, registrationId);
    }

	@Override
    protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCMBaseIntentService", "GCMIntentService: onUnregistered");
        UnityPlayer.UnitySendMessage(UNITY_GCM_MANAGER, UNITY_METHOD_ON_UNREGISTERED, registrationId);
    }
}
