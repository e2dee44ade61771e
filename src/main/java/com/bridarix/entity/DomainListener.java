package com.bridarix.entity;

/**
 * A DomainListener is notified of events that have occurred in the domain.
 */
public interface DomainListener extends PeerListener, ProcessListener,
        DatabaseListener {
    /**
     * Called before and after the peers and processes in a broker's status message are reported.
     */
    void statusUpdateStarting(Agent broker);

    void statusUpdateFinished(Agent broker);
}
