/*
 * Five connector states; this enum defines no transitions between them.
 */
package com.solvilio.cmbsdk.enums;

public enum SystemConnectorState {
    Closed, Opening, Open, Closing, OpenInKeyboardMode
}
