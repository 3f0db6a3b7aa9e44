package com.calrilin.android.notifications.push.gcm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

/**
 * Unity-facing wrapper over GCMRegistrar. Every call uses the current Unity activity as its
 * context.
 */
public class UnityPlugin {
	
	private static final String TAG = "MFNotificationService";

	private static Context context() {
		return UnityPlayer.currentActivity;
	}

	public static boolean isRegisteredOnServer() {
		return GCMRegistrar.isRegisteredOnServer(context());
	}
	

	/** Try registering the App on the GCM servers.
	 * 
	 * This method will attempt to read the GCMSenderID from the manifest for convenience (package.name.GCMSenderId meta-data).
	 * A missing property would cause an exception.
	 */
	public static void register() {
		try {
			final String name = context().getPackageName();
		    final ApplicationInfo app = context().getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);
		    // A missing key yields the empty default, which then raises. A manifest without a
		    // meta-data block also throws. Both cases are only logged.
		    final String senderId = app.metaData.getString(name + ".GCMSenderId", "");
		    if (senderId.isEmpty()) {
		    	throw new Exception("Failed to load " + name + ".GCMSenderId from manifest!");
		    }
		    register(senderId);
		} catch (Exception e) {
			Log.e(TAG, "Failed to register into the GCM service!", e);
		}
	}

	/** Try registering the App on the GCM servers.
	 * 
	 * @param senderId GCM sender ID
	 */
	public static void register(String senderId) {		
		// checkDevice and checkManifest run first. Any exception from them is logged and no
		// registration takes place.
		try {
			GCMRegistrar.checkDevice(context());
			
			GCMRegistrar.checkManifest(context());
	
	        // Registration is skipped when an id is already stored. A new id arrives later through
	        // GCMIntentService.onRegistered.
	        if (GCMRegistrar.isRegistered(context()) == false) {
	            GCMRegistrar.register(context(), senderId);
	        } else {
	            Log.v(TAG, "Already registered");
	        }

		} catch (Exception e) {
			Log.e(TAG, "Failed to register into the GCM service!", e);
		}
	}
	
	public static String registrationId() {
		return GCMRegistrar.getRegistrationId(context());
	}
	
	/**
	 * The registrar only stores this flag, and the caller decides when to set it.
	 */
	public static void setRegisteredOnServer(boolean flag) {
		GCMRegistrar.setRegisteredOnServer(context(), flag);
	}
	
	public static void unregister() {
	    Log.d(TAG, "GCM unregister -> " + GCMRegistrar.isRegistered(context()));
		// Unregistering happens only when an id is stored, and the result arrives through
		// GCMIntentService.onUnregistered.
		if (GCMRegistrar.isRegistered(context())) {
	        GCMRegistrar.unregister(context());
	    }
	}
}
