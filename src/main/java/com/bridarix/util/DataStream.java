package com.bridarix.util;

import com.bridarix.net.CryptoInputStream;
import com.bridarix.net.CryptoOutputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * One message: a 4-byte length in clear, then the payload through the stream's cipher.
 */
public class DataStream {

    protected byte[] buffer = new byte[256];
    protected int length;
    protected int position;

    public void reset() {
        length = 0;
        position = 0;
    }

    public void write(String s) {
        write(UTFConversions.encode(s));
    }

    protected void write(byte[] bytes) {
        if (length + bytes.length > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length * 2, length + bytes.length)];
            System.arraycopy(buffer, 0, bigger, 0, length);
            buffer = bigger;
        }
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length += bytes.length;
    }

    /**
     * Sends the message and starts the next one empty.
     */
    public void send(CryptoOutputStream out) throws IOException {
        out.writeLength(length);
        out.write(buffer, 0, length);
        out.flush();
        reset();
    }

    /**
     * Reads one whole message, however the connection splits it.
     */
    public void getMessage(CryptoInputStream in) throws IOException {
        int len = in.readLength();
        if (len < 0)
            throw new IOException("Invalid message length: " + len);
        for (int n = 0; n < len; ) {
            // The buffer grows with the bytes received, so a length alone allocates nothing.
            if (n == buffer.length)
                buffer = Arrays.copyOf(buffer, (int) Math.min(len, 2L * n));
            int count = in.read(buffer, n, Math.min(len, buffer.length) - n);
            if (count <= 0)
                throw new IOException("Premature end of file");
            n += count;
        }
        length = len;
        position = 0;
    }

    /**
     * The rest of the message as text, decoding what UTFConversions.encode writes.
     */
    public String readString() {
        return readString(length - position);
    }

    protected String readString(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int end = position + count; position < end; ) {
            int c = buffer[position++] & 0xff;
            if (c >= 0xf0) {
                c = (c & 0x07) << 18 | (buffer[position++] & 0x3f) << 12 | (buffer[position++] & 0x3f) << 6 | (buffer[position++] & 0x3f);
                sb.append(Character.highSurrogate(c));
                c = Character.lowSurrogate(c);
            } else if (c >= 0xe0)
                c = (c & 0x0f) << 12 | (buffer[position++] & 0x3f) << 6 | (buffer[position++] & 0x3f);
            else if (c >= 0xc0)
                c = (c & 0x1f) << 6 | (buffer[position++] & 0x3f);
            sb.append((char) c);
        }
        return sb.toString();
    }
}
