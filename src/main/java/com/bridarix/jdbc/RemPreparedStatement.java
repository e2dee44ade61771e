/*
 * Binds JDBC parameter values into a fixed-size array of Value objects, one slot per placeholder,
 * and writes them to the inherited data stream when the statement runs or a batch is encoded.
 * Every typed setter goes through set, which checks that the statement is open and that the
 * 1-based index is in range. An unset slot stays null until it is set, and clearParameters empties
 * every slot again. execute, executeQuery and executeUpdate share one send-and-read path from
 * RemStatement and differ only in which result they take afterwards. addBatch snapshots the
 * current slots, so parameters can be rebound for the next row without touching rows already
 * queued.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A prepared statement on the server. Its parameters travel as values: message 13 (execute) sends
 * the handle and every parameter; an execute batch (message 14) sends the number of rows and each
 * row's parameters. The server returns the generated keys when the statement was prepared to.
 */
public class RemPreparedStatement extends RemStatement implements PreparedStatement {
    /**
     * Slot i holds parameter i+1, and null means not yet set; both execute and addBatch refuse to
     * proceed while any slot is null.
     */
    private final Value[] parameters;
    /**
     * Fixed when the statement is prepared; getGeneratedKeys checks it before asking the
     * superclass for keys.
     */
    private final boolean generatingKeys;
    /**
     * Queued parameter rows in the order they will be encoded, each an array copy taken by
     * addBatch.
     */
    private final List<Value[]> batch = new ArrayList<>();

    /**
     * The parameter count sizes the slot array once and it never grows, so set rejects any index
     * beyond it.
     */
    public RemPreparedStatement(RemConnection connection, int handle, int parameterCount, boolean generatingKeys) {
        super(connection, handle);
        this.parameters = new Value[parameterCount];
        this.generatingKeys = generatingKeys;
    }

