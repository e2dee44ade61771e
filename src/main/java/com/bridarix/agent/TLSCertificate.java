/*
 * Holds a positive version number with base64 certificate data and converts it to and from a
 * "version-base64" string, a Peer XML tag and a decoded byte stream. Every constructor ends in
 * validate, so an instance always has a version above zero and non-blank data. The REVOKED marker
 * passes validation as data and is detected by isRevoked. Ordering uses the version only, while
 * equality and hashing use both version and data.
 */
package com.bridarix.agent;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * A TLSCertificate encapsulates the version and a base64 representation of the certificate.
 *
 * <p>The string representation of this class is "&lt;version&gt;-&lt;base64 cert&gt;".
 * First the version is written, then a '-', then the base64 encoded certificate key data.
 */
public final class TLSCertificate implements Comparable<TLSCertificate> {
    /**
     * A special value for base64 cert data that can be used to revoke a certificate.
     */
    public static final String REVOKED_BASE64 = "REVOKED";

    private static final String delimiter = "-";

    private final int version;

    private final String base64;

    public TLSCertificate(int version, String base64) {
        this.version = version;
        this.base64 = base64;
        validate();
    }

    public TLSCertificate(int version, byte[] bytes) {
        this(version, DatatypeConverter.printBase64Binary(bytes));
    }

    /**
     * Splits at the first '-', which base64 never contains, so "2-AAAA" gives version 2 and data
     * "AAAA". A leading '-' leaves an empty version, and parseInt throws NumberFormatException.
     */
    public TLSCertificate(String encoded) {
        Preconditions.checkArgument(!StringUtils.isBlank(encoded), "Encoded cert can not be empty.");
        int versionEnd = encoded.indexOf(delimiter);
        Preconditions.checkArgument(versionEnd != -1, "Version was not found in encoded certificate.");
        this.version = Integer.parseInt(encoded.substring(0, versionEnd));
        this.base64 = encoded.substring(versionEnd + 1);
        validate();
    }

    public TLSCertificate(Tag peerTag) {
        Preconditions.checkArgument(peerTag != null, "peerTag can not be null.");
        // A missing Version attribute defaults to 0, which validate rejects, so the tag must carry
        // a positive version.
        this.version = peerTag.getIntAttribute("Version", 0);
        this.base64 = peerTag.getText();
        validate();
    }

    private void validate() {
        Preconditions.checkArgument(!StringUtils.isBlank(base64), "Empty certificate data");
        Preconditions.checkArgument(version > 0, "version has to be larger than 0");
    }

    public int getVersion() {
        return version;
    }

    public String getBase64() {
        return base64;
    }

    @Override
    public String toString() {
        return version + delimiter + base64;
    }

    public InputStream toInputStream() {
        byte[] decoded = DatatypeConverter.parseBase64Binary(base64);
        return new ByteArrayInputStream(decoded);
    }

    public Tag toPeerTag() {
        Tag peerTag = TagFactory.createTag("Peer");
        peerTag.addAttribute("Version", version);
        peerTag.setText(base64);
        return peerTag;
    }

    public boolean isRevoked() {
        // Exact, case-sensitive match on the whole data string.
        return base64.equals(REVOKED_BASE64);
    }

    @Override
    public int compareTo(TLSCertificate other) {
        // Both versions are positive, so the subtraction cannot overflow; versions 3 and 5 give
        // -2, which sorts 3 first.
        return getVersion() - other.getVersion();
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject instanceof TLSCertificate) {
            TLSCertificate anotherCert = (TLSCertificate) anObject;
            return version == anotherCert.version && base64.equals(anotherCert.base64);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * version + base64.hashCode();
    }
}
