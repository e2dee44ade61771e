package com.bridarix.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream value chunk by chunk; not yet usable (a later change completes it).
 */
public class ChunkedInputStream extends InputStream {
    private final ValueStream value;
    private final boolean ascii;

    public ChunkedInputStream(ValueStream value, boolean ascii) {
        this.value = value;
        this.ascii = ascii;
    }

    @Override
    public int read() throws IOException {
        throw new IOException("Reading streams is not yet supported");
    }
}
