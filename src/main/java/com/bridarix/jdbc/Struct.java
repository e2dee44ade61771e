package com.bridarix.jdbc;

import java.sql.SQLException;
import java.util.Map;

/**
 * A client-side struct of the named SQL type; it gives back the attributes as they were given.
 */
public class Struct implements java.sql.Struct {
    private final String typeName;
    private final Object[] attributes;

    public Struct(String typeName, Object[] attributes) {
        this.typeName = typeName;
        this.attributes = attributes;
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        return attributes;
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> x) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return typeName;
    }
}
