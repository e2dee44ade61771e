package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.CallableStatement;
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
 * A callable statement; not yet usable (a later change completes it).
 */
public class RemCallableStatement extends RemPreparedStatement implements CallableStatement {
    private final int[] directions;
    private final String[] names;

    public RemCallableStatement(RemConnection connection, int handle, int parameterCount) {
        super(connection, handle, parameterCount, false);
        directions = new int[parameterCount];
        names = new String[parameterCount];
    }

    void declareParameter(int index, int direction, String name) {
        directions[index - 1] = direction;
        names[index - 1] = name;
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
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(int index, int x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(int index) throws SQLException {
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
    public boolean getBoolean(String name) throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public boolean getBoolean(int index) throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public byte getByte(String name) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public byte getByte(int index) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public byte[] getBytes(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public byte[] getBytes(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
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

    @Override
    public Date getDate(String name, Calendar x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Date getDate(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Date getDate(int index, Calendar x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Date getDate(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public double getDouble(String name) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public double getDouble(int index) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public float getFloat(String name) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public float getFloat(int index) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public int getInt(String name) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public int getInt(int index) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public long getLong(String name) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public long getLong(int index) throws SQLException {
        Utils.notYetImplemented();
        return 0;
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
    public String getNString(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getNString(int index) throws SQLException {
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
    public Object getObject(String name) throws SQLException {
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
    public Object getObject(int index) throws SQLException {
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
    public short getShort(String name) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public short getShort(int index) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public String getString(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getString(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Time getTime(String name, Calendar x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Time getTime(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Time getTime(int index, Calendar x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Time getTime(int index) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Timestamp getTimestamp(String name, Calendar x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Timestamp getTimestamp(String name) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Timestamp getTimestamp(int index, Calendar x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Timestamp getTimestamp(int index) throws SQLException {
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
    public void registerOutParameter(String name, int x, String y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void registerOutParameter(String name, int x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void registerOutParameter(String name, int x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void registerOutParameter(int index, int x, String y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void registerOutParameter(int index, int x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void registerOutParameter(int index, int x) throws SQLException {
        Utils.notYetImplemented();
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
        Utils.notYetImplemented();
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
        Utils.notYetImplemented();
    }

    @Override
    public void setBoolean(String name, boolean x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setByte(String name, byte x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setBytes(String name, byte[] x) throws SQLException {
        Utils.notYetImplemented();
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
        Utils.notYetImplemented();
    }

    @Override
    public void setDate(String name, Date x, Calendar y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setDate(String name, Date x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setDouble(String name, double x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setFloat(String name, float x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setInt(String name, int x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setLong(String name, long x) throws SQLException {
        Utils.notYetImplemented();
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
        Utils.notYetImplemented();
    }

    @Override
    public void setNull(String name, int x, String y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setNull(String name, int x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setObject(String name, Object x, int y, int z) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setObject(String name, Object x, int y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setObject(String name, Object x) throws SQLException {
        Utils.notYetImplemented();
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
        Utils.notYetImplemented();
    }

    @Override
    public void setString(String name, String x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setTime(String name, Time x, Calendar y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setTime(String name, Time x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setTimestamp(String name, Timestamp x, Calendar y) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setTimestamp(String name, Timestamp x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public void setURL(String name, URL x) throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public boolean wasNull() throws SQLException {
        Utils.notYetImplemented();
        return false;
    }
}
