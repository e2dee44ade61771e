/*
 * Accepts incoming connections as CryptoSocket objects, so the caller gets the crypto stream
 * wrappers.
 */
package com.bridarix.net;

import java.io.IOException;
import java.net.ServerSocket;

public class CryptoServerSocket extends ServerSocket {

    public CryptoServerSocket() throws IOException {
    }

    public CryptoServerSocket(int port) throws IOException {
        super(port);
    }

    public CryptoSocket acceptCryptoSocket() throws IOException {
        CryptoSocket s = new CryptoSocket();
        // implAccept binds the incoming connection to the new, unconnected socket.
        implAccept(s);
        return s;
    }

}
