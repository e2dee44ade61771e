/*
 * Runs a server-side call and reads back its parameter values. Three parallel arrays are sized by
 * the parameter count. declareParameter fills directions and names after prepare, and readResults
 * fills values from each execute reply before the parent reads the results. Getters read through
 * value(), which also records wasNull. Named forms look up the 1-based index with findParameter
 * and delegate to the index forms, and setters bind through RemPreparedStatement.
 * registerOutParameter binds null only for OUT and return parameters and otherwise ignores the SQL
 * type.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A call on the server. When it is prepared (message 103) the server declares each parameter's
 * direction (DatabaseMetaData.procedureColumnIn, InOut, Out or Return) and name; a name finds its
 * parameter whatever its case. IN values are set as on a prepared statement, and an OUT-only
 * parameter goes as null once it is registered. The reply to an execute starts with the value of
 * each parameter (null for an IN parameter), then the results as for any execute.
 */
public class RemCallableStatement extends RemPreparedStatement implements CallableStatement {
    /**
     * Slot 0 holds parameter 1. Each slot holds a DatabaseMetaData procedureColumn constant and
     * stays 0 (procedureColumnUnknown) until declared.
     */
    private final int[] directions;
    /**
     * An undeclared slot stays null and never matches in findParameter, since equalsIgnoreCase
     * returns false for null.
     */
    private final String[] names;
    /**
     * Null until the first execute reply. value() tells that apart from a SQL null, which arrives
     * as a ValueNull.
     */
    private final Value[] values;
    /**
     * Set by every value() call, so it always describes the most recent get.
     */
    private boolean wasNull;

    public RemCallableStatement(RemConnection connection, int handle, int parameterCount) {
        super(connection, handle, parameterCount, false);
        directions = new int[parameterCount];
        names = new String[parameterCount];
        values = new Value[parameterCount];
    }

    /**
     * Takes a 1-based index; an index of 0 or beyond the count throws
     * ArrayIndexOutOfBoundsException. Named lookups can succeed only after this has run for that
     * parameter.
     */
    void declareParameter(int index, int direction, String name) {
        directions[index - 1] = direction;
        names[index - 1] = name;
    }

    @Override
    boolean readResults() throws SQLException {
        // The reply lists the parameter values before the results, so they must be read first;
        // otherwise the parent would read them as results. Each execute overwrites the values of
        // the previous one.
        for (int i = 0; i < values.length; i++) {
            values[i] = dataStream.getValue();
        }
        return super.readResults();
    }

    /**
     * Checks the statement is open, then the range, then that a reply has filled the slot. Reading
     * a parameter before the first execute therefore throws instead of returning a default. Index
     * 0 or count + 1 throws with the same message.
     */
    private Value value(int index) throws SQLException {
        checkOpen();
        if (index < 1 || index > values.length || values[index - 1] == null) {
            throw new SQLException("Parameter " + index + " has no value: the call has not run");
        }
        wasNull = values[index - 1].getType() == EncodedDataStream.NULL;
        return values[index - 1];
    }

