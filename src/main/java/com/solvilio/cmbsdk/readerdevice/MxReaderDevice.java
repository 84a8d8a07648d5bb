/*
 * Reader device for MX hardware attached over USB. It builds an MX-specific DataManSystem, reports
 * availability from USB device and accessory discovery, and turns attach, detach and
 * reader-available broadcasts into availability callbacks. Light commands switch from the
 * inherited internal-light form to a four-light direct form once the reported device type is one
 * of two listed models.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.discovery.UsbDiscoverer;

import java.util.HashMap;

/**
 * Reader device wrapper for MX devices.
 */

class MxReaderDevice extends ReaderDevice {
    /**
     * Holds the application context of the one passed in; it is used later for USB discovery and
     * for registering and unregistering the receiver.
     */
    private Context appContext;
    /**
     * The intent's contents are not read: any registered action only prompts the listener, which
     * can call getAvailability for the new state.
     */
    private BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (readerDeviceListener != null) {
                readerDeviceListener.onAvailabilityChanged(MxReaderDevice.this);
            }
        }
    };

    MxReaderDevice(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        DataManSystem dataManSystem = DataManSystem.createDataManSystemForMXDevice(appContext);
        attachSystem(dataManSystem);
    }

    /**
     * deviceType is filled only after connecting, from the GET DEVICE.TYPE reply, so until then
     * this is false and the internal-light commands are used.
     */
    private boolean hasDirectLights() {
        return "MX-1500".equals(deviceType) || "MX-1502".equals(deviceType);
    }

    @Override
    protected void openConnection() {
        dataManSystem.connect();
    }

    @Override
    protected LightCommand createLightCommand() {
        if (hasDirectLights()) return new LightCommand() {
            @Override
            public String setAll(boolean on) {
                // All four direct lights switch together; per-light set returns null here, and
                // isOn is true only when the reply is exactly four ONs.
                return "SET LIGHT.DIRECT " + (on ? "ON ON ON ON" : "OFF OFF OFF OFF");
            }

            @Override
            public String set(boolean[] newState) {
                return null;
            }

            @Override
            public String get() {
                return "GET LIGHT.DIRECT";
            }

            @Override
            public boolean isOn(DmccResponse response) {
                return "ON ON ON ON".equals(response.getPayLoad());
            }
        }; else return super.createLightCommand();
    }

    @Override
    public Availability getAvailability() {
        HashMap<String, UsbDevice> usbDevs = UsbDiscoverer.getDataManDevices(appContext);
        UsbAccessory[] accessories = UsbDiscoverer.getDataManAccessories(appContext);
        // A null from either discovery call is reported as UNKNOWN rather than UNAVAILABLE;
        // otherwise one device or one accessory is enough for AVAILABLE.
        if (usbDevs == null || accessories == null) return Availability.UNKNOWN;
        return (usbDevs.size() > 0 || accessories.length > 0)
                ? Availability.AVAILABLE
                : Availability.UNAVAILABLE;
    }
    @Override
    public boolean startAvailabilityListening() {
        try {
            // The same receiver is registered once per action, and a failure at any step returns
            // false.
            appContext.registerReceiver(availabilityReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_ATTACHED"));
            appContext.registerReceiver(availabilityReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_DETACHED"));
            appContext.registerReceiver(availabilityReceiver, new IntentFilter("com.solvilio.mxconnect.status.READER_AVAILABLE"));
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
    @Override
    public void stopAvailabilityListening() {
        try {
            // One unregister removes the receiver for all three filters; the exception thrown when
            // it was never registered is swallowed.
            appContext.unregisterReceiver(availabilityReceiver);
        } catch (Exception ignoreIfNotStartedListening) {}
    }
}
