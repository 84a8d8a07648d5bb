/*
 * Marks a type-42 TLV record; its data is kept unparsed as raw bytes.
 */
package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 42 value
 */
public class Type42Value extends TlvValue
{
    /**
     * Constructor
     */
    public Type42Value()
    {
        super();
        this.type = 42;
    }
}
