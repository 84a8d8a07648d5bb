package com.solvilio.cmbsdk.exceptions;

/**
 * Thrown when attempting an operation that requires an accessory device connection, but
 * no device is connected.
 */
public class NoAccessoryDeviceException extends Exception {

    /**
     * The no-argument form reports a fixed ENODEV write-failure message instead of caller text.
     */
    public NoAccessoryDeviceException() {
        super("write failed: ENODEV (No such device)");
    }

    public NoAccessoryDeviceException(String msg) {
        super(msg);
    }

    public NoAccessoryDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
