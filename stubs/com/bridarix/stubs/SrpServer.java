/*
 * Stand-in: the server side of SRP that the brokers and engines this code talks to would run,
 * matching com.bridarix.security.RemotePassword. Part of the stand-in domain (see README).
 */
package com.bridarix.stubs;

import com.bridarix.security.RemotePassword;

import java.math.BigInteger;
import java.security.SecureRandom;

import static com.bridarix.security.RemotePassword.N;
import static com.bridarix.security.RemotePassword.g;

public class SrpServer {

    private static final SecureRandom random = new SecureRandom();

    private final BigInteger salt = new BigInteger(64, random);
    private final BigInteger verifier;
    private final BigInteger b = new BigInteger(256, random);
    private final BigInteger serverKey;

    public SrpServer(String user, String password) {
        verifier = g.modPow(RemotePassword.hash(salt, user + ":" + password), N);
        serverKey = RemotePassword.k.multiply(verifier).add(g.modPow(b, N)).mod(N);
    }

    public String getSalt() {
        return salt.toString(16);
    }

    public String getServerKey() {
        return serverKey.toString(16);
    }

    /** The RC4 key, from the client's public value A (hexadecimal). */
    public byte[] sessionKey(String clientKey) {
        BigInteger clientPublic = new BigInteger(clientKey, 16);
        BigInteger u = RemotePassword.hash(clientPublic, serverKey);
        return RemotePassword.digest(clientPublic.multiply(verifier.modPow(u, N)).mod(N).modPow(b, N));
    }
}
