/*
 * RC4 stream cipher. The constructor runs the key schedule, and each read or write advances the
 * shared i, j and state. Bytes must therefore pass through in the same order as in the peer's
 * matching stream.
 */
package com.bridarix.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RC4; each instance keeps its own key stream, so each direction of a connection has one.
 */
public class CipherRC4 implements Cipher {

    private final int[] state = new int[256];
    private int i;
    private int j;

    public CipherRC4(byte[] key) {
        for (int n = 0; n < 256; ++n)
            state[n] = n;
        for (int n = 0, m = 0; n < 256; ++n) {
            // The key byte is signed, but masking with 0xff still gives the sum modulo 256. An
            // empty key would make n % key.length throw ArithmeticException.
            m = (m + state[n] + key[n % key.length]) & 0xff;
            swap(n, m);
        }
    }

    private void swap(int a, int b) {
        int t = state[a];
        state[a] = state[b];
        state[b] = t;
    }

    private void transform(byte[] buf, int off, int len) {
        for (int n = off; n < off + len; ++n) {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;
            swap(i, j);
            buf[n] ^= state[(state[i] + state[j]) & 0xff];
        }
    }

    @Override
    public int read(InputStream in, byte[] buf, int off, int len) throws IOException {
        int count = in.read(buf, off, len);
        // End of stream (-1) and a zero-byte read both return 0 without advancing the key stream.
        if (count <= 0)
            return 0;
        transform(buf, off, count);
        return count;
    }

    @Override
    public void write(OutputStream out, byte[] buf, int off, int len) throws IOException {
        byte[] copy = new byte[len];
        System.arraycopy(buf, off, copy, 0, len);
        transform(copy, 0, len);
        out.write(copy);
    }
}
