package com.bridarix.entity;

/**
 * A DomainListener with empty implementations of every method, so that
 * subclasses override only the events they need.
 */
public class DomainAdapter implements DomainListener {

    public void peerAvailable(Agent peer) {
    }

    public void peerEnded(Agent peer) {
    }

    public void processAvailable(Process process) {
    }

    public void processEnded(Process process) {
    }

    public void databaseActive(Database db) {
    }

    public void databaseInactive(Database db) {
    }

    /**
     * Empty hooks. These two bracket the peer and process notifications produced from a broker's
     * status message.
     */
    public void statusUpdateStarting(Agent broker) {
    }

    public void statusUpdateFinished(Agent broker) {
    }
}
