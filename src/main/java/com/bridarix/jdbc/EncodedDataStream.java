package com.bridarix.jdbc;

import com.bridarix.net.CryptoInputStream;
import com.bridarix.util.DataStream;
import com.bridarix.util.UTFConversions;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * A message of typed values. Each value is a one-byte type (the type of its Value class) and then
 * its data: ints and longs, counts and lengths big-endian, text as a byte count and UTF-8.
 * <table>
 * <tr><td>0</td><td>null</td></tr>
 * <tr><td>1</td><td>boolean: one byte</td></tr>
 * <tr><td>2, 3</td><td>int: four bytes; long: eight bytes</td></tr>
 * <tr><td>4</td><td>double: its eight bits as a long</td></tr>
 * <tr><td>5, 6</td><td>decimal (as text), string: a count and UTF-8</td></tr>
 * <tr><td>7</td><td>bytes: a count and the bytes</td></tr>
 * <tr><td>8, 9</td><td>date, time: milliseconds since 1970 as a long</td></tr>
 * <tr><td>10</td><td>timestamp: milliseconds as a long, then the nanoseconds as an int</td></tr>
 * <tr><td>11</td><td>UUID: two longs</td></tr>
 * <tr><td>23</td><td>stream (a Blob or Clob whose data stays on the server, see ValueStream): its
 * handle and stream type as ints, its chunk size and size as longs</td></tr>
 * </table>
 * A message starts with its number (a request) or its status (a reply), as an int value.
 */
public class EncodedDataStream extends DataStream {
    static final int NULL = 0, BOOLEAN = 1, INT = 2, LONG = 3, DOUBLE = 4, DECIMAL = 5, STRING = 6, BYTES = 7, DATE = 8, TIME = 9,
            TIMESTAMP = 10, UUID_TYPE = 11, STREAM = 23;

    private int protocolVersion;

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Starts a new message, dropping whatever the stream held.
     */
    public void startMessage(int messageNumber) {
        reset();
        encodeInt(messageNumber);
    }

    public void getMessage(CryptoInputStream in, Long maxLength) throws IOException {
        getMessage(in);
        if (maxLength != null && length > maxLength) {
            throw new IOException("Message of " + length + " bytes exceeds " + maxLength);
        }
    }

    // ---- encoding

