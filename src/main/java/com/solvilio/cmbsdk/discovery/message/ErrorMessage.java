package com.solvilio.cmbsdk.discovery.message;

/**
 * Discovery message of type 11.
 */
public class ErrorMessage extends Message2 {
    
    public ErrorMessage() {
        type = 11;
    }
}
