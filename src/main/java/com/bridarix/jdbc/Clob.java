package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

/**
 * A client-side Clob; not yet usable (a later change completes it).
 */
public class Clob implements java.sql.Clob {
    public Clob() {
    }

    @Override
    public void free() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Reader getCharacterStream(long x, long y) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getSubString(long x, int y) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public long length() throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public long position(String name, long x) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public long position(java.sql.Clob x, long y) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public OutputStream setAsciiStream(long x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Writer setCharacterStream(long x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public int setString(long x, String y, int z, int w) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public int setString(long x, String y) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public void truncate(long x) throws SQLException {
        Utils.notYetImplemented();
    }
}
