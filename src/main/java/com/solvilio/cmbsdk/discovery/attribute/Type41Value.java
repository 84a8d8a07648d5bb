/*
 * Marks a type-41 TLV record; its data is kept unparsed as raw bytes.
 */
package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 41 value
 */
public class Type41Value extends TlvValue
{
    /**
     * Constructor
     */
    public Type41Value()
    {
        super();
        this.type = 41;
    }
}
