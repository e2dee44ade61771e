/*
 * Buffers the rows of a server cursor and hands them out one at a time through next. It fetches
 * more rows only when the local buffer runs dry and the server has not yet signalled that the last
 * row was sent. The constructor reads the column descriptions and then the first batch of rows
 * from the stream it is given. Every typed getter goes through value, which checks the open state,
 * the current row and the column index, and records wasNull; label getters first resolve the label
 * to an index. close releases the server cursor only while rows remain on the server.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set whose cursor is on the server. The server sends the column
 * descriptions (see RemResultSetMetaData) and the first rows with the result set's handle; each
 * fetch (message 15, the handle) brings the next rows: int row count, each row's values, then int
 * 1 when the server has sent the last row (and closed its cursor), else 0. Closing a result set
 * whose rows have not all come sends message 16 with the handle. Dates and times convert in the
 * session time zone.
 */
public class RemResultSet implements ResultSet {
    /**
     * Used to send the fetch and close messages, to supply the protocol version for each new
     * stream, and to supply the SQL context for conversions.
     */
    private final RemConnection connection;
    /**
     * Identifies the server cursor in messages 15 and 16.
     */
    private final int handle;
    /**
     * May be null; next applies the max-rows limit only when a statement is present, and
     * getStatement then returns null.
     */
    private final RemStatement statement;
    /**
     * When true, close reports this result set to the connection through metaDataResultSetClosed.
     */
    private final boolean metaData;
    private final RemResultSetMetaData resultSetMetaData;
    /**
     * Rows that have arrived but that next has not yet handed out, oldest first; each entry holds
     * one Value per column.
     */
    private final ArrayDeque<Value[]> rows = new ArrayDeque<>();
    /**
     * Taken from the trailing flag of the latest batch. Once it is true, no more fetches are sent
     * and close sends no message 16.
     */
    private boolean lastRowSent;
    /**
     * The row most recently returned by next; it is null before the first call and after the end,
     * and value throws while it is null.
     */
    private Value[] row;
    /**
     * Counts the rows next has returned so far; it is compared with max rows and reported by
     * getRow.
     */
    private int rowNumber;
    /**
     * Describes only the most recent column read, including reads through getters that return
     * primitives.
     */
    private boolean wasNull;
    private boolean closed;
    /**
     * Only stored and returned; the fetch message carries just the handle, so this value does not
     * change how many rows the server sends.
     */
    private int fetchSize;

    /**
     * The given stream is read only during construction and is not kept; later fetches build their
     * own streams.
     */
    public RemResultSet(RemConnection connection, int handle, EncodedDataStream dataStream, RemStatement statement, boolean metaData)
            throws SQLException {
        this.connection = connection;
        this.handle = handle;
        this.statement = statement;
        this.metaData = metaData;
        // The descriptions must be read before readRows, because the row loop needs the column
        // count and the rows follow the descriptions in the stream.
        resultSetMetaData = new RemResultSetMetaData(dataStream);
        readRows(dataStream);
    }

    private void readRows(EncodedDataStream dataStream) throws SQLException {
        // Reads count rows of columnCount values each, then the end flag. With a count of 2 and 3
        // columns it takes six values and then one int; a count of 0 reads only the flag.
        int count = dataStream.getInt();
        for (int n = 0; n < count; n++) {
            Value[] values = new Value[resultSetMetaData.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dataStream.getValue();
                values[i].setResultSet(this);
            }
            rows.add(values);
        }
        // Any nonzero int means the server has sent its last row, which matches the protocol's 1
        // or 0.
        lastRowSent = dataStream.getInt() != 0;
    }

    int getHandle() {
        return handle;
    }

    RemConnection getConnection() {
        return connection;
    }

