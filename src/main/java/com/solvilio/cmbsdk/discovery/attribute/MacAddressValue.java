package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Mac address value
 */
public class MacAddressValue extends TlvValue
{
    /**
     * Constructor
     */
    public MacAddressValue()
    {
        this(new byte[0]);
    }

    /**
     * Constructor
     * @param bytes Bytes
     */
    public MacAddressValue(byte[] bytes)
    {
        super();
        this.type = 33;
        this.data = bytes;
    }

    /**
     * Gets the bytes of the mac address
     * @return Bytes
     */
    public byte[] getBytes()
    {
        // Returns the stored array itself, so changes by the caller alter this value.
        return this.data;
    }

    /**
     * Gets the String representation of the mac address
     * @return Mac address string
     */
    public String getMacString()
    {
        // Six bytes give 17 characters, e.g. 00:1a:2b:3c:4d:5e; a byte 0xAB prints as ab; empty
        // data gives an empty string.
        final StringBuilder sb = new StringBuilder(18);

        if (this.data != null)
        {
            for (byte b : this.data)
            {
                if (sb.length() > 0)
                {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }
}
