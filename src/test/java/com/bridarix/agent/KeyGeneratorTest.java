/*
 * Tests that KeyGenerator's execute returns a Base64-encoded XML description of the host
 * certificate, writes the keystore on first use, gives the same result on a second run, and makes
 * a new certificate and stableId when forced. Each test gets its own temporary directory, so runs
 * start without key or id files.
 */
package com.bridarix.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyGeneratorTest {

    @TempDir
    Path dir;

    /**
     * Builds a complete configuration; each test alters or removes single entries from its own
     * fresh copy.
     */
    private Properties properties() {
        Properties properties = new Properties();
        properties.setProperty(TLSUtils.KEY_STORE_TYPE_PROP, "PKCS12");
        properties.setProperty(TLSUtils.KEY_STORE_PASSWORD_PROP, "secret");
        properties.setProperty(KeyGenerator.KEY_ALIAS_PROP, "host");
        properties.setProperty(KeyGenerator.KEYFILE_NAME_PROP, dir.resolve("hostkey.p12").toString());
        properties.setProperty(KeyGenerator.IDFILE_NAME_PROP, dir.resolve("host.id").toString());
        properties.setProperty(KeyGenerator.DN_PROP, "CN=test, O=Test, C=US");
        return properties;
    }

    private static Tag decode(String message) throws Exception {
        return TagFactory.parseTag(new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8));
    }

    @Test
    void createsThenReusesTheHostKey() throws Exception {
        Tag first = decode(new KeyGenerator(properties()).execute());
        File keyFile = dir.resolve("hostkey.p12").toFile();

        assertEquals("HostProvisioning", first.getName());
        assertEquals(1, first.getIntAttribute("version"));
        assertEquals("X.509", first.getAttribute("format"));
        X509Certificate cert = (X509Certificate) TLSUtils.readCert(keyFile, "PKCS12", "secret");
        // The tag's text is the Base64 DER encoding of the certificate stored in the keystore.
        assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), first.getText());
        // getName returns the RFC 2253 form without spaces after commas, so they are put back to
        // compare with the configured name.
        assertEquals("CN=test, O=Test, C=US", cert.getSubjectX500Principal().getName().replace(",", ", "));

        Tag second = decode(new KeyGenerator(properties()).execute());
        // Equal serialized tags show that the stored key and id were reused, not regenerated.
        assertEquals(first.toString(), second.toString());

        Properties force = properties();
        force.setProperty(KeyGenerator.FORCE_PROP, "true");
        Tag forced = decode(new KeyGenerator(force).execute());
        assertNotEquals(first.getText(), forced.getText());
        assertNotEquals(first.getAttribute("stableId"), forced.getAttribute("stableId"));
    }

    @Test
    void missingPropertyIsRefused() {
        Properties properties = properties();
        properties.remove(KeyGenerator.KEY_ALIAS_PROP);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new KeyGenerator(properties));
        // The constructor refuses the missing alias before execute can run.
        assertEquals("keyAlias has to be specified", e.getMessage());
    }
}
