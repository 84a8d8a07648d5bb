package com.solvilio.cmbsdk.discovery.message;

/**
 * Discovery message of type 5.
 */
public class ConfigMessage extends Message2 {
    
    public ConfigMessage() {
        type = 5;
    }
}
