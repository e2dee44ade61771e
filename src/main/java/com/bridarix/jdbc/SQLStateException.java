/*
 * Maps the two-character class of an SQLState to the java.sql exception subclass for that class,
 * and builds or throws it. Each constant holds its class and overrides create to call the matching
 * three-argument constructor. raise throws whatever create returns. fromStateClass picks a
 * constant by scanning values() in declaration order.
 */
package com.bridarix.jdbc;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransactionRollbackException;

/**
 * The SQLException subclass for each class of SQLState (its first two characters).
 */
public enum SQLStateException {
    SQL_CONNECTION_EXCEPTION("08") {
        SQLException create(String message, String state, int code) {
            return new SQLNonTransientConnectionException(message, state, code);
        }
    },
    SQL_FEATURE_NOT_SUPPORTED_EXCEPTION("0A") {
        SQLException create(String message, String state, int code) {
            return new SQLFeatureNotSupportedException(message, state, code);
        }
    },
    SQL_DATA_EXCEPTION("22") {
        SQLException create(String message, String state, int code) {
            return new SQLDataException(message, state, code);
        }
    },
    SQL_INTEGRITY_CONSTRAINT_VIOLATION_EXCEPTION("23") {
        SQLException create(String message, String state, int code) {
            return new SQLIntegrityConstraintViolationException(message, state, code);
        }
    },
    SQL_INVALID_AUTHORIZATION_SPEC_EXCEPTION("28") {
        SQLException create(String message, String state, int code) {
            return new SQLInvalidAuthorizationSpecException(message, state, code);
        }
    },
    SQL_TRANSACTION_ROLLBACK_EXCEPTION("40") {
        SQLException create(String message, String state, int code) {
            return new SQLTransactionRollbackException(message, state, code);
        }
    },
    SQL_SYNTAX_ERROR_EXCEPTION("42") {
        SQLException create(String message, String state, int code) {
            return new SQLSyntaxErrorException(message, state, code);
        }
    },
    /**
     * Its class is null, and equals against null is false, so fromStateClass can never return this
     * constant. It is reached only by naming it, and it builds a plain SQLException.
     */
    SQL_UNKNOWN_EXCEPTION(null) {
        SQLException create(String message, String state, int code) {
            return new SQLException(message, state, code);
        }
    };

    private final String stateClass;

    SQLStateException(String stateClass) {
        this.stateClass = stateClass;
    }

    abstract SQLException create(String message, String state, int code);

    /**
     * Always throws the exception of this state class.
     */
    public void raise(String message, String state, int code) throws SQLException {
        // Callers can use raise(...) where a throw is wanted; the exception carries the message,
        // the full state and the vendor code unchanged.
        throw create(message, state, code);
    }

    /**
     * @throws IllegalArgumentException
     *             if no constant has this state class
     */
    public static SQLStateException fromStateClass(String stateClass) {
        // For example, "23" returns SQL_INTEGRITY_CONSTRAINT_VIOLATION_EXCEPTION, while a class
        // with no constant, such as "HY", falls through to the IllegalArgumentException.
        for (SQLStateException exception : values()) {
            // The argument is on the left, so a null stateClass throws NullPointerException rather
            // than matching.
            if (stateClass.equals(exception.stateClass)) {
                return exception;
            }
        }
        throw new IllegalArgumentException("No SQLException for state class " + stateClass);
    }
}
