/*
 * Builds and reads keystores and prepares TLS sockets. generateCertificate creates a self-signed
 * certificate from a key pair, writeCertToDisk stores it with its private key under one alias, and
 * readCert and getKeyStore load it back. getCertFromKeyStore requires the store to hold exactly
 * one alias. generateSSLSocket combines the on-disk key store with an in-memory trust store of
 * peer certificates and the host's own certificate, and wraps an existing socket in client-mode
 * TLS. Each loader uses the one password both for the store and for the key entry.
 */
package com.bridarix.agent;

import com.bridarix.impl.util.Env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * A set of utility methods and constants for TLS configuration.
 */
public class TLSUtils {
    public static final String ENABLE_TLS_PROP = "enableTLS";
    public static final boolean ENABLE_TLS_DEFAULT = false;
    public static final String KEY_STORE_PROP = "keyStore";
    public static final String KEY_STORE_TYPE_PROP = "keyStoreType";
    public static final String KEY_STORE_PASSWORD_PROP = "keyStorePassword";
    public static final String PEER_CONFIG_PROP = "peerConfig";

    public static final String defaultKeyStoreSubDir = "keys";
    public static final String defaultKeyStoreFileName = "hostkey.p12";
    public static final String defaultKeyStorePass = "changeit";
    public static final String defaultKeyStoreType = "PKCS12";
    public static final String defaultPeerConfigFileName = "peerConfig.xml";

    /**
     * Resolves the config directory through Env.configDir and appends the keys subdirectory and
     * file name, so a resolved "conf" yields conf/keys/hostkey.p12 with the platform separator.
     */
    public static String getDefaultKeyStorePath(String configDir, String homeDir) {
        configDir = Env.configDir(configDir, homeDir);
        return Paths.get(configDir, defaultKeyStoreSubDir, defaultKeyStoreFileName).toString();
    }

    public static String getDefaultPeerConfigPath(String configDir, String homeDir) {
        configDir = Env.configDir(configDir, homeDir);
        return Paths.get(configDir, defaultPeerConfigFileName).toString();
    }

