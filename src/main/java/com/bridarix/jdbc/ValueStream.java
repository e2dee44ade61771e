/*
 * Represents a large column value that stays on the server under a handle and is split into
 * chunks, which are fetched over the connection only when a getter needs them. The constructor
 * fixes the size and the chunk count. setResultSet must then supply the open result set, whose
 * connection and handle every chunk request uses. getString and getBytes request chunks 0 through
 * chunksCount-1 in order, one round trip each, and keep nothing, so every call fetches the data
 * again. The numeric, boolean and date-time getters parse the whole text for the character stream
 * type; for any other type they go to throwConversionNotImplemented.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * A Value which has a handle, and a type and whose data comes from one or more sources. The
 * important sources for data are Blobs and Clobs.
 * <p>
 * In order to allow for lazy fetching of Blob and Clob data, where we don't actually fetch any of their data until the
 * client asks, we need to turn them into Values, rather than just directly storing them off as Strings and byte-arrays.
 */
public class ValueStream extends Value {
    /**
     * Server-side identifier of the stream: encodeValue writes it, and every chunk request names
     * it.
     */
    private int handle;
    /**
     * Type code tested by isBlob and isClob. It decides whether getObject returns text or bytes,
     * and whether the typed getters may parse.
     */
    private int streamType;
    private long chunkSize;
    /**
     * Declared total length, used to size the StringBuilder and the byte array that collect the
     * chunks.
     */
    private long streamSize;
    /**
     * Number of chunk requests a full read makes, derived once in the constructor.
     */
    private int chunksCount;

    /**
     * Reusable buffer for each chunk request and its reply; getChunk resets it first, so it holds
     * only the latest exchange.
     */
    private EncodedDataStream dataStream;
    private RemResultSet resultSet; // set after construction with setResultSet

    public ValueStream(int handle, int streamType, long chunkSize, long streamSize) {
        this.handle = handle;
        this.streamType = streamType;
        this.chunkSize = chunkSize;
        this.streamSize = streamSize;
        // Rounds up so a partial last chunk still counts: streamSize 10 with chunkSize 4 gives
        // ceil(2.5) = 3 requests. streamSize 0 gives 0, so getString returns "" and getBytes an
        // empty array without any request.
        chunksCount = (int) Math.ceil(((double) streamSize) / chunkSize);
        dataStream = new RemEncodedStream(20);
    }

    @Override
    int getType() {
        return EncodedDataStream.STREAM;
    }

    @Override
    Object getObject() throws SQLException {
        // Any type other than the character stream, including the binary one, comes back as the
        // byte array.
        return isClob() ? getString() : getBytes();
    }

    boolean isBlob() {
        return streamType == 2;
    }

    @Override
    public void setResultSet(ResultSet resultSet) throws SQLException {
        this.resultSet = (RemResultSet) resultSet;
    }

    boolean isClob() {
        return streamType == 4;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        // Only the handle goes on the wire; the data itself stays on the server and is identified
        // by it.
        dataStream.encodeInt(handle);
    }

    // Requests a single chunk of the stream from the server
    private Value getChunk(int chunkNumber) throws SQLException {
        // Fails before anything is sent if the result set is closed. resultSet must already have
        // been set through setResultSet.
        resultSet.checkOpen();

        // Clears the previous exchange so the request starts empty. The message then carries the
        // result set handle, this stream's handle and the chunk index, in that order.
        dataStream.reset();
        dataStream.startMessage(120);
        dataStream.encodeInt(resultSet.getHandle());
        dataStream.encodeInt(handle);
        dataStream.encodeInt(chunkNumber);
        resultSet.getConnection().sendAndReceive(dataStream);

        // The reply is read back from the same buffer sendAndReceive used, so it has to be taken
        // before the next request resets it.
        return dataStream.getValue();
    }

    protected byte[] getChunkBytes(int chunkNumber) throws SQLException {
        return getChunk(chunkNumber).getBytes();
    }

    protected String getChunkString(int chunkNumber) throws SQLException {
        return getChunk(chunkNumber).getString();
    }

    @Override
    public String getString() throws SQLException {
        // Chunks are appended in index order, so the text comes out in stream order; the declared
        // size only presizes the builder.
        StringBuilder result = new StringBuilder((int) streamSize);
        for (int i = 0; i < chunksCount; i++) {
            result.append(getChunkString(i));
        }
        return result.toString();
    }

    @Override
    public byte[] getBytes(SQLContext context) throws SQLException {
        return getBytes();
    }

    @Override
    public byte[] getBytes() throws SQLException {
        // Each chunk is copied at the running offset: chunks of 4, 4 and 2 bytes land at offsets
        // 0, 4 and 8 of a 10-byte array.
        byte[] result = new byte[(int) streamSize];
        int offset = 0;
        for (int i = 0; i < chunksCount; i++) {
            byte[] chunk = getChunkBytes(i);
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }

        return result;
    }

