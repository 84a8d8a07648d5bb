/*
 * Encodes and decodes discovery packets: the bytes 'C','G','N','M', version 4, sequence, type and
 * flags, then a varint, then TLV attributes. parse checks magic and version, picks the subclass
 * whose constructor sets the matching type code, fills the common fields and reads attributes
 * until the data runs out. toBytes writes the same layout from the fields. The subclasses differ
 * only in the type code their constructor sets, so every encode or decode rule lives here and in
 * Codec.
 */
package com.solvilio.cmbsdk.discovery.message;

import com.solvilio.cmbsdk.discovery.attribute.TlvValue;
import com.solvilio.cmbsdk.discovery2.Codec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class Message extends Codec {

    protected int type;
    protected int option;
    /**
     * Package-private and returned live by getAttributes, so callers add attributes in place
     * before toBytes; parse appends after the subclass constructor, which for DataMessage already
     * holds one entry.
     */
    ArrayList<TlvValue> attributes = new ArrayList<TlvValue>();
    /**
     * Only the low 8 bits reach the wire, read and written as a single byte.
     */
    protected int sequence = 0;
    protected int flags = 0;

    Message() {

    }

    /**
     * Parses a received discovery packet.
     * @return The parsed message, or null if the data is not a valid packet.
     */
    public static Message parse(byte[] data, int length)
    {
        // Bounding the stream to length keeps stale bytes of a reused receive buffer out of the
        // parse.
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length);
        try
        {
            // The magic is the four header bytes 'C','G','N','M' read lowest first; data shorter
            // than 4 bytes reads as 0 and is rejected here.
            final long magic = readUInt32(stream);
            if (magic != 0x4D4E4743)
            {
                return null;
            }

            // A missing version byte also reads as 0, so truncated headers return null instead of
            // throwing.
            final long version = readByte(stream);
            if (version != 0x04)
            {
                return null;
            }

            int sequence = (int)readByte(stream);

            // Read as a varint but written by toBytes as one byte; the two agree for type codes 0
            // to 127.
            int type = (int)readVarint(stream);

            Message message;
            switch (type) {
                case 0: message = new InfoMessage(); break;
                case 1: message = new SearchMessage(); break;
                case 2: message = new RequestMessage(); break;
                case 3: message = new StatusMessage(); break;
                case 4: message = new ResponseMessage(); break;
                case 5: message = new ConfigMessage(); break;
                case 6: message = new SettingsMessage(); break;
                case 7: message = new DataMessage(); break;
                case 8: message = new ChangeMessage(); break;
                case 9: message = new ReadMessage(); break;
                case 10: message = new AckMessage(); break;
                case 11: message = new ErrorMessage(); break;
                default:
                    // Unknown types still parse as a plain Message that keeps the raw type.
                    message = new Message();
                    message.type = type;
                    break;
            }
            message.sequence = sequence;
            // Past the header, missing bytes read as 0 rather than failing; the option varint sits
            // where toBytes writes the total attribute length.
            message.flags = (int)readVarint(stream);
            message.option = (int)readVarint(stream);
            // Attributes are read until the bounded stream is empty, and a null result from
            // TlvValue.read is skipped instead of ending the loop.
            while(stream.available() > 0) {
                TlvValue v = TlvValue.read(stream);
                if (v != null) {
                    message.attributes.add(v);
                }
            }

            return message;
        }
        catch (Exception e)
        {
            // Any exception while decoding attributes drops the whole packet to null rather than
            // returning a partial message.
            return null;
        }
    }

    public int getType() {
        return this.type;
    }

    public ArrayList<TlvValue> getAttributes() {
        return attributes;
    }

    public byte[] toBytes() {
        // Type and flags are cast to one byte each, so they must stay below 128 to read back
        // through readVarint; type 11, for example, becomes byte 0x0B.
        byte[] header = { 'C', 'G', 'N', 'M', 4, (byte)sequence, (byte)type, (byte)flags };

        // The encoded attributes together must fit in 512 bytes, or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] tmp = new byte[512];

        int length = 0;

        for (TlvValue v : attributes) {
            byte[] attributeData = v.toBytes();
            System.arraycopy(attributeData, 0, tmp, length, attributeData.length);
            length += attributeData.length;
        }

        byte[] data = new byte[length];
        System.arraycopy(tmp, 0, data, 0, length);

        // The payload length goes after the header as a varint: one 3-byte attribute gives {3} and
        // a 12-byte packet, while 200 bytes give {0xC8, 0x01}.
        byte[] lengthData = encodeLength(length);
        byte[] packetData = new byte[header.length + lengthData.length + data.length];
        System.arraycopy(header, 0, packetData, 0, header.length);
        System.arraycopy(lengthData, 0, packetData, header.length, lengthData.length);
        System.arraycopy(data, 0, packetData, header.length + lengthData.length, data.length);

        return packetData;
    }
}