    /**
     * Values are written in parameter order, so the server matches them by position. The check
     * names the first missing parameter by its 1-based number: with three parameters and slot 1
     * empty, it throws "Parameter 2 is not set".
     */
    private void encodeParameters(Value[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new SQLException("Parameter " + (i + 1) + " is not set");
            }
            values[i].encodeValue(dataStream);
        }
    }

    /**
     * Indexes are 1-based as in JDBC: with 3 parameters, index 3 lands in slot 2, and index 0 or 4
     * throws. Setting the same index twice replaces the earlier value.
     */
    private void set(int index, Value value) throws SQLException {
        checkOpen();
        if (index < 1 || index > parameters.length) {
            throw new SQLException("Parameter index " + index + " is out of range 1.." + parameters.length);
        }
        parameters[index - 1] = value;
    }

    @Override
    public boolean execute() throws SQLException {
        // startExecute opens message 13 and the parameters must follow it in the stream. A missing
        // parameter throws during encoding, before sendAndReceive is reached, so no message goes
        // to the server.
        startExecute(13);
        encodeParameters(parameters);
        connection.sendAndReceive(dataStream);
        // readResults consumes the reply from the same stream, and its boolean becomes the JDBC
        // execute result.
        return readResults();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Sends the same message as execute, then takes the result set that readResults left
        // behind; any check on what kind of result came back is done by queryResult.
        execute();
        return queryResult();
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Same path as execute, then takes the update count through updateResult.
        execute();
        return updateResult();
    }

    @Override
    public void addBatch() throws SQLException {
        // The not-set check here mirrors encodeParameters, so an incomplete row fails when it is
        // added rather than when the whole batch is sent.
        checkOpen();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == null) {
                throw new SQLException("Parameter " + (i + 1) + " is not set");
            }
        }
        // The clone copies the array of references. Later set or clearParameters calls replace
        // slots only in the live array, so the queued row keeps the values it had when it was
        // added.
        batch.add(parameters.clone());
    }

    @Override
    public void clearBatch() throws SQLException {
        // Only queued rows are dropped; the current parameter slots stay bound.
        batch.clear();
    }

    @Override
    void encodeBatch() throws SQLException {
        // The layout is the row count followed by every row's values: two rows of three parameters
        // give the int 2 and then six values. An empty batch writes only 0.
        dataStream.encodeInt(batch.size());
        for (Value[] row : batch) {
            encodeParameters(row);
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        // When the statement was not prepared for keys, the call fails with the NO_GENERATED_KEYS
        // state and code instead of returning an empty result set.
        if (!generatingKeys) {
            throw new SQLException("The statement was not prepared to return generated keys", SQLState.NO_GENERATED_KEYS.getState(),
                    SQLState.NO_GENERATED_KEYS.getCode());
        }
        return super.getGeneratedKeys();
    }

    @Override
    public void clearParameters() throws SQLException {
        // Afterwards every slot is null, so execute and addBatch throw until all parameters are
        // set again. Queued batch rows are unaffected because they are copies.
        Arrays.fill(parameters, null);
    }

    /**
     * The SQL type is not sent; every null parameter travels as the same ValueNull.
     */
    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        set(index, new ValueNull());
    }

    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException {
        set(index, new ValueNull());
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        set(index, new ValueBoolean(x));
    }

    /**
     * Byte, short and int all become ValueLong with the flag true, while setLong passes false.
     * setObject routes Byte and Short through setInt, which gives the same result.
     */
    @Override
    public void setByte(int index, byte x) throws SQLException {
        set(index, new ValueLong(x, true));
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        set(index, new ValueLong(x, true));
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        set(index, new ValueLong(x, true));
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        set(index, new ValueLong(x, false));
    }

    /**
     * The float is widened to double, so 0.1f arrives as 0.10000000149011612 and not as 0.1.
     */
    @Override
    public void setFloat(int index, float x) throws SQLException {
        set(index, new ValueDouble(x));
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        set(index, new ValueDouble(x));
    }

    /**
     * A null reference becomes SQL NULL rather than an error; the string, bytes, date, time and
     * timestamp setters follow the same pattern.
     */
    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        set(index, x == null ? new ValueNull() : new ValueDecimal(x));
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        set(index, x == null ? new ValueNull() : new ValueString(x));
    }

    @Override
    public void setNString(int index, String x) throws SQLException {
        // Strings have a single encoding, so the national-character variant behaves the same as
        // setString.
        setString(index, x);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        set(index, x == null ? new ValueNull() : new ValueBytes(x));
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        set(index, x == null ? new ValueNull() : new ValueDate(x));
    }

    /**
     * Dates travel as instants, so the calendar is not needed.
     */
    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException {
        setDate(index, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        set(index, x == null ? new ValueNull() : new ValueTime(x));
    }

    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException {
        // The calendar is ignored here, as it is in setDate.
        setTime(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        set(index, x == null ? new ValueNull() : new ValueTimestamp(x));
    }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(index, x);
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        // The order of tests matters. java.sql.Date and java.sql.Time subclass java.util.Date, so
        // they are checked before the java.util.Date branch. That branch then takes
        // java.sql.Timestamp and plain java.util.Date alike as timestamps.
        if (x == null) {
            setNull(index, java.sql.Types.NULL);
        } else if (x instanceof Boolean) {
            setBoolean(index, (Boolean) x);
        } else if (x instanceof Integer || x instanceof Short || x instanceof Byte) {
            // Short and Byte widen to int here, and Float widens to double below, so a Float 1.5f
            // is sent as the double 1.5.
            setInt(index, ((Number) x).intValue());
        } else if (x instanceof Long) {
            setLong(index, (Long) x);
        } else if (x instanceof Double || x instanceof Float) {
            setDouble(index, ((Number) x).doubleValue());
        } else if (x instanceof BigDecimal) {
            setBigDecimal(index, (BigDecimal) x);
        } else if (x instanceof byte[]) {
            setBytes(index, (byte[]) x);
        } else if (x instanceof Date) {
            setDate(index, (Date) x);
        } else if (x instanceof Time) {
            setTime(index, (Time) x);
        } else if (x instanceof java.util.Date) {
            set(index, new ValueTimestamp(x));
        } else if (x instanceof java.sql.Blob) {
            setBlob(index, (java.sql.Blob) x);
        } else if (x instanceof java.sql.Clob) {
            setClob(index, (java.sql.Clob) x);
        } else {
            // Any other type, such as a Character or UUID, is sent as its toString text, and
            // converting it is left to the server.
            setString(index, x.toString());
        }
    }

    /**
     * The server converts the value to the column's type, so the target type is not needed.
     */
    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        setObject(index, x);
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // The scale or length is dropped as well, so a BigDecimal keeps its own scale.
        setObject(index, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public void setArray(int index, java.sql.Array x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setAsciiStream(int index, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setAsciiStream(int index, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setAsciiStream(int index, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBinaryStream(int index, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBinaryStream(int index, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBlob(int index, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBlob(int index, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    /**
     * The Blob goes as its bytes.
     */
    @Override
    public void setBlob(int index, java.sql.Blob x) throws SQLException {
        // Reads the whole Blob starting at position 1, since JDBC positions are 1-based; the
        // length is cast to the int that getBytes accepts. A null Blob becomes SQL NULL through
        // setBytes.
        setBytes(index, x == null ? null : x.getBytes(1, (int) x.length()));
    }

    @Override
    public void setCharacterStream(int index, Reader x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setCharacterStream(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setCharacterStream(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setClob(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setClob(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    /**
     * The Clob goes as its text.
     */
    @Override
    public void setClob(int index, java.sql.Clob x) throws SQLException {
        // Reads the whole Clob text through getSubString starting at position 1; a null Clob
        // becomes SQL NULL through setString.
        setString(index, x == null ? null : x.getSubString(1, (int) x.length()));
    }

    @Override
    public void setNCharacterStream(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNCharacterStream(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNClob(int index, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNClob(int index, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNClob(int index, NClob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setRef(int index, Ref x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setRowId(int index, RowId x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setSQLXML(int index, SQLXML x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setURL(int index, URL x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setUnicodeStream(int index, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }
}
