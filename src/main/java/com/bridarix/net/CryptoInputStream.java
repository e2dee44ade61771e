/*
 * Reads from a buffered byte stream, either directly or through a cipher once encrypt supplies
 * one. Messages are framed as a four-byte big-endian length followed by that many bytes. The
 * length prefix is read from the buffer itself, bypassing the cipher. The body is read through
 * readNBytes, whose InputStream default calls this class's read methods, so it is decrypted when a
 * cipher is set.
 */
package com.bridarix.net;

import com.bridarix.security.Cipher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CryptoInputStream extends InputStream {

    /**
     * Buffered source that every read pulls from, whether plain or through the cipher.
     */
    InputStream stream;
    CryptoSocket socket;
    Cipher cipher;
    byte[]  lengthBuffer;

    public CryptoInputStream(CryptoSocket socket, InputStream stream)
    {
        this.socket = socket;
        this.stream = new BufferedInputStream(stream);
        lengthBuffer = new byte[4];
    }

    public CryptoInputStream(InputStream stream)
    {
        this.stream = new BufferedInputStream(stream);
        lengthBuffer = new byte[4];
    }

    public void encrypt(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public int read() throws IOException {
        if (cipher == null)
            return stream.read();
        byte[] b = new byte[1];
        // A cipher read that returns 0 counts as end of stream.
        int length = cipher.read(stream, b, 0, 1);
        // Masking returns the byte as 0 to 255, which keeps -1 free to mean end of stream.
        return (length == 0) ? -1 : (b[0] & 0xFF);
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (cipher == null)
            return stream.read(buffer, offset, length);
        else
            return cipher.read(stream, buffer, offset, length);
    }

    public int readLength() throws IOException {
        int n = stream.readNBytes(lengthBuffer, 0, 4);
        if (n != 4)
            throw new IOException("Premature end of file");
        int length = 0;
        for (n = 0; n < 4; ++n)
            length = (length << 8) | (lengthBuffer[n] & 0xFF);
        return length;
    }

    public byte[] readMessage() throws IOException {
        int length = readLength();
        // A first length byte of 0x80 or more makes the value negative, so it is rejected here.
        if (length < 0)
            throw new IOException("Invalid message length: " + length);
        // Read as the bytes arrive, so memory follows the data received and not the length sent.
        byte[] buffer = readNBytes(length);
        // A shorter array means the stream ended before the whole body arrived.
        if (buffer.length != length)
            throw new IOException("Premature end of file");
        return buffer;
    }

}
