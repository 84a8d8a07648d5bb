package com.solvilio.cmbsdk.discovery;

import static org.junit.Assert.assertEquals;

import com.solvilio.cmbsdk.discovery.attribute.NetworkConfigValue;
import com.solvilio.cmbsdk.discovery2.Codec;
import com.solvilio.cmbsdk.discovery2.LittleEndian;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Discovery's wire values that no reply of the job shows: length-prefixed strings and unsigned numbers. */
public class DiscoveryCodecTest extends Codec {  // a subclass reaches Codec's protected coders

    /**
     * The length 200 exceeds 127, so it is stored as the signed byte -56 and must be read back
     * unsigned.
     */
    @Test
    public void lengthPrefixedStringsReadBackWhole() throws Exception {
        // network config: flags, netmask, gateway and DNS server, then a hostname of 200 bytes
        String hostname = new String(new char[200]).replace('\0', 'h');
        // Bytes 0-12 hold flags, netmask, gateway and DNS; byte 13 holds the length; the hostname
        // starts at byte 14.
        byte[] config = new byte[14 + hostname.length()];
        config[13] = (byte) hostname.length();
        System.arraycopy(hostname.getBytes("US-ASCII"), 0, config, 14, hostname.length());
        NetworkConfigValue value = new NetworkConfigValue();
        value.setData(config);
        assertEquals(hostname, value.getConfig().getHostname());

        // Round trip: the varint length is read first, then that many bytes as the string.
        ByteArrayInputStream stream = new ByteArrayInputStream(encodeString("Zürich"));
        assertEquals("Zürich", readString(stream, (int) readVarint(stream)));
    }

    @Test
    public void uint32WithTopBitSetIsPositive() {
        // Little endian with the top byte 0x80 gives 2147483649, which would be negative as an
        // int.
        assertEquals(0x80000001L, LittleEndian.readUInt32(new int[] { 0x01, 0x00, 0x00, 0x80 }));
    }
}
