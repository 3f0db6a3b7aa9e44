// Stand-in for the push service's client library, which is not served here; not part of the plug-ins' jar.
// It keeps the registration id and the on-server flag in the app's private preferences and sends the
// requests to the push service's package; GCMBaseIntentService handles the answers.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

public final class GCMRegistrar {

    static final String SERVICE_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device lacks the push service's framework. */
    public static void checkDevice(Context context) {
        // Checks only that the package is installed, whereas the library also refuses devices
        // below API level 8.
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + SERVICE_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the app does not declare <package>.permission.C2D_MESSAGE. */
    public static void checkManifest(Context context) {
        final String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo declared : info.permissions) {
                    if (permission.equals(declared.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls through to the error below
        }
        // Only the permission is checked, whereas the library also looks in the manifest for
        // receivers of the push intents.
        throw new IllegalStateException("Application does not define permission " + permission);
    }

    public static void register(Context context, String senderId) {
        context.startService(request(context, "com.google.android.c2dm.intent.REGISTER").putExtra("sender", senderId));
    }

    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    /** A request to the push service; "app" tells it which application asks. */
    private static Intent request(Context context, String action) {
        return new Intent(action).setPackage(SERVICE_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    }

    public static String getRegistrationId(Context context) {
        // Returns the stored id as it is, whereas the library also clears it when the app's
        // version code has changed since it was stored.
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
