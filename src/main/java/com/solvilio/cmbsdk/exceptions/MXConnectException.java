/*
 * DataManException subtype that carries a message from the caller and nothing else.
 */
package com.solvilio.cmbsdk.exceptions;

public class MXConnectException extends DataManException {
    public MXConnectException(String msg) {
        super(msg);
    }
}
