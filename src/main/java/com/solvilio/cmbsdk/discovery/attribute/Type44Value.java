/*
 * Marks a type-44 TLV record; its data is kept unparsed as raw bytes.
 */
package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 44 value
 */
public class Type44Value extends TlvValue
{
    /**
     * Constructor
     */
    public Type44Value()
    {
        super();
        this.type = 44;
    }
}
