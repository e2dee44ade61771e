package com.bridarix.entity;

/**
 * A Broker is an {@link Agent} associated with a BridaRix Domain in addition
 * providing peer management.
 */
public interface Broker extends Agent {
    /**
     * Add a listener to this Agent
     * @param listener
     */
    void addProcessListener(ProcessListener listener);

    /**
     * Add a listener to this Agent
     * @param listener
     */
    void addPeerListener(PeerListener listener);
}
