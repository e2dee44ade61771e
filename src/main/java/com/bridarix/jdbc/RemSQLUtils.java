package com.bridarix.jdbc;

import java.sql.SQLException;

/**
 * Closes statements and result sets while another close is under way: a failure is logged, not
 * thrown.
 */
public class RemSQLUtils {

    public static void close(RemStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException exception) {
                log(statement.getRemConnection(), exception);
            }
        }
    }

    public static void close(RemResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException exception) {
                log(resultSet.getConnection(), exception);
            }
        }
    }

    private static void log(RemConnection connection, SQLException exception) {
        if (connection.getLogger().isDebugEnabled()) {
            connection.getLogger().debug("Close failed", exception);
        }
    }
}
