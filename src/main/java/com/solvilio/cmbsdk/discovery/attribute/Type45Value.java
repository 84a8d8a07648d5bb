/*
 * Marks a type-45 TLV record; its data is kept unparsed as raw bytes.
 */
package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 45 value
 */
public class Type45Value extends TlvValue
{
    /**
     * Constructor
     */
    public Type45Value()
    {
        super();
        this.type = 45;
    }
}
