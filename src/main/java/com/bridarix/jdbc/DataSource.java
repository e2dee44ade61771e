/*
 * Implements a pooling JDBC data source. It reads its settings from properties, picks a driver by
 * URL prefix, and builds a keyed connection pool pre-filled with up to initialSize connections,
 * plus a shared statement pool when either statement limit is positive. Callers get dynamic
 * proxies instead of driver objects: ConnectionHandle, StatementHandle and ResultSetHandle handle
 * close, isClosed, equals and statement creation themselves and forward everything else. Each
 * logical connection has a ConnectionHelper and a StatementHelper that track its open statements.
 * Closing the proxy returns or closes those statements, then hands the physical connection back to
 * the pool, or closes and removes it after a network error. getPooledConnection instead wraps an
 * unpooled physical connection in a PooledConnection that hands out one logical connection at a
 * time and sends connection and statement events to listeners.
 */
package com.bridarix.jdbc;

import com.bridarix.jdbc.logger.Logger;
import com.bridarix.jdbc.logger.LoggerManager;
import com.bridarix.jdbc.pool.DefaultObjectPool;
import com.bridarix.jdbc.pool.ObjectFactory;
import com.bridarix.jdbc.pool.ObjectPool;
import com.bridarix.jdbc.pool.ObjectPoolConfig;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A JDBC data source that provides connection pooling.
 * <p>
 * A statement pool is also set up when one of the following properties is
 * positive:
 * <ul>
 * <li>{@code "maxStatements"} how many cached statements should exist</li>
 * <li>{@code "maxStatementsPerConnection"} how many cached statements should
 * exist for each connection</li>
 * </ul>
 * </p>
 * <p>
 * The data source supports amongst other the following properties.
 * </p>
 * 
 * <table>
 * <tr>
 * <th>Name</th>
 * <th>Description</th>
 * <th>Default Value</th>
 * </tr>
 * 
 * <tr>
 * <td>{@code "maxStatements"}</td>
 * <td>How many cached statements should exist</td>
 * <td>0</td>
 * </tr>
 * 
 * <tr>
 * <td>{@code "maxStatementsPerConnection"}</td>
 * <td>How many cached statements should exist for each connection</td>
 * <td>0</td>
 * </tr>
 * 
 * </table>
 *
 */
public class DataSource implements javax.sql.DataSource, ConnectionPoolDataSource {

    public static final String PROP_URL = "url";
    public static final String PROP_USERNAME = "username";
    /**
     * Both "user" and "username" set the default user; the constructor reads "user" first and then
     * lets "username" override it, so with both set the "username" value wins.
     */
    public static final String PROP_USER = "user";
    public static final String PROP_PASSWORD = "password";
    /**
     * Read from the "defaultSchema" key but handed to the driver under the key "schema" by
     * connect.
     */
    public static final String PROP_SCHEMA = "defaultSchema";

    /** Maximum total number of idle and borrowed connections in the pool */
    public static final String PROP_MAXACTIVE = "maxActive";
    /** Maximum number of idle connections in the pool */
    public static final String PROP_MAXIDLE = "maxIdle";
    /** Minimum number of idle connections in the pool */
    public static final String PROP_MINIDLE = "minIdle";
    /** Initial size of the pool */
    public static final String PROP_INITIALSIZE = "initialSize";
    public static final String PROP_MAXWAIT = "maxWait";

    public static final String PROP_MAXAGE = "maxAge";
    public static final String PROP_DEFAULTREADONLY = "defaultReadOnly";
    public static final String PROP_DEFAULTAUTOCOMMIT = "defaultAutoCommit";
    public static final String PROP_TESTONRETURN = "testOnReturn";
    public static final String PROP_TESTONBORROW = "testOnBorrow";
    public static final String PROP_TESTWHILEIDLE = "testWhileIdle";

    /**
     * The query executed on live connections to validate them. A connection
     * failing the query is reported as invalid.
     */
    public static final String PROP_VALIDATIONQUERY = "validationQuery";
    /** Minimal interval [milliseconds] between the usage and the validation */
    public static final String PROP_VALIDATIONINTERVAL = "validationInterval";

    /**
     * The key string differs from the constant's name; its value becomes the pool's idle
     * validation interval and must be non-negative.
     */
    public static final String PROP_IDLEVALIDATIONINTERVAL = "timeBetweenEvictionRunsMillis";

    /**
     * A positive value for either statement limit makes the constructor build the shared statement
     * pool; with both at zero no statement is pooled.
     */
    public static final String PROP_MAXSTATEMENTS = "maxStatements";
    public static final String PROP_MAXSTATEMENTSPERCONNECTION = "maxStatementsPerConnection";

    /**
     * Used when the supplied properties carry no "url" entry; it starts with DRIVER_URL_PREFIX, so
     * it selects the driver registered under that prefix.
     */
    public static final String DEFAULT_URL = "jdbc:com.bridarix://localhost:48004";
    public static final int DEFAULT_MAXSTATEMENTS = 0;
    public static final int DEFAULT_MAXSTATEMENTSPERCONNECTION = 0;

    /**
     * Number of connections the constructor tries to open up front when "initialSize" is absent;
     * createObjectPoolConfig lowers it to maxActive if that is smaller.
     */
    public static final long DEFAULT_INITIALSIZE = 10;

    /**
     * Every key this class reads plus the logger keys, built once at class load; passing through a
     * HashSet drops duplicates but leaves the array order unspecified. It lists "username" but not
     * "user".
     */
    public static final String[] ALL_PROPERTIES = getAllProperties();
    private static String[] getAllProperties() {
        Set<String> properties = new HashSet<String>();
        properties.addAll(Arrays.asList(PROP_URL, PROP_SCHEMA, PROP_USERNAME, PROP_PASSWORD,
                        PROP_MAXACTIVE, PROP_MAXIDLE, PROP_MINIDLE, PROP_INITIALSIZE, PROP_DEFAULTREADONLY,
                        PROP_DEFAULTAUTOCOMMIT, PROP_MAXWAIT, PROP_MAXAGE, PROP_TESTONRETURN, PROP_TESTONBORROW,
                        PROP_TESTWHILEIDLE, PROP_VALIDATIONQUERY, PROP_VALIDATIONINTERVAL, PROP_IDLEVALIDATIONINTERVAL,
                        PROP_MAXSTATEMENTS, PROP_MAXSTATEMENTSPERCONNECTION));
        properties.addAll(LoggerManager.getLoggerProperties());
        return properties.toArray(new String[properties.size()]);
    }

    /**
     * Proxies are defined in this class's loader, which can see the package's own Connection
     * interface they implement.
     */
    private static final ClassLoader CLASS_LOADER = DataSource.class.getClassLoader();

    private static final String STATEMENT_POOL_NAME = "statement";
    private static final String CONNECTION_POOL_NAME = "connection";

    /**
     * Default credentials, used by getConnection() and getPooledConnection() with no arguments and
     * by the constructor's pre-filled connections.
     */
    private String url;
    private String user;
    private String password;
    private String schema;

    /**
     * Chosen once from the URL prefix; connect opens every physical connection through it.
     */
    private Driver driver;
    /**
     * Properties returned by ConnectionUrl for the configured URL and constructor input; all pool
     * settings and defaults are read from here, not from the raw constructor argument.
     */
    private Properties properties;
    private ConnectionUrl connectionUrl;

    /**
     * Keyed by ConnectionKey (user and password) and handed to every ConnectionHelper, which
     * returns connections to it or removes them from it.
     */
    private ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool;
    /**
     * Null when both statement limits are zero; every StatementHelper then treats statements as
     * not poolable and closes them directly.
     */
    private ObjectPool<StatementKey, Statement, StatementHelper> statementPool;
    /**
     * Null means the property was absent and the driver's own setting is left alone; otherwise the
     * value is applied to every new physical connection and again on each
     * PooledConnection.getConnection.
     */
    private Boolean defaultAutoCommit;
    private Boolean defaultReadOnly;

    /**
     * Built lazily by initLogger and read by both pools, ConnectionFactory, PooledConnection and
     * each new handle.
     */
    private Logger logger;
    private PrintWriter logWriter = null;
    /**
     * Holds only the logger-related properties copied in the constructor plus the writer set
     * through setLogWriter; LoggerManager builds the logger from it.
     */
    private Properties loggerProperties = new Properties();

