package com.solvilio.cmbsdk.enums;

/**
 * Indicates the current state of the DataMan reader.<br>
 * <br>
 * Connecting and Disconnecting occur while a connection attempt or disconnect
 * attempt has been made but has not completed (or failed).
 */
public enum ConnectionState {
    /**
     * No reader connected or outgoing connection failed.
     */
    Disconnected, 
    /**
     * Connecting to a reader.
     */
    Connecting, 
    /**
     * Connected to a reader.
     */
    Connected, 
    /**
     * Disconnecting from a reader.
     */
    Disconnecting,
}
