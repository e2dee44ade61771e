package com.bridarix.jdbc.logger;

/**
 * Hands out the logger of a LoggerManager.
 */
public class LoggerFactory {
    private final Logger logger;

    LoggerFactory(java.util.logging.Logger logger) {
        this.logger = new Logger(logger);
    }

    public Logger getLogger() {
        return logger;
    }
}
