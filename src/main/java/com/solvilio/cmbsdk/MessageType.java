package com.solvilio.cmbsdk;

/**
 * Message kinds: '>' marks a command, '[' a response; Unknown otherwise.
 */
enum MessageType {
    Unknown,
    Command,
    Response
}
