/*
 * Exercises a JDBC driver end to end against the database URL given on the command line. main
 * opens one connection with auto-commit off and seeds a sample table while checking commit and
 * rollback. It then runs each test method in turn, printing result sets through the display
 * helper. Every method shares the single connection field, so connect must run first and
 * closeConnection last. Any failure in between, including those raised by error, skips the
 * remaining steps and is printed by main.
 */
package com.bridarix.jdbc.test;

import com.bridarix.util.DisplayResultSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

public class Test
{
    /**
     * Shared by every test; set by connect and closed by closeConnection.
     */
    Connection connection;
    
	public static void main(String [] argv) throws Exception
	{
		// Without a URL, main prints usage and returns before any connection is attempted.
		if (argv.length == 0)
		{
			System.err.println("No url give; try something like jdbc:com.bridarix://dbhost.example/sampledb");
			return;
		}
		
		// The first exception from any step stops the rest; only its toString is printed, so main
		// still returns normally.
		try
		{
			Test test = new Test();
			test.connect(argv [0]);
			test.populate();
			test.testConnection();
			test.testResultSetMetaData();
			test.testStatements();
			test.testTimestamps();
			test.testGeneratedKeys();
			test.testSavepoints();
			test.testTypes();
            test.testBooleans();
			test.closeConnection();
			System.out.println("Test executed successfully");
		}
		catch (Exception exception)
		{
			System.out.println(exception.toString());
		}
	}

    /**
     * Round-trips booleans through setBoolean and stores the matching text beside each value, so
     * the printed rows show whether each stored value agrees with its label.
     */
    private void testBooleans() throws SQLException, IOException {
        Statement statement = connection.createStatement();
        statement.executeUpdate("create table booleans (b boolean, s string)");
        // The one prepared statement is reused, with both parameters rebound before each
        // executeUpdate, giving two rows.
        PreparedStatement preparedStatement = connection.prepareStatement("insert into booleans (b, s) values (?, ?)");
        preparedStatement.setBoolean(1, true);
        preparedStatement.setString(2, "true");
        preparedStatement.executeUpdate();
        preparedStatement.setBoolean(1, false);
        preparedStatement.setString(2, "false");
        preparedStatement.executeUpdate();
        preparedStatement.close();
        ResultSet resultSet = statement.executeQuery("select * from booleans");
        display(resultSet);
        resultSet.close();
        statement.close();
    }

    private void testTypes() throws SQLException, IOException {
		// Converts 123.456 to its raw bit pattern and back; the result is discarded.
		long bits = Double.doubleToLongBits(123.456);
		Double.longBitsToDouble(bits);
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table types (d double, f float, today date)");
		PreparedStatement preparedStatement = connection.prepareStatement("insert into types (d, f, today) values (?, ?, ?)");
		preparedStatement.setDouble(1, 123.456);
		// The float column is bound with setDouble as well, so any narrowing to float happens past
		// this call and shows in the printed row.
		preparedStatement.setDouble(2, 123.456);
		// The date is bound as a string, leaving its parsing to the driver or database.
		preparedStatement.setString(3,"4-3-2011");
		preparedStatement.executeUpdate();
		preparedStatement.close();
		ResultSet resultSet = statement.executeQuery("select * from types");
		display(resultSet);
		resultSet.close();
		statement.close();
		
	}

