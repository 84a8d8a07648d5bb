package com.solvilio.cmbsdk.enums;

/**
 * Indicates the direction of a data transfer.
 */
public enum TransferDirection {
    /**
     * The data has been received from a DataMan reader.
     */
    Incoming,
    /**
     * The data will be send to a DataMan reader.
     */
    Outgoing
}
