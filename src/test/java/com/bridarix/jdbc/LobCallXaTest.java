/*
 * Exercises callable statements, chunked LOB streaming, the client-side Blob, Clob and Array
 * objects, and XA prepare and recovery against one StandInDomain serving the database "lobs".
 * Connections from DriverManager are cast to RemConnection to reach the XA methods, and no schema
 * property is sent. The XA test needs setXaConnection before auto-commit is turned off, and then
 * prepare, recover and recoverByCommit or recoverByRollback in that order.
 */
package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.stubs.StandInDomain;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Callable statements, LOB streaming, the client-side LOB, array and struct objects and XA
 * recovery against the stand-in domain.
 */
class LobCallXaTest {

    /**
     * Started once before all tests and closed after them; every connection goes to its "lobs"
     * database.
     */
    static StandInDomain domain;

    @BeforeAll
    static void startDomain() throws Exception {
        Class.forName("com.bridarix.jdbc.Driver");
        domain = StandInDomain.start(0, "domain", "cloud", "secret", "lobs");
        DriverManager.setLoginTimeout(20);
    }

    @AfterAll
    static void stopDomain() {
        domain.close();
    }

    /**
     * The pairs in more become extra properties, for example "lobChunkSize", "1000"; the cast
     * exposes prepare, recover and the recoverBy methods.
     */
    static RemConnection connect(String... more) throws SQLException {
        Properties properties = new Properties();
        properties.put("user", "cloud");
        properties.put("password", "secret");
        for (int i = 0; i < more.length; i += 2) {
            properties.put(more[i], more[i + 1]);
        }
        return (RemConnection) DriverManager.getConnection("jdbc:com.bridarix://localhost:" + domain.getPort() + "/lobs", properties);
    }

    /**
     * Reads the single count(*) value as an int; the table name is concatenated into the SQL.
     */
    static int count(java.sql.Connection connection, String table) throws SQLException {
        ResultSet resultSet = connection.createStatement().executeQuery("select count(*) from " + table);
        assertTrue(resultSet.next());
        return resultSet.getInt(1);
    }

    @Test
    void callableStatementDeclaresParametersAndReadsOutValues() throws Exception {
        try (RemConnection connection = connect()) {
            connection.createStatement().execute("create alias max_of for \"java.lang.Math.max(int, int)\"");
            CallableStatement call = connection.prepareCall("{? = call max_of(?, ?)}");
            // OUT values exist only after execution, so reading one earlier throws.
            assertThrows(SQLException.class, () -> call.getInt(1), "before the call runs");
            call.registerOutParameter(1, Types.INTEGER);
            call.setInt(2, 3);
            // Parameters can be set by position or by name; "p2", "P1", "RESULT" and "result" show
            // that names ignore case.
            call.setInt("p2", 9);
            assertFalse(call.execute());
            // max_of(3, 9) returns 9 into the registered OUT parameter 1.
            assertEquals(9, call.getInt(1));
            assertEquals("9", call.getString("RESULT"));
            assertFalse(call.wasNull());
            // Parameter 2 is only an IN value, so it reads as 0 and wasNull turns true.
            assertEquals(0, call.getInt(2), "an IN parameter has no OUT value");
            assertTrue(call.wasNull());
            // Rebinding P1 to 30 replaces the 3, so the next call returns max(30, 9) = 30.
            call.setInt("P1", 30);
            call.execute();
            assertEquals(30L, call.getLong("result"));
            assertThrows(SQLException.class, () -> call.getInt("nothing"));
        }
    }

