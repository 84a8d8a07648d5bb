package com.solvilio.cmbsdk;

/**
 * Header response flag after ';': '1' is Send, '0' is DoNotSend.
 */
enum ResponseMode {
    Unknown,
    DoNotSend,
    Send
}
