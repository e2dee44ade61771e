/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.bridarix.jdbc.pool;

public class ObjectPoolException extends RuntimeException {

    public ObjectPoolException(String message) {
        super(message);
    }
}
