package com.bridarix.jdbc.logger;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Chooses the driver's logger for a set of connection properties: the java.util.logging logger
 * "com.bridarix.jdbc", or, when a logger property is given, a logger of its own that writes to
 * the log writer (every level unless a level is given) or passes the lines of its level to the
 * handlers of "com.bridarix.jdbc". Properties whose names start with "standardLogger." belong to
 * logging and are not sent to the server.
 */
public class LoggerManager {
    public static final String LOGGER_PROPERTY_PREFIX = "standardLogger.";
    /** A PrintWriter (not a string) that gets the log lines. */
    public static final String LOG_WRITER_PROPERTY = LOGGER_PROPERTY_PREFIX + "logWriter";
    /** A java.util.logging level: FINEST for trace, FINE for debug, WARNING for warn. */
    public static final String LEVEL_PROPERTY = LOGGER_PROPERTY_PREFIX + "level";

    private static final LoggerManager loggerManager = new LoggerManager(getParentLogger());

    private final LoggerFactory loggerFactory;

    private LoggerManager(java.util.logging.Logger logger) {
        this.loggerFactory = new LoggerFactory(logger);
    }

    public static LoggerManager getLoggerManager(Properties properties) {
        Object logWriter = properties.get(LOG_WRITER_PROPERTY);
        String level = properties.getProperty(LEVEL_PROPERTY);
        if (logWriter == null && level == null) {
            return loggerManager;
        }
        java.util.logging.Logger logger = java.util.logging.Logger.getAnonymousLogger();
        try {
            logger.setLevel(level != null ? Level.parse(level) : Level.ALL);
        } catch (IllegalArgumentException e) {
            throw new LoggerException(String.format("%s %s is no logging level", LEVEL_PROPERTY, level));
        }
        if (logWriter == null) {
            logger.setParent(getParentLogger());
        } else if (logWriter instanceof PrintWriter) {
            logger.setUseParentHandlers(false);
            logger.addHandler(new WriterHandler((PrintWriter) logWriter));
        } else {
            throw new LoggerException(String.format("%s must be a PrintWriter", LOG_WRITER_PROPERTY));
        }
        return new LoggerManager(logger);
    }

    public LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public static boolean isLoggerProperty(String property) {
        return property.startsWith(LOGGER_PROPERTY_PREFIX);
    }

    public static Collection<String> getLoggerProperties() {
        return Arrays.asList(LOG_WRITER_PROPERTY, LEVEL_PROPERTY);
    }

    public static java.util.logging.Logger getParentLogger() {
        return java.util.logging.Logger.getLogger("com.bridarix.jdbc");
    }

    /**
     * One line per record, level first, then the stack trace of any exception.
     */
    private static class WriterHandler extends Handler {
        private final PrintWriter writer;

        WriterHandler(PrintWriter writer) {
            this.writer = writer;
        }

        @Override
        public void publish(LogRecord record) {
            writer.println(record.getLevel() + " " + record.getMessage());
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(writer);
            }
            writer.flush();
        }

        @Override
        public void flush() {
            writer.flush();
        }

        @Override
        public void close() {
        }
    }
}
