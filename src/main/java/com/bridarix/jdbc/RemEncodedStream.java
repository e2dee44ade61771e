package com.bridarix.jdbc;

/**
 * An EncodedDataStream for a known protocol version.
 */
public class RemEncodedStream extends EncodedDataStream {

    public RemEncodedStream(int protocolVersion) {
        setProtocolVersion(protocolVersion);
    }
}
