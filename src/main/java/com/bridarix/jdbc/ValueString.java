/*
 * Text value sent as the STRING wire type. Every numeric getter parses the trimmed text as a
 * BigDecimal, and the date and time getters parse it with the Value formatters in the session time
 * zone. A parse failure becomes an SQLException with the conversion-error state that quotes the
 * text and keeps the parse exception as its cause.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * A string; as a number, boolean, date or time it is parsed, dates and times in the session time
 * zone.
 */
public class ValueString extends Value {
    private final String value;

    public ValueString(String value) {
        this.value = value;
    }

    @Override
    int getType() {
        return EncodedDataStream.STRING;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeString(value);
    }

    @Override
    Object getObject() {
        return value;
    }

    @Override
    String getString() {
        return value;
    }

    @Override
    byte[] getBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    long getLong() throws SQLException {
        // Goes through the decimal, so "12.7" gives 12 and "1e3" gives 1000.
        return getBigDecimal().longValue();
    }

    @Override
    double getDouble() throws SQLException {
        return getBigDecimal().doubleValue();
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException exception) {
            throw conversionFailed("number", exception);
        }
    }

    @Override
    boolean getBoolean() {
        // Never throws. After trimming, only "true" in any case or "1" is true; anything else,
        // such as "yes" or "2", is false.
        return value.trim().equalsIgnoreCase("true") || value.trim().equals("1");
    }

    @Override
    Date getDate(SQLContext context) throws SQLException {
        return new Date(parse(getDateFormatter(context.getTimeZone()), "date"));
    }

    @Override
    Time getTime(SQLContext context) throws SQLException {
        // The pattern depends on whether the text has a '.': "10:15:30.250" uses HH:mm:ss.SSS, and
        // "10:15:30" uses HH:mm:ss.
        DateFormat format = value.indexOf('.') < 0 ? getSimpleTime(context.getTimeZone()) : getFractionsTime(context.getTimeZone());
        return new Time(parse(format, "time"));
    }

    @Override
    Timestamp getTimestamp(SQLContext context) throws SQLException {
        DateFormat format = value.indexOf('.') < 0 ? getSimpleTimestamp(context.getTimeZone()) : getFractionsTimestamp(context.getTimeZone());
        return new Timestamp(parse(format, "timestamp"));
    }

    private long parse(DateFormat format, String type) throws SQLException {
        try {
            // DateFormat.parse(String) starts at the beginning and may leave trailing text unread.
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing.
            return format.parse(value.trim()).getTime();
        } catch (ParseException exception) {
            throw conversionFailed(type, exception);
        }
    }

    private SQLException conversionFailed(String type, Exception cause) {
        return new SQLException(MessageFormat.format("Unable to convert \"{0}\" into {1}", value, type), SQLState.CONVERSION_ERROR.getState(),
                SQLState.CONVERSION_ERROR.getCode(), cause);
    }
}
