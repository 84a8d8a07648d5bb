/*
 * Marks a discovery message with type code 8, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class ChangeMessage extends Message {

    public ChangeMessage() {
        type = 8;
    }
}
