/*
 * Each overload accepts null and then does nothing; otherwise it closes the resource and turns an
 * SQLException into a debug log entry. The driver's own types find their logger through their
 * connection, while a plain ResultSet needs the logger passed in.
 */
package com.bridarix.jdbc;

import com.bridarix.jdbc.logger.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Closes connections, statements and result sets while another close is under way: a failure is logged, not
 * thrown.
 */
public class RemSQLUtils {

    public static void close(RemStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException exception) {
                // log reads the logger from this connection, so getRemConnection must not return
                // null here.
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

    public static void close(RemConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException exception) {
                log(connection, exception);
            }
        }
    }

    public static void close(ResultSet resultSet, Logger logger) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException exception) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Close failed", exception);
                }
            }
        }
    }

    private static void log(RemConnection connection, SQLException exception) {
        // Checking isDebugEnabled first means a failure is recorded only when debug logging is on;
        // otherwise it is dropped silently.
        if (connection.getLogger().isDebugEnabled()) {
            connection.getLogger().debug("Close failed", exception);
        }
    }
}
