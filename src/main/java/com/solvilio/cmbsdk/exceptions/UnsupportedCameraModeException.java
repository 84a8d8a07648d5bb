/*
 * Checked exception that carries only a message and is not a DataManException.
 */
package com.solvilio.cmbsdk.exceptions;

public class UnsupportedCameraModeException extends Exception {
    public UnsupportedCameraModeException(String msg) {
        super(msg);
    }
}
