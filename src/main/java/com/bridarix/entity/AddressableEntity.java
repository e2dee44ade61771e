package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.net.InetAddress;

/**
 * An AddressableEntity is any entity that is managed by a BridaRix agent and as
 * such may be encoded as XML allowing it to be integrated with the command
 * library in this package.  An {@link Agent} is one type of AddressableEntity.
 */
public interface AddressableEntity {

    /**
     * The IP address of the agent
     */
    InetAddress getAddress();

    /**
     * The port number that the agent listens on
     */
    int getPort();

    /**
     * The formal name of the domain in which this agent participates
     */
    String getDomainName();

    /**
     * An XML representation of this entity
     * @param includeLiveDetail whether to encode entity as unique instance
     */
    Tag encode(boolean includeLiveDetail);
}
