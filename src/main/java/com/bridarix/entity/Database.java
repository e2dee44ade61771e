package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.Set;

/**
 * A database as an object model entity.
 */
public interface Database {
    /**
     * The name of the database
     */
    String getName();

    /**
     * The domain with which to associate the database
     */
    Domain getDomain();

    /**
     * The processes associated with this database
     */
    Set<Process> getProcesses();

    /**
     * True if the database, and thus the domain, may be operated upon.  This
     * generally means that there is an active transaction engine.
     */
    boolean isActive();

    /**
     * Add a listener for database process events within this domain
     */
    void addProcessListener(ProcessListener listener);

    /**
     * Ask to quiesce all transaction engines associated with this database and
     * domain
     */
    void quiesce() throws IOException;

    /**
     * Ask to unquiesce all transaction engines associated with this database
     * domain
     */
    void unquiesce() throws IOException;

    /**
     * Ask to validate disk contents of this database
     */
    void validate() throws IOException;

    /**
     * Ask to shut down this database
     */
    void shutdown() throws IOException;

    /**
     * Generate xml directly for the encoding of a database
     */
    Tag encode(boolean includeRunningDetail);
}
