/*
 * Integer value whose flag picks its wire form: INT and a boxed Integer when integer is true, LONG
 * and a boxed Long otherwise.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;

/**
 * An integer value, from an int or a long.
 */
public class ValueLong extends Value {
    private final long value;
    private final boolean integer;

    public ValueLong(long value, boolean integer) {
        this.value = value;
        this.integer = integer;
    }

    @Override
    int getType() {
        return integer ? EncodedDataStream.INT : EncodedDataStream.LONG;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        if (integer) {
            // Only the low 32 bits are sent, so with integer true the value must fit in an int;
            // 4294967297 would go out as 1.
            dataStream.encodeInt((int) value);
        } else {
            dataStream.encodeLong(value);
        }
    }

    @Override
    Object getObject() {
        // The Object casts keep the branches apart; without them the int would be promoted back to
        // long and boxed as a Long.
        return integer ? (Object) (int) value : (Object) value;
    }

    @Override
    String getString() {
        return String.valueOf(value);
    }

    @Override
    long getLong() {
        return value;
    }

    @Override
    double getDouble() {
        return value;
    }

    @Override
    BigDecimal getBigDecimal() {
        return BigDecimal.valueOf(value);
    }

    @Override
    boolean getBoolean() {
        return value != 0;
    }
}
