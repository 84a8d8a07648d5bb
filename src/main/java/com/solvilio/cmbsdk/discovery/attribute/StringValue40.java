package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 40 string value
 */
public class StringValue40 extends TlvValue
{
    /**
     * Constructor
     */
    public StringValue40()
    {
        super();
        this.type = 40;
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