    @Test
    void lobsLongerThanOneChunkStreamInChunks() throws Exception {
        // With a chunk size of 1000, the 2500 bytes take three chunks (1000, 1000, 500), and the
        // 13 × 200 = 2600 characters of text also take three.
        byte[] bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        String text = "chunked text ".repeat(200);
        try (RemConnection connection = connect("lobChunkSize", "1000")) {
            connection.createStatement().execute("create table streams (b blob, c clob, small clob)");
            PreparedStatement insert = connection.prepareStatement("insert into streams values (?, ?, ?)");
            insert.setBytes(1, bytes);
            insert.setString(2, text);
            insert.setString(3, "short");
            insert.executeUpdate();
            ResultSet resultSet = connection.createStatement().executeQuery("select b, c, small from streams");
            assertTrue(resultSet.next());
            assertArrayEquals(bytes, resultSet.getBytes(1));
            try (InputStream in = resultSet.getBinaryStream(1)) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
            assertEquals(text, resultSet.getString(2));
            try (Reader in = resultSet.getCharacterStream(2)) {
                // The buffer is one character longer than the text, and the loop reads until read
                // returns -1 or 0, so any extra character would make the comparison fail.
                char[] read = new char[text.length() + 1];
                int n = 0;
                for (int r; (r = in.read(read, n, read.length - n)) > 0;) {
                    n += r;
                }
                assertEquals(text, new String(read, 0, n));
            }
            try (InputStream in = resultSet.getAsciiStream(2)) {
                assertEquals(text, new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
            assertEquals("short", resultSet.getString(3));
            // This stream is only opened here; once the result set is closed, reading from it must
            // throw IOException.
            InputStream late = resultSet.getBinaryStream(1);
            assertFalse(resultSet.next());
            resultSet.close();
            assertThrows(IOException.class, late::read, "the result set is closed");
        }
    }

    @Test
    void clientSideObjectsHoldTheirDataAndLobsGoAsParameters() throws Exception {
        try (RemConnection connection = connect()) {
            java.sql.Blob blob = connection.createBlob();
            blob.setBytes(1, new byte[] { 1, 2, 3 });
            // Writes bytes 8 and 7 (offset 1, length 2) starting at position 3, which turns {1, 2,
            // 3} into {1, 2, 8, 7}.
            blob.setBytes(3, new byte[] { 9, 8, 7, 6 }, 1, 2);
            assertEquals(4, blob.length());
            // Asking for 10 bytes from position 2 returns only the 3 that exist.
            assertArrayEquals(new byte[] { 2, 8, 7 }, blob.getBytes(2, 10));
            assertArrayEquals(new byte[] { 1, 2, 8, 7 }, blob.getBinaryStream().readAllBytes());
            java.sql.Clob clob = connection.createClob();
            clob.setString(1, "hello world");
            // Writing from position 7 replaces "world" with "there!", which extends the value to
            // "hello there!"; truncate(5) then leaves "hello".
            clob.setString(7, "there!");
            assertEquals("hello there!", clob.getSubString(1, 100));
            clob.truncate(5);
            assertEquals(5, clob.length());
            java.sql.Array array = connection.createArrayOf("INTEGER", new Object[] { 1, 2, 3 });
            // The 1-based index 2 with a count of 2 selects the elements 2 and 3.
            assertArrayEquals(new Object[] { 2, 3 }, (Object[]) array.getArray(2, 2));

            connection.createStatement().execute("create table objects (n int, b blob, c clob)");
            PreparedStatement insert = connection.prepareStatement("insert into objects values (?, ?, ?)");
            insert.setInt(1, 1);
            insert.setObject(2, blob);
            insert.setObject(3, clob);
            insert.executeUpdate();
            insert.setInt(1, 2);
            // The casts pick the Blob and Clob overloads; both values are stored as NULL and read
            // back as null.
            insert.setBlob(2, (java.sql.Blob) null);
            insert.setClob(3, (java.sql.Clob) null);
            insert.executeUpdate();
            ResultSet resultSet = connection.createStatement().executeQuery("select b, c from objects order by n");
            assertTrue(resultSet.next());
            assertArrayEquals(new byte[] { 1, 2, 8, 7 }, resultSet.getBytes(1));
            assertEquals("hello", resultSet.getString(2));
            assertTrue(resultSet.next());
            assertNull(resultSet.getBytes(1));
            assertNull(resultSet.getString(2));
        }
    }

    @Test
    void xaTransactionsWaitInDoubtUntilRecovered() throws Exception {
        try (RemConnection xa = connect(); RemConnection other = connect()) {
            other.createStatement().execute("create table xa (n int)");
            // The connection is marked for XA before auto-commit is turned off and before the work
            // to prepare.
            xa.setXaConnection();
            xa.setAutoCommit(false);
            Statement statement = xa.createStatement();
            statement.executeUpdate("insert into xa values (1)");
            NuoXid first = new NuoXid(7, new byte[] { 1, 2, 3, 4, 5, 6 }, new byte[] { 9 });
            // A prepared branch stays uncommitted, so the other connection counts no rows yet.
            xa.prepare(first);
            assertEquals(0, count(other, "xa"));
            NuoXid[] recovered = other.recover();
            assertEquals(1, recovered.length);
            assertEquals(7, recovered[0].getFormatId());
            // Transaction-id bytes are packed big-endian four to an int, and the last int is
            // padded with zeros: {1,2,3,4} becomes 0x01020304 and {5,6} becomes 0x05060000.
            assertArrayEquals(new int[] { 0x01020304, 0x05060000 }, recovered[0].getTidIntArray());
            assertArrayEquals(first.getBidIntArray(), recovered[0].getBidIntArray());
            // Any connection can finish an in-doubt branch; after the commit, recover returns none
            // and the row becomes visible.
            other.recoverByCommit(recovered[0].getBridarixTransId());
            assertEquals(List.of(), Arrays.asList(other.recover()));
            assertEquals(1, count(other, "xa"));

            statement.executeUpdate("insert into xa values (2)");
            xa.prepare(new NuoXid(8, new int[] { 5 }, new int[] { 6 }, 0));
            NuoXid[] second = xa.recover();
            assertEquals(1, second.length);
            assertEquals(8, second[0].getFormatId());
            // Rolling back the second branch discards row 2, so the count stays 1, and finishing
            // that branch a second time throws.
            xa.recoverByRollback(second[0].getBridarixTransId());
            assertEquals(0, xa.recover().length);
            assertEquals(1, count(other, "xa"));
            assertThrows(SQLException.class, () -> xa.recoverByCommit(second[0].getBridarixTransId()), "already finished");
            // Turning auto-commit back on is refused on this XA connection.
            assertThrows(SQLException.class, () -> xa.setAutoCommit(true));

            // a prepared branch outlives the connection that prepared it
            try (RemConnection closing = connect()) {
                closing.setXaConnection();
                closing.setAutoCommit(false);
                closing.createStatement().executeUpdate("insert into xa values (3)");
                closing.prepare(new NuoXid(79, new int[] { 1 }, new int[] { 2 }, 0));
            }
            // The branch prepared on the closed connection is still listed, with its format id 79;
            // committing it raises the count to 2.
            NuoXid[] orphan = other.recover();
            assertEquals(1, orphan.length);
            assertEquals(79, orphan[0].getFormatId());
            other.recoverByCommit(orphan[0].getBridarixTransId());
            assertEquals(2, count(other, "xa"));
        }
    }
}
