/*
 * Marks a discovery message with type code 11, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class ErrorMessage extends Message {
    
    public ErrorMessage() {
        type = 11;
    }
}
