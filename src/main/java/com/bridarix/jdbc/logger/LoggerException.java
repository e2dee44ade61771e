package com.bridarix.jdbc.logger;

/**
 * A logger could not be set up from the given properties.
 */
public class LoggerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LoggerException(String message) {
        super(message);
    }
}
