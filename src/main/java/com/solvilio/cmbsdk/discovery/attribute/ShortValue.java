package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Short value
 */
public class ShortValue extends TlvValue
{
    /**
     * Constructor
     */
    public ShortValue()
    {
        super();
        this.type = 32;
    }

    /**
     * Constructor
     * @param value Integer value to create
     */
    public ShortValue(int value)
    {
        this();
        this.setValue(value);
    }

    /**
     * Sets the data based on integer value
     * @param value Integer value
     */
    public void setValue(int value)
    {
        // Stored big-endian, e.g. 300 becomes {1, 44} and reads back as 300.
        this.data = new byte[2];
        this.data[0] = (byte) (value / 256);
        this.data[1] = (byte) (value % 256);
    }

    /**
     * Gets the integer value
     * @return Integer value
     */
    public int getValue()
    {
        // Needs at least two data bytes and returns 0 to 65535.
        return ((this.data[0] & 0xff) << 8) | (this.data[1] & 0xff);
    }
}
