package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Discovers readers attached over USB.
 */
public class UsbDiscoverer {

    /**
     * Every product type is included, so the lookup in getDataManDevices only rejects unknown
     * product IDs.
     */
    private static final EnumSet<DataManProductType> supportedTypes = EnumSet.allOf(DataManProductType.class);

    private static String manufacturer = "Solvilio";

    /**
     * Returns the attached USB accessories whose manufacturer matches the readers' manufacturer.
     * 
     * @param context
     *            the Android application context.
     * @return the matching USB accessories.
     */
    public static UsbAccessory[] getDataManAccessories(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager.getAccessoryList();

        ArrayList<UsbAccessory> dataManAccessories = new ArrayList<UsbAccessory>();

        if (accessories != null) {
            for (UsbAccessory accessory : accessories) {
                // The comparison is exact and case-sensitive, and an accessory with a null
                // manufacturer is never matched.
                if (manufacturer.equals(accessory.getManufacturer())) {
                    dataManAccessories.add(accessory);
                }
            }
        }

        // The result is never null; it is an empty array when no accessories are attached.
        return dataManAccessories.toArray(new UsbAccessory[dataManAccessories.size()]);
    }

    /**
     * Returns the list of block readers discovered by the Android USB host API.
     * 
     * @param context
     *            the Android application context.
     * @return the list of block readers discovered by the Android USB host API.
     */
    public static HashMap<String, UsbDevice> getDataManDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();

        HashMap<String, UsbDevice> dataManDevices = new HashMap<String, UsbDevice>();
        for (Map.Entry<String, UsbDevice> device : devices.entrySet()) {
            // A device passes only if its vendor ID matches and its product ID is one listed in
            // DataManProductType.
            if (device.getValue().getVendorId() == 0x1447
                    && supportedTypes.contains(DataManProductType.fromProductId(device.getValue().getProductId()))) {
                dataManDevices.put(device.getKey(), device.getValue());
            }
        }

        return dataManDevices;
    }

}
