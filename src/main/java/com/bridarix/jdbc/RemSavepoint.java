package com.bridarix.jdbc;

import java.sql.Savepoint;

/**
 * A savepoint the server set, known by its id; a name given by the application stays here.
 */
public class RemSavepoint implements Savepoint {
    private final String name;
    private final int id;
    private final RemConnection connection;

    public RemSavepoint(int id, RemConnection connection) {
        this(null, id, connection);
    }

    public RemSavepoint(String name, int id, RemConnection connection) {
        this.name = name;
        this.id = id;
        this.connection = connection;
    }

    @Override
    public int getSavepointId() {
        return id;
    }

    @Override
    public String getSavepointName() {
        return name;
    }
}
