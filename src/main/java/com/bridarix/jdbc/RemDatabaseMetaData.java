/*
 * Answers JDBC database metadata questions for one RemConnection, partly on the client side and
 * partly by a round trip to the engine. Driver name and version, JDBC version, holdability, result
 * set type and concurrency, batch support and row id lifetime come from constants or the Driver
 * class, and the URL and user name come from the connection. Every other method goes through call.
 * call writes the JDBC method name and its arguments into a fresh encoded stream, sends it on the
 * shared connection, and returns that same stream holding the reply. Callers then read a boolean
 * through getValue, read an int or string directly, or pass the stream to the connection to build
 * a result set.
 */
package com.bridarix.jdbc;

import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Database metadata. What the driver knows answers here; every other method is asked of the
 * engine with message 18: string method name, int argument count, then each argument as a value
 * (an array as its length and its elements). The reply is the method's answer as a value, or a
 * result set as for createMetaDataResultSet.
 */
public class RemDatabaseMetaData implements java.sql.DatabaseMetaData {
    /**
     * The one connection this object serves. It supplies the protocol version for each request
     * stream and carries every exchange. It is what getConnection hands back, and it turns replies
     * into result sets. Being final and set once, it ties a metadata object to a single connection
     * for its whole life.
     */
    private final RemConnection connection;

    /**
     * Only stores the connection and sends nothing, so the first engine round trip happens when a
     * method that uses call is first invoked.
     */
    public RemDatabaseMetaData(RemConnection connection) {
        this.connection = connection;
    }