    public static final String DRIVER_URL_PREFIX = "jdbc:com.bridarix:";
    public static final String DRIVER_CLASS_NAME = "com.bridarix.jdbc.Driver";

    public static final String HIBERNATE_DRIVER_URL_PREFIX = "jdbc:com.bridarix.hib:";
    public static final String HIBERNATE_DRIVER_CLASS_NAME = "com.bridarix.hibernate.NuoHibernateDriver";

    /**
     * Maps each accepted URL prefix to the driver class loaded for it; unmodifiable.
     */
    private static final Map<String, String> DRIVERS = getDrivers();

    private static Map<String, String> getDrivers() {
        Map<String, String> drivers = new HashMap<String, String>();
        drivers.put(DRIVER_URL_PREFIX, DRIVER_CLASS_NAME);
        drivers.put(HIBERNATE_DRIVER_URL_PREFIX, HIBERNATE_DRIVER_CLASS_NAME);
        return Collections.unmodifiableMap(drivers);
    }

    /**
     * Sets up a connection pooling data source with no connection properties.
     * See {@link #DataSource(Properties)}.
     */
    public DataSource() {
        // With empty properties the URL is DEFAULT_URL and the default credentials stay null, so
        // pre-filled connections are opened without a user or password.
        this(new Properties());
    }

    /**
     * Sets up a connection pooling data source based on the supplied
     * properties, such as {@code "url"}, {@code "user"} and {@code "password"}.
     * 
     * @param info the data source and connection properties
     */
    public DataSource(Properties info) {
        // Only "url" is read from the raw argument; every other setting is read later from
        // ConnectionUrl's properties.
        this.url = info.getProperty(PROP_URL, DEFAULT_URL);
        if(url == null) {
            throw new IllegalArgumentException(String.format("The %s must not be empty", PROP_URL));
        }

        // Fails fast with IllegalArgumentException if no driver matches or accepts the URL; it
        // must run before getConnectionUrl, which asks the driver for its prefix.
        this.driver = getDriver(url);

        connectionUrl = getConnectionUrl(url, info);

        properties = connectionUrl.getProperties();
        // user starts out null, so each getProperty falls back to the value found so far: first
        // "user", then "username" overriding it.
        user = properties.getProperty(PROP_USER, user);
        user = properties.getProperty(PROP_USERNAME, user);

        password = properties.getProperty(PROP_PASSWORD, password);
        schema = properties.getProperty(PROP_SCHEMA, schema);
        // Only a key that is present sets the Boolean; parseBoolean turns any text other than
        // "true" (ignoring case) into false.
        if(properties.containsKey(PROP_DEFAULTAUTOCOMMIT))
            defaultAutoCommit = Boolean.parseBoolean(properties.getProperty(PROP_DEFAULTAUTOCOMMIT));
        if(properties.containsKey(PROP_DEFAULTREADONLY))
            defaultReadOnly = Boolean.parseBoolean(properties.getProperty(PROP_DEFAULTREADONLY));
        // Each key is cast to String, so a non-String key in the properties fails here with
        // ClassCastException.
        for(Map.Entry<Object, Object> entry : properties.entrySet()) {
            String property = (String) entry.getKey();
            if(LoggerManager.isLoggerProperty(property))
                loggerProperties.put(property, entry.getValue());
        }

        // The logger must exist before the pools, because both pools receive it and pre-filling
        // the connection pool calls connect, which passes it to the driver.
        getLogger();

        connectionPool = createConnectionPool();
        statementPool = createStatementPool();
    }

    /**
     * Scans DRIVERS for the prefix the URL starts with, creates that class reflectively through
     * its no-argument constructor, then asks it whether it accepts the full URL.
     */
    protected Driver getDriver(String url) {
        Driver driver = null;
        // The two prefixes differ right after "bridarix", so at most one matches. HashMap iteration
        // order therefore cannot change which driver is picked.
        for(Map.Entry<String, String> entry : DRIVERS.entrySet()) {
            String urlPrefix = entry.getKey();
            String driverClassName = entry.getValue();

            if(!url.startsWith(urlPrefix))
                continue;

            try {
                // Class.forName uses this class's loader; failing to find or instantiate the class
                // becomes an IllegalArgumentException naming it.
                driver = (Driver) Class.forName(driverClassName).newInstance();
            }
            catch(ClassNotFoundException | InstantiationException | IllegalAccessException exception) {
                throw new IllegalArgumentException(String.format("Driver %s can not be loaded", driverClassName),
                        exception);
            }
            break;
        }

        // Check if the driver accepts the connection URL.
        if(driver == null || !driver.acceptsURL(url)) {
            // Reached both when no prefix matched (driver still null) and when the matched driver
            // rejects the rest of the URL.
            throw new IllegalArgumentException(String.format("No driver found which accepts %s connection url", url));
        }

        return driver;
    }

    /**
     * Builds the pool that all connections share for reusing prepared and callable statements, or
     * returns null when both limits are zero.
     */
    protected ObjectPool<StatementKey, Statement, StatementHelper> createStatementPool() {

        // maxActive limits the total number of pooled statements, maxActivePerGroup
        // limits the number of pooled statements for each connection.
        int maxStatements = Integer.parseInt(properties.getProperty(PROP_MAXSTATEMENTS,
                String.valueOf(DEFAULT_MAXSTATEMENTS)));
        int maxStatementsPerConnection = Integer.parseInt(properties.getProperty(PROP_MAXSTATEMENTSPERCONNECTION,
                String.valueOf(DEFAULT_MAXSTATEMENTSPERCONNECTION)));

        // Zero passes; only negative limits throw.
        assertNonNegative(PROP_MAXSTATEMENTS, maxStatements);
        assertNonNegative(PROP_MAXSTATEMENTSPERCONNECTION, maxStatementsPerConnection);

        ObjectPool<StatementKey, Statement, StatementHelper> statementPool = null;
        // Example: maxStatements=0 and maxStatementsPerConnection=5 still build the pool, with a
        // total limit of 0 and a per-connection limit of 5 handed to it.
        if(maxStatements > 0 || maxStatementsPerConnection > 0) {
            statementPool = new DefaultObjectPool<StatementKey, Statement, StatementHelper>();
            statementPool.setName(STATEMENT_POOL_NAME);
            statementPool.setLogger(logger);
            statementPool.setObjectFactory(new StatementFactory());
            // The other settings (maxIdle, maxWait, validation and so on) come from the same keys
            // as the connection pool; an initial size of 0 leaves minIdle unclamped.
            ObjectPoolConfig objectPoolConfig = createObjectPoolConfig(0L);
            // Overwrites the maxActive read by createObjectPoolConfig, but maxIdle was already
            // clamped against the connection maxActive, not against these limits.
            objectPoolConfig.setMaxActive(maxStatements);
            objectPoolConfig.setMaxActivePerGroup(maxStatementsPerConnection);
            statementPool.setObjectPoolConfig(objectPoolConfig);
        }

        return statementPool;
    }

    /**
     * Builds the keyed connection pool with ConnectionFactory, checks the validation settings, and
     * pre-fills the pool with up to initialSize connections under the default credentials.
     */
    protected ObjectPool<ConnectionKey, Connection, ConnectionHelper> createConnectionPool() {
        ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool =
                new DefaultObjectPool<ConnectionKey, Connection, ConnectionHelper>();
        connectionPool.setName(CONNECTION_POOL_NAME);
        connectionPool.setLogger(logger);
        // Parsed and checked here because createObjectPoolConfig does not check initialSize
        // itself.
        long initialSize = Long.parseLong(properties.getProperty(PROP_INITIALSIZE, String.valueOf(DEFAULT_INITIALSIZE)));
        assertNonNegative(PROP_INITIALSIZE, initialSize);
        ObjectPoolConfig objectPoolConfig = createObjectPoolConfig(initialSize);
        // Trimmed so that a query of only spaces counts as empty in the check below; the trimmed
        // text, empty or not, is what ConnectionFactory receives.
        String validationQuery = properties.getProperty(PROP_VALIDATIONQUERY);
        if(null != validationQuery) {
            validationQuery = validationQuery.trim();
        }
        // testWhileIdle alone does not require a query; with a null query
        // ConnectionFactory.validateObject reports every connection as valid.
        if((objectPoolConfig.isTestOnBorrow() || objectPoolConfig.isTestOnReturn())
            && (validationQuery == null || validationQuery.isEmpty())) {
            throw new IllegalArgumentException(String.format(
                    "When either %s or %s is set to true, %s must also be specified", PROP_TESTONBORROW,
                    PROP_TESTONRETURN, PROP_VALIDATIONQUERY));
        }
        connectionPool.setObjectFactory(new ConnectionFactory(validationQuery));
        connectionPool.setObjectPoolConfig(objectPoolConfig);

        // Pre-populate the pool, stopping at the first connection that fails.
        for(long i = 0; i < objectPoolConfig.getInitialSize(); i++) {
            try {
                // Each connection is keyed with the data source's own user and password, the same
                // values getConnection() with no arguments uses.
                ConnectionKey connectionKey = new ConnectionKey(user, password);
                // Closing the connection before its first borrow (rejected or evicted) closes its
                // statements first, so its helper needs a statement helper too.
                ConnectionHelper connectionHelper = new ConnectionHelper();
                // No statement pool is set on this helper, so any statement closed through it is
                // only closed, never returned.
                connectionHelper.setStatementHelper(new StatementHelper());
                connectionPool.addObject(connectionKey, connectionHelper);
            }
            catch(Exception exception) {
                // Any failure ends pre-filling without an error, and the data source keeps however
                // many connections were added. Example: maxActive 4 and initialSize 10 allow at
                // most 4 attempts, and a failure on the second attempt leaves one connection.
                break;
            }
        }
        return connectionPool;
    }

