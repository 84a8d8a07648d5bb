/*
 * Decodes a type-43 TLV into a map from string keys to numbers. Each entry is a varint length,
 * that many string bytes, then a value read by readUInt16.
 */
package com.solvilio.cmbsdk.discovery.attribute;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Map value
 */
public class MapValue extends TlvValue
{
    /**
     * Constructor
     */
    public MapValue()
    {
        super();
        this.type = 43;
    }

    /**
     * Gets the map value
     * @return Map value
     */
    public Map<String, Long> getMap()
    {
        final HashMap<String, Long> result = new HashMap<>();

        final InputStream stream = new ByteArrayInputStream(data);

        try
        {
            while (stream.available() > 0)
            {
                final int length = (int) readVarint(stream);

                // A zero length ends the map early, and any bytes after it are ignored.
                if (length == 0)
                {
                    break;
                }
                result.put(readString(stream, length), readUInt16(stream));
            }
        } catch (Exception e)
        {
            // Any read failure discards the entries parsed so far and yields null.
            return null;
        }
        return result;
    }
}
