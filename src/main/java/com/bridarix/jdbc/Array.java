package com.bridarix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A client-side array; not yet usable (a later change completes it).
 */
public class Array implements java.sql.Array {
    private final String typeName;
    private final Object[] elements;

    public Array(String typeName, Object[] elements) {
        this.typeName = typeName;
        this.elements = elements;
    }

    @Override
    public void free() throws SQLException {
        Utils.notYetImplemented();
    }

    @Override
    public Object getArray() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Object getArray(Map<String, Class<?>> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Object getArray(long x, int y, Map<String, Class<?>> z) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Object getArray(long x, int y) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public int getBaseType() throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public ResultSet getResultSet(long x, int y, Map<String, Class<?>> z) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public ResultSet getResultSet(long x, int y) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }
}