    /**
     * Case-insensitive linear search that returns the 1-based index of the first match: with names
     * {"ID", "total"}, "TOTAL" gives 2. An unknown name throws SQLException, and a null name
     * throws NullPointerException.
     */
    private int findParameter(String name) throws SQLException {
        for (int i = 0; i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i])) {
                return i + 1;
            }
        }
        throw new SQLException("The call has no parameter " + name);
    }

    /**
     * The connection's context goes with the conversions to bytes, dates, times, timestamps and
     * strings.
     */
    private SQLContext context() {
        return connection.getSQLContext();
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
    public BigDecimal getBigDecimal(String name) throws SQLException {
        return getBigDecimal(findParameter(name));
    }

    @Override
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException {
        // Rounds half up after reading: 2.345 with scale 2 gives 2.35. A null result is returned
        // unscaled.
        BigDecimal value = getBigDecimal(index);
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getBigDecimal(int index) throws SQLException {
        return value(index).getBigDecimal();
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

    /**
     * Each named getter repeats the search of findParameter, then reads as the index form does.
     */
    @Override
    public boolean getBoolean(String name) throws SQLException {
        return getBoolean(findParameter(name));
    }

    @Override
    public boolean getBoolean(int index) throws SQLException {
        // How the value's wire type converts is left to Value. Call wasNull afterwards to tell a
        // SQL null from a real false or zero.
        return value(index).getBoolean();
    }

    @Override
    public byte getByte(String name) throws SQLException {
        return getByte(findParameter(name));
    }

    @Override
    public byte getByte(int index) throws SQLException {
        return value(index).getByte();
    }

    @Override
    public byte[] getBytes(String name) throws SQLException {
        return getBytes(findParameter(name));
    }

    @Override
    public byte[] getBytes(int index) throws SQLException {
        return value(index).getBytes(context());
    }

    @Override
    public Reader getCharacterStream(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Reader getCharacterStream(int index) throws SQLException {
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

    /**
     * Every date, time and timestamp getter drops its Calendar, so the result is the same as
     * getDate(index).
     */
    @Override
    public Date getDate(String name, Calendar cal) throws SQLException {
        return getDate(findParameter(name));
    }

    @Override
    public Date getDate(String name) throws SQLException {
        return getDate(findParameter(name));
    }

    /**
     * The Calendar is dropped here too.
     */
    @Override
    public Date getDate(int index, Calendar cal) throws SQLException {
        return getDate(index);
    }

    @Override
    public Date getDate(int index) throws SQLException {
        return value(index).getDate(context());
    }

    @Override
    public double getDouble(String name) throws SQLException {
        return getDouble(findParameter(name));
    }

    @Override
    public double getDouble(int index) throws SQLException {
        return value(index).getDouble();
    }

    @Override
    public float getFloat(String name) throws SQLException {
        return getFloat(findParameter(name));
    }

    @Override
    public float getFloat(int index) throws SQLException {
        return value(index).getFloat();
    }

    @Override
    public int getInt(String name) throws SQLException {
        return getInt(findParameter(name));
    }

    @Override
    public int getInt(int index) throws SQLException {
        return value(index).getInt();
    }

    @Override
    public long getLong(String name) throws SQLException {
        return getLong(findParameter(name));
    }

    @Override
    public long getLong(int index) throws SQLException {
        return value(index).getLong();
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

    /**
     * N-string getters read the same value, through the same conversion, as getString.
     */
    @Override
    public String getNString(String name) throws SQLException {
        return getString(findParameter(name));
    }

    @Override
    public String getNString(int index) throws SQLException {
        return getString(index);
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
    public Object getObject(String name) throws SQLException {
        return getObject(findParameter(name));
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
    public Object getObject(int index) throws SQLException {
        // Returns the Java object the Value gives for its wire type. No SQL-type mapping is
        // applied, since the registered type is not kept.
        return value(index).getObject();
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
    public short getShort(String name) throws SQLException {
        return getShort(findParameter(name));
    }

    @Override
    public short getShort(int index) throws SQLException {
        return value(index).getShort();
    }

    @Override
    public String getString(String name) throws SQLException {
        return getString(findParameter(name));
    }

    @Override
    public String getString(int index) throws SQLException {
        return value(index).getString(context());
    }

    @Override
    public Time getTime(String name, Calendar cal) throws SQLException {
        return getTime(findParameter(name));
    }

    @Override
    public Time getTime(String name) throws SQLException {
        return getTime(findParameter(name));
    }

    @Override
    public Time getTime(int index, Calendar cal) throws SQLException {
        return getTime(index);
    }

    @Override
    public Time getTime(int index) throws SQLException {
        return value(index).getTime(context());
    }

    @Override
    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
        return getTimestamp(findParameter(name));
    }

    @Override
    public Timestamp getTimestamp(String name) throws SQLException {
        return getTimestamp(findParameter(name));
    }

    @Override
    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException {
        return getTimestamp(index);
    }

    @Override
    public Timestamp getTimestamp(int index) throws SQLException {
        return value(index).getTimestamp(context());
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

    /**
     * The type name is ignored along with the SQL type; only the resolved index matters.
     */
    @Override
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException {
        registerOutParameter(findParameter(name), sqlType);
    }

    /**
     * The scale is ignored, so a DECIMAL comes back as the server sent it. getBigDecimal(index,
     * scale) rounds it on the way out.
     */
    @Override
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException {
        registerOutParameter(findParameter(name), sqlType);
    }

    @Override
    public void registerOutParameter(String name, int sqlType) throws SQLException {
        registerOutParameter(findParameter(name), sqlType);
    }

    /**
     * The type name is dropped; the index goes on unchanged.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
        registerOutParameter(index, sqlType);
    }

    /**
     * The scale is dropped; the index goes on unchanged.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
        registerOutParameter(index, sqlType);
    }

    /**
     * The server declared the parameter's direction, so the type is not needed.
     */
    @Override
    public void registerOutParameter(int index, int sqlType) throws SQLException {
        // The range is checked before directions is read, so a bad index gives a SQLException
        // rather than ArrayIndexOutOfBoundsException.
        if (index < 1 || index > directions.length) {
            throw new SQLException("Parameter index " + index + " is out of range 1.." + directions.length);
        }
        // Binds null only for OUT and return parameters, so their slot is filled when the call is
        // sent. An IN/OUT parameter keeps what the caller set, and registering an IN parameter
        // changes nothing.
        if (directions[index - 1] == DatabaseMetaData.procedureColumnOut || directions[index - 1] == DatabaseMetaData.procedureColumnReturn) {
            // This is the prepared-statement binding a caller would make by hand, with sqlType
            // passed through.
            setNull(index, sqlType);
        }
    }

    @Override
    public void setAsciiStream(String name, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setAsciiStream(String name, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setAsciiStream(String name, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBigDecimal(String name, BigDecimal x) throws SQLException {
        // Named setters resolve the name once, then bind exactly as the index setter does. A name
        // declared as "Amount" binds the same parameter whether it is given as "Amount" or
        // "amount".
        setBigDecimal(findParameter(name), x);
    }

    @Override
    public void setBinaryStream(String name, InputStream x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBinaryStream(String name, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBinaryStream(String name, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBlob(String name, InputStream x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBlob(String name, InputStream x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBlob(String name, java.sql.Blob x) throws SQLException {
        setBlob(findParameter(name), x);
    }

    @Override
    public void setBoolean(String name, boolean x) throws SQLException {
        setBoolean(findParameter(name), x);
    }

    @Override
    public void setByte(String name, byte x) throws SQLException {
        setByte(findParameter(name), x);
    }

    @Override
    public void setBytes(String name, byte[] x) throws SQLException {
        setBytes(findParameter(name), x);
    }

    @Override
    public void setCharacterStream(String name, Reader x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setCharacterStream(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setCharacterStream(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setClob(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setClob(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setClob(String name, java.sql.Clob x) throws SQLException {
        setClob(findParameter(name), x);
    }

    @Override
    public void setDate(String name, Date x, Calendar cal) throws SQLException {
        // The Calendar is passed on here, unlike in the getters, which drop it.
        setDate(findParameter(name), x, cal);
    }

    @Override
    public void setDate(String name, Date x) throws SQLException {
        setDate(findParameter(name), x);
    }

    @Override
    public void setDouble(String name, double x) throws SQLException {
        setDouble(findParameter(name), x);
    }

    @Override
    public void setFloat(String name, float x) throws SQLException {
        setFloat(findParameter(name), x);
    }

    @Override
    public void setInt(String name, int x) throws SQLException {
        setInt(findParameter(name), x);
    }

    @Override
    public void setLong(String name, long x) throws SQLException {
        setLong(findParameter(name), x);
    }

    @Override
    public void setNCharacterStream(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNCharacterStream(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNClob(String name, Reader x, long y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNClob(String name, Reader x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNClob(String name, NClob x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNString(String name, String x) throws SQLException {
        setNString(findParameter(name), x);
    }

    @Override
    public void setNull(String name, int sqlType, String typeName) throws SQLException {
        // The type name is passed on with the resolved index.
        setNull(findParameter(name), sqlType, typeName);
    }

    @Override
    public void setNull(String name, int sqlType) throws SQLException {
        setNull(findParameter(name), sqlType);
    }

    @Override
    public void setObject(String name, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        setObject(findParameter(name), x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setObject(String name, Object x, int targetSqlType) throws SQLException {
        setObject(findParameter(name), x, targetSqlType);
    }

    @Override
    public void setObject(String name, Object x) throws SQLException {
        setObject(findParameter(name), x);
    }

    @Override
    public void setRowId(String name, RowId x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setSQLXML(String name, SQLXML x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setShort(String name, short x) throws SQLException {
        setShort(findParameter(name), x);
    }

    @Override
    public void setString(String name, String x) throws SQLException {
        setString(findParameter(name), x);
    }

    @Override
    public void setTime(String name, Time x, Calendar cal) throws SQLException {
        setTime(findParameter(name), x, cal);
    }

    @Override
    public void setTime(String name, Time x) throws SQLException {
        setTime(findParameter(name), x);
    }

    @Override
    public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(findParameter(name), x, cal);
    }

    @Override
    public void setTimestamp(String name, Timestamp x) throws SQLException {
        setTimestamp(findParameter(name), x);
    }

    @Override
    public void setURL(String name, URL x) throws SQLException {
        Utils.notYetImplemented();
    }

    /**
     * Reports on the last value read through value(). Before any get it is false.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }
}