    @Override
    public InputStream getInputStream() throws SQLException {
        // getAsciiStream builds the same stream over this value with the flag set to true.
        return new ChunkedInputStream(this, false);
    }

    @Override
    public InputStream getAsciiStream(SQLContext context) throws SQLException {
        return new ChunkedInputStream(this, true);
    }

    @Override
    public Reader getCharacterStream(SQLContext context) throws SQLException {
        // InputStreamReader without a charset decodes the bytes with the platform default charset.
        return new InputStreamReader(getInputStream());
    }

    @Override
    byte getByte() throws SQLException {
        byte result = 0;
        // Like the other typed getters below, this one parses the complete fetched text in one
        // piece. A parse failure becomes an SQLException that quotes the text and keeps the parse
        // error as its cause.
        if (isClob()) {
            String value = getString();
            try {
                result = Byte.parseByte(value);
            } catch (NumberFormatException e) {
                throwConversionFailed(value, "byte", e);
            }
        } else {
            throwConversionNotImplemented("byte");
        }

        return result;
    }

    @Override
    short getShort() throws SQLException {
        short result = 0;
        if (isClob()) {
            String value = getString();
            try {
                result = Short.parseShort(value);
            } catch (NumberFormatException e) {
                throwConversionFailed(value, "short", e);
            }
        } else {
            throwConversionNotImplemented("short");
        }

        return result;
    }

    @Override
    int getInt() throws SQLException {
        int result = 0;
        if (isClob()) {
            String value = getString();
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throwConversionFailed(value, "int", e);
            }
        } else {
            throwConversionNotImplemented("int");
        }

        return result;
    }

    @Override
    long getLong() throws SQLException {
        long result = 0L;
        if (isClob()) {
            String value = getString();
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throwConversionFailed(value, "long", e);
            }
        } else {
            throwConversionNotImplemented("long");
        }

        return result;
    }

    @Override
    float getFloat() throws SQLException {
        float result = 0.0f;
        if (isClob()) {
            String value = getString();
            try {
                result = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throwConversionFailed(value, "float", e);
            }
        } else {
            throwConversionNotImplemented("float");
        }

        return result;
    }

    @Override
    double getDouble() throws SQLException {
        double result = 0.0;
        if (isClob()) {
            String value = getString();
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throwConversionFailed(value, "double", e);
            }
        } else {
            throwConversionNotImplemented("double");
        }

        return result;
    }

    @Override
    Date getDate(SQLContext context) throws SQLException {
        Date result = null;
        if (isClob()) {
            String value = getString();
            try {
                // The formatter comes from the context's time zone, so the same text can yield
                // different instants under different zones.
                DateFormat df = getDateFormatter(context.getTimeZone());
                result = new Date(df.parse(value).getTime());
            } catch (ParseException e) {
                throwConversionFailed(value, "date", e);
            }
        } else {
            throwConversionNotImplemented("date");
        }
        return result;
    }

    @Override
    Timestamp getTimestamp(SQLContext context) throws SQLException {
        Timestamp result = null;
        if (isClob()) {
            String value = getString();
            try {
                DateFormat df = getFractionsTimestamp(context.getTimeZone());
                result = new Timestamp(df.parse(value).getTime());
            } catch (ParseException e) {
                throwConversionFailed(value, "timestamp", e);
            }
        } else {
            throwConversionNotImplemented("timestamp");
        }
        return result;
    }

    @Override
    Time getTime(SQLContext context) throws SQLException {
        Time result = null;
        if (isClob()) {
            String value = getString();
            // A dot selects the fractional format: "12:30:00" goes to getSimpleTime,
            // "12:30:00.250" to getFractionsTime.
            int fractionOffset = value.indexOf('.');
            DateFormat df = fractionOffset < 0 ? getSimpleTime(context.getTimeZone()) : getFractionsTime(context.getTimeZone());
            try {
                result = new Time(df.parse(value).getTime());
            } catch (ParseException e) {
                throwConversionFailed(value, "time", e);
            }
        } else {
            throwConversionNotImplemented("time");
        }
        return result;
    }

    @Override
    boolean getBoolean() throws SQLException {
        boolean result = false;
        if (isClob()) {
            String value = getString();
            // Only the text true, in any letter case, gives true. "1", "yes" or an empty stream
            // give false rather than an error.
            result = (value != null && value.equalsIgnoreCase("true"));
        } else {
            throwConversionNotImplemented("boolean");
        }

        return result;
    }

    private static void throwConversionFailed(String value, String type, Exception e) throws SQLException {
        throw new SQLException(MessageFormat.format("Unable to convert \"{0}\" into {1}", value, type), e);
    }

    public int getStreamType() {
        return streamType;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public long getStreamSize() {
        return streamSize;
    }

    public int getChunksCount() {
        return chunksCount;
    }
}
