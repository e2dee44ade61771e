/*
 * Boolean value sent as the BOOLEAN wire type; as text it is "true" or "false", and as a number 1
 * or 0.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;

public class ValueBoolean extends Value {
    private final boolean value;

    public ValueBoolean(boolean value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.BOOLEAN;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeBoolean(value);
    }

    @Override
    Object getObject() {
        return value;
    }

    @Override
    String getString() {
        return String.valueOf(value);
    }

    @Override
    boolean getBoolean() {
        return value;
    }

    @Override
    long getLong() {
        // getDouble, getBigDecimal and the inherited getInt, getShort and getByte all derive from
        // this 1 or 0.
        return value ? 1 : 0;
    }

    @Override
    double getDouble() {
        return getLong();
    }

    @Override
    BigDecimal getBigDecimal() {
        return BigDecimal.valueOf(getLong());
    }
}
