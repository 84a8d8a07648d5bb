package com.solvilio.cmbsdk.enums;

/**
 * Defines the resolution of the received image.
 * <br>
 * <br>
 * Each subsequent enum value selects a smaller image than the previous one,
 * starting with the full image.
 */
public enum ImageSize {

    /**
     * Each step down keeps a quarter of the pixels of the previous size, so the values 0 to 3 are
     * exponents of 4.
     */
    FULL(0), 
    QUARTER(1), 
    SIXTEENTH(2), 
    SIXTYFOURTH(3);
    
    private int value;
    
    private ImageSize(int value) {
        this.value = value;
    }
    
    /**
     * Returns the numeric value of the ImageSize.
     * 
     * @return the numeric value of the ImageSize.
     */
    
    public int getValue() { return value; }
}
