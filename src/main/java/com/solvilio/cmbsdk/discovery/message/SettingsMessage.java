/*
 * Marks a discovery message with type code 6, which Message.parse maps back to this class.
 */
package com.solvilio.cmbsdk.discovery.message;

public class SettingsMessage extends Message {

    public SettingsMessage(){
        this.type = 6;
    }
}
