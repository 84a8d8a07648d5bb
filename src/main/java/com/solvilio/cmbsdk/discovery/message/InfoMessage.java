/*
 * Marks a discovery message with type code 0, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class InfoMessage extends Message {

    public InfoMessage() {
        type = 0;
    }
}
