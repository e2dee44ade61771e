package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.TransactionSpec;
import com.bridarix.stubs.StandInDomain;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The pooled data source's jobs against the stand-in domain.
 */
class DataSourceTest {

    static final String PASSWORD = DriverTest.PASSWORD;

    /**
     * Static, so each new test instance sees how many came before it and takes the next number.
     */
    static int runs;

    StandInDomain standIn;
    /** A database of its own for each test, so that no session of another test is counted. */
    String database = "pool" + ++runs;

    @BeforeEach
    void startDomain() throws Exception {
        standIn = StandInDomain.start(0, "pool", "cloud", PASSWORD, database);
    }

    @AfterEach
    void stopDomain() {
        standIn.close();
    }

    /**
     * more holds names and values in turn, so its length must be even; they are put after the
     * defaults, so a test can override initialSize.
     */
    DataSource dataSource(Object... more) {
        Properties properties = new Properties();
        properties.put("url", "jdbc:com.bridarix://localhost:" + standIn.getPort() + "/" + database);
        properties.put("user", "cloud");
        properties.put("password", PASSWORD);
        // No connection is made up front unless a test asks for one, so ids and session counts
        // come only from the test's own borrows.
        properties.put("initialSize", "0");
        for (int i = 0; i < more.length; i += 2) {
            properties.put(more[i], more[i + 1]);
        }
        return new DataSource(properties);
    }

    /**
     * Casts to this package's Connection to read the id the server gave the physical connection;
     * equal ids mean the same physical connection.
     */
    static int id(java.sql.Connection connection) throws SQLException {
        return ((Connection) connection).getServerSideConnectionId();
    }

