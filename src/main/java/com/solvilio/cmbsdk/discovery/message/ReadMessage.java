/*
 * Marks a discovery message with type code 9, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class ReadMessage extends Message {

    public ReadMessage() {
        type = 9;
    }
}
