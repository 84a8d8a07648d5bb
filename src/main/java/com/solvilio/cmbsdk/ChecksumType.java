/*
 * Checksum modes selected by the DMCC header digit, 0 or 1.
 */
package com.solvilio.cmbsdk;

enum ChecksumType {
    NoChecksum,
    XorAtFooter
}
