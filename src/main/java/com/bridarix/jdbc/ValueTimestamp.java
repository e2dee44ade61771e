/*
 * Holds a java.sql.Timestamp so it can be encoded to the stream and read back as date, time,
 * number, text or bytes. The date, time and timestamp getters that take an SQLContext ignore it
 * and use the stored instant. Text output, in contrast, needs the context's time zone, and the
 * no-argument getString refuses with an SQLException.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

// ------------------------------------------------
//
// A timestamp value
//
//

public class ValueTimestamp extends Value {
    Timestamp value;

    public ValueTimestamp() {
    }

    public ValueTimestamp(Timestamp val) {
        value = val;
    }

    /**
     * A Timestamp is kept as the same reference. Any other java.util.Date, java.sql.Date and Time
     * included, is rebuilt from its millisecond value. Any other argument throws, and null reaches
     * getClass and throws NullPointerException.
     */
    public ValueTimestamp(Object val) {
        if (val instanceof Timestamp) {
            value = (Timestamp) val;
        } else if (val instanceof Date) {
            value = new Timestamp(((Date) val).getTime());
        } else {
            throw new IllegalArgumentException("Unable to convert: " + val.getClass().getName() + " into a Timestamp");
        }
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeTimestamp(value);
    }

    @Override
    int getType() {
        return EncodedDataStream.TIMESTAMP;
    }

    // A timestamp can't be formatted without a time zone, so don't use this
    // method
    @Override
    String getString() throws SQLException {
        throw new SQLException("Timestamp requires a TimeZone");
    }

    @Override
    String getString(SQLContext context) {
        // getNanos is between 0 and 999,999,999, so this test holds only for whole seconds.
        // Fractional values take the fraction as Timestamp.toString writes it (no trailing zeros)
        // after the seconds in context's time zone.
        if (value.getNanos() % 1000000000 == 0) {
            return getSimpleTimestamp(context.getTimeZone()).format(value);
        } else {
            // Example: nanos 500000000 make toString end in ".5", which is appended after the
            // zone-formatted seconds. Nanos 123000000 add ".123".
            String text = value.toString();
            return getSimpleTimestamp(context.getTimeZone()).format(value) + text.substring(text.indexOf('.'));
        }
    }

    @Override
    java.sql.Date getDate() {
        return new java.sql.Date(value.getTime());
    }

    @Override
    Timestamp getTimestamp() {
        return value;
    }

    @Override
    Time getTime() throws SQLException {
        return new java.sql.Time(value.getTime());
    }

    /**
     * The context and its time zone play no part in these three conversions.
     */
    @Override
    java.sql.Date getDate(SQLContext context) throws SQLException {
        return this.getDate();
    }

    @Override
    Time getTime(SQLContext context) throws SQLException {
        return this.getTime();
    }

    @Override
    Timestamp getTimestamp(SQLContext context) throws SQLException {
        return this.getTimestamp();
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException {
        // Passes the nanos separately, because getTime alone drops everything below a millisecond.
        return getBigDecimalFromDateType(value.getTime(), value.getNanos());
    }

    @Override
    Object getObject() {
        return this.getTimestamp();
    }

    @Override
    public byte[] getBytes() {
        // Encodes only the millisecond instant, so sub-millisecond nanos are not carried in the
        // bytes.
        return Conversions.toBytes(value.getTime());
    }
}
