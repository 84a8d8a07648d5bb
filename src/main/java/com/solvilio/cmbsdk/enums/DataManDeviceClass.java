package com.solvilio.cmbsdk.enums;

/**
 * Classifies devices.
 */
public enum DataManDeviceClass {
    /**
     * MX device
     */
    MX, 
    /**
     * Network device
     */
    Network, 
    /**
     * Phone camera
     */
    PhoneCamera, 
    /**
     * Bluetooth device
     */
    Bluetooth
}
