package com.solvilio.cmbsdk.enums;

/**
 * Defines how the bytes of a read string are turned into text.
 */
public enum ReadStringEncoding {
    /**
     * The encoding reported with the result, else one chosen from the symbology.
     */
    AUTO(null),
    /**
     * US-ASCII, with non-printable bytes shown as hex.
     */
    US_ASCII_SHOW_NON_PRINTABLE(null),
    US_ASCII("US-ASCII"),
    ISO_8859_1("ISO-8859-1"),
    UTF_8("UTF-8"),
    UTF_16("UTF-16"),
    SHIFT_JIS("Shift_JIS"),
    WINDOWS_1252("windows-1252");

    /**
     * Null only for AUTO and US_ASCII_SHOW_NON_PRINTABLE, which have no single Charset.
     */
    private final String charsetName;

    ReadStringEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * The Charset name of this encoding.
     */
    @Override
    public String toString() {
        // Without a charset name, the constant name is returned, so toString never gives null.
        return charsetName != null ? charsetName : name();
    }
}
