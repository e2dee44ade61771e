/*
 * A pool key under which two keys are equal exactly when both user and password match, with null
 * matching null through Objects.equals. It has no group key: getGroupKey returns null. hashCode
 * uses the same two fields, so equal keys hash alike.
 */
package com.bridarix.jdbc;

import com.bridarix.jdbc.pool.ObjectKey;

import java.util.Objects;

/**
 * Connections are pooled per user and password.
 */
public class ConnectionKey implements ObjectKey {

    private final String user;
    private final String password;

    public ConnectionKey(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public ObjectKey getGroupKey() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionKey && Objects.equals(user, ((ConnectionKey) o).user)
                && Objects.equals(password, ((ConnectionKey) o).password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, password);
    }
}
