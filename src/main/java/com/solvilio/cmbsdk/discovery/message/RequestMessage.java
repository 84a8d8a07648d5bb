/*
 * Marks a discovery message with type code 2, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class RequestMessage extends Message {

    public RequestMessage() {
        type = 2;
    }
}
