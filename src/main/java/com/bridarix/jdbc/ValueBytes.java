/*
 * Binary value sent as the BYTES wire type. getObject and getBytes hand back the stored array
 * itself, and its text form is hexadecimal.
 */
package com.bridarix.jdbc;

public class ValueBytes extends Value {
    private final byte[] value;

    public ValueBytes(byte[] value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.BYTES;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeBytes(value);
    }

    @Override
    Object getObject() {
        return value;
    }

    @Override
    byte[] getBytes() {
        return value;
    }

    /**
     * The bytes in hexadecimal.
     */
    @Override
    String getString() {
        StringBuilder text = new StringBuilder();
        for (byte b : value) {
            // %02x prints a byte as unsigned, so byte -1 gives "ff" and byte 10 gives "0a".
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
