/*
 * Tests EthernetDiscoverer against a DiscoveryResponder that answers discovery requests. The
 * responder is given cmbd0's broadcast address and cmbd1's address. Each detected NamerDevice is
 * added to a list, and tests wait for an exact count while pumping the main looper. Discoverers
 * are built either from the Wi-Fi connection info or from a named interface, and teardown stops
 * the discoverer before closing the responder.
 */
package com.solvilio.cmbsdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solvilio.cmbsdk.discovery.message.DiscoveryResponder;
import com.solvilio.cmbsdk.discovery2.NamerDevice;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Runs inside the network namespace made by .ci/bin/java: the reader answers on cmbd1, the phone is on cmbd0. */
@RunWith(RobolectricTestRunner.class)
public class EthernetDiscovererTest {

    /**
     * Filled by the discoverer's callback. awaitDevices checks its exact size, so an extra or
     * repeated report fails the test.
     */
    private final List<NamerDevice> detected = new ArrayList<>();
    private DiscoveryResponder responder;
    private EthernetDiscoverer discoverer;

    /**
     * Only IPv4 addresses have a broadcast address in java.net, so the first address with a
     * non-null broadcast is the interface's IPv4 entry.
     */
    private static InterfaceAddress ipv4(String name) throws Exception {
        for (InterfaceAddress a : NetworkInterface.getByName(name).getInterfaceAddresses()) {
            if (a.getBroadcast() != null) return a;
        }
        throw new AssertionError("no IPv4 address on " + name);
    }

    @Before
    public void startResponder() throws Exception {
        // Created before each test; tests add devices to it before starting discovery.
        responder = new DiscoveryResponder(ipv4("cmbd0").getBroadcast(), ipv4("cmbd1").getAddress());
    }

    @After
    public void stop() {
        // Null-checked because a test may fail before assigning a discoverer.
        if (discoverer != null) discoverer.stopDeviceDiscovery();
        responder.close();
    }

    private void awaitDevices(int count) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, pumping the looper each round so detections
        // queued there reach the list.
        for (int i = 0; i < 500 && detected.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exact equality: finishing early with too few devices, or getting more than expected,
        // fails.
        assertEquals(count, detected.size());
    }

    @Test
    public void wifiDiscovererFindsReaderAgainOnResendUntilStopped() throws Exception {
        responder.addDevice("reader", 0x0500);
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(ipv4("cmbd0").getAddress());  // ends in .0
        // The Wi-Fi discoverer takes its interface from the connection info, so the shadow
        // WifiManager is given cmbd0's address.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        discoverer = EthernetDiscoverer.wifiInterfaceDiscoverer(context, detected::add);
        discoverer.startDeviceDiscovery();
        awaitDevices(1);
        assertEquals("CogNamerDevice [mName=reader, mIpAddress=" + ipv4("cmbd1").getAddress() + "]", detected.get(0).toString());
        // The reported port is the value the responder was given for this device.
        assertEquals(0x0500, detected.get(0).getPort());

        discoverer.sendIdentifier();
        // A resent identifier draws a second reply, and the same reader is reported again.
        awaitDevices(2);
        discoverer.stopDeviceDiscovery();
        discoverer.sendIdentifier();
        // After stopDeviceDiscovery, sendIdentifier sends nothing; the pause gives a stray request
        // time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(2, responder.requests());
    }

    @Test
    public void replyLackingAFilterBitIsNotReported() throws Exception {
        responder.addDevice("other", 0x0100);  // answers first, with one of the two default filter bits
        responder.addDevice("reader", 0x8502);  // top bit set: read back unsigned
        // Built from the cmbd0 interface directly, with null as its second argument.
        discoverer = new EthernetDiscoverer(NetworkInterface.getByName("cmbd0"), null, detected::add);
        discoverer.setLogger(new Logger() {  // before the start, as a caller may
            public void setEnabled(boolean isEnabled) {}
            public boolean isEnabled() { return true; }
            public void log(String tag, String str, Exception e) {}
            public void log(String tag, String str) {}
            public int getNextUniqueSessionId() { return 0; }
            public void logTraffic(int sessionId, boolean outgoing, byte[] buffer, int offset, int count) {}
        });
        discoverer.startDeviceDiscovery();
        awaitDevices(1);
        assertTrue(detected.get(0).toString().contains("mName=reader"));
        // Port 0x8502 has its top bit set, and it must come back as a positive value.
        assertEquals(0x8502, detected.get(0).getPort());
    }
}