    /**
     * Reads every pool setting from the properties, falling back to ObjectPoolConfig's defaults,
     * clamps the settings against each other, rejects negatives and returns a new config;
     * initialSize comes from the caller.
     */
    protected ObjectPoolConfig createObjectPoolConfig(long initialSize) {
        // Long.parseLong throws NumberFormatException on a non-numeric value, and that exception
        // leaves the constructor unwrapped.
        long maxActive = Long.parseLong(properties.getProperty(PROP_MAXACTIVE,
                String.valueOf(ObjectPoolConfig.DEFAULT_MAXACTIVE)));
        long minIdle = Long.parseLong(properties.getProperty(PROP_MINIDLE,
                String.valueOf(ObjectPoolConfig.DEFAULT_MINIDLE)));
        long maxIdle = Long.parseLong(properties.getProperty(PROP_MAXIDLE,
                String.valueOf(ObjectPoolConfig.DEFAULT_MAXIDLE)));
        long maxWait = Long.parseLong(properties.getProperty(PROP_MAXWAIT,
                String.valueOf(ObjectPoolConfig.DEFAULT_MAXWAIT)));
        long maxAge = Long.parseLong(properties.getProperty(PROP_MAXAGE,
                String.valueOf(ObjectPoolConfig.DEFAULT_MAXAGE)));
        long validationInterval = Long.parseLong(properties.getProperty(PROP_VALIDATIONINTERVAL,
                String.valueOf(ObjectPoolConfig.DEFAULT_VALIDATIONINTERVAL)));
        long idleValidationInterval = Long.parseLong(properties.getProperty(PROP_IDLEVALIDATIONINTERVAL,
                String.valueOf(ObjectPoolConfig.DEFAULT_IDLEVALIDATIONINTERVAL)));
        boolean testOnReturn = Boolean.parseBoolean(properties.getProperty(PROP_TESTONRETURN,
                String.valueOf(ObjectPoolConfig.DEFAULT_TESTONRETURN)));
        boolean testOnBorrow = Boolean.parseBoolean(properties.getProperty(PROP_TESTONBORROW,
                String.valueOf(ObjectPoolConfig.DEFAULT_TESTONBORROW)));
        boolean testWhileIdle = Boolean.parseBoolean(properties.getProperty(PROP_TESTWHILEIDLE,
                String.valueOf(ObjectPoolConfig.DEFAULT_TESTWHILEIDLE)));

        // Clamping runs before the checks. Example: maxActive 5, maxIdle 8, initialSize 10 and
        // minIdle 7 give maxIdle 5, initialSize 5 and minIdle 5.
        if(maxIdle > maxActive) {
            maxIdle = maxActive;
        }
        if(initialSize > maxActive) {
            initialSize = maxActive;
        }
        // Skipped when initialSize is 0, as for the statement pool, so minIdle can then exceed the
        // initial size.
        if((initialSize > 0) && (minIdle > initialSize)) {
            minIdle = initialSize;
        }

        // Because clamping comes first, a negative maxActive can be reported under maxIdle's name,
        // since maxIdle was lowered to it.
        assertNonNegative(PROP_MINIDLE, minIdle);
        assertNonNegative(PROP_MAXIDLE, maxIdle);
        assertNonNegative(PROP_MAXACTIVE, maxActive);
        assertNonNegative(PROP_MAXAGE, maxAge);
        assertNonNegative(PROP_MAXWAIT, maxWait);
        assertNonNegative(PROP_VALIDATIONINTERVAL, validationInterval);
        assertNonNegative(PROP_IDLEVALIDATIONINTERVAL, idleValidationInterval);

        ObjectPoolConfig objectPoolConfig = new ObjectPoolConfig();
        objectPoolConfig.setInitialSize(initialSize);
        objectPoolConfig.setMaxActive(maxActive);
        objectPoolConfig.setMaxIdle(maxIdle);
        objectPoolConfig.setMinIdle(minIdle);
        objectPoolConfig.setMaxWait(maxWait);
        objectPoolConfig.setMaxAge(maxAge);
        objectPoolConfig.setTestOnReturn(testOnReturn);
        objectPoolConfig.setTestOnBorrow(testOnBorrow);
        objectPoolConfig.setTestWhileIdle(testWhileIdle);
        objectPoolConfig.setValidationInterval(validationInterval);
        objectPoolConfig.setIdleValidationInterval(idleValidationInterval);
        return objectPoolConfig;
    }

    /**
     * Zero passes; the message names the property key, not the parsed value.
     */
    private static void assertNonNegative(String property, long value) {
        if(value < 0) {
            throw new IllegalArgumentException(String.format("%s cannot be set to a negative value", property));
        }
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Replacing the writer rebuilds the logger and hands it to both pools; handles that already
     * exist keep the logger they were given.
     */
    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
        // Properties rejects null values, so a null writer removes the property instead.
        if(logWriter != null) {
            loggerProperties.put(LoggerManager.LOG_WRITER_PROPERTY, logWriter);
        } else {
            loggerProperties.remove(LoggerManager.LOG_WRITER_PROPERTY);
        }
        // reset=true forces a new logger even if one exists, so the writer change takes effect.
        Logger logger = initLogger(true);
        if(statementPool != null) {
            statementPool.setLogger(logger);
        }
        if(connectionPool != null) {
            connectionPool.setLogger(logger);
        }
    }

    /**
     * Closes the statement and connection pools.
     */
    protected void finalize() throws Throwable {
        // Either pool field can be null here; the statement pool is null whenever both statement
        // limits are zero.
        if(statementPool != null) {
            statementPool.close();
        }
        if(connectionPool != null) {
            connectionPool.close();
        }
    }

    protected Logger getLogger() {
        return initLogger(false);
    }

    /**
     * Creates the logger on first use or when reset is true, and otherwise returns the cached one;
     * the result is also stored in the logger field read throughout this class.
     */
    protected Logger initLogger(boolean reset) {
        if(logger == null || reset)
            logger = LoggerManager.getLoggerManager(loggerProperties).getLoggerFactory().getLogger();
        return logger;
    }

    /**
     * Delegates to DriverManager's global timeout, so setting it affects every DriverManager user
     * in the JVM, not just this data source.
     */
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    public void setLoginTimeout(int loginTimeout) {
        DriverManager.setLoginTimeout(loginTimeout);
    }

    public java.util.logging.Logger getParentLogger() {
        return LoggerManager.getParentLogger();
    }

