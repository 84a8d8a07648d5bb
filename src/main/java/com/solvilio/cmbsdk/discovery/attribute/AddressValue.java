/*
 * Holds a type-35 TLV whose data is an IP address in reversed byte order.
 */
package com.solvilio.cmbsdk.discovery.attribute;

import com.solvilio.cmbsdk.discovery2.IpAddressUtil;

import java.net.InetAddress;

/**
 * Address value
 */
public class AddressValue extends TlvValue
{
    /**
     * Constructor
     */
    public AddressValue()
    {
        super();
        this.type = 35;
    }

    /**
     * Get the address
     * @return Address
     */
    public InetAddress getAddress()
    {
        try
        {
            // Reverses a copy so data itself stays unchanged.
            final byte[] bytes = data.clone();
            IpAddressUtil.reverseBytes(bytes);

            return InetAddress.getByAddress(bytes);

        } catch (Exception e)
        {
            // Null data, or a length other than 4 or 16 bytes, returns null.
            return null;
        }
    }
}