    private void raw(long value, int bytes) {
        byte[] data = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--, value >>>= 8) {
            data[i] = (byte) value;
        }
        write(data);
    }

    private void type(int type) {
        write(new byte[] { (byte) type });
    }

    public void encodeNull() {
        type(NULL);
    }

    public void encodeBoolean(boolean value) {
        type(BOOLEAN);
        raw(value ? 1 : 0, 1);
    }

    public void encodeInt(int value) {
        type(INT);
        raw(value, 4);
    }

    public void encodeLong(long value) {
        type(LONG);
        raw(value, 8);
    }

    public void encodeDouble(double value) {
        type(DOUBLE);
        raw(Double.doubleToLongBits(value), 8);
    }

    public void encodeBigDecimal(BigDecimal value) {
        type(DECIMAL);
        text(value.toString());
    }

    public void encodeString(String value) {
        if (value == null) {
            encodeNull();
        } else {
            type(STRING);
            text(value);
        }
    }

    private void text(String value) {
        byte[] bytes = UTFConversions.encode(value);
        raw(bytes.length, 4);
        write(bytes);
    }

    public void encodeBytes(byte[] value) {
        type(BYTES);
        raw(value.length, 4);
        write(value);
    }

    public void encodeDate(Date value) {
        type(DATE);
        raw(value.getTime(), 8);
    }

    public void encodeTime(Time value) {
        type(TIME);
        raw(value.getTime(), 8);
    }

    public void encodeTimestamp(Timestamp value) {
        type(TIMESTAMP);
        raw(value.getTime(), 8);
        raw(value.getNanos(), 4);
    }

    public void encodeUUId(UUID value) {
        type(UUID_TYPE);
        raw(value.getMostSignificantBits(), 8);
        raw(value.getLeastSignificantBits(), 8);
    }

    public void encodeStream(int handle, int streamType, long chunkSize, long streamSize) {
        type(STREAM);
        raw(handle, 4);
        raw(streamType, 4);
        raw(chunkSize, 8);
        raw(streamSize, 8);
    }

    /**
     * Encodes null, a Boolean, Integer, Long, Double, Float, BigDecimal, String, byte[], Date,
     * Time, Timestamp or UUID as its value; a String[] or int[] as its length and then each
     * element.
     */
    public void encodeObject(Object value) {
        if (value == null) {
            encodeNull();
        } else if (value instanceof Boolean) {
            encodeBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            encodeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            encodeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            encodeDouble(((Number) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            encodeBigDecimal((BigDecimal) value);
        } else if (value instanceof byte[]) {
            encodeBytes((byte[]) value);
        } else if (value instanceof Date) {
            encodeDate((Date) value);
        } else if (value instanceof Time) {
            encodeTime((Time) value);
        } else if (value instanceof Timestamp) {
            encodeTimestamp((Timestamp) value);
        } else if (value instanceof UUID) {
            encodeUUId((UUID) value);
        } else if (value instanceof String[]) {
            encodeInt(((String[]) value).length);
            for (String element : (String[]) value) {
                encodeString(element);
            }
        } else if (value instanceof int[]) {
            encodeInt(((int[]) value).length);
            for (int element : (int[]) value) {
                encodeInt(element);
            }
        } else {
            encodeString(value.toString());
        }
    }

    // ---- decoding

    private long raw(int bytes) throws SQLException {
        if (position + bytes > length) {
            throw new SQLException("Message ends inside a value", SQLState.NETWORK_ERROR.getState());
        }
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (buffer[position++] & 0xff);
        }
        return value;
    }

    private Value get(int expected) throws SQLException {
        Value value = getValue();
        if (value.getType() != expected && value.getType() != NULL) {
            throw new SQLException("Expected a value of type " + expected + " but got " + value.getType(), SQLState.NETWORK_ERROR.getState());
        }
        return value;
    }

    public int getInt() throws SQLException {
        return get(INT).getInt();
    }

    public long getLong() throws SQLException {
        return get(LONG).getLong();
    }

    public String getString() throws SQLException {
        return get(STRING).getString();
    }

    public UUID getUUId() throws SQLException {
        if (raw(1) != UUID_TYPE) {
            throw new SQLException("Expected a UUID", SQLState.NETWORK_ERROR.getState());
        }
        return new UUID(raw(8), raw(8));
    }

    /**
     * Decodes the next value as a plain Java object (see encodeObject); arrays are not decoded.
     */
    public Object getObject() throws SQLException {
        return getValue().getObject();
    }

    public Value getValue() throws SQLException {
        int type = (int) raw(1);
        switch (type) {
        case NULL:
            return new ValueNull();
        case BOOLEAN:
            return new ValueBoolean(raw(1) != 0);
        case INT:
            return new ValueLong((int) raw(4), true);
        case LONG:
            return new ValueLong(raw(8), false);
        case DOUBLE:
            return new ValueDouble(Double.longBitsToDouble(raw(8)));
        case DECIMAL:
            return new ValueDecimal(new BigDecimal(text()));
        case STRING:
            return new ValueString(text());
        case BYTES:
            byte[] bytes = new byte[(int) raw(4)];
            System.arraycopy(buffer, position, bytes, 0, bytes.length);
            position += bytes.length;
            return new ValueBytes(bytes);
        case DATE:
            return new ValueDate(new Date(raw(8)));
        case TIME:
            return new ValueTime(new Time(raw(8)));
        case TIMESTAMP:
            Timestamp timestamp = new Timestamp(raw(8));
            timestamp.setNanos((int) raw(4));
            return new ValueTimestamp(timestamp);
        case STREAM:
            return new ValueStream((int) raw(4), (int) raw(4), raw(8), raw(8));
        default:
            throw new SQLException("Unknown value type " + type, SQLState.NETWORK_ERROR.getState());
        }
    }

    private String text() throws SQLException {
        int count = (int) raw(4);
        if (position + count > length) {
            throw new SQLException("Message ends inside a value", SQLState.NETWORK_ERROR.getState());
        }
        return readString(count);
    }
}
