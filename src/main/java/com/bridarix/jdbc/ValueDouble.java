/*
 * Double value sent as the DOUBLE wire type; its text comes from String.valueOf.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;

public class ValueDouble extends Value {
    private final double value;

    public ValueDouble(double value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.DOUBLE;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeDouble(value);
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
    long getLong() {
        // The cast truncates toward zero and clamps to the long range: -2.7 gives -2, and NaN
        // gives 0.
        return (long) value;
    }

    @Override
    double getDouble() {
        return value;
    }

    @Override
    BigDecimal getBigDecimal() {
        // valueOf goes through Double.toString, so 0.1 gives 0.1; NaN or infinity throws
        // NumberFormatException.
        return BigDecimal.valueOf(value);
    }

    @Override
    boolean getBoolean() {
        return value != 0;
    }
}
