/*
 * Base type for type-length-value records. read takes a varint type and length from a stream,
 * copies exactly that many data bytes, and picks a subclass by type; unknown types become a plain
 * TlvValue that keeps the type number. Subclasses fix their type in constructors and may override
 * setData to parse the bytes as they arrive. toBytes writes type, length and data back out. The
 * LinkedList helpers consume from the front, so fields must be read in wire order.
 */
package com.solvilio.cmbsdk.discovery.attribute;

import com.solvilio.cmbsdk.discovery2.Codec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Tlv Value
 */
public class TlvValue extends Codec
{
    /**
     * Type identifier
     */
    protected int type;

    /**
     * Data
     */
    protected byte[] data;

    /**
     * Constructor
     */
    protected TlvValue()
    {
    }

    /**
     * Read a length-prefixed string
     * @param list Byte list
     * @return String
     */
    protected static String readString(LinkedList<Byte> list)
    {
        // The first byte is an unsigned length from 0 to 255, so a byte 0x05 reads the next five
        // bytes as ASCII.
        final byte[] bytes = readBytes(list, list.pollFirst() & 0xff);
        try
        {
            return new String(bytes, "US-ASCII");
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Read a number of bytes from a list
     * @param list Byte list
     * @param count Number of bytes to read
     * @return Bytes
     */
    protected static byte[] readBytes(LinkedList<Byte> list, int count)
    {
        final byte[] result = new byte[count];

        for (int n = 0; n < count; ++n)
        {
            // When fewer than count bytes remain, pollFirst returns null and unboxing throws, so
            // callers wrap these reads in a try.
            result[n] = list.pollFirst();
        }
        return result;
    }

    /**
     * Read a Tlv value from a stream
     * @param stream Stream
     * @return Tlv value
     */
    public static TlvValue read(InputStream stream)
    {
        final long type;
        final long length;

        try
        {
            type = Codec.readVarint(stream);
            length = Codec.readVarint(stream);

        } catch (Exception e)
        {
            // A truncated or malformed header returns null rather than throwing.
            return null;
        }

        TlvValue result;

        // Lengths outside int range are rejected so the int casts below cannot wrap.
        if (length < 0 || length > Integer.MAX_VALUE)
        {
            return null;
        }

        final byte[] data;

        try
        {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The chunk holds at most 4096 bytes and the buffer grows only as bytes arrive, so a
            // huge declared length is not allocated up front; a zero length skips the loop.
            final byte[] chunk = new byte[(int) Math.min(length, 4096)];
            long remaining = length;

            while (remaining > 0)
            {
                // read may return fewer bytes than asked, so the loop runs until remaining is
                // zero; -1 means the stream ended early.
                final int count = stream.read(chunk, 0, (int) Math.min(remaining, chunk.length));

                if (count < 0)
                {
                    return null;
                }
                buffer.write(chunk, 0, count);
                remaining -= count;
            }
            data = buffer.toByteArray();

        } catch (Exception e)
        {
            return null;
        }

        // The cast keeps the low 32 bits of the type: 2 selects CredentialValue, and 99 falls to
        // default.
        switch ((int) type)
        {
            case 0:
                result = new Type0Value();
                break;

            case 1:
                result = new Type1Value();
                break;

            case 2:
                result = new CredentialValue();
                break;

            case 32:
                result = new ShortValue();
                break;

            case 33:
                result = new MacAddressValue();
                break;

            case 34:
                result = new StringValue34();
                break;

            case 35:
                result = new AddressValue();
                break;

            case 36:
                result = new NetworkConfigValue();
                break;

            case 37:
                result = new StringValue37();
                break;

            case 38:
                result = new StringValue38();
                break;

            case 39:
                result = new StringValue39();
                break;

            case 40:
                result = new StringValue40();
                break;

            case 41:
                result = new Type41Value();
                break;

            case 42:
                result = new Type42Value();
                break;

            case 43:
                result = new MapValue();
                break;

            case 44:
                result = new Type44Value();
                break;

            case 45:
                result = new Type45Value();
                break;

            default:
                result = new TlvValue();
                result.type = (int) type;
                break;
        }
        // setData runs after construction, so overrides such as the one in CredentialValue parse
        // the bytes here.
        result.setData(data);

        return result;
    }

    /**
     * Gets the type
     * @return Type
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Sets the data
     * @param data Data
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * Gets the data length
     * @return Data length
     */
    public int getDataLength()
    {
        // Null data counts as zero length, matching the empty array that toBytes writes.
        return this.data != null ? this.data.length : 0;
    }

    /**
     * Converts the TLV value to a byte array
     * @return Byte array
     */
    public byte[] toBytes()
    {
        // Type and length both go through encodeLength, so they share one encoding on the wire.
        final byte[] typeBytes = encodeLength(this.type);
        final byte[] lengthBytes = encodeLength(this.getDataLength());
        final byte[] dataBytes = this.data != null ? this.data : new byte[0];

        final byte[] result = new byte[typeBytes.length + lengthBytes.length + dataBytes.length];

        System.arraycopy(typeBytes, 0, result, 0, typeBytes.length);
        System.arraycopy(lengthBytes, 0, result, typeBytes.length, lengthBytes.length);
        System.arraycopy(dataBytes, 0, result, (typeBytes.length + lengthBytes.length), dataBytes.length);

        return result;
    }
}
