package com.solvilio.cmbsdk.enums;

/**
 * Defines the quality of the captured JPEG image.
 * 
 */
public enum ImageQuality {

    /**
     * 10 percent of the maximum quality
     */
    LOW(10),
    /**
     * 50 percent of the maximum quality
     */
    MEDIUM(50),
    /**
     * 90 percent of the maximum quality
     */
    HIGH(90);

    private int value;

    /**
     * The value is a JPEG quality percentage from 0 to 100, so HIGH passes 90.
     */
    private ImageQuality(int value) {
        this.value = value;
    }

    /**
     * Returns the numeric value representing the image quality.
     * 
     * @return the numeric value representing the image quality.
     */

    public int getValue() {
        return value;
    }
}
