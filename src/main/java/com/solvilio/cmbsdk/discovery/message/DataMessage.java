/*
 * Type 7 message that always starts with a MAC address attribute; the no-argument constructor used
 * by Message.parse puts in an empty one.
 */
package com.solvilio.cmbsdk.discovery.message;

import com.solvilio.cmbsdk.discovery.attribute.MacAddressValue;

public class DataMessage extends Message {

    DataMessage() {
        this(new byte[0]);
    }

    public DataMessage(byte[] macAddress) {
        this.type = 7;
        attributes.add(new MacAddressValue(macAddress));
    }
}
