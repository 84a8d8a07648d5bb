package com.solvilio.cmbsdk.enums;

/**
 * Defines the type of the result to be received.
 */
public enum ResultType {
    /**
     * Empty result.
     */
    NONE(0),
    /**
     * Simple String data.
     */
    READ_STRING(1),
    /**
     * Result in DMCC XML format.
     */
    READ_XML(2),
    /**
     * Result statistics in DMCC XML format.
     */
    XML_STATISTICS(4),
    /**
     * Image data.
     */
    IMAGE(8),
    /**
     * Image graphics.
     */
    IMAGE_GRAPHICS(16),
    /**
     * Training results.
     */
    TRAINING_RESULTS(32),
    /**
     * Code quality data.
     */
    CODE_QUALITY_DATA(64),
    /**
     * Raw XML content.
     */
    XML_CONTENT(128);

    /**
     * Every value is a distinct power of two, so several result types can be OR-ed into one mask,
     * for example 1|8 = 9 for string plus image.
     */
    private int value;

    private ResultType(int value) {
        this.value = value;
    }

    /**
     * Returns the numeric value of the ResultType.
     * 
     * @return the numeric value of the ResultType.
     */

    public int getValue() {
        return value;
    }

}
