/*
 * Holds a database's connection settings, two JDBC connections opened on the same URL, and its
 * list of Schema children. connect turns a "database@broker" string into a URL. The main
 * connection follows the autocommit flag, while systemConnection serves metadata reads in populate
 * and is committed separately. save and load carry the settings through XML attributes, and load
 * reattaches, which closes the old connections, reconnects and drops existing schemas. populate
 * needs connect to have run first because it reads through systemConnection.
 */
package com.bridarix.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class Database extends Metadata {

	private static final String AUTOCOMMIT = "autocommit";
	private static final String PASSWORD = "password";
	private static final String ACCOUNT = "account";
	private static final String DATABASE = "database";

	public String connectionString;
	public String account;
	public String password;

	public Connection connection;
	public Connection systemConnection;
	public boolean autoCommit;

	public boolean isBridaRix;

	LinkedList<Schema> schemas = new LinkedList<Schema>();

	public Database() {
		isBridaRix = true;
	}

	public Database(Tag xml) throws XmlException {
		this();
		for (Tag tag : xml) {
			if (tag.isNamed("Schema"))
				schemas.add(new Schema(this, tag));
		}
	}

	public String toString() {
		return connectionString == null ? "Database" : connectionString;
	}

	public Connection getConnection() {
		return connection;
	}

	public void connect(String connectString, String accnt, String passwd) throws SQLException {
		Properties cp = new Properties();
		cp.put("user", accnt);
		cp.put("password", passwd);

		String database, broker;
		int at = connectString.indexOf('@');

		if (at > 0) {
			database = connectString.substring(0, at);
			broker = connectString.substring(at + 1);
		} else {
			database = connectString;
			broker = "";
		}

		String databaseUrl = "jdbc:com.bridarix://" + broker + "/" + database;
		Connection connect = DriverManager.getConnection(databaseUrl, cp);

		// The settings are stored only after the main connection has opened, so a failure there
		// keeps the earlier values.
		connectionString = connectString;
		account = accnt;
		password = passwd;
		connection = connect;
		// The stored autocommit flag is applied to the main connection only, not to
		// systemConnection.
		connection.setAutoCommit(autoCommit);

		systemConnection = DriverManager.getConnection(databaseUrl, cp);
	}

	public void close() throws SQLException {
		if (connection != null) {
			connection.close();
			connection = null;
		}

		if (systemConnection != null) {
			systemConnection.close();
			systemConnection = null;
		}
	}

	public void attachDatabase(String connectString, String accnt, String passwd)
			throws SQLException {
		// Order matters: the old connections are released first, and schemas of the previous
		// database are dropped only after the new connection succeeds. If connect throws, the old
		// schemas stay in the list.
		close();
		connect(connectString, accnt, passwd);
		deleteChildren();
	}

	@Override
	public boolean isActive() {
		return connection != null;
	}

	@Override
	public void populate() throws SQLException {
		DatabaseMetaData databaseMetaData = systemConnection.getMetaData();
		databaseMetaData.getDatabaseProductName();

		// A schema already in the list under the same name is kept and only marked, so repeated
		// calls add no duplicates. New names are added and announced through childAdded. Schemas
		// no longer reported are not removed here.
		try (ResultSet resultSet = databaseMetaData.getSchemas()) {
			while (resultSet.next()) {
				final String name = resultSet.getString(1);
				Schema schema = findSchema(name);
				if (schema == null) {
					schema = new Schema(this, name);
					schemas.add(schema);
					childAdded(schema);
				}
				schema.mark();
			}
		}
	}

	public Schema findSchema(String name) {
		for (Schema schema : schemas) {
			if (schema.schemaName.equals(name))
				return schema;
		}
		return null;
	}

	void deleteChildren() {
		Iterator<Schema> iterator = schemas.iterator();
		// Removing through the iterator lets each schema be deleted and announced while the list
		// is being walked.
		while (iterator.hasNext()) {
			Schema schema = iterator.next();
			schema.delete();
			iterator.remove();
			childDeleted(schema);
		}
	}

	public void delete() {
	}

	public void save(Tag xml) {
		if (connectionString != null) {
			xml.addAttribute(DATABASE, connectionString);
			xml.addAttribute(ACCOUNT, account);
			xml.addAttribute(PASSWORD, password);
			xml.addAttribute(AUTOCOMMIT, autoCommit);
		}
	}

	public void load(Tag xml) throws SQLException {
		// Missing attributes read as null, and autocommit defaults to true. Without a database
		// attribute nothing is attached and the current connections stay as they are.
		final String connectionString = xml.getAttribute(DATABASE, null);
		final String account = xml.getAttribute(ACCOUNT, null);
		final String password = xml.getAttribute(PASSWORD, null);
		autoCommit = xml.getBooleanAttribute(AUTOCOMMIT, true);
		if (connectionString != null)
			attachDatabase(connectionString, account, password);
	}

	public String getName() {
		return connectionString == null ? "Database" : connectionString;
	}

	public void reconnect() throws SQLException {
		// Close errors are ignored so that a connection which is already broken does not stop the
		// reopen with the stored settings. connectionString must have been set by an earlier
		// connect.
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (SQLException e) {
			}
		}
		if (systemConnection != null) {
			try {
				systemConnection.close();
				systemConnection = null;
			} catch (SQLException e) {
			}
		}
		connect(connectionString, account, password);
	}

	public void setAutoCommit(boolean flag) throws SQLException {
		autoCommit = flag;
		if (connection != null)
			connection.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() {
		return autoCommit;
	}

	public void commit() throws SQLException {
		if (connection != null)
			connection.commit();
	}

	public void rollback() throws SQLException {
		if (connection != null)
			connection.rollback();
	}

	public Object getConnectionString() {
		return connectionString;
	}

	public Iterator iterator() {
		return new MetadataIterator(schemas);
	}

	public void commitSystemTransaction() throws SQLException {
		systemConnection.commit();
	}

	public Tag genUserXML() {
		Tag tag = new Tag("Database");
		for (Schema child : schemas) {
			// A schema named SYSTEM is left out of the user view.
			if (!child.isNamed("SYSTEM"))
				child.genXML(tag);
		}
		return tag;
	}

	@Override
	public void populateAll() throws SQLException {
		// This level is populated first so that schemas found in this pass are populated too.
		populate();

		for (Metadata child : schemas)
			child.populateAll();
	}

	@Override
	public void genXML(Tag xml) {
		Tag tag = xml.addChild("Database");

		for (Metadata child : schemas)
			child.genXML(tag);
	}
}
