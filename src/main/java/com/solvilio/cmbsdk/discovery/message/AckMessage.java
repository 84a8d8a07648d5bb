/*
 * Marks a discovery message with type code 10, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class AckMessage extends Message {

    public AckMessage() {
        type = 10;
    }
}