    public static KeyStore getKeyStore(File keyStoreFile, String keyType, String keyPass) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyType);
        try (InputStream inputStream = new FileInputStream(keyStoreFile)) {
            keyStore.load(inputStream, keyPass.toCharArray());
        }
        return keyStore;
    }

    /**
     * The first alias's certificate is read before the check for a second alias, so a store with
     * two entries still fails. An alias holding no certificate yields null, which is reported as
     * unprocessable.
     */
    public static Certificate getCertFromKeyStore(KeyStore keyStore) throws IOException, KeyStoreException {
        Certificate cert;
        Enumeration<String> enumeration = keyStore.aliases();
        if (!enumeration.hasMoreElements()) {
            throw new IOException("The keyfile contains no certificates!");
        }
        String alias = enumeration.nextElement();
        cert = keyStore.getCertificate(alias);
        if (enumeration.hasMoreElements()) {
            throw new IOException("The keyfile contains more than one certificate!");
        }
        if (cert == null) {
            throw new IOException("The keyfile can not be processed");
        }
        return cert;
    }

    /**
     * Builds the certificate with the JDK's internal sun.security.x509 classes; subject and issuer
     * are the same name, so the result is self-signed by the pair's private key.
     */
    public static X509Certificate generateCertificate(String dn, int days, String algorithm, KeyPair pair) throws Exception {
        PrivateKey privkey = pair.getPrivate();
        // build the certificate info that we want to include
        X509CertInfo info = new X509CertInfo();
        Date from = new Date();
        // Validity starts now and ends the given number of days later: 365 days adds
        // 31,536,000,000 milliseconds.
        Date to = new Date(from.getTime() + TimeUnit.DAYS.toMillis(days));
        CertificateValidity interval = new CertificateValidity(from, to);
        // The serial number is 64 random bits and never negative.
        BigInteger sn = new BigInteger(64, new SecureRandom());
        X500Name owner = new X500Name(dn);

        info.set(X509CertInfo.VALIDITY, interval);
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
        // If the info rejects a bare X500Name, the name is wrapped in CertificateSubjectName and
        // set again; the issuer below follows the same pattern.
        try {
            info.set(X509CertInfo.SUBJECT, owner);
        } catch (CertificateException e) {
            info.set(X509CertInfo.SUBJECT, new CertificateSubjectName(owner));
        }
        try {
            info.set(X509CertInfo.ISSUER, owner);
        } catch (CertificateException e) {
            info.set(X509CertInfo.ISSUER, new CertificateIssuerName(owner));
        }

        info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        AlgorithmId algo = AlgorithmId.get(algorithm);
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));

        // sign and create the certificate
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(privkey, algorithm);

        // update the algorithm, and resign and create the certificate
        algo = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);
        info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, algo);
        cert = new X509CertImpl(info);
        cert.sign(privkey, algorithm);

        return cert;
    }

    public static void writeCertToDisk(File keyStoreFile, String keyType, String keyPass, String storeAlias, Certificate cert, KeyPair keyPair) throws IOException {
        try {
            Certificate[] outChain = {cert};
            KeyStore outStore = KeyStore.getInstance(keyType);
            // Loading from null creates an empty store, and the file is then fully replaced by a
            // store that holds only this entry.
            outStore.load(null, keyPass.toCharArray());
            // The key entry is protected with the same password as the store, which
            // readKeyManagerFactory and generateSSLSocket rely on when they initialize key
            // managers with keyPass.
            outStore.setKeyEntry(storeAlias, keyPair.getPrivate(), keyPass.toCharArray(), outChain);
            try (
                    OutputStream outputStream = new FileOutputStream(keyStoreFile)
            ){
                outStore.store(outputStream, keyPass.toCharArray());
                outputStream.flush();
            }
        } catch (Exception ex) {
            throw new IOException("Failure while loading the keystore " + keyStoreFile.getAbsolutePath(), ex);
        }
    }

    public static Certificate readCert(File keyStoreFile, String keyType, String keyPass) throws IOException {
        try {
            KeyStore keyStore = getKeyStore(keyStoreFile, keyType, keyPass);
            return getCertFromKeyStore(keyStore);
        } catch (Exception ex) {
            throw new IOException("Failure while loading the keystore " + keyStoreFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Loading succeeds only when keyPass opens both the store and its private key entry, since the
     * key manager is initialized with the same password.
     */
    private static KeyManagerFactory readKeyManagerFactory(File keyStoreFile, String keyType, String keyPass) throws IOException {
        try {
            KeyStore keyStore = getKeyStore(keyStoreFile, keyType, keyPass);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagerFactory.init(keyStore, keyPass.toCharArray());
            return keyManagerFactory;
        } catch (Exception ex) {
            throw new IOException("Failure while loading the keystore " + keyStoreFile.getAbsolutePath(), ex);
        }
    }


    /**
     * Checks the configuration only by building a key manager factory and discarding it; errors
     * arrive wrapped in an IOException with the path.
     */
    public static void validateKeyStoreConfig(String keyStoreFileName, String keyType, String keyPass) throws IOException {
        File keyStoreFile = new File(keyStoreFileName);
        try {
            readKeyManagerFactory(keyStoreFile, keyType, keyPass);
        } catch (Exception ex) {
            throw new IOException("Failure while loading the keystore " + keyStoreFile.getAbsolutePath(), ex);
        }
    }

    public static SSLSocket generateSSLSocket(String selfAlias, Map<String, TLSCertificate> trustedCerts, Socket proxySocket, String keyType, String keyPass, File keyStoreFile) throws Exception {

        KeyStore onDiskPrivateStore = TLSUtils.getKeyStore(keyStoreFile, keyType, keyPass);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagerFactory.init(onDiskPrivateStore, keyPass.toCharArray());

        // The trust store lives only in memory: loading with null gives an empty store, which is
        // filled below.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // Each peer certificate is decoded from its base64 data and stored under its stable id as
        // the alias.
        for (Map.Entry<String, TLSCertificate> entry : trustedCerts.entrySet()) {
            String stableId = entry.getKey();
            Certificate certificate = certificateFactory.generateCertificate(entry.getValue().toInputStream());
            trustStore.setCertificateEntry(stableId, certificate);
        }

        Certificate privCert = TLSUtils.getCertFromKeyStore(onDiskPrivateStore);

        // The host's own certificate is trusted as well; if selfAlias equals a peer's stable id,
        // this entry replaces that peer's certificate.
        trustStore.setCertificateEntry(selfAlias, privCert);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagerFactory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");

        // A null SecureRandom lets the context use its default source of randomness.
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        SSLSocketFactory sslSocketFactory = context.getSocketFactory();
        // Layers TLS over the already-connected proxy socket using its peer address and port;
        // passing true means closing the TLS socket also closes the proxy socket.
        return (SSLSocket) sslSocketFactory.createSocket(proxySocket,
                proxySocket.getInetAddress().getHostAddress(), proxySocket.getPort(), true);
    }
}
