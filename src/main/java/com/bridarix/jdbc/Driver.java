/*
 * Registers itself with DriverManager when the class loads and turns a matching URL into a
 * connection. connect parses the URL with ConnectionUrl and resolves a logger from the merged
 * properties. It then runs ConnectCallable on a one-thread executor and waits up to the
 * DriverManager login timeout. The callable tries each host in URL order through the per-host
 * connect overload, which opens a RemConnection, and returns the first that succeeds. getPrefix,
 * getConnectionUrl and getConnection are protected hooks, so a subclass can change the accepted
 * prefix or the connection class.
 */
package com.bridarix.jdbc;

import com.bridarix.impl.concurrent.NamedThreadFactory;
import com.bridarix.jdbc.logger.Logger;
import com.bridarix.jdbc.logger.LoggerException;
import com.bridarix.jdbc.logger.LoggerManager;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Driver implements java.sql.Driver {

	public static final String USER_PROPERTY = "user";
	public static final String PASSWORD_PROPERTY = "password";
    public static final String SCHEMA_PROPERTY = "schema";
    public static final String DIRECT_PROPERTY = "direct";
    public static final String ISOLATION_PROPERTY = "isolation";
    public static final String TIMEZONE_PROPERTY = "TimeZone";

	static {
		try {
			// Registration happens in the static initializer, so loading this class is enough to
			// make it usable through DriverManager; a failure is only printed and the class still
			// loads.
			DriverManager.registerDriver(new Driver());
		} catch (SQLException ex) {
			System.out
					.println("Error in com.bridarix.jdbc.Driver static initializer: "
							+ ex);
		}
	}

	final static String PREFIX = "jdbc:com.bridarix:";
    
    protected String getPrefix() {
        return PREFIX;
    }

	@Override
	public boolean acceptsURL(String url) {
		// Uses getPrefix, so a subclass with another prefix accepts its own URLs instead.
		return url.startsWith(getPrefix());
	}

	@Override
	public Connection connect(String url, Properties properties)
			throws SQLException {
		if (!acceptsURL(url)) {
			// Returning null for a URL this driver does not handle is the JDBC contract that lets
			// DriverManager move on to another driver.
			return null;
		}

		return connect(getConnectionUrl(url, properties), null);
	}
	
	protected Connection connect(ConnectionUrl connectionUrl, RemConnection.ErrorHandler errorHandler) throws SQLException {
		return connect(connectionUrl, errorHandler, getLogger(connectionUrl.getProperties()));
	}

	protected Connection connect(ConnectionUrl connectionUrl, RemConnection.ErrorHandler errorHandler, Logger logger) throws SQLException {
		// A new single-thread pool is made for each call; shutdownNow in finally attempts to
		// interrupt an attempt still running after a timeout and frees the thread.
		ExecutorService executor = Executors
				.newFixedThreadPool(1, new NamedThreadFactory("jdbc-driver"));
		try {
			FutureTask<Connection> connect = new FutureTask<Connection>(
					new ConnectCallable(connectionUrl, errorHandler, logger));
			executor.execute(connect);
			int timeout = DriverManager.getLoginTimeout();
			// A login timeout of 0 means no limit, so it becomes Integer.MAX_VALUE seconds; a
			// setting of 10 waits 10 seconds.
			timeout = (timeout == 0) ? Integer.MAX_VALUE : timeout;
			return connect.get(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
			throw new SQLNonTransientConnectionException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			String message = cause.getMessage();
			// Failures from the callable are rethrown with the cause's message and the
			// communication-link SQLState. Only a transient connection cause stays transient, so
			// callers can tell a retryable failure from a final one.
			String state = SQLState.COMMUNICATION_LINK_ERROR.getState();
			if (cause instanceof SQLTransientConnectionException) {
				throw new SQLTransientConnectionException(message, state);
			} else {
				throw new SQLNonTransientConnectionException(message, state);
			}
		} catch (java.util.concurrent.TimeoutException e) {
			// Reaching the login timeout is reported as non-transient.
			throw new SQLNonTransientConnectionException(e);
		} finally {
			executor.shutdownNow();
		}
	}
    
    protected ConnectionUrl getConnectionUrl(String url, Properties properties) {
        return new ConnectionUrl(getPrefix(), url, properties);
    }
    
    protected Logger getLogger(Properties properties) throws SQLException {
        try {
            // Logger setup errors surface as SQLException before any connection is attempted.
            return LoggerManager.getLoggerManager(properties).getLoggerFactory().getLogger();
        } catch (LoggerException e) {
            throw new SQLException(e);
        }
    }
    
    protected RemConnection connect(ConnectionUrl connectionUrl, Host host, com.bridarix.jdbc.logger.Logger logger, RemConnection.ErrorHandler errorHandler) throws SQLException{
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Attempting to connect to %s host", host));
        }
        try {
            // Each attempt builds a fresh RemConnection through getConnection. openDatabase
            // receives this host's name and port, the merged properties and a URL rebuilt for this
            // host alone.
            RemConnection connection = getConnection(errorHandler, logger);
            connection.openDatabase(
                host.getHost(),
                host.getPort(),
                connectionUrl.getDatabase(),
                connectionUrl.getProperties(), 
                connectionUrl.getUrl(host));
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Connected to %s host", host));
            }
            return connection;
        } catch (SQLException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Connection to %s host failed", host), ex);
            }
            // Rethrown unchanged so that ConnectCallable can tell transient failures from other
            // failures.
            throw ex;
        }
    }
    
    protected RemConnection getConnection(RemConnection.ErrorHandler errorHandler, com.bridarix.jdbc.logger.Logger logger) {
        return new RemConnection(errorHandler, logger);
    }
 
    /**
     * An inner, non-static class, so the connect call in call() runs on the enclosing Driver and
     * picks up a subclass's overrides.
     */
    class ConnectCallable implements Callable<Connection> {
        private ConnectionUrl connectionUrl;
        private RemConnection.ErrorHandler errorHandler;
        private com.bridarix.jdbc.logger.Logger logger;
        
        public ConnectCallable(ConnectionUrl connectionUrl, RemConnection.ErrorHandler errorHandler, com.bridarix.jdbc.logger.Logger logger) {
            this.connectionUrl = connectionUrl;
            this.errorHandler = errorHandler;
            this.logger = logger;
        }
        
	    @Override
	    public Connection call() throws Exception {
	        Collection<Host> hosts = connectionUrl.getHosts();
	        // Hosts are empty when the URL had no broker part, and the database is null when
	        // neither URL layout matched.
	        if (hosts == null || hosts.isEmpty()) {
	            throw new SQLException("Invalid database connection string: broker missing");
	        }
	        String database = connectionUrl.getDatabase();
	        if (database == null) {
	            throw new SQLException("Invalid database connection string: database name missing");
	        }
	        Collection<String> messages = new ArrayList<String>();
	        // Hosts are tried in the order they appear in the URL, and the first successful
	        // connection is returned.
	        for(Host host : hosts) {
	            try {
	                return connect(connectionUrl, host, logger, errorHandler);
	            } catch(SQLTransientConnectionException exception) {
	                // A transient failure ends the loop at once instead of trying the remaining
	                // hosts.
	                throw exception;
	            } catch(SQLException exception) {
	                messages.add(exception.getMessage());
	            }
	        }
	        // Example: hosts a and b failing with x and y give "Could not connect to any host [a,
	        // b]. Errors are [x, y]".
	        throw new SQLException(String.format("Could not connect to any host %s. Errors are %s", hosts, messages));
	    }
	}

	@Override
	public int getMajorVersion() {
		return 2;
	}

	@Override
	public int getMinorVersion() {
		return 6;
	}

	@Override
	public java.sql.DriverPropertyInfo[] getPropertyInfo(String url,
			Properties properties) throws SQLException {
	    // Replaces the argument with the URL query parameters merged with it, so a user given only
	    // in the URL is still reported as the current value.
	    properties = getConnectionUrl(url, properties).getProperties();
		DriverPropertyInfo userPrompt = new DriverPropertyInfo(USER_PROPERTY,
				properties.getProperty(USER_PROPERTY));
		userPrompt.description = "The user name to authenticate with.";
		// User and password are marked required; schema keeps the DriverPropertyInfo default of
		// not required.
		userPrompt.required = true;

		DriverPropertyInfo passwordPrompt = new DriverPropertyInfo(
				PASSWORD_PROPERTY, properties.getProperty(PASSWORD_PROPERTY));
		passwordPrompt.description = "The user's password.";
		passwordPrompt.required = true;

		DriverPropertyInfo schemaPrompt = new DriverPropertyInfo(
				SCHEMA_PROPERTY, properties.getProperty(SCHEMA_PROPERTY));
		schemaPrompt.description = "The default schema name to use on calls to the database.";

		DriverPropertyInfo isolationPrompt = new DriverPropertyInfo(
				ISOLATION_PROPERTY, properties.getProperty(ISOLATION_PROPERTY));
		isolationPrompt.description = "The default transaction isolation level for the connection to use.";
		isolationPrompt.required = false;
		
                DriverPropertyInfo timezonePrompt = new DriverPropertyInfo(
                                TIMEZONE_PROPERTY, properties.getProperty(TIMEZONE_PROPERTY));
                timezonePrompt.description = "The default time zone for the connection to use (aka the session time zone).";
                timezonePrompt.required = false;


		return new DriverPropertyInfo[] { userPrompt, passwordPrompt,
				schemaPrompt, isolationPrompt, timezonePrompt };
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return LoggerManager.getParentLogger();
	}
}
