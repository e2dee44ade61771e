/*
 * Carries no payload and is sent as the NULL wire type. None of its conversions throw: objects,
 * text, bytes, streams, decimals and dates come back as null, numbers as 0 and booleans as false.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * SQL NULL: null objects, zero numbers and false.
 */
public class ValueNull extends Value {

    @Override
    int getType() {
        return EncodedDataStream.NULL;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) {
        dataStream.encodeNull();
    }

    @Override
    Object getObject() {
        return null;
    }

    @Override
    String getString() {
        return null;
    }

    @Override
    byte[] getBytes() {
        return null;
    }

    /**
     * Returning null here keeps the base method from passing a null array to ByteArrayInputStream.
     */
    @Override
    InputStream getInputStream() {
        return null;
    }

    @Override
    InputStream getAsciiStream(SQLContext context) {
        return null;
    }

    @Override
    Reader getCharacterStream(SQLContext context) {
        return null;
    }

    /**
     * getInt, getShort, getByte and getFloat derive from these zero getters, so they also give 0.
     */
    @Override
    long getLong() {
        return 0;
    }

    @Override
    double getDouble() {
        return 0;
    }

    @Override
    BigDecimal getBigDecimal() {
        // Unlike the numeric getters, the decimal is null, not zero.
        return null;
    }

    @Override
    boolean getBoolean() {
        return false;
    }

    @Override
    Date getDate() {
        return null;
    }

    @Override
    Time getTime() {
        return null;
    }

    @Override
    Timestamp getTimestamp() {
        return null;
    }
}
