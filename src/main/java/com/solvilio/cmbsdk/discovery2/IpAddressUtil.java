package com.solvilio.cmbsdk.discovery2;

import java.math.BigInteger;
import java.net.InetAddress;

public final class IpAddressUtil {

    /**
     * toByteArray gives the minimal two's-complement form, so a value with leading zero bytes
     * gives fewer than 4 bytes. getByAddress then fails and null is returned.
     */
    public static InetAddress toInetAddress(int ip) {
        BigInteger integer  = BigInteger.valueOf(ip);
        byte[] bytes = integer.toByteArray();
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
     * Reverses the array in place. Null is ignored.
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
