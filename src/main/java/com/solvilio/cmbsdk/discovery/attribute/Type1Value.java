/*
 * Marks a type-1 TLV record whose data is kept as raw bytes.
 */
package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 1 value
 */
public class Type1Value extends TlvValue
{
    /**
     * Constructor
     */
    public Type1Value()
    {
        super();
        this.type = 1;
    }
}
