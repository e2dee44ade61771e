/*
 * Thin wrapper that maps trace, debug and warn onto the java.util.logging levels FINEST, FINE and
 * WARNING. The is...Enabled checks let callers skip building a message that would be discarded.
 */
package com.bridarix.jdbc.logger;

import java.util.logging.Level;

/**
 * The driver's logger: trace, debug and warn levels over a java.util.logging logger.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    /**
     * Package-private; LoggerFactory wraps the underlying logger it is given.
     */
    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    public void trace(String message) {
        logger.log(Level.FINEST, message);
    }

    public void trace(String message, Throwable throwable) {
        logger.log(Level.FINEST, message, throwable);
    }

    public void debug(String message) {
        logger.log(Level.FINE, message);
    }

    public void debug(String message, Throwable throwable) {
        logger.log(Level.FINE, message, throwable);
    }

    /**
     * warn exists only in a form that takes a throwable.
     */
    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }
}
