/*
 * Marks a discovery message with type code 5, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class ConfigMessage extends Message {
    
    public ConfigMessage() {
        type = 5;
    }
}
