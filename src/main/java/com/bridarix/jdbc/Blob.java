package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * A client-side Blob; not yet usable (a later change completes it).
 */
public class Blob implements java.sql.Blob {
    public Blob() {
    }

    @Override
    public void free() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public InputStream getBinaryStream(long x, long y) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public byte[] getBytes(long x, int y) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public long length() throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public long position(byte[] x, long y) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public long position(java.sql.Blob x, long y) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public OutputStream setBinaryStream(long x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public int setBytes(long x, byte[] y, int z, int w) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public int setBytes(long x, byte[] y) throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public void truncate(long x) throws SQLException {
        Utils.notYetImplemented();
    }
}
