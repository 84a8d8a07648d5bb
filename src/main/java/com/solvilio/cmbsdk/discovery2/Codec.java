package com.solvilio.cmbsdk.discovery2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * This class contains static methods used by the discovery message classes to read and write data.
 */
public abstract class Codec {

    private static Charset charset = Charset.forName("UTF-8");

    /**
     * Read a byte from the input stream.
     * @param stream The input stream to read from.
     * @return The byte value that was read.  Returns 0 if the end of the stream is encountered.
     */
    protected static long readByte(InputStream stream) throws IOException {
        int value = stream.read();
        if (value == -1) {
            return 0;
        }
        return value;
    }

    /**
     * Read a string of a specified length from an input stream.
     * @param stream The input stream to read from.
     * @param length The number of bytes to read.
     * @return The string that was read.  Returns the empty string if the end of the stream is encountered.
     */
    protected static String readString(InputStream stream, int length) throws IOException {
        // A short read leaves zero bytes at the end of the buffer, and those are decoded as well.
        byte[] buffer = new byte[length];
        int bytesRead = stream.read(buffer, 0, length);
        if (bytesRead == -1) {
            return "";
        }
        return new String(buffer, charset);
    }

    /**
     * Encodes a length value to variable-length integer.
     * @param length value to be encoded
     * @return byte array of encoded length
     */
    protected static byte[] encodeLength(int length) {

        // Zero or a negative length encodes as the single byte 0.
        if (length < 1) {
            return new byte[1];
        }

        // bitsNeeded is the bit length of the value, and each output byte holds 7 bits. 300 needs
        // 9 bits, so 2 bytes.
        int bitsNeeded = 0;
        int mask = length;
        while (mask > 0) {
            mask >>>= 1;
            bitsNeeded++;
        }
        double bytesNeeded = bitsNeeded;
        bytesNeeded /= 7;
        byte[] buffer = new byte[(int)Math.ceil(bytesNeeded)];
        int i = 0;
        // Low 7 bits go first, with the high bit marking more bytes to follow. 300 gives 0xAC,
        // 0x02.
        while (length > 127) {
            buffer[i] = (byte)(length % 128);
            buffer[i] += 128;
            length /= 128;
            i++;
        }
        buffer[i] = (byte)length;
        return buffer;
    }

    /**
     * Encodes a string as a byte array.
     * The returned byte array will be one or more bytes longer than the string's length.
     * @param data The string to be encoded.
     * @return A byte array containing the length of the string followed by the bytes of the string.
     */
    protected static byte[] encodeString(String data) {
        byte[] stringBytes = data.getBytes(charset);
        byte[] lengthBytes = encodeLength(stringBytes.length);
        byte[] bytes = new byte[lengthBytes.length + stringBytes.length];
        System.arraycopy(lengthBytes, 0, bytes, 0, lengthBytes.length);
        System.arraycopy(stringBytes, 0, bytes, lengthBytes.length, stringBytes.length);
        return bytes;
    }

    protected static long readUInt16(InputStream stream) throws IOException
    {
        // The end of the stream on either byte yields 0 rather than an exception.
        int[] buffer = { stream.read(), stream.read() };
        if(buffer[0] == -1 || buffer[1] == -1) {
            return 0;
        }
        return LittleEndian.readUInt16(buffer);
    }

    /**
     * Reads four bytes, least significant first. If any byte is past the end, the result is 0.
     */
    protected static long readUInt32(InputStream stream) throws IOException
    {
        int[] buffer = new int[]{ stream.read(), stream.read(), stream.read(), stream.read() };
        if(buffer[0] == -1 || buffer[1] == -1 || buffer[2] == -1 || buffer[3] == -1) {
            return 0;
        }

        return LittleEndian.readUInt32(buffer);
    }

    /**
     * Reads a variable-length integer: 7 bits per byte, least significant group first,
     * with the high bit set on every byte but the last.  Returns 0 if the end of the stream is encountered.
     */
    protected static long readVarint(InputStream stream) throws IOException {
        long result = 0;
        long iterations = 0;
        boolean continuing = true;
        while (continuing) {
            int b = stream.read();
            if (b == -1) {
                return 0;
            }
            if (b > 127) {
                b -= 128;
                continuing = true;
            }
            else {
                continuing = false;
            }
            // Each group is weighted by 128 to the power of its position: 0xAC, 0x02 gives 44 +
            // 2*128 = 300.
            result += b * (long)(Math.pow(128, iterations));
            iterations++;
        }
        return result;
    }
}