    /**
     * This data source exposes no wrapped object: isWrapperFor is always false and unwrap always
     * throws.
     */
    public boolean isWrapperFor(Class<?> type) throws java.sql.SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> type) throws java.sql.SQLException {
        throw new java.sql.SQLException(String.format(
                "%s is not a wrapper for an object implementing any interface", getClass().getName()));
    }

    /**
     * Borrows with the default credentials read in the constructor.
     */
    public Connection getConnection() throws java.sql.SQLException {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws java.sql.SQLException {
        return getConnection(new ConnectionKey(user, password));
    }

    /**
     * Borrows a physical connection for the key and returns a proxy over it; the proxy's close
     * hands the connection back through returnOrCloseConnection.
     */
    protected Connection getConnection(ConnectionKey connectionKey) throws java.sql.SQLException {
        try {
            final ConnectionHelper connectionHelper;
            // Each borrow gets a new StatementHelper that tracks only the statements opened
            // through this logical connection, while the statement pool it points at is shared.
            StatementHelper statementHelper = new StatementHelper();
            statementHelper.setStatementPool(statementPool);
            connectionHelper = new ConnectionHelper();
            connectionHelper.setConnectionKey(connectionKey);
            connectionHelper.setConnectionPool(connectionPool);
            connectionHelper.setStatementHelper(statementHelper);
            // The helper goes into borrowObject so ConnectionFactory.createObject can record a new
            // connection on it; storing the returned connection afterwards covers borrows where
            // createObject did not run.
            connectionHelper.setConnection(connectionPool.borrowObject(connectionKey, connectionHelper));
    
            return createConnectionProxy(new ConnectionHandle(connectionHelper, new Callable() {
                @Override
                public void call() throws Exception {
                    connectionHelper.returnOrCloseConnection();
                }
            }, logger));
        } catch(java.sql.SQLException e) {
            // SQLExceptions from the pool or driver pass through unchanged; anything else, runtime
            // exceptions included, is wrapped so callers only see SQLException.
            throw e;
        } catch(Exception e) {
            throw new java.sql.SQLException(e);
        }
    }

    @Override
    public javax.sql.PooledConnection getPooledConnection() throws java.sql.SQLException {
        return getPooledConnection(user, password);
    }

    @Override
    public javax.sql.PooledConnection getPooledConnection(String user, String password) throws java.sql.SQLException {
        return getPooledConnection(new ConnectionKey(user, password));
    }

    /**
     * Opens a physical connection outside the pool with a PooledConnectionHandler as its error
     * handler; the PooledConnection constructor then registers itself with that handler, and
     * errors reported before that are dropped.
     */
    protected PooledConnection getPooledConnection(final ConnectionKey connectionKey) throws java.sql.SQLException {
        return new PooledConnection(connectionKey, connect(connectionKey, new PooledConnectionHandler()));
    }

    /**
     * Opens one physical connection through the driver with only user, password and schema as
     * properties, then applies the configured auto-commit and read-only defaults.
     */
    protected Connection connect(ConnectionKey connectionKey, RemConnection.ErrorHandler errorHandler)
            throws java.sql.SQLException {
        Properties properties = new Properties();

        // Null credentials are left out rather than stored, since Properties rejects null values.
        String user = connectionKey.getUser();
        if(user != null) {
            properties.setProperty("user", user);
        }
        String password = connectionKey.getPassword();
        if(password != null) {
            properties.setProperty("password", password);
        }
        // The schema is the data source's "defaultSchema" setting, passed to the driver under
        // "schema".
        if(schema != null) {
            properties.setProperty("schema", schema);
        }
        
        // Built on each call from the configured url and this short property set, not from the
        // constructor's full set.
        ConnectionUrl connectionUrl = getConnectionUrl(url, properties);
        
        // errorHandler is null for connections the pool creates and a PooledConnectionHandler for
        // those opened by getPooledConnection.
        Connection connection = getDriver().connect(connectionUrl, errorHandler, logger);
        if(defaultAutoCommit != null) {
            connection.setAutoCommit(defaultAutoCommit);
        }
        if(defaultReadOnly != null) {
            connection.setReadOnly(defaultReadOnly);
        }

        return connection;
    }
    
    private Driver getDriver() {
        return driver;
    }

    private String getPrefix() {
        return driver.getPrefix();
    }

    /**
     * Pairs the driver's prefix with the url and properties; used both in the constructor and by
     * each connect.
     */
    private ConnectionUrl getConnectionUrl(String url, Properties properties) {
        return new ConnectionUrl(getPrefix(), url, properties);
    }
    
    /**
     * The proxy implements only the package's Connection interface; the handle gets the proxy
     * afterwards so that statements can return it from getConnection.
     */
    private static Connection createConnectionProxy(ConnectionHandle connectionHandle) {
        Connection connectionProxy = (Connection) Proxy.newProxyInstance(CLASS_LOADER, new Class[] { Connection.class }, connectionHandle);
        connectionHandle.setTargetProxy(connectionProxy);
        return connectionProxy;
    }

    /**
     * statementClass comes from the key's statement type, so the proxy implements the interface
     * that type names.
     */
    private static Statement createStatementProxy(Class statementClass, StatementHandle statementHandle) {
        Statement statementProxy = (Statement) Proxy.newProxyInstance(CLASS_LOADER, new Class[] { statementClass }, statementHandle);
        statementHandle.setTargetProxy(statementProxy);
        return statementProxy;
    }

    /**
     * A null result set, which getResultSet can return, yields a null proxy; the handle is still
     * built but has no proxy.
     */
    private static ResultSet createResultSetProxy(Statement statementProxy, ResultSet resultSet, Logger logger) {
        ResultSetHandle resultSetHandle = new ResultSetHandle(statementProxy, resultSet, logger);
        ResultSet resultSetProxy = (resultSet != null)
                ? (ResultSet) Proxy.newProxyInstance(CLASS_LOADER, new Class[] { ResultSet.class }, resultSetHandle)
                : null;
        resultSetHandle.setTargetProxy(resultSetProxy);
        return resultSetProxy;
    }

    /**
     * One per logical connection; it ties the physical connection to its pool key, the pool it
     * goes back to, and the StatementHelper that tracks its open statements.
     */
    static class ConnectionHelper {
        private Connection connection;
        private ConnectionKey connectionKey;
        private ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool;
        private StatementHelper statementHelper;

        public void returnOrCloseStatements() throws java.sql.SQLException {
            statementHelper.returnOrCloseStatements();
        }

        public void closeStatements() throws java.sql.SQLException {
            statementHelper.closeStatements();
        }

        /**
         * Called by the connection proxy's close. A healthy connection first returns or closes its
         * statements, then goes back to the pool under the key it was borrowed with.
         */
        public void returnOrCloseConnection() throws java.sql.SQLException {
            // A connection that saw a network error is closed, along with all its statements,
            // instead of being handed back to the pool, and the pool drops it.
            if (((RemConnection) connection).networkErrorOccurred) {
                // Closing comes before removeObject, so the connection and its statements are shut
                // even if the pool call throws.
                closeConnection();
                try {
                    connectionPool.removeObject(connectionKey, connection);
                } catch (java.sql.SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new java.sql.SQLException(e);
                }
            } else {
                // Statements are swept before returnObject, so none is still tracked when the
                // connection becomes available to another borrower.
                returnOrCloseStatements();

                try {
                    connectionPool.returnObject(connectionKey, connection, this);
                } catch (java.sql.SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new java.sql.SQLException(e);
                }
            }
        }

        /**
         * Closes the tracked statements before the physical connection, which must be a
         * RemConnection.
         */
        public void closeConnection() throws java.sql.SQLException {
            closeStatements();
            RemSQLUtils.close((RemConnection) connection);
        }

        public Connection getConnection() {
            return connection;
        }

        public void setConnection(Connection connection) {
            this.connection = connection;
        }

        public ConnectionKey getConnectionKey() {
            return connectionKey;
        }

        public void setConnectionKey(ConnectionKey connectionKey) {
            this.connectionKey = connectionKey;
        }

        public ObjectPool<ConnectionKey, Connection, ConnectionHelper> getConnectionPool() {
            return connectionPool;
        }

        public void setConnectionPool(ObjectPool<ConnectionKey, Connection, ConnectionHelper> connectionPool) {
            this.connectionPool = connectionPool;
        }

        public void setStatementHelper(final StatementHelper statementHelper) {
            this.statementHelper = statementHelper;
        }

        public StatementHelper getStatementHelper() {
            return statementHelper;
        }
    }

    /**
     * One per logical connection; it maps each open driver statement to its handle so the
     * connection can return or close them all at once, and removes each entry as it is handled.
     */
    static class StatementHelper {
        private ObjectPool<StatementKey, Statement, StatementHelper> statementPool;
        /**
         * A plain HashMap; nothing here synchronizes access to it.
         */
        private Map<Statement, StatementHandle> statements = new HashMap<Statement, StatementHandle>();

        /**
         * Only prepared and callable statements are poolable, and only when a statement pool
         * exists; plain statements always go straight to the driver.
         */
        public boolean isPoolable(StatementKey statementKey) {
            boolean poolable = false;
            if (statementPool != null) {
                switch (statementKey.getStatementType()) {
                    case PREPARED_STATEMENT:
                    case CALLABLE_STATEMENT:
                        poolable = true;
                        break;
                }
            }
            return poolable;
        }

        public void addStatement(Statement statement, StatementHandle statementHandle) {
            statements.put(statement, statementHandle);
        }

        /**
         * Asks the driver statement to close any result sets it holds; called by the statement
         * proxy's close and when the pool passivates a statement.
         */
        public void closeResultSets(Statement statement) {
            ((RemStatement)statement).closeResultSets();
        }

        /**
         * Each entry is removed only after it is handled, so if one throws, that entry and the
         * remaining ones stay in the map.
         */
        public void returnOrCloseStatements() throws java.sql.SQLException {
            Iterator<Map.Entry<Statement, StatementHandle>> iterator = statements.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Statement, StatementHandle> entry = iterator.next();
                returnOrCloseStatement(entry.getValue(), entry.getKey());
                iterator.remove();
            }
        }

        /**
         * Removing the entry first makes a second close of the same statement do nothing.
         */
        public void returnOrCloseStatement(Statement statement) throws Exception {
            StatementHandle statementHandle = statements.remove(statement);
            if (statementHandle != null) {
                returnOrCloseStatement(statementHandle, statement);
            }
        }

        /**
         * The handle's poolable flag follows the caller's setPoolable, so setPoolable(false) on a
         * prepared statement makes it close instead of going back to the pool.
         */
        private void returnOrCloseStatement(StatementHandle statementHandle, Statement statement) throws java.sql.SQLException {
            StatementKey statementKey = statementHandle.getStatementKey();
            if (statementHandle.isPoolable() && statementPool != null) {
                returnStatement(statementKey, statement);
            } else {
                closeStatement(statementKey, statement);
            }
        }

        /**
         * statementReturned runs only after returnObject succeeds.
         */
        private void returnStatement(StatementKey statementKey, Statement statement) throws java.sql.SQLException {
            try {
                statementPool.returnObject(statementKey, statement, this);
            } catch (java.sql.SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new java.sql.SQLException(e);
            }
            statementReturned(statement);
        }

        /**
         * Closes every tracked statement, poolable ones included, so none goes back to the pool;
         * used when the physical connection itself is being closed.
         */
        public void closeStatements() throws java.sql.SQLException {
            Iterator<Map.Entry<Statement, StatementHandle>> iterator = statements.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Statement, StatementHandle> entry = iterator.next();
                closeStatement(entry.getValue().getStatementKey(), entry.getKey());
                iterator.remove();
            }
        }

        public void closeStatement(Statement statement) throws java.sql.SQLException {
            StatementHandle statementHandle =statements.remove(statement);
            if (statementHandle != null) {
                closeStatement(statementHandle.getStatementKey(), statement);
            }
        }

        private void closeStatement(StatementKey statementKey, Statement statement) throws java.sql.SQLException {
            try {
                if (statementPool != null) {
                    // The statement leaves the pool (which closes one it made) and is closed, then
                    // the hook fires. PooledConnection uses that hook to send statement events.
                    statementPool.removeObject(statementKey, statement);
                }
            } catch (java.sql.SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new java.sql.SQLException(e);
            }
            RemSQLUtils.close((RemStatement) statement);
            statementClosed(statement);
        }

        /**
         * These hooks do nothing here; PooledConnection overrides statementClosed to send
         * statement events.
         */
        protected void statementReturned(Statement statement) {
        }

        protected void statementClosed(Statement statement) {
        }

        public ObjectPool<StatementKey, Statement, StatementHelper> getStatementPool() {
            return statementPool;
        }

        public void setStatementPool(ObjectPool<StatementKey, Statement, StatementHelper> statementPool) {
            this.statementPool = statementPool;
        }
    }

    /**
     * Creates statements for the statement pool from the key alone, using the physical connection,
     * SQL and options it records.
     */
    class StatementFactory implements ObjectFactory<StatementKey, Statement, StatementHelper> {
        /**
         * Dispatches on the key's statement type to the matching JDBC call on the key's
         * connection.
         */
        public Statement createObject(StatementKey statementKey, StatementHelper statementHelper) throws Exception {
            Statement statement = null;
            switch (statementKey.getStatementType()) {
                case PREPARED_STATEMENT:
                    statement = prepareStatement(statementKey);
                    break;
                case CALLABLE_STATEMENT:
                    statement = prepareCall(statementKey);
                    break;
                case STATEMENT:
                    statement = createStatement(statementKey);
                    break;
            }
            return statement;
        }

        protected Statement createStatement(StatementKey statementKey) throws Exception {
            Connection connection = statementKey.getConnection();
            Integer resultSetType = statementKey.getResultSetType();
            Integer resultSetConcurrency = statementKey.getResultSetConcurrency();
            Integer resultSetHoldability = statementKey.getResultSetHoldability();

            Statement statement;
            // Picks the widest overload whose options are all set. Example: type and concurrency
            // set but holdability null uses the two-argument createStatement.
            if (resultSetType != null && resultSetConcurrency != null && resultSetHoldability != null) {
                statement = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            } else if (resultSetType != null && resultSetConcurrency != null) {
                statement = connection.createStatement(resultSetType, resultSetConcurrency);
            } else {
                statement = connection.createStatement();
            }
            return statement;
        }

        protected Statement prepareStatement(StatementKey statementKey) throws Exception {
            Connection connection = statementKey.getConnection();
            String sql = statementKey.getSql();
            Integer resultSetType = statementKey.getResultSetType();
            Integer resultSetConcurrency = statementKey.getResultSetConcurrency();
            Integer resultSetHoldability = statementKey.getResultSetHoldability();
            Integer autoGeneratedKeys = statementKey.getAutoGeneratedKeys();
            int[] columnIndexes = statementKey.getColumnIndexes();
            String[] columnNames = statementKey.getColumnNames();

            Statement statement;
            if (resultSetType != null && resultSetConcurrency != null && resultSetHoldability != null) {
                statement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } else if (resultSetType != null && resultSetConcurrency != null) {
                statement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
            } else if (columnNames != null) {
                statement = connection.prepareStatement(sql, columnNames);
            } else if (columnIndexes != null) {
                statement = connection.prepareStatement(sql, columnIndexes);
            } else if (autoGeneratedKeys != null) {
                statement = connection.prepareStatement(sql, autoGeneratedKeys.intValue());
            } else {
                statement = connection.prepareStatement(sql);
            }
            return statement;
        }

        /**
         * Chooses the overload the same way as createStatement, with the SQL added.
         */
        protected Statement prepareCall(StatementKey statementKey) throws Exception {
            Connection connection = statementKey.getConnection();
            String sql = statementKey.getSql();
            Integer resultSetType = statementKey.getResultSetType();
            Integer resultSetConcurrency = statementKey.getResultSetConcurrency();
            Integer resultSetHoldability = statementKey.getResultSetHoldability();

            Statement statement;
            if (resultSetType != null && resultSetConcurrency != null && resultSetHoldability != null) {
                statement = connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } else if (resultSetType != null && resultSetConcurrency != null) {
                statement = connection.prepareCall(sql, resultSetType, resultSetConcurrency);
            } else {
                statement = connection.prepareCall(sql);
            }
            return statement;
        }

        /**
         * Nothing to prepare when a statement is borrowed.
         */
        public void activateObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper)
                throws Exception {
        }

        public void passivateObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper)
                throws Exception {
            // Close any result set held in memory.
            statementHelper.closeResultSets(statement);
        }

        /**
         * Pooled statements are never tested; returning true keeps every one.
         */
        public boolean validateObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper)
                throws Exception {
            return true;
        }

        public void closeObject(StatementKey statementKey, Statement statement, StatementHelper statementHelper)
                throws Exception {
            // The helper has already dropped, or is dropping, its entry for a statement the pool
            // closes, so the statement is closed directly.
            RemSQLUtils.close((RemStatement) statement);
        }
    }

    /**
     * Opens, validates and closes the physical connections held by the connection pool.
     */
    class ConnectionFactory implements ObjectFactory<ConnectionKey, Connection, ConnectionHelper> {

        /**
         * Already trimmed; null when no "validationQuery" was given.
         */
        private final String validationQuery;

        public ConnectionFactory(String validationQuery) {
            this.validationQuery = validationQuery;
        }

        public Connection createObject(ConnectionKey connectionKey, ConnectionHelper connectionHelper)
                throws Exception {
            // Pooled physical connections get no error handler, unlike those behind
            // getPooledConnection. The helper gets it too, so that closeObject can close it.
            Connection connection = connect(connectionKey, null);
            connectionHelper.setConnection(connection);
            return connection;
        }

        /**
         * Runs the query on a new statement of the physical connection. An SQLException marks the
         * connection invalid and is logged as a warning, while other exceptions propagate; without
         * a query every connection is valid.
         */
        public boolean validateObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) throws Exception {
            boolean result = true;
            if(validationQuery != null) {
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    statement.execute(validationQuery);
                    result = true;
                }
                catch(java.sql.SQLException exception) {
                    if(logger.isWarnEnabled()) {
                        logger.warn(String.format("The connection failed the validation test %s", validationQuery),
                            exception);
                    }
                    result = false;
                }
                finally {
                    // Closes the validation statement whether or not the query succeeded.
                    RemSQLUtils.close((RemStatement) statement);
                }
            }
            return result;
        }

        public void activateObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) throws Exception {
        }

        public void passivateObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) throws Exception {
            // Return all statements to the pool or close them.
            connectionHelper.returnOrCloseStatements();
        }

        /**
         * Closes the tracked statements and then the connection, through the helper the pool holds
         * for it.
         */
        public void closeObject(ConnectionKey connectionKey, Connection connection,
                ConnectionHelper connectionHelper) throws Exception {
            connectionHelper.closeConnection();
        }
    }

    /**
     * Wraps one physical connection opened outside the pool, hands out one logical connection
     * proxy at a time, and reports logical closes, connection errors and prepared-statement closes
     * to registered listeners.
     */
    class PooledConnection implements javax.sql.PooledConnection {
        /**
         * An ArrayList, so a listener added twice is notified twice and each remove takes out one
         * entry.
         */
        private final Collection<ConnectionEventListener> connectionEventListeners =
                new ArrayList<ConnectionEventListener>();
        private final Collection<StatementEventListener> statementEventListeners =
                new ArrayList<StatementEventListener>();
        private Connection connection;
        private ConnectionHelper connectionHelper;
        /**
         * The logical connection currently handed out, or null.
         */
        private Connection proxyConnection;
        /**
         * Set once by close and never cleared.
         */
        private boolean closed;

        public PooledConnection(ConnectionKey connectionKey, Connection connection) throws java.sql.SQLException {
            this.connection = connection;
            // Overrides statementClosed to raise StatementEvents; CallableStatement extends
            // PreparedStatement, so callable statements raise them too, while plain statements do
            // not.
            StatementHelper statementHelper = new StatementHelper() {
                        @Override
                        protected void statementReturned(Statement statement) {
                        }
                        @Override
                        protected void statementClosed(Statement statement) {
                            if(statement instanceof PreparedStatement) {
                                PooledConnection.this.statementClosed((PreparedStatement)statement);
                            }
                        }
                    };
            // Uses the data source's shared statement pool, so this connection's prepared
            // statements can be pooled like those of pooled connections.
            statementHelper.setStatementPool(statementPool);
            ConnectionHelper connectionHelper = new ConnectionHelper();
            connectionHelper.setConnection(connection);
            connectionHelper.setConnectionKey(connectionKey);
            connectionHelper.setConnectionPool(connectionPool);
            connectionHelper.setStatementHelper(statementHelper);
            // Expects the PooledConnectionHandler that getPooledConnection gave to connect; the
            // handler must learn about this object before it can forward errors.
            RemConnection.ErrorHandler errorHandler = ((RemConnection)connection).getErrorHandler();
            ((PooledConnectionHandler)errorHandler).setPooledConnection(this);
            this.connectionHelper = connectionHelper;
        }

        /**
         * Each call invalidates the previous logical connection. Example: a second call closes the
         * first proxy, which sweeps its statements and sends connectionClosed, then rolls back,
         * clears warnings and reapplies the defaults before a new proxy is made.
         */
        public Connection getConnection() throws java.sql.SQLException {
            checkOpen();
            if(proxyConnection != null) {
                proxyConnection.close();
                proxyConnection = null;
                // Runs on the physical connection, so work left uncommitted through the old proxy
                // is rolled back rather than carried into the new one.
                connection.rollback();
                connection.clearWarnings();
                if(defaultAutoCommit != null) {
                    connection.setAutoCommit(defaultAutoCommit);
                }
                if(defaultReadOnly != null) {
                    connection.setReadOnly(defaultReadOnly);
                }
            }
            
            // Closing this proxy returns or closes its statements and notifies listeners, but
            // keeps the physical connection open for the next getConnection.
            proxyConnection = createConnectionProxy(new ConnectionHandle(connectionHelper, new Callable() {
                @Override
                public void call() throws Exception {
                    connectionHelper.returnOrCloseStatements();
                    connectionClosed();
                }
            }, logger));
            return proxyConnection;
        }

        private boolean isClosed() {
            return closed;
        }

        private void checkOpen() throws java.sql.SQLException {
            if(isClosed()) {
                throw new java.sql.SQLException("The pooled connection is already closed");
            }
        }

        @Override
        public void addConnectionEventListener(ConnectionEventListener listener) {
            connectionEventListeners.add(listener);
        }

        @Override
        public void removeConnectionEventListener(ConnectionEventListener listener) {
            connectionEventListeners.remove(listener);
        }

        @Override
        public void addStatementEventListener(StatementEventListener listener) {
            statementEventListeners.add(listener);
        }

        @Override
        public void removeStatementEventListener(StatementEventListener listener) {
            statementEventListeners.remove(listener);
        }

        /**
         * Repeat calls do nothing. Listeners are cleared before the open proxy is closed, so that
         * close sends no connectionClosed event; errors closing the proxy are only logged, while
         * errors closing the physical connection propagate.
         */
        public void close() throws java.sql.SQLException {
            if(isClosed()) {
                return;
            }
            if(logger.isTraceEnabled()) {
                logger.trace("Closing pooled connection");
            }
            closed = true;
            statementEventListeners.clear();
            connectionEventListeners.clear();
            try {
                if(proxyConnection != null) {
                    proxyConnection.close();
                    proxyConnection = null;
                }
            }
            catch(java.sql.SQLException exception) {
                if(logger.isWarnEnabled()) {
                    logger.warn("Error closing logical connection", exception);
                }
            }
            // Closes this connection's remaining statements and then the physical connection.
            connectionHelper.closeConnection();
        }

        private void connectionClosed() {
            if(logger.isTraceEnabled()) {
                logger.trace("The logical connection is closed");
            }
            // Works on a copy, so a listener can add or remove listeners during dispatch without
            // disturbing the loop.
            ConnectionEventListener[] connectionEventListeners = getConnectionEventListeners();
            if(connectionEventListeners.length > 0) {
                ConnectionEvent connectionEvent = new ConnectionEvent(this);
                for(ConnectionEventListener connectionEventListener : connectionEventListeners) {
                    connectionEventListener.connectionClosed(connectionEvent);
                }
            }
        }

        /**
         * Reached through PooledConnectionHandler when the driver reports an error on the physical
         * connection; listeners receive the exception in the event.
         */
        private void connectionErrorOccurred(java.sql.SQLException exception) {
            if(logger.isTraceEnabled()) {
                logger.trace("Connection error occurred and the pooled connection can no longer be used", exception);
            }
            ConnectionEventListener[] connectionEventListeners = getConnectionEventListeners();
            if(connectionEventListeners.length > 0) {
                ConnectionEvent connectionEvent = new ConnectionEvent(this, exception);
                for(ConnectionEventListener connectionEventListener : connectionEventListeners) {
                    connectionEventListener.connectionErrorOccurred(connectionEvent);
                }
            }
        }

        private ConnectionEventListener[] getConnectionEventListeners() {
            return connectionEventListeners.toArray(new ConnectionEventListener[connectionEventListeners.size()]);
        }

        /**
         * The event carries this pooled connection and the driver statement from the helper's map,
         * not its proxy.
         */
        private void statementClosed(PreparedStatement statement) {
            StatementEventListener[] statementEventListeners = getStatementEventListeners();
            if(statementEventListeners.length > 0) {
                StatementEvent statementEvent = new StatementEvent(this, statement);
                for(StatementEventListener statementEventListener : statementEventListeners) {
                    statementEventListener.statementClosed(statementEvent);
                }
            }
        }

        private StatementEventListener[] getStatementEventListeners() {
            return statementEventListeners.toArray(new StatementEventListener[statementEventListeners.size()]);
        }
    }

    /**
     * Error handler given to the driver for physical connections behind pooled connections; it
     * forwards errors to its PooledConnection once one is set and ignores them before that.
     */
    static class PooledConnectionHandler implements RemConnection.ErrorHandler {
        private PooledConnection pooledConnection;

        public void connectionErrorOccurred(java.sql.SQLException exception) {
            PooledConnection pooledConnection = getPooledConnection();
            if(pooledConnection != null) {
                pooledConnection.connectionErrorOccurred(exception);
            }
        }

        public PooledConnection getPooledConnection() {
            return pooledConnection;
        }

        public void setPooledConnection(PooledConnection pooledConnection) {
            this.pooledConnection = pooledConnection;
        }
    } 

    /**
     * Invocation handler behind each logical connection proxy. It intercepts statement creation so
     * statements are tracked and can come from the statement pool, and sends everything else to
     * the physical connection through Handle.
     */
    static class ConnectionHandle extends Handle<Connection> {
        /**
         * Holds all public methods of java.sql.Connection and the package's Connection except
         * close and isClosed; once the handle is closed these throw, while close, isClosed and the
         * Object methods the proxy routes here still run.
         */
        private static final Collection<Method> CHECK_OPEN_METHODS = createCheckOpenMethods();
        private static final String SIMPLE_NAME = "Connection";
        private static final String CREATE_STATEMENT = "createStatement";
        private static final String PREPARE_STATEMENT = "prepareStatement";
        private static final String PREPARE_CALL = "prepareCall";
        /**
         * Copied from the helper at construction and used to key every statement this connection
         * creates.
         */
        private final ConnectionKey connectionKey;
        private final StatementHelper statementHelper;

        @SuppressWarnings("unchecked")
        private static Collection<Method> createCheckOpenMethods() {
            Collection<Method> checkOpenMethods = new java.util.HashSet<Method>();
            for(Class type : new Class[] { java.sql.Connection.class, Connection.class }) {
                Method[] methods = type.getMethods();
                for(Method method : methods) {
                    switch(method.getName()) {
                        case CLOSE:
                        case IS_CLOSED:
                            break;
                        default:
                            checkOpenMethods.add(method);
                            break;
                    }
                }
            }
            return Collections.unmodifiableCollection(checkOpenMethods);
        }

        /**
         * Reads the helper's connection at construction, so the helper must already hold it.
         */
        public ConnectionHandle(ConnectionHelper connectionHelper, Callable close, Logger logger) {
            super(SIMPLE_NAME, connectionHelper.getConnection(), close, logger);
            this.connectionKey = connectionHelper.getConnectionKey();
            this.statementHelper = connectionHelper.getStatementHelper();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A closed handle rejects statement creation here, before any pool or driver call.
            checkOpen(method);
            final Object result;
            switch(method.getName()) {
                case CREATE_STATEMENT:
                case PREPARE_STATEMENT:
                case PREPARE_CALL:
                    result = createStatement(method, args);
                    break;
                default:
                    result = super.invoke(proxy, method, args);
                    break;
            }
            return result;
        }

        @Override
        protected Collection<Method> getCheckOpenMethods() {
            return CHECK_OPEN_METHODS;
        }

        /**
         * Poolable keys are borrowed from the shared pool, and others call the same method on the
         * physical connection. Either way the statement is wrapped and registered so the
         * connection's close can reach it.
         */
        private Statement createStatement(Method method, Object[] args) throws Throwable {
            StatementKey statementKey = getStatementKey(method, args);
            ObjectPool<StatementKey, Statement, StatementHelper> statementPool = statementHelper.getStatementPool();
            final Statement statement;
            if (statementHelper.isPoolable(statementKey)) {
                statement = statementPool.borrowObject(statementKey, statementHelper);
            } else {
                statement = (Statement)invokeMethod(target, method, args);
            }
            // targetProxy is this connection's proxy, which the statement proxy returns from
            // getConnection. Closing the statement proxy closes its result sets before returning
            // or closing the statement.
            StatementHandle statementHandle = new StatementHandle(statementHelper, targetProxy, statementKey, statement, new Callable() {
                        public void call() throws Exception {
                            statementHelper.closeResultSets(statement);
                            statementHelper.returnOrCloseStatement(statement);
                        }
                    }, logger);
            // Registered under the driver statement, the same object the close callback later
            // looks up.
            statementHelper.addStatement(statement, statementHandle);
            return createStatementProxy(statementKey.getStatementType().getStatementClass(), statementHandle);
        }

        private StatementKey getStatementKey(Method method, Object[] args) {
            StatementKey statementKey = null;
            switch(method.getName()) {
                case CREATE_STATEMENT:
                    statementKey = getStatementKey(args);
                    break;
                case PREPARE_STATEMENT:
                   statementKey = getPreparedStatementKey(method, args);
                    break;
                case PREPARE_CALL:
                    statementKey = getCallableStatementKey(args);
                    break;
            }
            return statementKey;
        }

        /**
         * createStatement overloads take 0, 2 or 3 arguments; any other count yields null.
         */
        private StatementKey getStatementKey(Object[] args) {
            StatementKey statementKey = null;
            int argsCount = (args != null) ? args.length : 0;
            if(argsCount == 0) {
                statementKey = new StatementKey(connectionKey, target);
            }
            else if(argsCount == 2) {
                statementKey = new StatementKey(connectionKey, target, (Integer)args[0], (Integer)args[1]);
            }
            else if(argsCount == 3) {
                statementKey = new StatementKey(connectionKey, target, (Integer)args[0], (Integer)args[1],
                        (Integer)args[2]);
            }
            return statementKey;
        }

        private StatementKey getPreparedStatementKey(Method method, Object[] args) {
            StatementKey statementKey = null;
            int argsCount = (args != null) ? args.length : 0;
            if(argsCount == 1) {
                statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.PREPARED_STATEMENT, (String)args[0]);
            }
            else if(argsCount == 2) {
                // The int, int[] and String[] overloads all take two arguments, so the declared
                // type decides. Example: prepareStatement(sql, new String[] {"ID"}) has a String[]
                // second parameter and gets the column-name key.
                Class<?> secondParameterType = (method.getParameterTypes())[1];
                if(int.class.equals(secondParameterType)) {
                    statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.PREPARED_STATEMENT, (String)args[0],
                            (Integer)args[1]);
                }
                else if(int[].class.equals(secondParameterType)) {
                    statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.PREPARED_STATEMENT, (String)args[0],
                            (int[])args[1]);
                }
                else if(String[].class.equals(secondParameterType)) {
                    statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.PREPARED_STATEMENT, (String)args[0],
                            (String[])args[1]);
                }
            }
            else if(argsCount == 3) {
                statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.PREPARED_STATEMENT, (String)args[0], (Integer)args[1],
                        (Integer)args[2]);
            }
            else if(argsCount == 4) {
                statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.PREPARED_STATEMENT, (String)args[0], (Integer)args[1],
                        (Integer)args[2], (Integer)args[3]);
            }
            return statementKey;
        }

        /**
         * prepareCall overloads take 1, 3 or 4 arguments; any other count yields null.
         */
        private StatementKey getCallableStatementKey(Object[] args) {
            StatementKey statementKey = null;
            int argsCount = (args != null) ? args.length : 0;
            if(argsCount == 1) {
                statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.CALLABLE_STATEMENT, (String)args[0]);
            }
            else if(argsCount == 3) {
                statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.CALLABLE_STATEMENT, (String)args[0], (Integer)args[1],
                        (Integer)args[2]);
            }
            else if(argsCount == 4) {
                statementKey = new StatementKey(connectionKey, target, StatementKey.StatementType.CALLABLE_STATEMENT, (String)args[0], (Integer)args[1],
                        (Integer)args[2], (Integer)args[3]);
            }
            return statementKey;
        }

    }

    /**
     * Invocation handler behind each statement proxy. It answers isPoolable, setPoolable and
     * getConnection itself, wraps any returned ResultSet in a proxy, and forwards the rest to the
     * driver statement.
     */
    static class StatementHandle extends Handle<Statement> {
        /**
         * Holds all public methods of Statement, PreparedStatement and CallableStatement except
         * close and isClosed; these throw once the handle is closed.
         */
        private static final Collection<Method> CHECK_OPEN_METHODS = createCheckOpenMethods();
        private static final String STATEMENT = "Statement";
        private static final String PREPARED_STATEMENT = "PreparedStatement";
        private static final String CALLABLE_STATEMENT = "CallableStatement";
        private static final String IS_POOLABLE = "isPoolable";
        private static final String SET_POOLABLE = "setPoolable";
        private static final String GET_CONNECTION = "getConnection";
        private final Connection connectionProxy;
        private final StatementKey statementKey;
        /**
         * The last result set returned by a ResultSet-returning call, replaced on each such call.
         */
        private ResultSet resultSet;
        /**
         * Starts from the helper's isPoolable for the key and can be changed by the caller through
         * setPoolable; it decides between return and close.
         */
        private boolean poolable;

        @SuppressWarnings("unchecked")
        private static Collection<Method> createCheckOpenMethods() {
            Collection<Method> checkOpenMethods = new java.util.HashSet<Method>();
            for(Class type : new Class[] { Statement.class, PreparedStatement.class, CallableStatement.class }) {
                Method[] methods = type.getMethods();
                for(Method method : methods) {
                    switch(method.getName()) {
                        case CLOSE:
                        case IS_CLOSED:
                            break;
                        default:
                            checkOpenMethods.add(method);
                            break;
                    }
                }
            }
            return Collections.unmodifiableCollection(checkOpenMethods);
        }

        public StatementHandle(StatementHelper statementHelper, Connection connectionProxy, StatementKey statementKey, Statement statement, Callable close, Logger logger) {
            super(getName(statement), statement, close, logger);
            this.connectionProxy = connectionProxy;
            this.statementKey = statementKey;
            this.poolable = statementHelper.isPoolable(statementKey);
        }

        /**
         * CallableStatement is tested first because a callable statement also matches
         * PreparedStatement.
         */
        private static String getName(Statement statement) {
            String name;
            if(statement instanceof CallableStatement) {
                name = CALLABLE_STATEMENT;
            }
            else if(statement instanceof PreparedStatement) {
                name = PREPARED_STATEMENT;
            }
            else {
                name = STATEMENT;
            }
            return name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            checkOpen(method);
            switch(method.getName()) {
                case IS_POOLABLE:
                    result = isPoolable();
                    break;
                case SET_POOLABLE:
                    // Stored only in the handle and never forwarded to the driver statement.
                    setPoolable((Boolean)args[0]);
                    break;
                case GET_CONNECTION:
                    // Returns the connection proxy, so callers never reach the physical connection
                    // through a statement.
                    result = connectionProxy;
                    break;
                default:
                    // Matches any method declared to return ResultSet, such as executeQuery,
                    // getResultSet or getGeneratedKeys; the wrapped result set's getStatement then
                    // returns this statement's proxy.
                    final Class<?> returnType = method.getReturnType();
                    if(returnType.equals(ResultSet.class)) {
                        this.resultSet = (ResultSet)invokeMethod(target, method, args);
                        result = createResultSetProxy(targetProxy, resultSet, logger);
                    }
                    else {
                        result = super.invoke(proxy, method, args);
                    }
                    break;
            }
            return result;
        }

        @Override
        protected Collection<Method> getCheckOpenMethods() {
            return CHECK_OPEN_METHODS;
        }

        private boolean isPoolable() {
            return poolable;
        }

        private void setPoolable(boolean poolable) {
            this.poolable = poolable;
        }

        private StatementKey getStatementKey() {
            return statementKey;
        }
    }

    /**
     * Invocation handler behind each result set proxy: getStatement returns the statement proxy,
     * close closes the driver result set once, and everything else goes to the driver result set.
     * It keeps no check-open list, so calls after close still reach the driver object.
     */
    static class ResultSetHandle extends Handle<ResultSet> {
        private static final String GET_STATEMENT = "getStatement";
        private static final String NAME = "ResultSet";
        private final Statement statementProxy;

        public ResultSetHandle(Statement statementProxy, final ResultSet resultSet, final Logger logger) {
            super(NAME, resultSet, new Callable() {
                public void call() throws Exception {
                    RemSQLUtils.close(resultSet, logger);
                }
            }, logger);
            this.statementProxy = statementProxy;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final Object result;
            switch(method.getName()) {
                case GET_STATEMENT:
                    result = statementProxy;
                    break;
                default:
                    result = super.invoke(proxy, method, args);
                    break;
            }
            return result;
        }
    }

    /**
     * Base invocation handler shared by the three proxy kinds. It keeps the driver object, a close
     * callback that runs once and a closed flag, and forwards calls it does not handle by
     * reflection.
     */
    static abstract class Handle<T> implements InvocationHandler {
        protected static final String CLOSE = "close";
        protected static final String IS_CLOSED = "isClosed";
        protected static final String EQUALS = "equals";
        protected String name;
        protected T target;
        protected Callable close;
        protected Logger logger;
        /**
         * The proxy over target, set after the proxy exists; subclasses hand it out where JDBC
         * expects the wrapping object back.
         */
        protected T targetProxy;

        private boolean closed;

        /**
         * Leaves name null, which then appears in the closed message.
         */
        protected Handle(T target, Callable close, Logger logger) {
            this.target = target;
            this.close = close;
            this.logger = logger;
        }

        protected Handle(String name, T target, Callable close, Logger logger) {
            this.name = name;
            this.target = target;
            this.close = close;
            this.logger = logger;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            checkOpen(method);
            switch(method.getName()) {
                case CLOSE:
                    close();
                    break;
                case IS_CLOSED:
                    result = isClosed();
                    break;
                // Example: two connection proxies over the same physical connection compare equal,
                // because the other proxy is replaced by its target before equals runs on ours.
                case EQUALS:
                    Object arg = args[0];
                    InvocationHandler handler;
                    // Compare against the target of another proxy rather than the proxy itself.
                    if(arg != null && Proxy.isProxyClass(arg.getClass()) && (handler = Proxy.getInvocationHandler(arg)) instanceof Handle) {
                        result = invokeMethod(getTarget(), method, new Object[] { ((Handle)handler).getTarget() });
                    }
                    else {
                        result = invokeMethod(getTarget(), method, args);
                    }
                    break;
                default:
                    // hashCode and toString also land here and are forwarded, so a proxy hashes
                    // like its target.
                    result = invokeMethod(getTarget(), method, args);
                    break;
            }
            return result;
        }

        /**
         * Throws only when the handle is closed and the method is in the subclass's list; every
         * other call passes.
         */
        protected void checkOpen(Method method) throws Exception {
            if(isClosed()) {
                if(getCheckOpenMethods().contains(method)) {
                    throw new java.sql.SQLException(String.format("%s is already closed", getName()));
                }
            }
        }

        protected Collection<Method> getCheckOpenMethods() {
            return Collections.emptySet();
        }

        protected String getName() {
            return name;
        }

        /**
         * The flag is set before the callback, so a callback that throws still leaves the handle
         * closed, and a later close does nothing.
         */
        protected void close() throws Exception {
            if(isClosed()) {
                return;
            }
            closed = true;
            close.call();
        }

        /**
         * Unwraps InvocationTargetException so callers see the driver's own exception, such as an
         * SQLException, instead of the reflection wrapper.
         */
        public static Object invokeMethod(Object object, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(object, args);
            }
            catch(InvocationTargetException exception) {
                throw exception.getTargetException();
            }
        }

        /**
         * A handle without a target counts as closed.
         */
        public boolean isClosed() {
            return (target == null) || closed;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public T getTarget() {
            return target;
        }

        public void setTarget(T target) {
            this.target = target;
        }

        public void setTargetProxy(T targetProxy) {
            this.targetProxy = targetProxy;
        }
        
        public Logger getLogger() {
            return logger;
        }

        public void setLogger(Logger logger) {
            this.logger = logger;
        }
    }

    /**
     * The package's own callback for close actions; unlike java.util.concurrent.Callable it
     * returns nothing.
     */
    interface Callable {
        void call() throws Exception;
    }
}
