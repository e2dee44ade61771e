package com.bridarix.entity;

import java.io.IOException;
import java.util.Map;

/**
 * An Agent represents an instance of nuoagent taking part in a BridaRix domain
 * either as a broker or an agent per se.
 *
 * An Agent is an {@link AddressableEntity}, meaning that it may be encoded
 * as well-defined XML by the public BridaRix command library.  An Agent may be
 * issued commands as part of the command library which direct it in the
 * management activity that it is to perform.
 *
 * An agent may be a broker.
 */
public interface Agent extends AddressableEntity {
    /**
     * Default agent port. Encoders omit Port and AgentPort when they equal this value, and readers
     * fall back to it when the attribute is absent, so the two must stay in step.
     */
    int REGISTRATION_PORT = 48004;

    /**
     * An identifier unique among peers in the domain in which this agent
     * participates.
     */
    String getId();

    /**
     * True if this agent is a broker node in the domain with which it is
     * associated.
     */
    boolean isBroker();

    /**
     * Request a database process to be started
     * @param spec specifies the database and process to be started
     * @param username user name for the request
     * @param password password for the request
     */
    void requestProcessStart(ProcessSpec spec, String username, String password) throws IOException;

    /**
     * Request a database process to be started
     * @param spec specifies the database and process to be started
     * @param username user name for the request
     * @param password password for the request
     * @param options properties to send to remote agent starting this process
     */
    void requestProcessStart(ProcessSpec spec, String username, String password, Map<String, String> options) throws IOException;

}
