/*
 * Links activity lifecycle and connectivity changes to a native engine through notifyEngine.
 * Resuming sends CONNECT and pausing sends DISCONNECT, both at level 1. A connectivity receiver,
 * registered in onCreate and removed in onDestroy, sends its own events at level 0. onCreate must
 * run before onDestroy because it sets the context and receiver that onDestroy uses. Two static
 * helpers report a local IPv4 address and build a time-stamped capture file path.
 */
package com.ericsson.eigc;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

public class EigcActivity {
    private PowerManager.WakeLock wl;
    private EigcReceiver rcv;
    private Context ctx;

    /**
     * These are the event codes passed as the first argument of notifyEngine, and the receiver
     * sends the same codes.
     */
    final static int CONNECT = 1;
    final static int DISCONNECT = 2;

    public EigcActivity() {
        Log.e("eigc", "Eigc created");
    }

    public void onCreate(Bundle savedInstanceState, Context c) {
        Log.e("eigc", "Eigc onCreate");
        ctx = c;
        IntentFilter intents = new IntentFilter();
        intents.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver instance is kept in a field so that onDestroy unregisters the same object.
        ctx.registerReceiver(rcv = new EigcReceiver(), intents);
    }

    public void onResume() {
        Log.e("eigc", "Eigc onResume");
        notifyEngine(CONNECT, 1);
    }

    public void onPause() {
        Log.e("eigc", "Eigc onPause");
        notifyEngine(DISCONNECT, 1);
    }

    public void onDestroy() {
        Log.e("eigc", "Eigc onDestroy");
        ctx.unregisterReceiver(rcv);
    }

    /**
     * Returns the first non-loopback IPv4 address found on any interface except usb0. Returns null
     * when there is no such address or the interface list can't be read.
     */
    public static String getIP() {
        try {
            // The flag is never set to true, so the check below only ever accepts IPv4 addresses.
            boolean ipv6 = false;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface itf = en.nextElement();
                if (itf.getName().equals("usb0")) // the usb0 interface is skipped
                    continue;
                for (Enumeration<InetAddress> enumIpAddr = itf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e("eigc", "Eigc getIP " + inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()) {
                        if ((inetAddress instanceof Inet4Address && !ipv6) ||
                            (inetAddress instanceof Inet6Address && ipv6)) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("eigc", e.toString());
        }
        return null;
    }

    public static String getPcapFilePath() {

        File root = Environment.getExternalStorageDirectory();
        // The stamp has one-second resolution, so two calls within the same second return the same
        // path.
        String date = (String)DateFormat.format("yyyy_MM_dd_kk_mm_ss", new Date());
        return root.getAbsolutePath() + "/eigc_" + date + ".pcap";
    }

    static native void notifyEngine(int nbr, int lvl);
}