    /**
     * Shared round trip used by every engine-answered method below. It writes one request and
     * returns the stream after the exchange, so the caller reads the answer from the same object.
     * The caller must know the reply's shape: a boolean through getValue, an int or string read
     * directly, or a whole result set. No answer is cached, so every invocation, even of the same
     * question, sends a new message.
     */
    private EncodedDataStream call(String method, Object... arguments) throws SQLException {
        // A new stream for each call, built for the connection's protocol version, so nothing left
        // over from an earlier request or reply can be read by this one.
        EncodedDataStream dataStream = new RemEncodedStream(connection.protocolVersion);
        dataStream.startMessage(18);
        dataStream.encodeString(method);
        // The count goes out before the values, so the receiving side knows how many values
        // follow. With no arguments, 0 is written and the loop adds nothing. Example:
        // getIndexInfo("c", null, "t", true, false) writes the name, then 5, then the five values
        // in parameter order.
        dataStream.encodeInt(arguments.length);
        // Arguments are encoded strictly in the order given, so the engine sees them positionally.
        // A lone String[] passed as the only argument would be taken by Java as the varargs array
        // itself and spread into separate values. The array-taking methods here avoid that because
        // other arguments always accompany the array.
        for (Object argument : arguments) {
            dataStream.encodeObject(argument);
        }
        // After this returns, the same stream holds the reply. That is why it is returned rather
        // than a fresh one: the caller's read continues from where the exchange left it.
        connection.sendAndReceive(dataStream);
        return dataStream;
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException {
        // Returns the very connection given to the constructor, not a copy or a wrapper, so
        // callers see the same object that issues the metadata requests.
        return connection;
    }

    @Override
    public String getURL() throws SQLException {
        // Delegated to the connection rather than asked of the engine with message 18.
        return connection.getConnectionURL();
    }

    @Override
    public String getUserName() throws SQLException {
        // Also delegated to the connection, so no metadata message is sent for it.
        return connection.getUserName();
    }

    @Override
    public String getDriverName() throws SQLException {
        // A fixed string answered on the client. This is the driver's name, unlike
        // getDatabaseProductName, which asks the engine for the product it is talking to.
        return "BridaRix JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // Joins the two numbers with a dot and no padding. If the Driver reported major 1 and
        // minor 10, the result would be "1.10", not a decimal value.
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        // A new Driver is built on each call and asked for its version, so nothing is cached here.
        // The minor version below is read from a separate new instance.
        return new Driver().getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return new Driver().getMinorVersion();
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // Together with the minor version of 2, this reports JDBC 4.2. Both are constants and do
        // not depend on the engine.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 2;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // The default holdability reported is close-at-commit, and it matches the only value
        // supportsResultSetHoldability accepts.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Only CLOSE_CURSORS_AT_COMMIT gives true. HOLD_CURSORS_OVER_COMMIT, or any other int,
        // gives false, and the engine is not consulted.
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        // Only TYPE_FORWARD_ONLY gives true. Both scrollable types answer false without a round
        // trip.
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Both parts must match. For example, (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) and
        // (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) each give false. Only the forward-only,
        // read-only pair is reported as supported.
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        // Answered as true on the client; the engine is never asked about batching.
        return true;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        // Reported as unsupported without a round trip, whatever the engine might offer.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True for any interface or class this object is an instance of, such as
        // java.sql.DatabaseMetaData or this class itself. A null iface throws NullPointerException
        // from isInstance.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped. For example,
        // unwrap(java.sql.DatabaseMetaData.class) returns this, while unwrap(String.class) throws
        // with the message "Not a wrapper for java.lang.String".
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface.getName());
        }
        return iface.cast(this);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Boolean answers are read in two steps: getValue first, then getBoolean on the result.
        // The method name string is the only thing naming the question on the wire. Changing the
        // string changes what the engine is asked, even though the Java method stays the same.
        return call("allProceduresAreCallable").getValue().getBoolean();
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return call("allTablesAreSelectable").getValue().getBoolean();
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return call("autoCommitFailureClosesAllResultSets").getValue().getBoolean();
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return call("dataDefinitionCausesTransactionCommit").getValue().getBoolean();
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return call("dataDefinitionIgnoredInTransactions").getValue().getBoolean();
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        // The int type is boxed to an Integer and sent as the single argument, so the request is
        // the name, a count of 1, then that value.
        return call("deletesAreDetected", type).getValue().getBoolean();
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return call("doesMaxRowSizeIncludeBlobs").getValue().getBoolean();
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return call("generatedKeyAlwaysReturned").getValue().getBoolean();
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        // Result set answers hand the whole reply stream to the connection, which builds the
        // result set from it. The four strings are sent in parameter order, and a null catalog or
        // pattern is still counted and encoded as a value.
        return connection.createMetaDataResultSet(call("getAttributes", catalog, schemaPattern, typeNamePattern, attributeNamePattern));
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // The int scope and boolean nullable are boxed and sent after the three strings, five
        // values in all. Their positions must stay as they are because they are encoded in order.
        return connection.createMetaDataResultSet(call("getBestRowIdentifier", catalog, schema, table, scope, nullable));
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        // String answers are read straight from the stream, without the getValue step that the
        // boolean answers use.
        return call("getCatalogSeparator").getString();
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return call("getCatalogTerm").getString();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // A result-set question with no arguments, so the request carries a count of 0 and the
        // reply is turned into a result set as usual.
        return connection.createMetaDataResultSet(call("getCatalogs"));
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return connection.createMetaDataResultSet(call("getClientInfoProperties"));
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getColumnPrivileges", catalog, schema, table, columnNamePattern));
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getColumns", catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Six strings go out in order: the parent triple first, then the foreign triple. Because
        // values are positional, swapping the groups would ask the engine about the reverse
        // relationship.
        return connection.createMetaDataResultSet(call("getCrossReference", parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // Int answers are read directly with getInt, like strings, and unlike the getValue path
        // used for booleans.
        return call("getDatabaseMajorVersion").getInt();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return call("getDatabaseMinorVersion").getInt();
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return call("getDatabaseProductName").getString();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return call("getDatabaseProductVersion").getString();
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // Whatever int the engine replies with is returned unchanged; the driver does not check it
        // against the Connection isolation constants.
        return call("getDefaultTransactionIsolation").getInt();
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return connection.createMetaDataResultSet(call("getExportedKeys", catalog, schema, table));
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return call("getExtraNameCharacters").getString();
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getFunctionColumns", catalog, schemaPattern, functionNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getFunctions", catalog, schemaPattern, functionNamePattern));
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return call("getIdentifierQuoteString").getString();
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return connection.createMetaDataResultSet(call("getImportedKeys", catalog, schema, table));
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // The two booleans are boxed and follow the three strings, so the request is the name, a
        // count of 5, then the values in this order.
        return connection.createMetaDataResultSet(call("getIndexInfo", catalog, schema, table, unique, approximate));
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return call("getMaxBinaryLiteralLength").getInt();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return call("getMaxCatalogNameLength").getInt();
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return call("getMaxCharLiteralLength").getInt();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return call("getMaxColumnNameLength").getInt();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return call("getMaxColumnsInGroupBy").getInt();
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return call("getMaxColumnsInIndex").getInt();
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return call("getMaxColumnsInOrderBy").getInt();
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return call("getMaxColumnsInSelect").getInt();
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return call("getMaxColumnsInTable").getInt();
    }

    /**
     * Each limit query is its own round trip. Asking the same question twice sends message 18
     * twice, because no answer is kept.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        return call("getMaxConnections").getInt();
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return call("getMaxCursorNameLength").getInt();
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return call("getMaxIndexLength").getInt();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return call("getMaxProcedureNameLength").getInt();
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return call("getMaxRowSize").getInt();
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return call("getMaxSchemaNameLength").getInt();
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return call("getMaxStatementLength").getInt();
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return call("getMaxStatements").getInt();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return call("getMaxTableNameLength").getInt();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return call("getMaxTablesInSelect").getInt();
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return call("getMaxUserNameLength").getInt();
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return call("getNumericFunctions").getString();
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return connection.createMetaDataResultSet(call("getPrimaryKeys", catalog, schema, table));
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getProcedureColumns", catalog, schemaPattern, procedureNamePattern, columnNamePattern));
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return call("getProcedureTerm").getString();
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getProcedures", catalog, schemaPattern, procedureNamePattern));
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getPseudoColumns", catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return call("getSQLKeywords").getString();
    }

    @Override
    public int getSQLStateType() throws SQLException {
        return call("getSQLStateType").getInt();
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return call("getSchemaTerm").getString();
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Shares its wire name with the two-argument overload below. Only the argument count sent,
        // 0 here, tells the engine which form was called.
        return connection.createMetaDataResultSet(call("getSchemas"));
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The same name as the no-argument form, but with a count of 2 followed by the catalog and
        // schema pattern.
        return connection.createMetaDataResultSet(call("getSchemas", catalog, schemaPattern));
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        return call("getSearchStringEscape").getString();
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return call("getStringFunctions").getString();
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getSuperTables", catalog, schemaPattern, tableNamePattern));
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getSuperTypes", catalog, schemaPattern, typeNamePattern));
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return call("getSystemFunctions").getString();
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return connection.createMetaDataResultSet(call("getTablePrivileges", catalog, schemaPattern, tableNamePattern));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return connection.createMetaDataResultSet(call("getTableTypes"));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The String[] types goes out as a single fourth value, not spread, because three other
        // arguments accompany it. The encoding of an array is the one described for the class. A
        // null types array is still one counted value.
        return connection.createMetaDataResultSet(call("getTables", catalog, schemaPattern, tableNamePattern, types));
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return call("getTimeDateFunctions").getString();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return connection.createMetaDataResultSet(call("getTypeInfo"));
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        // The int[] types is one value among four. An int[] is never spread by Java varargs, since
        // it is not an Object[], so this holds even when it is passed alone.
        return connection.createMetaDataResultSet(call("getUDTs", catalog, schemaPattern, typeNamePattern, types));
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return connection.createMetaDataResultSet(call("getVersionColumns", catalog, schema, table));
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        // Like the other per-type visibility questions, the result set type int is the only
        // argument sent, and the answer is read as a boolean.
        return call("insertsAreDetected", type).getValue().getBoolean();
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return call("isCatalogAtStart").getValue().getBoolean();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Answered by the engine, not from any read-only setting held by the connection on the
        // client.
        return call("isReadOnly").getValue().getBoolean();
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return call("locatorsUpdateCopy").getValue().getBoolean();
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return call("nullPlusNonNullIsNull").getValue().getBoolean();
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return call("nullsAreSortedAtEnd").getValue().getBoolean();
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return call("nullsAreSortedAtStart").getValue().getBoolean();
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return call("nullsAreSortedHigh").getValue().getBoolean();
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return call("nullsAreSortedLow").getValue().getBoolean();
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        // The result set type is boxed and sent alone. This result can differ from
        // ownDeletesAreVisible because the engine answers each name separately.
        return call("othersDeletesAreVisible", type).getValue().getBoolean();
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return call("othersInsertsAreVisible", type).getValue().getBoolean();
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return call("othersUpdatesAreVisible", type).getValue().getBoolean();
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return call("ownDeletesAreVisible", type).getValue().getBoolean();
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return call("ownInsertsAreVisible", type).getValue().getBoolean();
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return call("ownUpdatesAreVisible", type).getValue().getBoolean();
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return call("storesLowerCaseIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return call("storesLowerCaseQuotedIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return call("storesMixedCaseIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return call("storesMixedCaseQuotedIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return call("storesUpperCaseIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return call("storesUpperCaseQuotedIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        // Each of the three grammar-level questions is a separate round trip; no answer is derived
        // from another on the client.
        return call("supportsANSI92EntryLevelSQL").getValue().getBoolean();
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return call("supportsANSI92FullSQL").getValue().getBoolean();
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return call("supportsANSI92IntermediateSQL").getValue().getBoolean();
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return call("supportsAlterTableWithAddColumn").getValue().getBoolean();
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return call("supportsAlterTableWithDropColumn").getValue().getBoolean();
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return call("supportsCatalogsInDataManipulation").getValue().getBoolean();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return call("supportsCatalogsInIndexDefinitions").getValue().getBoolean();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return call("supportsCatalogsInPrivilegeDefinitions").getValue().getBoolean();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return call("supportsCatalogsInProcedureCalls").getValue().getBoolean();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return call("supportsCatalogsInTableDefinitions").getValue().getBoolean();
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return call("supportsColumnAliasing").getValue().getBoolean();
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        // The no-argument form sends a count of 0. The engine can tell it apart from the
        // two-argument overload below only by that count, since both use the same name.
        return call("supportsConvert").getValue().getBoolean();
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Sends a count of 2, then fromType and toType boxed in that order. Swapping them would
        // ask about the opposite conversion.
        return call("supportsConvert", fromType, toType).getValue().getBoolean();
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return call("supportsCoreSQLGrammar").getValue().getBoolean();
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return call("supportsCorrelatedSubqueries").getValue().getBoolean();
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return call("supportsDataDefinitionAndDataManipulationTransactions").getValue().getBoolean();
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return call("supportsDataManipulationTransactionsOnly").getValue().getBoolean();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return call("supportsDifferentTableCorrelationNames").getValue().getBoolean();
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return call("supportsExpressionsInOrderBy").getValue().getBoolean();
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return call("supportsExtendedSQLGrammar").getValue().getBoolean();
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return call("supportsFullOuterJoins").getValue().getBoolean();
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        // Asked of the engine independently of generatedKeyAlwaysReturned, so the two answers are
        // not reconciled on the client.
        return call("supportsGetGeneratedKeys").getValue().getBoolean();
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return call("supportsGroupBy").getValue().getBoolean();
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return call("supportsGroupByBeyondSelect").getValue().getBoolean();
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return call("supportsGroupByUnrelated").getValue().getBoolean();
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return call("supportsIntegrityEnhancementFacility").getValue().getBoolean();
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return call("supportsLikeEscapeClause").getValue().getBoolean();
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return call("supportsLimitedOuterJoins").getValue().getBoolean();
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return call("supportsMinimumSQLGrammar").getValue().getBoolean();
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return call("supportsMixedCaseIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return call("supportsMixedCaseQuotedIdentifiers").getValue().getBoolean();
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return call("supportsMultipleOpenResults").getValue().getBoolean();
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return call("supportsMultipleResultSets").getValue().getBoolean();
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return call("supportsMultipleTransactions").getValue().getBoolean();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return call("supportsNamedParameters").getValue().getBoolean();
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return call("supportsNonNullableColumns").getValue().getBoolean();
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return call("supportsOpenCursorsAcrossCommit").getValue().getBoolean();
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return call("supportsOpenCursorsAcrossRollback").getValue().getBoolean();
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return call("supportsOpenStatementsAcrossCommit").getValue().getBoolean();
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return call("supportsOpenStatementsAcrossRollback").getValue().getBoolean();
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return call("supportsOrderByUnrelated").getValue().getBoolean();
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return call("supportsOuterJoins").getValue().getBoolean();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return call("supportsPositionedDelete").getValue().getBoolean();
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return call("supportsPositionedUpdate").getValue().getBoolean();
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        // Whatever the engine answers is returned as is; this class does nothing with savepoints
        // beyond asking.
        return call("supportsSavepoints").getValue().getBoolean();
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return call("supportsSchemasInDataManipulation").getValue().getBoolean();
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return call("supportsSchemasInIndexDefinitions").getValue().getBoolean();
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return call("supportsSchemasInPrivilegeDefinitions").getValue().getBoolean();
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return call("supportsSchemasInProcedureCalls").getValue().getBoolean();
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return call("supportsSchemasInTableDefinitions").getValue().getBoolean();
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return call("supportsSelectForUpdate").getValue().getBoolean();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return call("supportsStatementPooling").getValue().getBoolean();
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return call("supportsStoredFunctionsUsingCallSyntax").getValue().getBoolean();
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return call("supportsStoredProcedures").getValue().getBoolean();
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return call("supportsSubqueriesInComparisons").getValue().getBoolean();
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return call("supportsSubqueriesInExists").getValue().getBoolean();
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return call("supportsSubqueriesInIns").getValue().getBoolean();
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return call("supportsSubqueriesInQuantifieds").getValue().getBoolean();
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return call("supportsTableCorrelationNames").getValue().getBoolean();
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // The isolation level int is boxed and sent as the single argument. The engine's boolean
        // reply is returned unchanged.
        return call("supportsTransactionIsolationLevel", level).getValue().getBoolean();
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return call("supportsTransactions").getValue().getBoolean();
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return call("supportsUnion").getValue().getBoolean();
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return call("supportsUnionAll").getValue().getBoolean();
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        // The result set type goes out as the only argument, and the answer comes back on the
        // getValue boolean path.
        return call("updatesAreDetected", type).getValue().getBoolean();
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return call("usesLocalFilePerTable").getValue().getBoolean();
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        // The last engine-answered boolean. Like every call-based method here, it sends one
        // message 18 and reads its answer from the returned stream.
        return call("usesLocalFiles").getValue().getBoolean();
    }
}
