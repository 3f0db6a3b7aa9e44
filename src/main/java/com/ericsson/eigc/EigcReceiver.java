/*
 * Turns connectivity broadcasts into native engine events at level 0. A no-connectivity broadcast
 * sends DISCONNECT. A connected network sends CONNECT only if it is mobile or the broadcast is not
 * a failover.
 */
package com.ericsson.eigc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class EigcReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("eigcc", "onReceive " + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.e("eigcc", String.valueOf(info) +
                  (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? " No connectivity! " : "") +
                  (intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false) ? " Is failover!" : ""));
            // No-connectivity is checked first, so the network info is ignored on this path.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                {
                    EigcActivity.notifyEngine(EigcActivity.DISCONNECT, 0);
                }
            else
                {
                    // A broadcast with missing or disconnected info and no no-connectivity flag
                    // sends no event.
                    if (info != null && info.isConnected())
                        {
                            // A connected Wi-Fi network reported as a failover matches neither
                            // condition, so it sends no CONNECT.
                            if((info.getType() == ConnectivityManager.TYPE_MOBILE) ||
                               (intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false) == false))
                                EigcActivity.notifyEngine(EigcActivity.CONNECT, 0);
                        }
                }
        }
    }
}
