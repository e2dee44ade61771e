package com.bridarix.jdbc;

public class Conversions {

    /**
     * The eight bytes of a long, most significant first.
     */
    public static byte[] toBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--, value >>>= 8) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }
}
