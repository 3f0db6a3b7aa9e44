// Stand-in for the push service's client library, which is not served here; not part of the plug-ins' jar.
// It turns what the push service delivers into the callbacks that the app's service implements.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        final String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            final String registrationId = intent.getStringExtra("registration_id");
            final String unregistered = intent.getStringExtra("unregistered");
            final String error = intent.getStringExtra("error");
            if (error != null) {
                // Every error goes straight to onError, whereas the library first retries
                // SERVICE_NOT_AVAILABLE with backoff.
                onError(context, error);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            // Deleted-message notices come here too, whereas the library sends them to
            // onDeletedMessages.
            onMessage(context, intent);
        }
    }
}
