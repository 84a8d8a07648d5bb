/*
 * Marks a discovery message with type code 3, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class StatusMessage extends Message {
    
    public StatusMessage() {
        type = 3;
    }
}
