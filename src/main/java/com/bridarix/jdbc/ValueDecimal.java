/*
 * Exact decimal sent as the DECIMAL wire type; toPlainString writes its text without an exponent.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;

public class ValueDecimal extends Value {
    private final BigDecimal value;

    public ValueDecimal(BigDecimal value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.DECIMAL;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeBigDecimal(value);
    }

    @Override
    Object getObject() {
        return value;
    }

    @Override
    String getString() {
        return value.toPlainString();
    }

    @Override
    long getLong() {
        // longValue drops the fraction, so 12.9 gives 12; a value beyond the long range keeps only
        // its low-order 64 bits.
        return value.longValue();
    }

    @Override
    double getDouble() {
        return value.doubleValue();
    }

    @Override
    BigDecimal getBigDecimal() {
        return value;
    }

    @Override
    boolean getBoolean() {
        // signum ignores scale, so 0.00 is false.
        return value.signum() != 0;
    }
}
