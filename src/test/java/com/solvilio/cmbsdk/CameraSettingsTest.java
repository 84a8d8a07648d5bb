/*
 * Builds a phone-camera ReaderDevice with no container and a licence key, connects it, and
 * exchanges DMCC commands through DeviceEvents.send. send returns "status payload", or the error's
 * simple class name. The connect callback queues "connected" or the error itself, so a failed
 * connect makes next(String.class) time out with the queued events in its message. tearDown
 * disconnects with a loop bounded at five seconds that keeps running the main looper, so callbacks
 * posted there can reach Disconnected.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The phone camera as a reader: connect, the DMCC commands CameraConnector answers itself, saved settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty queue.
     */
    private final DeviceEvents events = new DeviceEvents();
    private Activity activity;
    private ReaderDevice device;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the device is made
        // from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the fifth argument is the licence key, which the decoder stand-in refuses
        device = ReaderDevice.getPhoneCameraDevice(activity, 0, 0, null, "licence-key");
    }

    @After
    public void tearDown() throws InterruptedException {
        if (device.getConnectionState() == ConnectionState.Connected) {
            device.disconnect();
            // The loop ends at Disconnected or after five seconds, and does not fail if the state
            // never arrives.
            for (long end = System.currentTimeMillis() + 5000; device.getConnectionState() != ConnectionState.Disconnected
                    && System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Robolectric's package manager grants the app what its manifest requests; this takes CAMERA out. */
    private void revokeCameraPermission() {
        // The mutable package info is edited in place, so the filtered permission list is what the
        // package manager reports afterwards.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Only CAMERA is removed; any other requested permissions stay.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(permission -> !Manifest.permission.CAMERA.equals(permission)).toArray(String[]::new);
    }

    private void connect() throws InterruptedException {
        // On failure the error object itself is queued, so the String wait below times out and
        // lists it.
        device.connect((readerDevice, error) -> events.add(error == null ? "connected" : error));
        assertEquals("connected", events.next(String.class));
    }

    @Test
    public void connectsWithCameraPermissionAndLogsTheRefusedLicence() throws Exception {
        connect();
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        boolean refused = false;
        // |= makes any REG_INFO entry with that ending count, wherever it appears in the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REG_INFO")) {
            refused |= item.msg.endsWith("registration status: Invalid Key");
        }
        assertTrue(refused);
        // the connect itself switched on the DMCC response ids and headers
        assertEquals("NO_ERROR 1", events.send(device, "GET COM.DMCC-HEADER"));
        assertEquals("NO_ERROR MX-Mobile", events.send(device, "GET DEVICE.TYPE"));
    }

    @Test
    public void withoutCameraPermissionTheConnectFails() throws InterruptedException {
        revokeCameraPermission();
        // String.valueOf gives the throwable's class name followed by its message, so startsWith
        // checks the exception type.
        device.connect((readerDevice, error) -> events.add(String.valueOf(error)));
        assertTrue(events.next(String.class).startsWith(CameraPermissionException.class.getName()));
    }

    @Test
    public void symbologySwitchedOffReadsBackOffAndBatteryLevelIsRead() throws Exception {
        connect();
        // One listener serves all three calls; assertNull inside it fails the test for any call
        // that reports an error.
        ReaderDevice.OnSymbologyListener listener = (readerDevice, symbology, enabled, error) -> {
            assertNull(error);
            events.add(symbology + " " + enabled);
        };
        // QR reads back as enabled before anything has switched it.
        device.isSymbologyEnabled(Symbology.QR, listener);
        assertEquals("QR true", events.next(String.class));
        device.setSymbologyEnabled(Symbology.QR, false, listener);
        assertEquals("QR false", events.next(String.class));
        device.isSymbologyEnabled(Symbology.QR, listener);
        assertEquals("QR false", events.next(String.class));
        // The battery percentage is level over scale: 45 * 100 / 50 = 90.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        device.getDeviceBatteryLevel((readerDevice, level, error) -> events.add("battery " + level + " " + error));
        assertEquals("battery 90 null", events.next(String.class));
    }

    @Test
    public void unknownKeysAndBadValuesGiveTheirErrorCodes() throws Exception {
        connect();
        // A key that does not exist and a key that cannot be set give InvalidCommandException.
        assertEquals("InvalidCommandException", events.send(device, "GET NO.SUCH-KEY"));
        assertEquals("InvalidCommandException", events.send(device, "SET DEVICE.TYPE X"));
        // Values out of range, non-numeric arguments and an unbalanced quote give
        // InvalidParameterException.
        assertEquals("InvalidParameterException", events.send(device, "SET DECODER.EFFORT 9"));
        assertEquals("InvalidParameterException", events.send(device, "BEEP loud twice"));
        assertEquals("InvalidParameterException", events.send(device, "SET DEVICE.NAME \""));
        assertEquals("NO_ERROR ", events.send(device, "SET MULTICODE.NUMBER-OF-CODES 2"));
        // A well-formed value that is refused gives ParameterRejectedException, not
        // InvalidParameterException.
        assertEquals("ParameterRejectedException", events.send(device, "SET MULTICODE.MAX-NUMBER-OF-CODES 1 3"));
    }

    @Test
    public void savedSettingsLoadBackAndDefaultsClearThem() throws Exception {
        connect();
        events.send(device, "SET DECODER.EFFORT 4");
        events.send(device, "SET MULTICODE.NUMBER-OF-CODES 4");
        events.send(device, "SET MULTICODE.MAX-NUMBER-OF-CODES 1 2");
        // CONFIG.SAVE stores effort 4; the later SET changes only the live value, so the load
        // brings 4 back.
        events.send(device, "CONFIG.SAVE");
        events.send(device, "SET DECODER.EFFORT 1");
        device.loadCameraConfig();
        assertEquals("NO_ERROR 4", events.send(device, "GET DECODER.EFFORT"));
        // After CONFIG.DEFAULT the load gives the defaults: effort 2 and one code.
        events.send(device, "CONFIG.DEFAULT");
        device.loadCameraConfig();
        assertEquals("NO_ERROR 2", events.send(device, "GET DECODER.EFFORT"));
        assertEquals("NO_ERROR 1", events.send(device, "GET MULTICODE.NUMBER-OF-CODES"));
        // CONFIG.DEFAULT keeps the communication settings that the connect made; DEVICE.DEFAULT resets them too
        assertEquals("NO_ERROR 1", events.send(device, "GET COM.DMCC-HEADER"));
        // DEVICE.DEFAULT also resets the DMCC header that connect switched on.
        events.send(device, "DEVICE.DEFAULT");
        assertEquals("NO_ERROR 0", events.send(device, "GET COM.DMCC-HEADER"));
    }
}
