/*
 * Message kinds with distinct integer codes from 0x01 to 0x07. messageTypeFromCode turns a
 * received code back into its constant, and getCode gives the code for a constant.
 */
package com.solvilio.cmbsdk.enums;

public enum SystemConnectorMessageType {
    CONNECTED(0x01), READ(0x02), DISCONNECTED(0x03), DISCONNECTED_WITH_ERROR(0x04), WRITE_ERROR(0x05), SECURITY_ERROR(
            0x06), NO_ACCESSORY_ERROR(0x07);

    private final int code;

    SystemConnectorMessageType(int code) {
        this.code = code;
    }

    /**
     * Compares the code with each constant in turn. For example, 0x04 returns
     * DISCONNECTED_WITH_ERROR, while 0x00 or 0x08 matches nothing and returns null, so callers
     * must handle null.
     */
    public static SystemConnectorMessageType messageTypeFromCode(int code) {
        if (code == CONNECTED.getCode()) {
            return CONNECTED;
        }

        if (code == READ.getCode()) {
            return READ;
        }

        if (code == DISCONNECTED.getCode()) {
            return DISCONNECTED;
        }

        if (code == DISCONNECTED_WITH_ERROR.getCode()) {
            return DISCONNECTED_WITH_ERROR;
        }

        if (code == WRITE_ERROR.getCode()) {
            return WRITE_ERROR;
        }

        if (code == SECURITY_ERROR.getCode()) {
            return SECURITY_ERROR;
        }

        if (code == NO_ACCESSORY_ERROR.getCode()) {
            return NO_ACCESSORY_ERROR;
        }

        return null;
    }

    public int getCode() {
        return code;
    }
}