    /**
     * Runs select 1 and returns its single value; closing the statement also closes its result
     * set.
     */
    static int selectOne(java.sql.Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery("select 1");
            assertTrue(resultSet.next());
            return resultSet.getInt(1);
        }
    }

    /** Shuts the database's engine down through the management API and starts another. */
    void restartEngine() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ManagedDomain domain = new ManagedDomain(loopback, standIn.getPort());
        try {
            // Shuts down the one process of the database and waits until the engine port is 0
            // before starting another engine, so the pool's old connections are left pointing at
            // an engine that is gone.
            domain.getDatabase(database).getProcesses().iterator().next().requestShutdown();
            awaitEngine(false);
            domain.getPeers().iterator().next().requestProcessStart(new TransactionSpec(loopback, database), "cloud", PASSWORD);
            awaitEngine(true);
        } finally {
            domain.disconnect();
        }
    }

    /**
     * Polls every 20 ms until the engine port is non-zero when running is true, or zero when it is
     * false, and fails after 250 tries, about five seconds.
     */
    void awaitEngine(boolean running) throws InterruptedException {
        for (int i = 0; (standIn.enginePort(database) != 0) != running; i++) {
            assertTrue(i < 250, "engine never " + (running ? "started" : "stopped"));
            Thread.sleep(20);
        }
    }

    @Test
    void closedConnectionsAreReusedPerUserWithinMaxActive() throws Exception {
        DataSource dataSource = dataSource("maxActive", "2", "maxWait", "200");
        // Closing a logical connection puts its physical one back in the pool and makes the closed
        // handle reject further use; the next borrow for the same user gets the same id.
        Connection first = dataSource.getConnection();
        int firstId = id(first);
        first.close();
        assertThrows(SQLException.class, () -> first.createStatement());
        Connection again = dataSource.getConnection();
        assertEquals(firstId, id(again));
        again.close();

        // the engine takes user names in any case: same account, another pool
        Connection other = dataSource.getConnection("CLOUD", PASSWORD);
        // CLOUD gets a physical connection of its own, apart from cloud's pool.
        assertNotEquals(firstId, id(other));
        // cloud's idle connection is reused, and with other and third both out, maxActive 2 is
        // reached.
        Connection third = dataSource.getConnection();
        assertEquals(firstId, id(third));

        // two are out: the next waits maxWait and fails, until one comes back
        assertThrows(SQLException.class, () -> dataSource.getConnection());
        // Closing CLOUD's connection frees a place for cloud, so maxActive counts across the user
        // pools.
        other.close();
        assertEquals(1, selectOne(dataSource.getConnection()));
    }

    @Test
    void borrowTestReplacesAConnectionWhoseEngineWentAway() throws Exception {
        StringWriter log = new StringWriter();
        // One connection is made before the restart, and each borrow is checked first with select
        // 1.
        DataSource dataSource = dataSource("initialSize", "1", "testOnBorrow", "true", "validationQuery", "select 1");
        dataSource.setLogWriter(new PrintWriter(log));
        restartEngine();
        // the connection made up front is refused by the query and a new one is made
        Connection connection = dataSource.getConnection();
        assertEquals(1, selectOne(connection));
        // The failed check is written to the log writer at WARNING.
        assertTrue(log.toString().contains("WARNING The connection failed the validation test select 1"), log.toString());
    }

    @Test
    void idleConnectionsPastTheirAgeAreEvicted() throws Exception {
        // one of the two made up front is borrowed, the other never is
        DataSource dataSource = dataSource("initialSize", "2", "maxAge", "1000", "timeBetweenEvictionRunsMillis", "50");
        dataSource.getConnection().close();
        Properties properties = new Properties();
        properties.put("user", "cloud");
        properties.put("password", PASSWORD);
        // the stand-in's engine keeps one H2 session per driver connection
        try (java.sql.Connection watch = DriverManager.getConnection(
                "jdbc:com.bridarix://localhost:" + standIn.getPort() + "/" + database, properties);
                PreparedStatement sessions = watch.prepareStatement("select count(*) from information_schema.sessions")) {
            // Samples the session count every 20 ms, at most 100 times, and stops once only one
            // session is left.
            List<Integer> counts = new ArrayList<>();
            for (int i = 0; i < 100 && !counts.contains(1); i++) {
                ResultSet resultSet = sessions.executeQuery();
                resultSet.next();
                counts.add(resultSet.getInt(1));
                resultSet.close();
                Thread.sleep(20);
            }
            // There are three sessions at first, the two pooled connections plus the watch itself,
            // and one at the end, the watch alone, so both pooled connections were evicted.
            assertEquals(3, counts.get(0));
            assertEquals(1, counts.get(counts.size() - 1));
        }
    }

    @Test
    void aConnectionClosedAfterANetworkErrorGivesItsPlacesBack() throws Exception {
        // There is one place for connections and one for statements, so the later borrow and
        // prepare work only if both places were given back.
        DataSource dataSource = dataSource("maxActive", "1", "maxStatements", "1", "maxWait", "200");
        Connection connection = dataSource.getConnection();
        connection.prepareStatement("select 1");
        restartEngine();
        // After the restart the old physical connection fails as soon as it is used.
        assertThrows(SQLException.class, () -> selectOne(connection));
        connection.close();
        // neither the physical connection nor its pooled statement still holds a place
        PreparedStatement statement = dataSource.getConnection().prepareStatement("select 1");
        assertTrue(statement.executeQuery().next());
    }

    @Test
    void aPooledStatementPastItsAgeIsClosed() throws Exception {
        // With maxAge 100 and 150 ms of sleep between the close and the next prepare, the pooled
        // statement has outlived its age.
        DataSource dataSource = dataSource("maxStatements", "10", "maxAge", "100");
        Connection connection = dataSource.getConnection();
        PreparedStatement first = connection.prepareStatement("select 1");
        // Reaches the driver statement behind the proxy, so the test can check afterwards that the
        // pool closed it.
        Statement raw = ((DataSource.StatementHandle) Proxy.getInvocationHandler(first)).getTarget();
        first.close();
        Thread.sleep(150);
        // The same SQL now gets a new handle, and the old driver statement is closed.
        assertFalse(connection.prepareStatement("select 1").equals(first));
        assertTrue(raw.isClosed());
    }

    @Test
    void preparedStatementsArePooledPerPhysicalConnection() throws Exception {
        DataSource dataSource = dataSource("maxStatements", "10");
        Connection connection = dataSource.getConnection();
        PreparedStatement first = connection.prepareStatement("select ? * 2");
        first.setInt(1, 21);
        ResultSet resultSet = first.executeQuery();
        assertTrue(resultSet.next());
        assertEquals(42, resultSet.getInt(1));
        first.close();
        // Closing the handle makes it unusable, while the statement behind it stays in the pool.
        assertThrows(SQLException.class, () -> first.executeQuery());

        PreparedStatement same = connection.prepareStatement("select ? * 2");
        // Handles are equal when they wrap the same pooled statement, and the statement is found
        // by its SQL text.
        assertTrue(same.equals(first));
        assertFalse(connection.prepareStatement("select ? * 3").equals(first));
        connection.close();

        // the statement stays with its physical connection across logical ones
        Connection again = dataSource.getConnection();
        PreparedStatement reused = again.prepareStatement("select ? * 2");
        assertTrue(reused.equals(first));
        reused.close();
        Connection other = dataSource.getConnection();
        // A second borrow while again is still out gets another physical connection, which has no
        // pooled statement yet, so its handle is a different one.
        assertNotEquals(id(again), id(other));
        PreparedStatement own = other.prepareStatement("select ? * 2");
        assertFalse(own.equals(first));
        own.setInt(1, 5);
        resultSet = own.executeQuery();
        assertTrue(resultSet.next());
        assertEquals(10, resultSet.getInt(1));
    }

    @Test
    void pooledConnectionTellsListenersOfCloseAndFailure() throws Exception {
        List<String> heard = new ArrayList<>();
        PooledConnection pooled = dataSource().getPooledConnection();
        // Listeners hear connectionClosed for each logical connection that ends, and
        // connectionErrorOccurred with SQLState 08S01 when the physical connection fails.
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                heard.add("closed");
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                heard.add("error " + event.getSQLException().getSQLState());
            }
        });
        java.sql.Connection connection = pooled.getConnection();
        int physical = id(connection);
        connection.close();
        assertEquals(List.of("closed"), heard);

        // This logical connection is never closed; taking the next one from the same pooled
        // connection closes it, which gives the second closed event before the error.
        connection = pooled.getConnection();
        assertEquals(physical, id(connection));
        restartEngine();
        assertThrows(SQLException.class, () -> selectOne(pooled.getConnection()));
        assertEquals(List.of("closed", "closed", "error 08S01"), heard);

        pooled.close();
        // Once closed, the pooled connection hands out no more logical connections.
        assertThrows(SQLException.class, () -> pooled.getConnection());
    }

    @Test
    void logPropertiesAndLogWriterRouteDriverAndPoolLines() throws Exception {
        StringWriter debug = new StringWriter();
        // These properties send driver lines of level FINE and above to the writer; FINEST lines
        // such as the connection attempt stay out.
        DataSource dataSource = dataSource("standardLogger.level", "FINE", "standardLogger.logWriter", new PrintWriter(debug));
        dataSource.getConnection().close();
        assertTrue(debug.toString().startsWith("FINE Connected to localhost:"), debug.toString());
        assertFalse(debug.toString().contains("Attempting"), debug.toString());

        // a log writer set later gets every level, the pool's lines too
        StringWriter all = new StringWriter();
        dataSource = dataSource();
        // A log writer set afterwards gets every level, FINEST included, from both the driver and
        // the pool.
        dataSource.setLogWriter(new PrintWriter(all));
        PooledConnection pooled = dataSource.getPooledConnection();
        pooled.getConnection().close();
        pooled.close();
        String text = all.toString();
        assertTrue(text.contains("FINEST Attempting to connect to localhost:"), text);
        assertTrue(text.contains("FINEST The logical connection is closed"), text);
        assertTrue(text.contains("FINEST Closing pooled connection"), text);
        // The first writer holds only its Connected line, so nothing from the second data source
        // reached it.
        assertEquals("", debug.toString().substring(debug.toString().indexOf('\n') + 1));
    }
}
