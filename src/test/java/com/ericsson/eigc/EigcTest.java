/*
 * Checks EigcActivity, Eigc and EigcReceiver under Robolectric, with notifyEngine replaced by a
 * shadow that records each call as "nbr,lvl". The activity registers one connectivity receiver on
 * create, sends two engine calls over its lifecycle, and unregisters the receiver by destroy.
 * Connectivity broadcasts turn into engine calls only for some network states. The static helpers
 * getIP and getPcapFilePath are checked against the machine's interfaces and external storage.
 */
package com.ericsson.eigc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.DateFormat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EigcTest.ShadowEigcActivity.class)
public class EigcTest {

    /** Records what would reach the native engine, which is not built here. */
    @Implements(EigcActivity.class)
    public static class ShadowEigcActivity {
        /**
         * Static because the shadowed method is static; the list is shared by all tests and
         * cleared before each one.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static void notifyEngine(int nbr, int lvl) {
            calls.add(nbr + "," + lvl);
        }
    }

    private Application app;

    @Before
    public void clearCalls() {
        ShadowEigcActivity.calls.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Keeps only the EigcReceiver registrations so the counts ignore any other receivers.
     */
    private List<ShadowApplication.Wrapper> eigcReceivers() {
        final List<ShadowApplication.Wrapper> receivers = new ArrayList<ShadowApplication.Wrapper>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof EigcReceiver) {
                receivers.add(wrapper);
            }
        }
        return receivers;
    }

    @Test
    public void lifecycleReachesTheEngine() {
        final ActivityController<Eigc> game = Robolectric.buildActivity(Eigc.class).create();
        assertEquals(1, eigcReceivers().size());
        assertTrue(eigcReceivers().get(0).intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver is registered on the application's base context rather than on the
        // activity.
        assertSame(app.getBaseContext(), eigcReceivers().get(0).context);

        game.start().resume().pause().stop().destroy();
        // Across the whole lifecycle the engine gets exactly two calls, in this order.
        assertEquals(Arrays.asList("1,1", "2,1"), ShadowEigcActivity.calls);
        assertEquals(0, eigcReceivers().size());
    }

    private static void receive(NetworkInfo info, boolean noConnectivity, boolean failover) {
        final Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity)
                .putExtra(ConnectivityManager.EXTRA_IS_FAILOVER, failover);
        // The receiver is called directly rather than through a broadcast, so each call runs
        // synchronously.
        new EigcReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        final NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // The detailed state follows the coarse one, and the network is marked available.
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    @Test
    public void connectivityChangesReachTheEngine() {
        receive(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED), true, false);
        receive(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED), false, true);
        receive(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED), false, false);
        // A WiFi connection flagged with no connectivity gives 2,0; a connected mobile failover
        // and a plain WiFi connection each give 1,0.
        assertEquals(Arrays.asList("2,0", "1,0", "1,0"), ShadowEigcActivity.calls);

        receive(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED), false, true);
        receive(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED), false, false);
        receive(null, false, false);
        // A WiFi failover, a disconnected mobile network and a missing network info add no call.
        assertEquals(3, ShadowEigcActivity.calls.size());
    }

    @Test
    public void ipIsANonLoopbackIPv4AddressOfThisMachine() throws Exception {
        final String ip = EigcActivity.getIP();
        // With no suitable address getIP returns null and the test checks nothing; otherwise the
        // address must be IPv4, not loopback and not on usb0.
        if (ip != null) {
            final InetAddress address = InetAddress.getByName(ip);
            assertTrue(address instanceof Inet4Address);
            assertFalse(address.isLoopbackAddress());
            assertNotEquals("usb0", NetworkInterface.getByInetAddress(address).getName());
        }
    }

    @Test
    public void pcapFilePathIsDatedInExternalStorage() {
        final String path = EigcActivity.getPcapFilePath();
        final String prefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eigc_"
                + DateFormat.format("yyyy_MM_dd", new Date());
        assertTrue(path, path.startsWith(prefix));
        // The rest of the name must be three underscore-led two-digit groups ending in .pcap.
        assertTrue(path, path.substring(prefix.length()).matches("_\\d\\d_\\d\\d_\\d\\d\\.pcap"));
    }
}
