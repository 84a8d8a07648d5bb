package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;

/**
 * Defaults of a new ReaderDevice.
 */
final class ReaderDeviceDefaults {
    static final ReadStringEncoding READ_STRING_ENCODING = ReadResultsParser.DEFAULT_ENCODING;
}
