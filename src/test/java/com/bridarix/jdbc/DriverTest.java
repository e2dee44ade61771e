/*
 * Integration tests that start one StandInDomain for the class, serving the databases "test" and
 * "jobs", and drive the JDBC driver through DriverManager. They cover connection URLs and
 * failover, refused logins, connection settings, transactions and savepoints, typed getters in a
 * session time zone, multi-fetch result sets, batches, generated keys, database metadata and the
 * mapping of server errors to SQLException subclasses. The static domain is started in startDomain
 * before any test and closed in stopDomain after all of them. Every test works in the same "jobs"
 * database, so each one creates tables under its own name.
 */
package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.stubs.StandInDomain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver's jobs against the stand-in domain.
 */
class DriverTest {

    /** The password com.bridarix.jdbc.test.Test sends. */
    static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * Shared by every test; assigned in startDomain and closed in stopDomain, so its port is fixed
     * for the whole class.
     */
    static StandInDomain domain;

    @BeforeAll
    static void startDomain() throws Exception {
        // Loads the driver class before any connection is made, because
        // DriverManager.getConnection in connect must find a driver for the jdbc:com.bridarix
        // URLs.
        Class.forName("com.bridarix.jdbc.Driver");
        // Port 0 lets the domain choose its own port, which getPort reads back; the user "cloud"
        // and PASSWORD are the same values connect sends.
        domain = StandInDomain.start(0, "domain", "cloud", PASSWORD, "test", "jobs");
        // Bounds each connection attempt at 20 seconds, so a host in a failover list that does not
        // answer cannot stall a test indefinitely.
        DriverManager.setLoginTimeout(20);
    }

    @AfterAll
    static void stopDomain() {
        domain.close();
    }

    /**
     * The query is appended verbatim, so callers pass either "" or a string that starts with '?',
     * such as "?cipher=None".
     */
    static String url(String query) {
        return "jdbc:com.bridarix://localhost:" + domain.getPort() + "/jobs" + query;
    }

    /**
     * The more array holds name/value pairs; for example, connect(url, PASSWORD, "TimeZone", zone)
     * adds TimeZone=zone. An odd length would fail at more[i + 1]. Every connection asks for the
     * schema "jobs".
     */
    static Connection connect(String url, String password, String... more) throws SQLException {
        Properties properties = new Properties();
        properties.put("user", "cloud");
        properties.put("password", password);
        properties.put("schema", "jobs");
        for (int i = 0; i < more.length; i += 2) {
            properties.put(more[i], more[i + 1]);
        }
        return DriverManager.getConnection(url, properties);
    }

    static Connection connect() throws SQLException {
        return connect(url(""), PASSWORD);
    }

