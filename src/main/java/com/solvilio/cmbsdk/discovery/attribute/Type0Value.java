/*
 * Marks a type-0 TLV record; its data stays as unparsed bytes.
 */
package com.solvilio.cmbsdk.discovery.attribute;

/**
 * Type 0 value
 */
public class Type0Value extends TlvValue
{
    /**
     * Constructor
     */
    public Type0Value()
    {
        super();
        this.type = 0;
    }
}
