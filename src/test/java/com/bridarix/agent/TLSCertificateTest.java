/*
 * Checks a self-signed certificate round trip: the keystore on disk, the peer tag, the string form
 * and an input stream all give back an equal certificate. A second test feeds malformed strings
 * and tags and expects them refused, while a versioned tag marking revocation is accepted.
 */
package com.bridarix.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TLSCertificateTest {

    @TempDir
    Path dir;

    @Test
    void selfSignedCertificateGoesThroughKeystoreAndPeerTag() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate cert = TLSUtils.generateCertificate("CN=peer", 30, "SHA256withRSA", pair);
        // verify throws unless the certificate was signed by the pair's private key.
        cert.verify(pair.getPublic());
        assertEquals("SHA256withRSA", cert.getSigAlgName());

        File keyFile = dir.resolve("key.p12").toFile();
        TLSUtils.writeCertToDisk(keyFile, "PKCS12", "pass", "me", cert, pair);
        assertEquals(cert, TLSUtils.readCert(keyFile, "PKCS12", "pass"));
        // Validation returns quietly with the right password and throws IOException with a wrong
        // one.
        TLSUtils.validateKeyStoreConfig(keyFile.getPath(), "PKCS12", "pass");
        assertThrows(IOException.class, () -> TLSUtils.validateKeyStoreConfig(keyFile.getPath(), "PKCS12", "wrong"));

        TLSCertificate tls = new TLSCertificate(3, cert.getEncoded());
        // Going through toString and parseTag checks that the peer tag survives serialization and
        // reparsing.
        Tag peer = TagFactory.parseTag(tls.toPeerTag().toString());
        TLSCertificate parsed = new TLSCertificate(peer);
        assertEquals(tls, parsed);
        // Lookup in a HashSet checks that hashCode agrees with equals.
        assertTrue(new HashSet<>(List.of(tls)).contains(parsed));
        assertEquals(tls, new TLSCertificate(tls.toString()));
        assertFalse(parsed.isRevoked());
        Certificate read = CertificateFactory.getInstance("X.509").generateCertificate(parsed.toInputStream());
        assertEquals(cert, read);
    }

    @Test
    void malformedCertificatesAreRefused() throws Exception {
        // Refused inputs: an empty string, a string without delimiter, a version-prefixed value
        // whose payload is rejected, and a Peer tag without a Version attribute.
        assertThrows(IllegalArgumentException.class, () -> new TLSCertificate(""));
        assertThrows(IllegalArgumentException.class, () -> new TLSCertificate("nodelimiter"));
        assertThrows(IllegalArgumentException.class, () -> new TLSCertificate("0-QUJD"));
        assertThrows(IllegalArgumentException.class, () -> new TLSCertificate(TagFactory.parseTag("<Peer>QUJD</Peer>")));
        // A versioned Peer tag whose text is REVOKED yields a revoked certificate rather than an
        // error.
        assertTrue(new TLSCertificate(TagFactory.parseTag("<Peer Version='2'>REVOKED</Peer>")).isRevoked());
    }
}
