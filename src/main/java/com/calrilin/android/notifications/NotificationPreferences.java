/*
 * Gives every caller the same private preferences file, where tapped notifications are stored
 * under timestamp keys.
 */
package com.calrilin.android.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationPreferences {
	private static final String PREFERENCES = "com.calrilin.android.notifications";
	
	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