    /**
     * Drains the result set into one list of getObject values per row, using 1-based column
     * indexes, and then closes it; an empty result yields an empty list.
     */
    static List<List<Object>> rows(ResultSet resultSet) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                row.add(resultSet.getObject(i));
            }
            rows.add(row);
        }
        resultSet.close();
        return rows;
    }

    @Test
    void testProgramRunsToTheEnd() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Auto-flush makes everything the program prints reach the buffer before it is read.
        System.setOut(new PrintStream(output, true));
        try {
            com.bridarix.jdbc.test.Test.main(new String[] { "jdbc:com.bridarix://localhost:" + domain.getPort() + "/test" });
        } finally {
            System.setOut(out);
        }
        // The three checks need the expected syntax error, a date next to a timestamp with
        // milliseconds, and the success line as the last output.
        String text = output.toString();
        assertTrue(text.contains("Anticipated syntax error: java.sql.SQLSyntaxErrorException"), text);
        assertTrue(text.contains("2011-03-20 | 2011-03-20 13:04:00.123"), text);
        assertTrue(text.strip().endsWith("Test executed successfully"), text);
    }

    @Test
    void connectsThroughBrokerDirectFailoverAndPlain() throws Exception {
        // Opening and closing a socket on port 0 yields a port that nothing listens on afterwards;
        // it is placed first in the failover list so the driver must move on to the domain's port.
        int downPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        // The forms tried are the plain broker URL, a direct link to the engine port, a two-host
        // failover list, an unencrypted link, and a database named before '@' with no path plus a
        // time zone; each must answer 6 * 7 = 42.
        String[] urls = { url(""), "jdbc:com.bridarix://localhost:" + domain.enginePort("jobs") + "/jobs?direct=true",
                "jdbc:com.bridarix://localhost:" + downPort + ",localhost:" + domain.getPort() + "/jobs", url("?cipher=None"),
                "jdbc:com.bridarix://jobs@localhost:" + domain.getPort() + "?TimeZone=Pacific/Auckland" };
        for (String url : urls) {
            try (Connection connection = connect(url, PASSWORD); Statement statement = connection.createStatement()) {
                ResultSet resultSet = statement.executeQuery("select 6 * 7");
                assertTrue(resultSet.next(), url);
                assertEquals(42, resultSet.getInt(1), url);
            }
        }
    }

    @Test
    void refusesWrongPasswordAndDatabaseWithoutEngine() {
        // The domain was started without a "nowhere" database, so that connect fails, and its
        // message must name the database.
        SQLException wrong = assertThrows(SQLException.class, () -> connect(url(""), "wrong"));
        assertTrue(wrong.getMessage().contains("Authentication failed for database \"jobs\""), wrong.getMessage());
        SQLException missing = assertThrows(SQLException.class,
                () -> connect("jdbc:com.bridarix://localhost:" + domain.getPort() + "/nowhere", PASSWORD));
        assertTrue(missing.getMessage().contains("nowhere"), missing.getMessage());
    }

    @Test
    void urlWithoutProtocolSlashesHasNoBroker() {
        // After the prefix there is no "//", so no broker host can be parsed; the Driver is called
        // directly rather than through DriverManager.
        SQLException exception = assertThrows(SQLException.class,
                () -> new Driver().connect("jdbc:com.bridarix:foo/bar", new Properties()));
        assertTrue(exception.getMessage().contains("broker missing"), exception.getMessage());
    }

    @Test
    void connectionSettings() throws Exception {
        Connection connection = connect();
        connection.setAutoCommit(false);
        assertFalse(connection.getAutoCommit());
        connection.setReadOnly(true);
        assertTrue(connection.isReadOnly());
        connection.setReadOnly(false);
        connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
        // Schema names come back upper-cased: "jobs" is read as "JOBS" and "other" as "OTHER".
        assertEquals("JOBS", connection.getSchema());
        connection.setSchema("other");
        assertEquals("OTHER", connection.getSchema());
        assertNotNull(connection.getCatalog());
        assertNull(connection.getWarnings());
        assertTrue(connection.isValid(5));
        // In JDBC a timeout of 0 means no limit, so this must still succeed.
        assertTrue(connection.isValid(0));
        assertEquals(java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT, connection.getHoldability());
        connection.close();
        assertTrue(connection.isClosed());
        // After close, isValid reports false instead of throwing.
        assertFalse(connection.isValid(5));
    }

    @Test
    void isValidWhileAnotherThreadUsesTheConnection() throws Exception {
        try (Connection connection = connect()) {
            String catalog = connection.getCatalog();
            // The second thread pings 300 times while this thread reads the catalog 300 times;
            // each read must still return the first catalog, so replies must not be mixed up
            // between the two threads on the shared connection.
            FutureTask<Boolean> pings = new FutureTask<>(() -> {
                boolean valid = true;
                for (int n = 0; n < 300; n++) {
                    valid &= connection.isValid(5);
                }
                return valid;
            });
            new Thread(pings).start();
            for (int n = 0; n < 300; n++) {
                assertEquals(catalog, connection.getCatalog(), "call " + n);
            }
            // If the pinging thread hangs, the 30-second bound makes get throw and fail the test.
            assertTrue(pings.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void commitRollbackAndSavepoints() throws Exception {
        try (Connection connection = connect(); Connection other = connect()) {
            Statement statement = connection.createStatement();
            statement.execute("create table txn (n int)");
            connection.setAutoCommit(false);
            // other is still in auto-commit mode, so a savepoint cannot be set on it.
            assertThrows(SQLException.class, () -> other.setSavepoint(), "auto commit is on");
            statement.executeUpdate("insert into txn values (1)");
            connection.commit();
            statement.executeUpdate("insert into txn values (2)");
            Savepoint two = connection.setSavepoint();
            statement.executeUpdate("insert into txn values (3)");
            Savepoint three = connection.setSavepoint("three");
            statement.executeUpdate("insert into txn values (4)");
            // Trace: 1 is committed; 2 comes before savepoint two; 3 and 4 come after it. Rolling
            // back to two drops 3 and 4, even though three was released, which leaves 1 and 2.
            connection.releaseSavepoint(three);
            connection.rollback(two);
            assertEquals(List.of(List.of(1), List.of(2)), rows(statement.executeQuery("select n from txn order by n")));
            // This rollback drops the uncommitted 2, so both connections see only 1.
            connection.rollback();
            assertEquals(List.of(List.of(1)), rows(other.createStatement().executeQuery("select n from txn")));
            assertEquals(List.of(List.of(1)), rows(statement.executeQuery("select n from txn")));
        }
    }

    @Test
    void statementsTypedGettersAndMetaDataInSessionTimeZone() throws Exception {
        String zone = "Pacific/Auckland";
        // The session time zone is Pacific/Auckland, so timestamp and date values convert in that
        // zone rather than the JVM's zone.
        try (Connection connection = connect(url(""), PASSWORD, "TimeZone", zone)) {
            Statement statement = connection.createStatement();
            assertFalse(statement.execute("create table typed (i int, l bigint, d double, m decimal(10,2), s varchar(20), "
                    + "b boolean, dt date, tm time, ts timestamp, z int)"));
            assertEquals(1, statement.executeUpdate("insert into typed values (7, 9000000000, 1.5, 12.34, 'text', true, "
                    + "'2011-03-20', '13:04:05', '2011-03-20 13:04:00.123', null)"));
            assertTrue(statement.execute("select * from typed"));
            // The current result is a result set, so the update count is -1.
            assertEquals(-1, statement.getUpdateCount());
            ResultSet resultSet = statement.getResultSet();
            assertTrue(resultSet.next());
            // The column label is given in upper case, as the server reports it.
            assertEquals(7, resultSet.getInt("I"));
            assertEquals(9000000000L, resultSet.getLong(2));
            assertEquals(1.5, resultSet.getDouble(3));
            assertEquals(new BigDecimal("12.34"), resultSet.getBigDecimal(4));
            assertEquals("text", resultSet.getString(5));
            assertTrue(resultSet.getBoolean(6));
            assertEquals("2011-03-20", resultSet.getString(7));
            assertEquals("13:04:05", resultSet.getString(8));
            // The stored wall-clock time is taken as Auckland local time, so getTimestamp must
            // return that instant.
            Timestamp expected = Timestamp.from(LocalDateTime.of(2011, 3, 20, 13, 4, 0, 123000000).atZone(ZoneId.of(zone)).toInstant());
            assertEquals(expected, resultSet.getTimestamp(9));
            assertEquals("2011-03-20 13:04:00.123", resultSet.getString(9));
            // getDate returns midnight of the same day in the session zone: the timestamp's
            // milliseconds minus 13 h, 4 min and 0.123 s.
            assertEquals(expected.getTime() - 13 * 3600000 - 4 * 60000 - 123, resultSet.getDate(7).getTime());
            // A SQL NULL read as int gives 0, and only wasNull tells it apart from a real 0.
            assertEquals(0, resultSet.getInt(10));
            assertTrue(resultSet.wasNull());
            assertNull(resultSet.getString("z"));
            assertFalse(resultSet.next());
            ResultSetMetaData metaData = resultSet.getMetaData();
            assertEquals(10, metaData.getColumnCount());
            assertEquals("TYPED", metaData.getTableName(1));
            assertEquals(Types.INTEGER, metaData.getColumnType(1));
            assertEquals(Types.TIMESTAMP, metaData.getColumnType(9));
            assertEquals(2, metaData.getScale(4));
            assertEquals(ResultSetMetaData.columnNullable, metaData.isNullable(5));
            // An insert produces no result set, so executeQuery rejects it.
            assertThrows(SQLException.class, () -> statement.executeQuery("insert into typed (i) values (1)"));
        }
    }

    @Test
    void resultSetsLongerThanOneFetch() throws Exception {
        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            statement.execute("create table many (n int)");
            PreparedStatement insert = connection.prepareStatement("insert into many values (?)");
            // 250 rows are more than one fetch returns, so the read loop below must ask the server
            // for more.
            for (int n = 0; n < 250; n++) {
                insert.setInt(1, n);
                insert.addBatch();
            }
            assertEquals(250, insert.executeBatch().length);
            ResultSet resultSet = statement.executeQuery("select n from many order by n");
            int count = 0;
            while (resultSet.next()) {
                assertEquals(count++, resultSet.getInt(1));
            }
            assertEquals(250, count);
            // Closing a result set after reading only its first row must leave the statement
            // usable for the next query.
            resultSet = statement.executeQuery("select n from many order by n");
            assertTrue(resultSet.next());
            resultSet.close();
            // count(*) comes back as a Long, so the expected row holds 250L.
            assertEquals(List.of(List.of(250L)), rows(statement.executeQuery("select count(*) from many")));
            // With the limit set to 3, only the first three rows of the ordered query are
            // returned.
            statement.setMaxRows(3);
            assertEquals(List.of(List.of(0), List.of(1), List.of(2)), rows(statement.executeQuery("select n from many order by n")));
        }
    }

    @Test
    void preparedStatementsAndBatches() throws Exception {
        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            statement.execute("create table prepared (n int, s varchar(10), d date)");
            PreparedStatement insert = connection.prepareStatement("insert into prepared values (?, ?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "one");
            insert.setDate(3, java.sql.Date.valueOf("2020-01-02"));
            assertEquals(1, insert.executeUpdate());
            insert.setInt(1, 2);
            insert.setNull(2, Types.VARCHAR);
            // A string bound to a date column is converted; it is read back below as 2011-04-03,
            // so "4-3-2011" is taken as month-day-year.
            insert.setString(3, "4-3-2011");
            insert.addBatch();
            insert.setInt(1, 3);
            insert.setString(2, "three");
            insert.setObject(3, null);
            insert.addBatch();
            assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
            insert.clearParameters();
            // After clearParameters the three placeholders have no values, so execution fails.
            assertThrows(SQLException.class, insert::execute);
            statement.addBatch("update prepared set n = n + 10 where n > 1");
            statement.addBatch("delete from prepared where n = 1");
            // The update touches rows 2 and 3, turning them into 12 and 13, and the delete removes
            // row 1, which gives the counts {2, 1}.
            assertArrayEquals(new int[] { 2, 1 }, statement.executeBatch());
            PreparedStatement select = connection.prepareStatement("select n, s, d from prepared where n > ? order by n");
            select.setInt(1, 0);
            ResultSet resultSet = select.executeQuery();
            assertTrue(resultSet.next());
            assertEquals(12, resultSet.getInt(1));
            assertNull(resultSet.getString(2));
            assertEquals("2011-04-03", resultSet.getString(3));
            assertTrue(resultSet.next());
            assertEquals("three", resultSet.getString("s"));
            // The null bound through setObject is stored as SQL NULL and read back as a null Date.
            assertNull(resultSet.getDate("d"));
            assertFalse(resultSet.next());
        }
    }

    @Test
    void generatedKeys() throws Exception {
        try (Connection connection = connect()) {
            Statement statement = connection.createStatement();
            // Identity keys start at 1 and rise by one per insert; the expected keys below count
            // through 1 to 8 across all the inserts.
            statement.execute("create table keyed (pk int generated always as identity primary key, n int)");
            statement.execute("insert into keyed (n) values (1)", Statement.RETURN_GENERATED_KEYS);
            assertEquals(List.of(List.of(1)), rows(statement.getGeneratedKeys()));
            // Column index 1 and, below, the name "pk" both select the identity column for key
            // return.
            statement.executeUpdate("insert into keyed (n) values (2)", new int[] { 1 });
            assertEquals(List.of(List.of(2)), rows(statement.getGeneratedKeys()));
            statement.executeUpdate("insert into keyed (n) values (3)", new String[] { "pk" });
            assertEquals(List.of(List.of(3)), rows(statement.getGeneratedKeys()));
            statement.executeUpdate("insert into keyed (n) values (4)");
            // Row 4 was inserted without asking for keys, so getGeneratedKeys throws.
            assertThrows(SQLException.class, statement::getGeneratedKeys);

            PreparedStatement insert = connection.prepareStatement("insert into keyed (n) values (?)", Statement.RETURN_GENERATED_KEYS);
            for (int n = 0; n < 2; n++) {
                insert.setInt(1, n);
                insert.addBatch();
            }
            insert.executeBatch();
            // A batch returns one key row per batched insert, here 5 and 6.
            assertEquals(List.of(List.of(5), List.of(6)), rows(insert.getGeneratedKeys()));
            PreparedStatement byName = connection.prepareStatement("insert into keyed (n) values (?)", new String[] { "pk" });
            byName.setInt(1, 9);
            byName.executeUpdate();
            assertEquals(List.of(List.of(7)), rows(byName.getGeneratedKeys()));
            PreparedStatement plain = connection.prepareStatement("insert into keyed (n) values (?)");
            plain.setInt(1, 9);
            plain.executeUpdate();
            // Row 8 was inserted by a statement prepared without a key request, so
            // getGeneratedKeys throws.
            assertThrows(SQLException.class, plain::getGeneratedKeys);
        }
    }

    @Test
    void databaseMetaData() throws Exception {
        try (Connection connection = connect()) {
            connection.createStatement().execute("create table described (id int primary key, name varchar(10))");
            DatabaseMetaData metaData = connection.getMetaData();
            assertNotNull(metaData.getDatabaseProductName());
            assertNotNull(metaData.getDatabaseProductVersion());
            assertTrue(metaData.getDatabaseMajorVersion() > 0);
            assertTrue(metaData.supportsTransactions());
            assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, metaData.getResultSetHoldability());
            // The table-types result has a single column, so each row compares with a one-element
            // list.
            assertTrue(rows(metaData.getTableTypes()).contains(List.of("VIEW")));
            List<Object> schemas = new ArrayList<>();
            for (List<Object> row : rows(metaData.getSchemas())) {
                schemas.add(row.get(0));
            }
            assertTrue(schemas.contains("JOBS"), schemas.toString());
            // Lower-case schema and table patterns still find the upper-cased names.
            ResultSet tables = metaData.getTables(null, "jobs", "described", null);
            assertTrue(tables.next());
            assertEquals("DESCRIBED", tables.getString("TABLE_NAME"));
            tables.close();
            ResultSet columns = metaData.getColumns("%", "jobs", "described", null);
            List<String> names = new ArrayList<>();
            while (columns.next()) {
                names.add(columns.getString("COLUMN_NAME"));
            }
            // Columns come back in declared order.
            assertEquals(List.of("ID", "NAME"), names);
            ResultSet keys = metaData.getPrimaryKeys(null, "jobs", "described");
            assertTrue(keys.next());
            assertEquals("ID", keys.getString("COLUMN_NAME"));
        }
    }

    @Test
    void serverErrorsBecomeTheirSQLExceptions() throws Exception {
        try (Connection connection = connect()) {
            SQLSyntaxErrorException syntax = assertThrows(SQLSyntaxErrorException.class,
                    () -> connection.prepareStatement("this is a syntax error"));
            // A statement that cannot be parsed maps to SQLSyntaxErrorException with code -1 and
            // state 42000.
            assertEquals(-1, syntax.getErrorCode());
            assertEquals("42000", syntax.getSQLState());
            Statement statement = connection.createStatement();
            SQLSyntaxErrorException missing = assertThrows(SQLSyntaxErrorException.class,
                    () -> statement.executeQuery("select * from nowhere"));
            // An unknown table also maps to the syntax subclass, but with code -25.
            assertEquals(-25, missing.getErrorCode());
            assertEquals("42000", missing.getSQLState());
            statement.execute("create table uniq (n int primary key)");
            statement.execute("insert into uniq values (1)");
            SQLIntegrityConstraintViolationException duplicate = assertThrows(SQLIntegrityConstraintViolationException.class,
                    () -> statement.execute("insert into uniq values (1)"));
            // A duplicate primary key maps to SQLIntegrityConstraintViolationException with code
            // -27 and state 23000.
            assertEquals(-27, duplicate.getErrorCode());
            assertEquals("23000", duplicate.getSQLState());
            // The failed insert added no row, and the connection still runs queries after the
            // three errors.
            assertEquals(List.of(List.of(1)), rows(statement.executeQuery("select n from uniq")));
        }
    }
}
