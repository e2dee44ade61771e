package com.bridarix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads a stream value chunk by chunk, fetching each chunk when the previous one is used up. A
 * Blob gives its bytes; a Clob gives its text in the platform charset (which ValueStream's
 * character stream decodes), or as ASCII when ascii is set.
 */
public class ChunkedInputStream extends InputStream {
    private final ValueStream value;
    private final boolean ascii;
    private byte[] chunk = new byte[0];
    private int position;
    private int chunkNumber;

    public ChunkedInputStream(ValueStream value, boolean ascii) {
        this.value = value;
        this.ascii = ascii;
    }

    @Override
    public int read() throws IOException {
        while (position == chunk.length) {
            if (chunkNumber == value.getChunksCount()) {
                return -1;
            }
            try {
                if (ascii) {
                    chunk = value.getChunkString(chunkNumber).getBytes(StandardCharsets.US_ASCII);
                } else {
                    chunk = value.isClob() ? value.getChunkString(chunkNumber).getBytes() : value.getChunkBytes(chunkNumber);
                }
            } catch (SQLException exception) {
                throw new IOException(exception);
            }
            chunkNumber++;
            position = 0;
        }
        return chunk[position++] & 0xff;
    }
}
