/*
 * Marks a discovery message with type code 1, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class SearchMessage extends Message {


    SearchMessage() {
        type = 1;
    }
}
