/*
 * Turns a JSON description into an Android notification and builds the broadcast PendingIntent
 * that fires when it is tapped. fromJSON requires the Title, Text and Icon keys and treats
 * Counter, Sound and Style as optional. A Style object selects a big-text or inbox layout;
 * otherwise the plain builder result is returned. The click intent carries the notification id and
 * the original JSON back to NotificationReceiver.
 */
package com.calrilin.android.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBuilder {

	/**
	 * The request code equals the notification id, so each id gets its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT refreshes the JSON extra when an id is reused.
	 */
	public static PendingIntent createNotificationIntent(Context context, int notificationId, String notificationJson) {
		final Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(NotificationReceiver.ACTION_NOTIFICATION_CLICKED);
        intent.putExtra(NotificationReceiver.EXTRA_NOTIFICATION_ID , notificationId);
        intent.putExtra(NotificationReceiver.EXTRA_NOTIFICATION_JSON , notificationJson);
		return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Notification fromJSON(final Context context, final String json) throws Exception {
		return fromJSON(context, new JSONObject(json));		
	}
	
	public static  Notification fromJSON(final Context context, final JSONObject json) throws Exception {
		// optInt gives 0 when Counter is absent, and only a positive count is shown as content
		// info: 3 shows "3", while 0 shows an empty string.
		int counter = json.optInt("Counter");
	    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		    .setContentTitle(json.getString("Title"))
		    .setContentText(json.getString("Text"))
		    .setContentInfo(counter > 0? String.valueOf(counter) : "")
		    .setSmallIcon(context.getResources().getIdentifier(json.getString("Icon"), "drawable", context.getPackageName()))
		    .setSound(Uri.parse(json.optString("Sound", "")), AudioManager.STREAM_NOTIFICATION);
	    
	    if (json.has("Style") && !json.isNull("Style")) {
	    	final JSONObject style = json.getJSONObject("Style");
	    	// BigTitle is checked first, so when both BigTitle and InboxTitle are present the
	    	// big-text layout wins, and BigText is then required.
	    	if (style.has("BigTitle")) {
			    return new NotificationCompat.BigTextStyle(builder)
								    	.bigText(style.getString("BigText"))
								    	.setBigContentTitle(style.getString("BigTitle"))
								    	.setSummaryText(style.optString("Summary", ""))
								    	.build();
	    	}
	    	if (style.has("InboxTitle")) {
	    		final JSONArray lines = style.getJSONArray("Lines");
	    		final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

	    		inboxStyle.setBigContentTitle(style.getString("InboxTitle")).setSummaryText(style.optString("Summary", ""));
	    		for (int lineIdx = 0; lineIdx < lines.length(); ++lineIdx) {
	    			inboxStyle.addLine(lines.getString(lineIdx));
	    		}
	    		return inboxStyle.build();
	    	}
	    }
	    return builder.build();
	}
}
