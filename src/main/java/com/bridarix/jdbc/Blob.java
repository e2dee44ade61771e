/*
 * Keeps the Blob's bytes in one array that setBytes grows and truncate resizes. getBinaryStream()
 * wraps that array itself, so it sees later in-place writes. getBytes and the ranged stream work
 * on a copy.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A client-side Blob: its bytes are held here, positions count from 1. As a statement parameter
 * it goes as its bytes.
 */
public class Blob implements java.sql.Blob {
    /**
     * Starts empty, so a new Blob has length 0 and reads of it give no bytes.
     */
    private byte[] data = new byte[0];

    public Blob() {
    }

    /**
     * Nothing to release: the bytes are only held here.
     */
    @Override
    public void free() throws SQLException {
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The length is narrowed to int and clipped by getBytes, so a request past the end gives a
        // shorter stream.
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        // Positions count from 1 and the end is clipped, not padded. With 5 bytes, pos 3 and
        // length 4 give min(5, 6) = 5 as the end, so indexes 2 to 4 are copied: three bytes. A pos
        // of 0 throws.
        return Arrays.copyOfRange(data, (int) pos - 1, (int) Math.min(data.length, pos - 1 + length));
    }

    @Override
    public long length() throws SQLException {
        return data.length;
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

    /**
     * Writing past the end makes the Blob longer.
     */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        // Grows only when the write reaches past the end, and copyOf pads with zero bytes. Writing
        // 4 bytes at pos 7 into 5 bytes grows the array to 10, and index 5 stays zero.
        if (pos - 1 + length > data.length) {
            data = Arrays.copyOf(data, (int) pos - 1 + length);
        }
        System.arraycopy(bytes, offset, data, (int) pos - 1, length);
        return length;
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public void truncate(long length) throws SQLException {
        // copyOf also lengthens, padding with zero bytes, when length is beyond the current size.
        data = Arrays.copyOf(data, (int) length);
    }
}
