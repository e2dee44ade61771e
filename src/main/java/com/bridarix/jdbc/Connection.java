/*
 * Extends java.sql.Connection with four driver-specific getters: platform version, connected node
 * id, server-side connection id and SQL context.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

public interface Connection extends java.sql.Connection {
    int getEffectivePlatformVersion() throws SQLException;
    int getConnectedNodeId() throws SQLException;
    int getServerSideConnectionId() throws SQLException;
    SQLContext getSQLContext() throws SQLException;
}
