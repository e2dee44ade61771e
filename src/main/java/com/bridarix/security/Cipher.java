package com.bridarix.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream cipher between a connection and its readers and writers.
 */
public interface Cipher {

    /**
     * Reads up to len bytes and decrypts them in place; returns 0 at end of stream.
     */
    int read(InputStream in, byte[] buf, int off, int len) throws IOException;

    /**
     * Encrypts len bytes and writes them, leaving buf as it was.
     */
    void write(OutputStream out, byte[] buf, int off, int len) throws IOException;
}
