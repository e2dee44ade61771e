package com.bridarix.entity;

import java.util.Set;

/**
 * A Domain is a logical arrangement of OS-level processes that may be managed
 * as a system.
 */
public interface Domain {
    /**
     * The name of the domain
     */
    String getName();

    /**
     * Add a listener for peer events within this domain
     */
    void addPeerListener(PeerListener listener);

    /**
     * Set of peers associated with this domain
     */
    Set<Agent> getPeers();

    /**
     * Get a peer by id
     */
    Agent getPeer(String id);

    /**
     * Add a listener for database events within this domain
     */
    void addDatabaseListener(DatabaseListener listener);

    /**
     * Set of databases associated with this domian
     */
    Set<Database> getDatabases();

    /**
     * Get a database by name
     */
    Database getDatabase(String dbName);

    /**
     * True until the connection to the entry broker fails or is ended.
     */
    boolean isConnected();

    /**
     * Ends the connection to the entry broker: the view is no longer kept current.
     */
    void disconnect();
}