    void checkOpen() throws SQLException {
        // Only close sets closed and nothing resets it, so a closed result set cannot be used
        // again.
        if (closed) {
            throw new SQLException("Result set is closed");
        }
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // The limit counts rows already returned. With max rows at 10, the eleventh call returns
        // false without fetching, even if the server holds more rows. row is cleared so that
        // getters fail afterwards.
        if (statement != null && statement.getMaxRows() > 0 && rowNumber >= statement.getMaxRows()) {
            row = null;
            return false;
        }
        // A fetch happens only when the buffer is empty and the server still has rows, so the rows
        // that came with the first reply are used before any fetch.
        if (rows.isEmpty() && !lastRowSent) {
            // Each fetch builds a fresh stream for the connection's protocol version.
            // sendAndReceive leaves the reply in that same stream, which readRows then reads.
            EncodedDataStream dataStream = new RemEncodedStream(connection.protocolVersion);
            dataStream.startMessage(15);
            dataStream.encodeInt(handle);
            connection.sendAndReceive(dataStream);
            readRows(dataStream);
        }
        // poll returns null on an empty buffer, which ends the iteration. rowNumber advances only
        // for a real row, and after the end getRow reports 0 because row is null.
        row = rows.poll();
        if (row != null) {
            rowNumber++;
        }
        return row != null;
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls do nothing. closed is set before any message goes out, so a failure in
        // sendAndReceive still leaves the result set closed.
        if (closed) {
            return;
        }
        closed = true;
        // Buffered rows are released at once; next and the getters refuse to run afterwards
        // through checkOpen.
        rows.clear();
        if (metaData) {
            connection.metaDataResultSetClosed(this);
        }
        // Message 16 is needed only while the server still holds the cursor. Once the last row has
        // arrived, or the connection is already closed, nothing is sent.
        if (!lastRowSent && !connection.isClosed()) {
            EncodedDataStream dataStream = new RemEncodedStream(connection.protocolVersion);
            dataStream.startMessage(16);
            dataStream.encodeInt(handle);
            connection.sendAndReceive(dataStream);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Every index getter passes through here. The result set must be open and on a row, and the
     * 1-based index must pass the metadata check before the array lookup, so column 1 reads
     * row[0].
     */
    private Value value(int columnIndex) throws SQLException {
        checkOpen();
        if (row == null) {
            throw new SQLException("The result set has no current row");
        }
        resultSetMetaData.checkColumn(columnIndex);
        Value value = row[columnIndex - 1];
        // Updated on every read, so a caller can tell a NULL column apart from a real value that a
        // primitive getter such as getInt returns.
        wasNull = value.getType() == EncodedDataStream.NULL;
        return value;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Returns false until a column has been read.
        return wasNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        // The rules for matching labels live in the metadata. Every label getter comes through
        // here, so the open check runs before the label is resolved.
        return resultSetMetaData.findColumn(columnLabel);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Available until close, including after the last row, because the descriptions were read
        // once in the constructor.
        return resultSetMetaData;
    }

    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public int getRow() throws SQLException {
        // Zero means there is no current row, both before the first next and after the iteration
        // ends.
        return row == null ? 0 : rowNumber;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // No warnings are kept, so this returns null and clearWarnings has nothing to clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Forward is the only direction because rows are taken out of the buffer and cannot be
        // revisited.
        if (direction != FETCH_FORWARD) {
            throw new SQLException("Only ResultSet.FETCH_FORWARD is supported");
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Any value is accepted, including a negative one, since it is only stored.
        fetchSize = rows;
    }

    private SQLContext context() {
        // Fetched from the connection on every call rather than cached. It is passed to the
        // getters whose conversions need it: strings, bytes, dates, times, and ASCII and character
        // streams.
        return connection.getSQLContext();
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return value(columnIndex).getString(context());
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // Boolean and numeric getters convert without the context; how a value of another type
        // converts depends on its Value class.
        return value(columnIndex).getBoolean();
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return value(columnIndex).getByte();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return value(columnIndex).getShort();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return value(columnIndex).getInt();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return value(columnIndex).getLong();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return value(columnIndex).getFloat();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return value(columnIndex).getDouble();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return value(columnIndex).getBigDecimal();
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // Rounds half up to the requested scale, so 2.345 at scale 2 gives 2.35 and 2.344 gives
        // 2.34. A null from getBigDecimal stays null.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return value(columnIndex).getBytes(context());
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return value(columnIndex).getDate(context());
    }

    /**
     * Dates travel as instants, so the calendar is not needed.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return value(columnIndex).getTime(context());
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        // The calendar is ignored here, as it is in getDate; getTimestamp with a calendar does the
        // same.
        return getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return value(columnIndex).getTimestamp(context());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return value(columnIndex).getAsciiStream(context());
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // The binary stream comes straight from the value without the context, unlike the ASCII
        // and character streams.
        return value(columnIndex).getInputStream();
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return value(columnIndex).getCharacterStream(context());
    }

    /**
     * The Java type of the returned object is decided by the stored value's own getObject.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return value(columnIndex).getObject();
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Each label getter resolves the column through findColumn on every call and then takes
        // the index path. Label lookup and the open check therefore happen before the current row
        // is checked.
        return getString(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        // The national-character form by label also ends in getString, as the index form does.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        // Uses the same half-up rounding as the index form.
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        // The calendar is dropped here as in the index form.
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Only this object itself counts as wrapped. The result is true for ResultSet and for any
        // other type this class extends or implements, and false for anything else.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Fails for any type that isWrapperFor rejects; otherwise returns this object cast to the
        // requested type.
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface.getName());
        }
        return iface.cast(this);
    }

    @Override
    public boolean absolute(int index) throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public void afterLast() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void beforeFirst() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void deleteRow() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public boolean first() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public java.sql.Array getArray(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public java.sql.Array getArray(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public java.sql.Blob getBlob(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public java.sql.Blob getBlob(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public java.sql.Clob getClob(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public java.sql.Clob getClob(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getCursorName() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Reader getNCharacterStream(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Reader getNCharacterStream(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public NClob getNClob(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public NClob getNClob(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public <T> T getObject(String name, Class<T> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Object getObject(String name, Map<String, Class<?>> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public <T> T getObject(int index, Class<T> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Object getObject(int index, Map<String, Class<?>> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Ref getRef(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Ref getRef(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public RowId getRowId(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public RowId getRowId(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public SQLXML getSQLXML(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public SQLXML getSQLXML(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public URL getURL(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public URL getURL(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public InputStream getUnicodeStream(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public InputStream getUnicodeStream(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public void insertRow() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean isFirst() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean isLast() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean last() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public boolean previous() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public void refreshRow() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public boolean relative(int index) throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public void updateArray(String name, java.sql.Array x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateArray(int index, java.sql.Array x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateAsciiStream(String name, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateAsciiStream(String name, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateAsciiStream(String name, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateAsciiStream(int index, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateAsciiStream(int index, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateAsciiStream(int index, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBigDecimal(String name, BigDecimal x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBigDecimal(int index, BigDecimal x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBinaryStream(String name, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBinaryStream(String name, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBinaryStream(String name, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBinaryStream(int index, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBinaryStream(int index, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBinaryStream(int index, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBlob(String name, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBlob(String name, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBlob(String name, java.sql.Blob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBlob(int index, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBlob(int index, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBlob(int index, java.sql.Blob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBoolean(String name, boolean x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBoolean(int index, boolean x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateByte(String name, byte x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateByte(int index, byte x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBytes(String name, byte[] x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateBytes(int index, byte[] x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateCharacterStream(String name, Reader x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateCharacterStream(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateCharacterStream(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateCharacterStream(int index, Reader x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateCharacterStream(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateCharacterStream(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateClob(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateClob(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateClob(String name, java.sql.Clob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateClob(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateClob(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateClob(int index, java.sql.Clob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateDate(String name, Date x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateDate(int index, Date x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateDouble(String name, double x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateDouble(int index, double x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateFloat(String name, float x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateFloat(int index, float x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateInt(String name, int x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateInt(int index, int x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateLong(String name, long x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateLong(int index, long x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNCharacterStream(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNCharacterStream(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNCharacterStream(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNCharacterStream(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNClob(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNClob(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNClob(String name, NClob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNClob(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNClob(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNClob(int index, NClob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNString(String name, String x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNString(int index, String x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNull(String name) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateNull(int index) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateObject(String name, Object x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateObject(String name, Object x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateObject(int index, Object x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateObject(int index, Object x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateRef(String name, Ref x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateRef(int index, Ref x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateRow() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateRowId(String name, RowId x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateRowId(int index, RowId x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateSQLXML(String name, SQLXML x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateSQLXML(int index, SQLXML x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateShort(String name, short x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateShort(int index, short x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateString(String name, String x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateString(int index, String x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateTime(String name, Time x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateTime(int index, Time x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateTimestamp(String name, Timestamp x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void updateTimestamp(int index, Timestamp x) throws SQLException {
        Utils.notYetImplemented();
    }
}
