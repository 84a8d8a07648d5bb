package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solvilio.cmbsdk.DeviceEvents;
import com.solvilio.cmbsdk.discovery.UsbDiscoverer;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.mxconnect.service.MXConnectService;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbManager;

import standin.ReaderStandIn;

/** The MX device: availability from USB and MX Connect's broadcasts, and a reader reached through the MX Connect service. */
@RunWith(RobolectricTestRunner.class)
public class MxReaderDeviceTest {
    private final DeviceEvents events = new DeviceEvents();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReaderStandIn reader = new ReaderStandIn();
    private ServiceController<MXConnectService> service;
    private ReaderDevice device;

    @Before
    public void setUp() {
        // The host's part: MX Connect's service answers a bind to its component.
        service = Robolectric.buildService(MXConnectService.class).create();
        ComponentName component = new ComponentName("com.solvilio.mxconnect", MXConnectService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service.get().onBind(null));
        service.get().setAttachedReader(reader);
        device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(events);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (device.getConnectionState() == ConnectionState.Connected) {
            device.disconnect();
            while (events.next(ConnectionState.class) != ConnectionState.Disconnected) { }
        }
        service.destroy();
        reader.close();
    }

    private static UsbDevice usbDevice(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void usbReadersAndAccessoriesMakeItAvailableAndBroadcastsReachTheListener() throws InterruptedException {
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // Another maker's vendor id, or a product id no reader has, is not a reader.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x1234, 0x8060), true);
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1447, 0x8050), true);
        usb.setAttachedUsbAccessory(new UsbAccessory("Other", "MX", "", "1", "", "1"));
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, device.getAvailability());
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 0x1447, 0x8062), true);
        assertEquals("[/dev/bus/usb/001/004]", UsbDiscoverer.getDataManDevices(app).keySet().toString());
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());
        usb.removeUsbDevice(UsbDiscoverer.getDataManDevices(app).get("/dev/bus/usb/001/004"));
        usb.setAttachedUsbAccessory(new UsbAccessory("Solvilio", "MX-1502", "", "1", "", "1"));
        assertEquals(1, UsbDiscoverer.getDataManAccessories(app).length);
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());

        assertTrue(device.startAvailabilityListening());
        for (String action : new String[] { "com.solvilio.mxconnect.action.MX_ATTACHED",
                "com.solvilio.mxconnect.action.MX_DETACHED", "com.solvilio.mxconnect.status.READER_AVAILABLE" }) {
            app.sendBroadcast(new Intent(action));
            assertEquals(ReaderDevice.Availability.AVAILABLE, events.next(ReaderDevice.Availability.class));
        }
        device.stopAvailabilityListening();
        app.sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_ATTACHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void connectsThroughTheServiceAndSwitchesAnMx1502sDirectLights() throws InterruptedException {
        reader.set("DEVICE.TYPE", "MX-1502");
        device.connect((readerDevice, error) -> events.add("connected " + error));
        assertEquals("connected null", events.next(String.class));
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        device.setLightsOn(true, (d, on, error) -> events.add("set " + on + " " + error));
        assertEquals("set true null", events.next(String.class));
        assertEquals("ON ON ON ON", reader.get("LIGHT.DIRECT"));
        device.isLightsOn((d, on, error) -> events.add("get " + on + " " + error));
        assertEquals("get true null", events.next(String.class));
        reader.setNextRead("mx");
        device.startScanning();
        assertEquals("mx", events.next(ReadResults.class).getResultAt(0).getReadString());
    }

    @Test
    public void readersBatteryLevelIsReportedToTheService() throws InterruptedException {
        reader.set("BATTERY.CHARGE", "42");
        device.connect(null);
        while (events.next(ConnectionState.class) != ConnectionState.Connected) { }
        for (long end = System.currentTimeMillis() + 10000; service.get().getBatteryPercentage() != 42; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void noReaderAttachedFailsTheConnection() throws InterruptedException {
        service.get().setAttachedReader(null);
        device.connect((readerDevice, error) -> events.add(error));
        assertTrue(events.next(Throwable.class) instanceof MXConnectException);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void droppedLinkDisconnects() throws InterruptedException {
        device.connect(null);
        while (events.next(ConnectionState.class) != ConnectionState.Connected) { }
        reader.close();
        while (events.next(ConnectionState.class) != ConnectionState.Disconnected) { }
    }
}
