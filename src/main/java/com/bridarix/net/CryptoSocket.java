/*
 * A socket whose stream getters return crypto stream wrappers. It either connects to a host and
 * port or, when built from a pair of streams, wraps those streams with no network connection. A
 * "host:port" string is split before connecting.
 */
package com.bridarix.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CryptoSocket extends Socket {

    /**
     * Set only by the stream-pair constructor; when present, the getters use these instead of the
     * socket's own streams.
     */
    InputStream     inputStream;
    OutputStream    outputStream;

    public CryptoSocket() {}

    /**
     * Connects to the given address; an address of the form "host:port"
     * overrides the port argument.
     */
    public CryptoSocket(String address, int port) throws IOException, UnknownHostException {
        this(generateSocketAddr(address, port));
    }

    public CryptoSocket(InputStream input, OutputStream output) {
        inputStream = input;
        outputStream = output;
    }

    public CryptoSocket(InetAddress address, int port) throws IOException {
        this(new InetSocketAddress(address, port));
    }

    public CryptoSocket(InetSocketAddress socketAddr) throws IOException {
        try {
            connect(socketAddr);
        }
        catch (IOException exception) {
            // Rethrows with the target address added to the message, so the error names where the
            // connection was attempted.
            throw new IOException(exception.getMessage() + ", " + socketAddr.toString());
        }
    }

    private static InetSocketAddress generateSocketAddr(String address, int port) throws UnknownHostException {
        // "db:5000" splits at the first colon into host "db" and port 5000; without a colon the
        // given port is used, and a port that is not a number makes Integer.valueOf throw.
        int p = address.indexOf(':');
        if (p == -1)
            return new InetSocketAddress(address, port);
        return new InetSocketAddress(address.substring(0, p), Integer.valueOf(address.substring(p + 1)));
    }

    @Override
    public CryptoInputStream getInputStream() throws IOException {
        // Each call builds a new wrapper, so a cipher set on one wrapper does not carry over to
        // one from a later call.
        if (inputStream != null)
            return new CryptoInputStream(inputStream);
        return new CryptoInputStream(this, super.getInputStream());
    }

    @Override
    public CryptoOutputStream getOutputStream() throws IOException {
        if (outputStream != null)
            return new CryptoOutputStream(outputStream);
        return new CryptoOutputStream(this, super.getOutputStream());
    }

}