	/**
	 * Inserts 0 through 4 and takes a savepoint just before inserting 3, then rolls back to it, so
	 * the query is expected to show only rows 0, 1 and 2.
	 */
	private void testSavepoints() throws SQLException, IOException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table sp (savepoint number)");
		PreparedStatement preparedStatement = connection.prepareStatement("insert into sp (savepoint) values (?)");
		Savepoint savepoint = null;
		for (int n = 0; n < 5; ++n)
		{
			// The savepoint is taken before row 3 is inserted, so rows 3 and 4 fall after it and
			// are the ones the rollback discards.
			if (n == 3) savepoint = connection.setSavepoint();
			preparedStatement.setInt(1, n);
			preparedStatement.executeUpdate();
		}
		// This rolls back only to the savepoint; the table and rows 0 to 2 stay in the open
		// transaction until the commit in closeConnection.
		connection.rollback(savepoint);
		preparedStatement.close();
		ResultSet resultSet = statement.executeQuery("select * from sp");
		display(resultSet);
		resultSet.close();
		statement.close();
	}

	/**
	 * Asks for the identity key of a single insert in each of the three JDBC forms (a flag, column
	 * index 1 and column name "pk"), then for a five-row batch, printing the keys each time.
	 */
	private void testGeneratedKeys() throws SQLException, IOException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table keys (pk number generated always as identity primary key, n number)");
		statement.execute("insert into keys (n) values (123)", Statement.RETURN_GENERATED_KEYS);
		ResultSet resultSet = statement.getGeneratedKeys();
		display(resultSet);
		resultSet.close();
		
		
		// Index 1 refers to pk, the first column of the table.
		statement.execute("insert into keys (n) values (123)", new int [] {1});
		resultSet = statement.getGeneratedKeys();
		display(resultSet);
		resultSet.close();
			
		statement.execute("insert into keys (n) values (123)", new String [] {"pk"});
		resultSet = statement.getGeneratedKeys();
		display(resultSet);
		resultSet.close();
		statement.close();
		
		PreparedStatement insert = connection.prepareStatement("insert into keys (n) values (?)", Statement.RETURN_GENERATED_KEYS);
		for (int n = 0; n < 5; ++n)
		{
			insert.setInt(1, n);
			insert.addBatch();
		}
		
		// Because the batch statement was prepared with RETURN_GENERATED_KEYS, getGeneratedKeys is
		// read once after executeBatch and prints what the driver returns for the whole batch.
		insert.executeBatch();
		resultSet = insert.getGeneratedKeys();
		display (resultSet);
		resultSet.close();
		insert.close();
	}
	
	/**
	 * Stores the same date beside timestamps at three precisions (date only, whole seconds and
	 * milliseconds) and leaves each literal to the database to parse.
	 */
	private void testTimestamps() throws SQLException, IOException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table timestamps (d date, t timestamp)");
		statement.executeUpdate("insert into timestamps values ('3/20/2011', '3/20/2011')");
		statement.executeUpdate("insert into timestamps values ('3/20/2011', '3/20/2011 13:04:00')");
		statement.executeUpdate("insert into timestamps values ('3/20/2011', '3/20/2011 13:04:00.123')");
		ResultSet resultSet = statement.executeQuery("select * from timestamps");
		display(resultSet);
		resultSet.close();
		statement.close();
	}

	/**
	 * Recreates the sample table and checks insert, select, commit and rollback; each mismatch
	 * goes through error and throws.
	 */
	private void populate() throws SQLException
	{
		Statement statement = connection.createStatement();
		// Dropping schema test with cascade removes tables from earlier runs in it, so this create
		// and the later ones do not collide.
		statement.execute("drop schema test cascade");
		statement.execute("create table sample (n int, s string)");
		int rowCount = statement.executeUpdate("insert into sample (n, s) values (123, 'one two three')");
		if (rowCount != 1) error("bad update count");
		
		ResultSet resultSet = statement.executeQuery("select * from sample");
		// Exactly one row must come back, holding 123 and "one two three"; no row, other values or
		// a second row each fail.
		if (resultSet.next())
		{
			if (resultSet.getInt(1) != 123 || !resultSet.getString(2).equals("one two three")) error("bad retrieval");
			if (resultSet.next()) error("extraneous record found");
		}
		else
			error("record not found");
		resultSet.close();
		
		// Commits the first row so the rollback below has a fixed point to return to.
		connection.commit();
		
		statement.executeUpdate("insert into sample (n, s) values (456, 'four five six')");
		resultSet = statement.executeQuery("select * from sample");
		rowCount = countRecords(resultSet);
		if (rowCount != 2) error("insert disappeared");
		
		// Discards the uncommitted 456 row, so the count must drop from 2 back to 1; this relies
		// on auto-commit being off since connect.
		connection.rollback();
		resultSet = statement.executeQuery("select * from sample");
		rowCount = countRecords(resultSet);
		if (rowCount != 1) error("rollback failed");
		
		statement.close();
	}
	
	
	/**
	 * Calls each column-level ResultSetMetaData getter on the two aliased columns and discards the
	 * values; the test passes as long as none of them throws.
	 */
	private void testResultSetMetaData() throws SQLException
	{
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("select n as number, s as string from sample");
		ResultSetMetaData metaData = resultSet.getMetaData();
		int columnCount = metaData.getColumnCount();
		for (int n = 1; n <= columnCount; ++n)
		{
			metaData.getCatalogName(n);
			metaData.getColumnDisplaySize(n);
			metaData.getColumnLabel(n);
			metaData.getColumnName(n);
			metaData.getColumnType(n);
			metaData.getColumnTypeName(n);
			metaData.getPrecision(n);
			metaData.getScale(n);
			metaData.getSchemaName(n);
			metaData.getTableName(n);
			metaData.isAutoIncrement(n);
			metaData.isCaseSensitive(n);
			metaData.isCurrency(n);
			metaData.isDefinitelyWritable(n);
			metaData.isNullable(n);
			metaData.isReadOnly(n);
			metaData.isSearchable(n);
			metaData.isSigned(n);
			metaData.isWritable(n);
		}
		resultSet.close();
		statement.close();
	}

	/**
	 * Consumes and closes the result set while counting its rows, so the set cannot be read
	 * afterwards.
	 */
	private int countRecords(ResultSet resultSet) throws SQLException
	{
		int count = 0;
		while (resultSet.next())
			++count;
		resultSet.close();
		return count;
	}

	private void closeConnection() throws SQLException
	{
		// Commits before closing so the rows left by the tests are kept.
		connection.commit();
		connection.close();
	}

	private void testStatements() throws SQLException, IOException
	{
		// Lists the tables in schema SYSTEM through a bound parameter, fetching the rows with
		// execute and getResultSet rather than executeQuery.
		PreparedStatement statement = connection.prepareStatement("select schema, tablename, tableId from system.tables where schema=? order by schema, tablename");
		statement.setString(1, "SYSTEM");
		// The cursor name only checks that the call is accepted; the query never refers to it.
		statement.setCursorName("xyzzy");
		statement.execute();
		ResultSet resultSet = statement.getResultSet();
		display(resultSet);
		resultSet.close();
		statement.close();
	}

	
	/**
	 * Prints the column header and then the rows of the result set to standard output.
	 */
	private void display(ResultSet resultSet) throws IOException, SQLException
	{
		DisplayResultSet table = new DisplayResultSet(resultSet, 0);
		table.displayHeader(System.out);
		table.display(System.out);
	}

	private void testConnection() throws SQLException, IOException
	{
		// Auto-commit is turned on only to check that the setter takes effect, then off again,
		// because later tests such as testSavepoints rely on explicit rollback.
		connection.setAutoCommit(true);
		boolean autoCommit = connection.getAutoCommit();
		if (!autoCommit)
			error("setAutoCommit(true) failed");
		connection.setAutoCommit(false);
		
		connection.clearWarnings();
		// These getters and setters are called to check that the driver accepts them; their return
		// values are ignored.
		connection.getTransactionIsolation();
		connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		connection.isReadOnly();
		connection.setReadOnly(false);
		DatabaseMetaData databaseMetaData = connection.getMetaData();
		databaseMetaData.getDatabaseProductName();
		ResultSet resultSet = databaseMetaData.getTableTypes();
		while (resultSet.next())
			System.out.printf("  %s\n", resultSet.getString(1));
		resultSet.close();
		// Describes the columns of system.tables; the null column pattern asks for all of them.
		resultSet = databaseMetaData.getColumns("%", "system", "tables", null);
		DisplayResultSet table = new DisplayResultSet(resultSet, 0);
		table.displayHeader(System.out);
		table.display(System.out);
		resultSet.close();
		
		try
		{
			// Preparing invalid SQL should raise SQLException, which is caught and printed as the
			// expected outcome.
			connection.prepareStatement("this is a syntax error");
		}
		catch (SQLException exception)
		{
			System.out.printf("Anticipated syntax error: %s\n", exception.toString());
		}
	}

	/**
	 * Loading the driver class by name lets it register with DriverManager; the connection then
	 * uses fixed user, password and schema properties.
	 */
	public void connect (String url) throws Exception
	{
		try
		{
            Class.forName("com.bridarix.jdbc.Driver");
            Properties properties = new Properties();
            properties.put("user", "cloud");
            properties.put("password", "PASSWORD_PLACEHOLDER");
            properties.put("schema", "test");

            connection = DriverManager.getConnection(url, properties);
            // Turns auto-commit off right away so populate's commit and rollback checks run inside
            // an explicit transaction.
            connection.setAutoCommit(false);
        } catch (SQLException exception) {
            // Prints the failure, then rethrows it so main stops.
            System.out.println(exception);
            throw exception;
        }
    }

	/**
	 * Wraps the failure text in an SQLException so test failures reach main by the same path as
	 * driver errors.
	 */
	void error(String text) throws SQLException
	{
		throw new SQLException("Test failure:" + text);
	}
}
