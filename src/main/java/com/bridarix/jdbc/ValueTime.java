/*
 * SQL time sent as the TIME wire type; its text shows milliseconds only when they are non-zero.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

public class ValueTime extends Value {
    private final Time value;

    public ValueTime(Time value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.TIME;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeTime(value);
    }

    @Override
    Object getObject() {
        return value;
    }

    @Override
    String getString(SQLContext context) {
        // Whole-second values such as 37800000 ms print with HH:mm:ss; others, e.g. 37800250, get
        // HH:mm:ss.SSS.
        return (value.getTime() % 1000 == 0 ? getSimpleTime(context.getTimeZone()) : getFractionsTime(context.getTimeZone())).format(value);
    }

    @Override
    Time getTime() {
        return value;
    }

    @Override
    Timestamp getTimestamp() {
        return new Timestamp(value.getTime());
    }

    @Override
    BigDecimal getBigDecimal() {
        // Nanos come from the millisecond remainder, so 1250 ms gives 1 + 0.250000000 =
        // 1.250000000.
        return getBigDecimalFromDateType(value.getTime(), Math.floorMod(value.getTime(), 1000) * 1000000);
    }
}
