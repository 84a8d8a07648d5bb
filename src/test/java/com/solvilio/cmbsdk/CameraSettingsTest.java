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
import java.util.concurrent.LinkedBlockingQueue;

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
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Activity activity;
    private ReaderDevice device;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the fifth argument is the licence key, which the decoder stand-in refuses
        device = ReaderDevice.getPhoneCameraDevice(activity, 0, 0, null, "licence-key");
    }

    @After
    public void tearDown() throws InterruptedException {
        if (device.getConnectionState() == ConnectionState.Connected) {
            device.disconnect();
            for (long end = System.currentTimeMillis() + 5000; device.getConnectionState() != ConnectionState.Disconnected
                    && System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Takes the first event of the given type, running the main looper meanwhile (10 s at most). */
    private <T> T next(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object event : events) {
                if (type.isInstance(event) && events.remove(event)) return type.cast(event);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " among " + events);
    }

    /** Robolectric's package manager grants the app what its manifest requests; this takes CAMERA out. */
    private void revokeCameraPermission() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(permission -> !Manifest.permission.CAMERA.equals(permission)).toArray(String[]::new);
    }

    private void connect() throws InterruptedException {
        device.connect((readerDevice, error) -> events.add(error == null ? "connected" : error));
        assertEquals("connected", next(String.class));
    }

    /** Sends a command through the DataManSystem; returns "status payload", or the error's class name. */
    private String send(String command) throws Exception {
        device.getDataManSystem().sendCommand(command, (system, response) -> events.add(response.getError() != null
                ? response.getError().getClass().getSimpleName() : response.getStatus() + " " + response.getPayLoad()));
        return next(String.class);
    }

    @Test
    public void connectsWithCameraPermissionAndLogsTheRefusedLicence() throws Exception {
        connect();
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REG_INFO")) {
            refused |= item.msg.endsWith("registration status: Invalid Key");
        }
        assertTrue(refused);
        // the connect itself switched on the DMCC response ids and headers
        assertEquals("NO_ERROR 1", send("GET COM.DMCC-HEADER"));
        assertEquals("NO_ERROR MX-Mobile", send("GET DEVICE.TYPE"));
    }

    @Test
    public void withoutCameraPermissionTheConnectFails() throws InterruptedException {
        revokeCameraPermission();
        device.connect((readerDevice, error) -> events.add(String.valueOf(error)));
        assertTrue(next(String.class).startsWith(CameraPermissionException.class.getName()));
    }

    @Test
    public void symbologySwitchedOffReadsBackOff() throws Exception {
        connect();
        ReaderDevice.OnSymbologyListener listener = (readerDevice, symbology, enabled, error) -> {
            assertNull(error);
            events.add(symbology + " " + enabled);
        };
        device.isSymbologyEnabled(Symbology.QR, listener);
        assertEquals("QR true", next(String.class));
        device.setSymbologyEnabled(Symbology.QR, false, listener);
        assertEquals("QR false", next(String.class));
        device.isSymbologyEnabled(Symbology.QR, listener);
        assertEquals("QR false", next(String.class));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        device.getDeviceBatteryLevel((readerDevice, level, error) -> events.add("battery " + level + " " + error));
        assertEquals("battery 90 null", next(String.class));
    }

    @Test
    public void unknownKeysAndBadValuesGiveTheirErrorCodes() throws Exception {
        connect();
        assertEquals("InvalidCommandException", send("GET NO.SUCH-KEY"));
        assertEquals("InvalidCommandException", send("SET DEVICE.TYPE X"));
        assertEquals("InvalidParameterException", send("SET DECODER.EFFORT 9"));
        assertEquals("NO_ERROR ", send("SET MULTICODE.NUMBER-OF-CODES 2"));
        assertEquals("ParameterRejectedException", send("SET MULTICODE.MAX-NUMBER-OF-CODES 1 3"));
    }

    @Test
    public void savedSettingsLoadBackAndDefaultsClearThem() throws Exception {
        connect();
        send("SET DECODER.EFFORT 4");
        send("CONFIG.SAVE");
        send("SET DECODER.EFFORT 1");
        device.loadCameraConfig();
        assertEquals("NO_ERROR 4", send("GET DECODER.EFFORT"));
        send("CONFIG.DEFAULT");
        device.loadCameraConfig();
        assertEquals("NO_ERROR 2", send("GET DECODER.EFFORT"));
        // CONFIG.DEFAULT keeps the communication settings that the connect made; DEVICE.DEFAULT resets them too
        assertEquals("NO_ERROR 1", send("GET COM.DMCC-HEADER"));
        send("DEVICE.DEFAULT");
        assertEquals("NO_ERROR 0", send("GET COM.DMCC-HEADER"));
    }
}
