package com.bridarix.jdbc.logger;

import java.util.Properties;

/**
 * Chooses the driver's logger for a set of connection properties: the java.util.logging logger
 * "com.bridarix.jdbc". Properties whose names start with "standardLogger." belong to logging and
 * are not sent to the server.
 */
public class LoggerManager {
    public static final String LOGGER_PROPERTY_PREFIX = "standardLogger.";

    private static final LoggerManager loggerManager = new LoggerManager();

    private final LoggerFactory loggerFactory = new LoggerFactory(getParentLogger());

    public static LoggerManager getLoggerManager(Properties properties) {
        return loggerManager;
    }

    public LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public static boolean isLoggerProperty(String property) {
        return property.startsWith(LOGGER_PROPERTY_PREFIX);
    }

    public static java.util.logging.Logger getParentLogger() {
        return java.util.logging.Logger.getLogger("com.bridarix.jdbc");
    }
}
