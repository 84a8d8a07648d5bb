/*
 * Checked exception with a message; the base type for the operation, login and connect exceptions.
 */
package com.solvilio.cmbsdk.exceptions;

public class DataManException extends Exception {
    public DataManException(String msg) {
        super(msg);
    }
}
