/*
 * Keeps the Clob's text in one StringBuilder that setString edits in place and truncate resizes.
 * Every read takes a String of the text at the time of the call, so a Reader or stream already
 * handed out does not see later edits.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A client-side Clob: its text is held here, positions count from 1. As a statement parameter it
 * goes as its text.
 */
public class Clob implements java.sql.Clob {
    private final StringBuilder text = new StringBuilder();

    public Clob() {
    }

    /**
     * Nothing to release: the text is only held here.
     */
    @Override
    public void free() throws SQLException {
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // Characters outside ASCII become the charset's replacement byte, '?'.
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text.toString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // The length is narrowed to int and clipped by getSubString, so a request past the end
        // gives a shorter reader.
        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        // Uses the same 1-based clipping as Blob: on "hello", pos 2 and length 10 give
        // substring(1, 5), which is "ello". A pos beyond length + 1 throws
        // StringIndexOutOfBoundsException.
        return text.substring((int) pos - 1, (int) Math.min(text.length(), pos - 1 + length));
    }

    @Override
    public long length() throws SQLException {
        return text.length();
    }

    @Override
    public long position(String searchString, long start) throws SQLException {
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

    /**
     * Writing past the end makes the Clob longer.
     */
    @Override
    public int setString(long pos, String str, int offset, int length) throws SQLException {
        if (pos - 1 > text.length()) {
            text.setLength((int) pos - 1);
        }
        // Replaces only the characters the new text covers and inserts the rest. setString(4,
        // "XYZ") on "hello" replaces the range 3 to 5 ("lo") with "XYZ", giving "helXYZ".
        text.replace((int) pos - 1, (int) Math.min(text.length(), pos - 1 + length), str.substring(offset, offset + length));
        return length;
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public void truncate(long length) throws SQLException {
        // setLength also lengthens the text, padding with NUL characters.
        text.setLength((int) length);
    }
}
