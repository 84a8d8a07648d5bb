/*
 * Checked exception that carries only a message from the caller.
 */
package com.solvilio.cmbsdk.exceptions;

public class CameraPermissionException extends Exception {
    public CameraPermissionException(String message) {
        super(message);
    }
}
