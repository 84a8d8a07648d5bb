/*
 * Converts an int holding an IPv4 address, lowest byte first, into an InetAddress, with an
 * in-place byte-array reversal as helper.
 */
package com.solvilio.cmbsdk.discovery2;

import java.nio.ByteBuffer;
import java.net.InetAddress;

public final class IpAddressUtil {

    public static InetAddress toInetAddress(int ip) {
        // ByteBuffer writes the int big-endian, and reversing then puts its lowest byte first:
        // 0x0100A8C0 gives {C0,A8,00,01}, that is 192.168.0.1.
        byte[] bytes = ByteBuffer.allocate(4).putInt(ip).array();
        // the int holds the address with its first byte lowest
        reverseBytes(bytes);
        try {
            return InetAddress.getByAddress(bytes);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses in place by swapping from both ends toward the middle; the middle element of an
     * odd-length array stays put, and null is ignored.
     */
    public static void reverseBytes(byte[] data) {

        if(data == null) {
            return;
        }

        int left = 0;
        int right = data.length - 1;

        while(right > left) {
            byte tmp = data[right];
            data[right] = data[left];
            data[left] = tmp;
            right--;
            left++;
        }
    }
}
