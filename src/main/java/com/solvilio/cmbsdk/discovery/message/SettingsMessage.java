package com.solvilio.cmbsdk.discovery.message;

/**
 * Discovery message of type 6.
 */
public class SettingsMessage extends Message2 {

    public SettingsMessage(){
        this.type = 6;
    }
}
