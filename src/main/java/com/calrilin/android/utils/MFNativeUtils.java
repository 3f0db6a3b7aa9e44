/*
 * Static helpers for Unity that use the current Unity activity as their Android context to open a
 * URL outside the app and to read the phone line number and device id. The two telephony readers
 * check READ_PHONE_STATE through the package manager. They return an empty string, never null,
 * when the permission is missing, the service is absent or the value is null.
 */
package com.calrilin.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class MFNativeUtils {
	
	private static Context context() {
		return UnityPlayer.currentActivity;
	}

	private static boolean checkPermission(String permission) {
		return context().getPackageManager().checkPermission(permission, context().getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
	public static void openURLExternal(String url) {
		// Any exception from parsing or starting the view intent is dropped, for example when no
		// app can handle the URI, so the caller gets no sign of failure.
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context().startActivity(browserIntent);
		} catch (Exception ex) {}
	}
	
	public static String getPhoneNumber() {
		String phoneNumber = null;

		if(checkPermission(android.Manifest.permission.READ_PHONE_STATE)) {
			TelephonyManager tMgr = (TelephonyManager)context().getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr != null) {
				phoneNumber = tMgr.getLine1Number();
			}
		}

		if (phoneNumber == null) {
			phoneNumber = "";
		}

		return phoneNumber;
	}

	public static String getDeviceId() {
		String deviceId = null;

		if(checkPermission(android.Manifest.permission.READ_PHONE_STATE)) {
			TelephonyManager tMgr = (TelephonyManager)context().getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr != null) {
				deviceId = tMgr.getDeviceId();
			}
		}

		if (deviceId == null) {
			deviceId = "";
		}

		return deviceId;
	}
}
