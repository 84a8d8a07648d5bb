package com.solvilio.cmbsdk.discovery2;

public class LittleEndian {


    /**
     * Combines two values, low one first: {0x34, 0x12} gives 0x1234. Each element is taken to be 0
     * to 255.
     */
    public static long readUInt16(int[] data)
    {
        if(data == null) throw new IllegalArgumentException("Argument is null");
        if(data.length < 2) throw new IllegalArgumentException("Array too small");

        return (data[1 ] << 8) + data[0 ];
    }

    /**
     * Combines four values, lowest first: {0x01, 0, 0, 0x80} gives 0x80000001. Each element is
     * taken to be 0 to 255.
     */
    public static long readUInt32(int[] data)
    {
        if (data == null) throw new IllegalArgumentException("Argument is null.");
        if (data.length < 4) throw new IllegalArgumentException("Array too small.");

        return ((long) data[3] << 24) + (data[2] << 16) + (data[1] << 8) + data[0];
    }
}
