/*
 * DataManException whose message is always the fixed text "Login has failed".
 */
package com.solvilio.cmbsdk.exceptions;

public class LoginFailedException extends DataManException {
    public LoginFailedException() {
        super("Login has failed");
    }
}
