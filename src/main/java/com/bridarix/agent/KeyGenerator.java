/*
 * Produces the host's provisioning message. It gets a stable id from the id file, then either
 * reuses the certificate in the existing keystore or creates an RSA key pair and a self-signed
 * certificate and writes them to a new keystore. execute drives the flow: generateCert and
 * writeToDisk run only on the generation path, and generateBase64XMLCertString builds the result.
 * The constructor reads all configuration once into final fields that the other methods share.
 */
package com.bridarix.agent;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

/**
 * Creates or reads the host key and certificate and encodes the certificate as a base64 provisioning message.
 */
public class KeyGenerator {

    public static final String KEY_ALIAS_PROP = "keyAlias";
    public static final String KEYFILE_NAME_PROP = "keyFileName";
    public static final String IDFILE_NAME_PROP = "idFileName";
    public static final String FORCE_PROP = "force";
    public static final String DN_PROP = "dnName";

    private static final Logger logger = Logger.getLogger(KeyGenerator.class.getName());

    private final String keyType;
    private final String keyPass;
    private final String storeAlias;
    private final File keyFile;
    private final File idFile;
    private final boolean override;
    private final String providedDN;

    /**
     * Requires the keystore type, password, alias, key file and id file properties, and fails with
     * the Preconditions error naming the first one missing; the DN is optional.
     */
    public KeyGenerator(Properties properties) {
        keyType = properties.getProperty(TLSUtils.KEY_STORE_TYPE_PROP);
        keyPass = properties.getProperty(TLSUtils.KEY_STORE_PASSWORD_PROP);
        storeAlias = properties.getProperty(KEY_ALIAS_PROP);
        // Boolean.valueOf is true only for "true" in any letter case, so an absent or other value
        // leaves forcing off.
        override = Boolean.valueOf(properties.getProperty(FORCE_PROP));
        String keyFileName = properties.getProperty(KEYFILE_NAME_PROP);
        String idFileName = properties.getProperty(IDFILE_NAME_PROP);

        Preconditions.checkArgument(keyType != null, "%s has to be specified", TLSUtils.KEY_STORE_TYPE_PROP);
        Preconditions.checkArgument(keyPass != null, "%s has to be specified", TLSUtils.KEY_STORE_PASSWORD_PROP);
        Preconditions.checkArgument(storeAlias != null, "%s has to be specified", KEY_ALIAS_PROP);
        Preconditions.checkArgument(keyFileName != null, "%s has to be specified", KEYFILE_NAME_PROP);
        Preconditions.checkArgument(idFileName != null, "%s has to be specified", IDFILE_NAME_PROP);

        keyFile = new File(keyFileName);
        idFile = new File(idFileName);
        providedDN = properties.getProperty(DN_PROP);
    }

    /**
     * The keystore file is created or replaced with a single key entry under the configured alias.
     */
    void writeToDisk(KeyPair keyPair, Certificate cert) throws Exception {
        TLSUtils.writeCertToDisk(keyFile, keyType, keyPass, storeAlias, cert, keyPair);
        logger.config("created keystore file " + keyFile.getAbsolutePath());
    }

    Tag createHostProvisioningTag(String stableId, String type, String text) {
        Tag message = TagFactory.createTag("HostProvisioning");
        message.addAttribute("version", 1);
        message.addAttribute("stableId", stableId);
        message.addAttribute("format", type);
        message.setText(text);
        return message;
    }

    /**
     * The certificate is base64-encoded into the tag text, and then the whole XML string is
     * base64-encoded again, so a receiver decodes twice: once for the XML and once for the
     * certificate bytes.
     */
    String generateBase64XMLCertString(Certificate cert, String stableId) throws Exception {
        byte[] rawBytes = cert.getEncoded();
        String base64str = DatatypeConverter.printBase64Binary(rawBytes);
        Tag message = createHostProvisioningTag(stableId, cert.getType(), base64str);
        logger.config(message.toString());
        return DatatypeConverter.printBase64Binary(message.toString().getBytes());
    }

    Certificate generateCert() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        String certName;
        // Without a configured DN, a random UUID becomes the common name, so each generated
        // certificate gets its own subject.
        if (providedDN != null) {
            certName = providedDN;
        } else {
            UUID randomCN = UUID.randomUUID();
            certName = String.format("CN=%s, O=%s, L=%s, C=%s", randomCN, "BridaRix", "Cambridge", "US");
        }

        // The certificate is self-signed and valid for 365 days from now, and it is written to
        // disk together with its private key before being returned.
        X509Certificate cert = TLSUtils.generateCertificate(certName, 365, "SHA256withRSA", keyPair);
        writeToDisk(keyPair, cert);
        return cert;
    }

    public String execute() throws Exception {
        // The stable id is computed first, whichever key branch follows, and the force flag is
        // passed on here as well.
        String stableId = IdentityUtils.generateStableID(idFile, override);
        logger.config("stableID: " + stableId);
        Certificate cert;

        // An existing key file is reused only when forcing is off; a missing file or forcing on
        // both lead to a fresh key and an overwritten keystore.
        if (keyFile.exists() && !override) {
            cert = TLSUtils.readCert(keyFile, keyType, keyPass);
        } else {
            cert = generateCert();
        }
        return generateBase64XMLCertString(cert, stableId);
    }
}
