package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 34 string value
 */
public class StringValue34 extends TlvValue
{
    /**
     * Constructor
     */
    public StringValue34()
    {
        super();
        this.type = 34;
    }

    /**
     * Gets the value as a String
     * @return String
     */
    public String getString()
    {
        try
        {
            // Malformed UTF-8 becomes replacement characters; null data throws here and yields
            // null.
            return new String(data, "UTF-8");

        } catch (Exception e)
        {
            return null;
        }
    }
}
