/*
 * A java.sql.Array whose elements live only in this object. getArray() hands back the very array
 * given to the constructor, so a change made through either reference is seen by the other. The
 * slice form copies, and the forms that take a type map or give a ResultSet call
 * Utils.notYetImplemented.
 */
package com.bridarix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

/**
 * A client-side array of elements of the named SQL type; it gives back the elements as they were
 * given, indexes count from 1.
 */
public class Array implements java.sql.Array {
    private final String typeName;
    private final Object[] elements;

    public Array(String typeName, Object[] elements) {
        this.typeName = typeName;
        this.elements = elements;
    }

    /**
     * Nothing to release: the elements are only held here.
     */
    @Override
    public void free() throws SQLException {
    }

    @Override
    public Object getArray() throws SQLException {
        return elements;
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
    public Object getArray(long index, int count) throws SQLException {
        // Turns the 1-based index into a 0-based one: index 2 with count 3 copies elements 1 to 3.
        // copyOfRange pads with nulls past the end, and an index of 0 or below throws
        // ArrayIndexOutOfBoundsException.
        return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public int getBaseType() throws SQLException {
        Utils.notYetImplemented();
        return 0;
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        // The name given at construction is returned as is and is never checked against the
        // elements.
        return typeName;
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
