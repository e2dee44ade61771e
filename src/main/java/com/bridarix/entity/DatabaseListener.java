package com.bridarix.entity;

/**
 * A DatabaseListener is notified of events that have occurred in the database.
 */
public interface DatabaseListener {
    /**
     * Notification that a new transaction server can be used on this database.
     */
    void databaseActive(Database db);

    /**
     * Notification that there is no active server for this database.
     */
    void databaseInactive(Database db);
}
