/*
 * Marks a discovery message with type code 4, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class ResponseMessage extends Message {

    ResponseMessage() {
        type = 4;
    }
}
