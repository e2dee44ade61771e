/*
 * Base type for the driver's typed values. Each subclass stores one Java value, reports its wire
 * type code through getType, writes itself with encodeValue and overrides the conversions it
 * supports. Every unsupported conversion ends in throwConversionNotImplemented, which throws an
 * SQLException with the conversion-error state. Narrower getters come from wider ones: byte, short
 * and int from getLong, float from getDouble, and streams from getBytes or getString. The
 * SQLContext overloads fall back to the context-free getters unless a subclass needs the session
 * time zone.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A typed value, as a column of a row or a statement parameter. Its type is also its type on the
 * wire (see EncodedDataStream). Each subclass gives the conversions its type has; any other
 * conversion throws. Conversions to and from text use the session time zone of the SQLContext.
 */
public abstract class Value {

    abstract int getType();

    abstract void encodeValue(EncodedDataStream dataStream) throws SQLException;

    abstract Object getObject() throws SQLException;

    /**
     * Values that read more data through their result set are given it here.
     */
    public void setResultSet(ResultSet resultSet) throws SQLException {
    }

    /**
     * The return after the call only satisfies the declared type, since
     * throwConversionNotImplemented always throws.
     */
    String getString() throws SQLException {
        throwConversionNotImplemented("string");
        return null;
    }

    String getString(SQLContext context) throws SQLException {
        return getString();
    }

    byte[] getBytes() throws SQLException {
        throwConversionNotImplemented("bytes");
        return null;
    }

    byte[] getBytes(SQLContext context) throws SQLException {
        return getBytes();
    }

    /**
     * ValueNull overrides this and the two stream methods below.
     */
    InputStream getInputStream() throws SQLException {
        return new ByteArrayInputStream(getBytes());
    }

    InputStream getAsciiStream(SQLContext context) throws SQLException {
        // String.getBytes with US_ASCII replaces each character it cannot map with '?'.
        return new ByteArrayInputStream(getString(context).getBytes(StandardCharsets.US_ASCII));
    }

    Reader getCharacterStream(SQLContext context) throws SQLException {
        return new StringReader(getString(context));
    }

    /**
     * Plain narrowing casts keep only the low-order bits, so a long of 300 becomes byte 44, and
     * 70000 becomes short 4464.
     */
    byte getByte() throws SQLException {
        return (byte) getLong();
    }

    short getShort() throws SQLException {
        return (short) getLong();
    }

    int getInt() throws SQLException {
        return (int) getLong();
    }

    long getLong() throws SQLException {
        throwConversionNotImplemented("long");
        return 0;
    }

    float getFloat() throws SQLException {
        return (float) getDouble();
    }

    double getDouble() throws SQLException {
        throwConversionNotImplemented("double");
        return 0;
    }

    BigDecimal getBigDecimal() throws SQLException {
        throwConversionNotImplemented("decimal");
        return null;
    }

    boolean getBoolean() throws SQLException {
        throwConversionNotImplemented("boolean");
        return false;
    }

    Date getDate() throws SQLException {
        throwConversionNotImplemented("date");
        return null;
    }

    Time getTime() throws SQLException {
        throwConversionNotImplemented("time");
        return null;
    }

    Timestamp getTimestamp() throws SQLException {
        throwConversionNotImplemented("timestamp");
        return null;
    }

    Date getDate(SQLContext context) throws SQLException {
        return getDate();
    }

    Time getTime(SQLContext context) throws SQLException {
        return getTime();
    }

    Timestamp getTimestamp(SQLContext context) throws SQLException {
        return getTimestamp();
    }

    void throwConversionNotImplemented(String type) throws SQLException {
        // The message names the runtime subclass, e.g. "Conversion from ValueBoolean to date is
        // not implemented".
        throw new SQLException(MessageFormat.format("Conversion from {0} to {1} is not implemented", getClass().getSimpleName(), type),
                SQLState.CONVERSION_ERROR.getState(), SQLState.CONVERSION_ERROR.getCode());
    }

    static DateFormat getDateFormatter(TimeZone timeZone) {
        return format("yyyy-MM-dd", timeZone);
    }

    static DateFormat getSimpleTime(TimeZone timeZone) {
        return format("HH:mm:ss", timeZone);
    }

    static DateFormat getFractionsTime(TimeZone timeZone) {
        return format("HH:mm:ss.SSS", timeZone);
    }

    static DateFormat getSimpleTimestamp(TimeZone timeZone) {
        return format("yyyy-MM-dd HH:mm:ss", timeZone);
    }

    static DateFormat getFractionsTimestamp(TimeZone timeZone) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", timeZone);
    }

    /**
     * A new SimpleDateFormat is made per call because that class keeps mutable parse state and
     * must not be shared between threads. Setting the zone makes formatting and parsing use the
     * session zone instead of the JVM default.
     */
    private static DateFormat format(String pattern, TimeZone timeZone) {
        DateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * Seconds since 1970 with the fraction of the second.
     */
    static BigDecimal getBigDecimalFromDateType(long millis, int nanos) {
        // Floor division keeps the fraction non-negative before the epoch. Millis 1500 with nanos
        // 500000000 gives 1 + 0.500000000 = 1.500000000, and millis -500 with nanos 500000000
        // gives -1 + 0.5 = -0.500000000.
        return BigDecimal.valueOf(Math.floorDiv(millis, 1000)).add(BigDecimal.valueOf(nanos, 9));
    }
}
