/*
 * Represents a reader reached over Bluetooth, identified by its device address. It connects
 * through a DataManSystem created for that device, with a timeout of 30000, and subscribes to XML
 * read results. The device counts as available only when an adapter exists and the remote device
 * is bonded. While listening, bond-state broadcasts notify readerDeviceListener so it can query
 * availability again. The context is held weakly, so once it has been collected, registering and
 * unregistering do nothing.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

public class BluetoothReaderDevice extends ReaderDevice {
    private final String address;
    private final WeakReference<Context> contextRef;
    /**
     * The receiver does not check which device changed, so a bond change on any device triggers
     * the callback.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (readerDeviceListener != null
                    && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                readerDeviceListener.onAvailabilityChanged(BluetoothReaderDevice.this);
            }
        }
    };

    /**
     * Only the address is kept; getAvailability looks the device up again from it each time.
     */
    BluetoothReaderDevice(Context context, BluetoothDevice device) {
        contextRef = new WeakReference<>(context);
        address = device.getAddress();
        DataManSystem system = DataManSystem.createDataManSystemOverBluetooth(device);
        // This timeout applies to the system before it is attached, so every connection through
        // this device uses it.
        system.setTimeout(30000);
        attachSystemWithResults(system, EnumSet.of(ResultType.READ_XML));
    }

    @Override
    protected void openConnection() {
        dataManSystem.connect();
    }

    @Override
    public Availability getAvailability() {
        // getDefaultAdapter returns null when the hardware has no Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return Availability.UNAVAILABLE;
        } else {
            // An invalid address makes getRemoteDevice throw; that case, and any state other than
            // bonded, including one still bonding, gives UNAVAILABLE.
            try {
                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return Availability.AVAILABLE;
                }
            } catch (Exception ignored) {
            }
            return Availability.UNAVAILABLE;
        }
    }

    public String getBluetoothDeviceAddress() {
        return address;
    }

    @Override
    public boolean startAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                context.registerReceiver(bondStateReceiver,
                        new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            }
            // True is returned even when the context is gone and nothing was registered.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                // unregisterReceiver throws if the receiver is not registered; the exception is
                // swallowed, so a second stop call is harmless.
                context.unregisterReceiver(bondStateReceiver);
            }
        } catch (Exception ignored) {

        }
    }
}
