package com.bridarix.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The client side of SRP-6a: the 1024-bit group of RFC 5054 with SHA-256; keys and salt travel
 * as hexadecimal text, and the session key is the hash of the shared secret.
 */
public class RemotePassword {

    public static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B48"
            + "13D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BC"
            + "F1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    public static final BigInteger g = BigInteger.TWO;
    public static final BigInteger k = hash(N, g);

    private final BigInteger a = new BigInteger(256, new SecureRandom());
    private BigInteger clientKey;

    public String genClientKey() {
        clientKey = g.modPow(a, N);
        return clientKey.toString(16);
    }

    public byte[] computeSessionKey(String user, String password, String salt, String serverKey) {
        BigInteger serverPublic = new BigInteger(serverKey, 16);
        BigInteger u = hash(clientKey, serverPublic);
        BigInteger x = hash(new BigInteger(salt, 16), user + ":" + password);
        BigInteger secret = serverPublic.subtract(k.multiply(g.modPow(x, N))).mod(N)
                .modPow(a.add(u.multiply(x)), N);
        return digest(secret);
    }

    /**
     * SHA-256 of the parts in order: a BigInteger as its bytes, anything else as UTF-8 text.
     */
    public static byte[] digest(Object... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Object part : parts)
                md.update(part instanceof BigInteger ? ((BigInteger) part).toByteArray()
                        : part.toString().getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BigInteger hash(Object... parts) {
        return new BigInteger(1, digest(parts));
    }
}
