package com.solvilio.cmbsdk.enums;

/**
 * Specifies the format of the received image.
 * 
 */
public enum ImageFormat {

    /**
     * Bitmap format
     */
    BITMAP(0),
    /**
     * JPEG format
     */
    JPEG(1);

    private int value;

    /**
     * The numeric value is kept separately, so reordering the constants does not change it.
     */
    private ImageFormat(int value) {
        this.value = value;
    }

    /**
     * Returns the numeric value of the ImageFormat.
     * 
     * @return the numeric value of the ImageFormat.
     */

    public int getValue() {
        return value;
    }
}
