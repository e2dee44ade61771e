/*
 * Mirrors the input side: it writes to a buffered output stream, either directly or through the
 * cipher once encrypt sets one. writeLength puts the four-byte big-endian prefix straight into the
 * buffer, bypassing the cipher. Nothing reaches the underlying stream until the buffer fills or
 * flush is called.
 */
package com.bridarix.net;

import com.bridarix.security.Cipher;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CryptoOutputStream extends OutputStream {

    OutputStream stream;
    CryptoSocket socket;
    Cipher cipher;
    byte[]	lengthBuffer;

    public CryptoOutputStream(CryptoSocket socket, OutputStream stream) throws IOException
    {
        this.socket = socket;
        this.stream = new BufferedOutputStream(stream);
    }

    public CryptoOutputStream(OutputStream stream)
    {
        this.stream = new BufferedOutputStream(stream);
    }

    public void encrypt(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public void write(int b) throws IOException {
        if (cipher == null)
            stream.write(b);
        else {
            // A single byte goes through the array form so the cipher handles it as a one-byte
            // write.
            byte[] buffer = new byte[1];
            buffer[0] = (byte)b;
            write(buffer, 0, 1);
        }
    }

    public void writeLength(int length) throws IOException
    {
        // The buffer is created on first use and reused for later lengths.
        if (lengthBuffer == null)
            lengthBuffer = new byte[4];
        // Fills from the last byte backwards, so 258 is written as 00 00 01 02.
        for (int n = 3; n >= 0; --n) {
            lengthBuffer[n] = (byte) length;
            length >>= 8;
        }
        stream.write(lengthBuffer);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        if (cipher == null)
            stream.write(buffer, offset, length);
        else
            cipher.write(stream, buffer, offset, length);
    }

    @Override
    public void flush() throws IOException
    {
        // Pushes the buffered bytes, both length prefixes and body data, on to the underlying
        // stream.
        stream.flush();
    }

}
