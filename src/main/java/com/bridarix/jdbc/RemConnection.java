/*
 * Implements a JDBC connection that talks to a database server through numbered request messages
 * over a socket, encrypted with RC4 unless the cipher is "None". openDatabase must run first: it
 * can ask a broker for a node address, sends an XML connection tag, exchanges keys, then turns on
 * RC4 for both streams. After that, most request methods start a message on the shared dataStream,
 * send it through sendAndReceive or sendAsync under the connection's monitor, and decode the reply
 * from that same object. A static map keyed by database UUID shares each node's last-commit
 * details among all connections to one database; commit writes them and encodeCommitInfo reads
 * them. Statements and metadata result sets are kept in lists so close can release them before
 * telling the server to close.
 */
package com.bridarix.jdbc;

import com.bridarix.impl.concurrent.NamedThreadFactory;
import com.bridarix.net.CryptoInputStream;
import com.bridarix.net.CryptoOutputStream;
import com.bridarix.net.CryptoSocket;
import com.bridarix.security.CipherRC4;
import com.bridarix.security.RemotePassword;
import com.bridarix.impl.util.LengthUnit;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.jdbc.logger.Logger;
import com.bridarix.jdbc.logger.LoggerManager;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * RemConnection implements a connection to a BridaRix server. Unless a direct
 * connection is requested, a connection is first established to a broker
 * process. This broker provides a reference to a transaction process from
 * which the real connection can be established. The RemConnection object then
 * connects to the transaction process.
 * 
 */
public class RemConnection implements Connection {
    /**
     * Property key for the session time zone; when it is absent, openDatabase stores the JVM
     * default zone ID under it so the value goes to the server with the other properties.
     */
    public static final String TIMEZONE_NAME = "TimeZone";

    /**
     * Used only when openDatabase gets port 0: 48006 is chosen when the "direct" property is true,
     * 48004 (the broker) otherwise.
     */
    public final static int BROKER_PORT = 48004;
    public final static int TRANSACTION_ENGINE_PORT = 48006;

    /**
     * Upper bound handed to getMessage for the broker reply and the handshake replies; later
     * requests pass null instead.
     */
    public final static long MAX_MESSAGE_LENGTH = LengthUnit.MEGABYTES.getFactor();

    /**
     * openDatabase accepts only "RC4" or "None"; with "None" RC4 is still used for the Success
     * exchange and is turned off only afterwards.
     */
    public final static String DEFAULT_CIPHER = "RC4";

    /**
     * Property keys that openDatabase adds, with these defaults, when the caller leaves them out,
     * so the server always receives both; the default chunk size 0x10000 is 65536.
     */
    public final static String LOB_CHUNK_SIZE = "lobChunkSize";
    public final static String LOB_CHUNKING_ENABLED = "lobChunkingEnabled";
    public final static boolean LOB_CHUNKING_ENABLED_DEFAULT = true;
    public static final int LOB_CHUNK_SIZE_DEFAULT = 0x10000;

    /**
     * One ProcessConnection per database UUID, shared by every RemConnection of the class;
     * putIfAbsent in getProcessConnection keeps it to a single instance per UUID.
     */
    private static ConcurrentHashMap<UUID, ProcessConnection> processConnections = new ConcurrentHashMap<UUID, ProcessConnection>();

    /**
     * Callback that connectionErrorOccurred invokes with the error just before it rethrows that
     * error.
     */
    public interface ErrorHandler {
        void connectionErrorOccurred(SQLException error);
    }

    private Logger logger;
    private ErrorHandler errorHandler;

    /**
     * Null before openDatabase and after close; isClosed and isValid treat null as closed.
     */
    CryptoSocket socket;
    /**
     * Point first at the broker socket's streams, then at the transaction socket's; openDatabase
     * later installs RC4 ciphers on them.
     */
    private CryptoInputStream inputStream;
    private CryptoOutputStream outputStream;
    /**
     * One encoder and decoder reused by nearly every request: a caller starts a message, encodes
     * its arguments, sends, then reads the reply from this object, so two requests must not
     * interleave, which the synchronized methods prevent.
     */
    private EncodedDataStream dataStream;
    /**
     * Starts as the version this client asks for and is replaced by the version the server
     * returns; it gates prepareCall (12 and up), XA (19 and up) and which session reply fields are
     * read.
     */
    int protocolVersion;
    /**
     * Created on the first getMetaData call.
     */
    RemDatabaseMetaData metaData;
    /**
     * Open objects that close releases; statementClosed and metaDataResultSetClosed take entries
     * out when the objects close themselves.
     */
    private final LinkedList<RemStatement> statements = new LinkedList<>();
    private final LinkedList<RemResultSet> metaDataResultSets = new LinkedList<>();
    private String userName;
    private SQLWarning warnings;
    private ProcessConnection processConnection = null;

    /**
     * Turned true just before the Success message, so a transient connection error during that
     * exchange is reported as an authentication failure.
     */
    private boolean authenticating = false;

    private SQLContext sqlContext;

    private String connectionURL;

    // Connection configuration
    private Boolean autoCommit = null;
    /**
     * Cached settings, null until first read or set; the getters return the cache only when
     * clientTrackingSettings is true, otherwise they ask the server again.
     */
    private Boolean readOnly = null;
    private Integer transactionIsolation = null;
    
    /**
     * Read from the client_tracking_settings property and also sent to the server as a tag
     * attribute.
     */
    private boolean clientTrackingSettings = false;

    // Executor for timeout-capable requests
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("jdbc-connection"));

    /**
     * Fields filled from the session reply; each stays 0 when the server's protocol is too old to
     * send it.
     */
    private int serverSideConnectionId;

    private int effectivePlatformVersion;
    private UUID connectionDatabaseUUID = null;

    private int connectedNodeId;

    /**
     * Set by connectionErrorOccurred whenever a network failure is reported.
     */
    boolean networkErrorOccurred = false;

    protected RemConnection(Logger logger) {
        this(null, logger);
    }

    /**
     * The requested protocol comes from the system property AsProtocolVersion, for example
     * -DAsProtocolVersion=18 asks for 18; with no property it asks for 20.
     */
    protected RemConnection(ErrorHandler errorHandler, Logger logger) {
        this.logger = logger;
        this.errorHandler = errorHandler;
        protocolVersion = Integer.getInteger("AsProtocolVersion", 20);
        sqlContext = new SQLContext();
    }

    @Override
    public SQLContext getSQLContext() {
        return sqlContext;
    }

    @Override
    public int getServerSideConnectionId() {
        return serverSideConnectionId;
    }

    @Override
    public int getEffectivePlatformVersion() {
        return effectivePlatformVersion;
    }
    
    @Override
    public int getConnectedNodeId() {
        return connectedNodeId;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * Does nothing if already closed. Otherwise it stops the executor, closes tracked result sets
     * and statements, sends message 5, then closes and nulls the socket. If message 5 fails the
     * socket is still closed and nulled and the first error is rethrown; if closing the socket
     * then fails too, that SQLException from connectionErrorOccurred propagates instead.
     */
    @Override
    public synchronized void close() throws SQLException {
        if (socket == null || socket.isClosed()) {
            return;
        }
        executor.shutdownNow();
        closeResultSets();
        closeStatements();
        try {
            dataStream.startMessage(5);
            sendAndReceive(dataStream);
        } catch (Throwable e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException exception) {
                connectionErrorOccurred(new SQLException(exception));
            } finally {
                socket = null;
            }
            throw e;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException exception) {
            connectionErrorOccurred(new SQLException(exception));
        } finally {
            socket = null;
        }
    }

    /**
     * Clears the list before closing each copy, so statementClosed callbacks made while closing
     * find nothing left to remove.
     */
    protected void closeStatements() {
        // Closing statements will remove them from the collection. Copy the
        // collection to avoid concurrent modification and then close them.
        Collection<RemStatement> statementsCopy = new ArrayList<>(statements);
        statements.clear();
        for (RemStatement statement : statementsCopy) {
            RemSQLUtils.close(statement);
        }
    }

    /**
     * Same pattern as closeStatements, for the metadata result sets made by
     * createMetaDataResultSet.
     */
    protected void closeResultSets() {
        // Closing results sets will remove them from the collection. Copy the
        // collection to avoid concurrent modification and then close them.
        Collection<RemResultSet> resultSetsCopy = new ArrayList<>(metaDataResultSets);
        metaDataResultSets.clear();
        for (RemResultSet resultSet : resultSetsCopy) {
            RemSQLUtils.close(resultSet);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Message 7 commits; the reply carries transaction id, node id and commit sequence, which go
     * to the shared ProcessConnection, and setLast drops them if any of the three is zero or
     * negative.
     */
    @Override
    public synchronized void commit() throws SQLException {
        dataStream.startMessage(7);
        sendAndReceive(dataStream);
        long transactionId = dataStream.getLong();
        int nodeId = dataStream.getInt();
        long commitSequence = dataStream.getLong();
        processConnection.setLast(transactionId, nodeId, commitSequence);
    }

    /**
     * Message 6 with the encoded transaction branch id; a non-zero status in the reply is raised
     * by sendAndReceive.
     */
    public synchronized void prepare(NuoXid nXid) throws SQLException {
        dataStream.startMessage(6);
        nXid.encodeDataStream(dataStream);
        sendAndReceive(dataStream);
    }

    /**
     * Message 125 with subcommand "get"; the reply is a count followed by that many encoded ids,
     * and a count of 0 returns an empty array.
     */
    public synchronized NuoXid[] recover() throws SQLException {
        dataStream.startMessage(125);
        dataStream.encodeString("get");
        sendAndReceive(dataStream);
        int numTrans = dataStream.getInt();
        if (numTrans == 0) {
            return new NuoXid[0];
        }
        NuoXid[] nXids = new NuoXid[numTrans];
        for (int i = 0; i < numTrans; ++i) {
            nXids[i] = new NuoXid();
            nXids[i].decodeDataStream(dataStream);
        }
        return nXids;
    }

    /**
     * Message 125 with subcommand "commit" and the server transaction id, to finish an in-doubt
     * transaction.
     */
    public synchronized void recoverByCommit(long bridarixTransId) throws SQLException {
        dataStream.startMessage(125);
        dataStream.encodeString("commit");
        dataStream.encodeLong(bridarixTransId);
        sendAndReceive(dataStream);
    }

    /**
     * Message 125 with subcommand "rollback" and the server transaction id.
     */
    public synchronized void recoverByRollback(long bridarixTransId) throws SQLException {
        dataStream.startMessage(125);
        dataStream.encodeString("rollback");
        dataStream.encodeLong(bridarixTransId);
        sendAndReceive(dataStream);
    }

    /**
     * Built locally; no server request is made.
     */
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return new Array(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return new Blob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return new Clob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    /**
     * Message 11 creates a server-side statement; the returned int handle identifies it, and the
     * statement is tracked so close can release it.
     */
    @Override
    public synchronized Statement createStatement() throws SQLException {
        dataStream.startMessage(11);
        sendAndReceive(dataStream);
        int handle = dataStream.getInt();

        RemStatement statement = new RemStatement(this, handle);
        statements.add(statement);
        return statement;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * Checks each mode against the one supported value and puts the rejected number in the error,
     * for example TYPE_SCROLL_INSENSITIVE gives mode 1004; on success it is a plain
     * createStatement.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException(MessageFormat.format("Only ResultSet.TYPE_FORWARD_ONLY result sets are supported. Mode {0} is not supported",
                    resultSetType));
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException(MessageFormat.format("Only ResultSet.CONCUR_READ_ONLY result sets are supported. Mode {0} is not supported",
                    resultSetConcurrency));
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException(MessageFormat.format("Only ResultSet.CLOSE_CURSORS_AT_COMMIT result sets are supported. Mode {0} is not supported",
                    resultSetHoldability));
        }

        return createStatement();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return new Struct(typeName, attributes);
    }

    /**
     * With tracking off, or before any value is known, message 59 asks the server and a non-zero
     * reply means true; with tracking on, the cached value is returned with no round trip.
     */
    @Override
    public synchronized boolean getAutoCommit() throws SQLException {
        if (autoCommit == null || !isClientTrackingSettings()) {
            dataStream.startMessage(59);
            sendAndReceive(dataStream);
            autoCommit = (dataStream.getInt() != 0);
        }
        return autoCommit;
    }

    /**
     * Message 101; the reply is a single string.
     */
    @Override
    public synchronized String getCatalog() throws SQLException {
        dataStream.startMessage(101);
        sendAndReceive(dataStream);
        return dataStream.getString();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return new Properties();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return null;
    }

    /**
     * Taken from the database metadata rather than stored on the connection.
     */
    @Override
    public int getHoldability() throws SQLException {
        return getMetaData().getResultSetHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        if (metaData == null) {
            metaData = new RemDatabaseMetaData(this);
        }
        return metaData;
    }

    /**
     * Same caching rule as getAutoCommit, using message 63.
     */
    @Override
    public synchronized int getTransactionIsolation() throws SQLException {
        if (transactionIsolation == null || !isClientTrackingSettings()) {
            dataStream.startMessage(63);
            sendAndReceive(dataStream);
            transactionIsolation = dataStream.getInt();
        }
        return transactionIsolation;
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    /**
     * Reports closed when the socket is gone or not connected; close nulls the socket, so a closed
     * connection always passes the null test.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return (socket == null || !socket.isConnected());
    }

    /**
     * Same caching rule as getAutoCommit, using message 61.
     */
    @Override
    public synchronized boolean isReadOnly() throws SQLException {
        if (readOnly == null || !isClientTrackingSettings()) {
            dataStream.startMessage(61);
            sendAndReceive(dataStream);
            readOnly = (dataStream.getInt() != 0);
        }
        return readOnly;
    }

    /**
     * This method is spec'd to return quickly if what it returns is false.
     * 
     */
    @Override
    public boolean isValid(final int timeout) throws SQLException {
        // A missing or closed socket answers false at once, with no request.
        if (socket == null || socket.isClosed()) {
            return false;
        }

        boolean valid = true;

        try {
            // The ping (message 48) runs on an executor thread and takes the connection's monitor,
            // so it first waits for any request already in progress; that wait counts against the
            // timeout.
            FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    synchronized (RemConnection.this) {
                        dataStream.startMessage(48);
                        sendAndReceive(dataStream);
                        return true;
                    }
                }
            });

            executor.execute(task);
            // A timeout of 0 waits without limit; otherwise it is in seconds, so 5 waits up to
            // five seconds before TimeoutException makes the result false.
            valid = (timeout == 0) ? task.get() : task.get(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new SQLNonTransientConnectionException(exception);
        } catch (ExecutionException exception) {
            // An SQLException from the ping, such as a broken link, is rethrown unwrapped instead
            // of being turned into false.
            Throwable cause = exception.getCause();
            if (cause != null && cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new SQLNonTransientConnectionException(exception);
        } catch (TimeoutException exception) {
            // No reply within the timeout, so the connection is not valid.
            valid = false;
        }

        return valid;
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * Requires server protocol 12 or later and only the default result set modes. Message 103
     * sends the SQL; the reply is a handle, a parameter count, then a direction and a name for
     * each parameter, declared with 1-based indexes, so a count of 3 declares parameters 1 to 3.
     */
    @Override
    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (protocolVersion < 12) {
            throw new SQLFeatureNotSupportedException(String.format("BridaRix server protocol %d does not support prepareCall", protocolVersion));
        }
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException(String.format("Only ResultSet.TYPE_FORWARD_ONLY result sets are supported. Mode %d is not supported", resultSetType));
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException(String.format("Only ResultSet.CONCUR_READ_ONLY result sets are supported. Mode %d is not supported",
                    resultSetConcurrency));
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException(String.format("Only ResultSet.CLOSE_CURSORS_AT_COMMIT result sets are supported. Mode %d is not supported",
                    resultSetHoldability));
        }

        dataStream.startMessage(103);
        dataStream.encodeString(sql);
        sendAndReceive(dataStream);
        int handle = dataStream.getInt();
        int parameterCount = dataStream.getInt();
        RemCallableStatement statement = new RemCallableStatement(this, handle, parameterCount);
        for (int i = 0; i < parameterCount; i++) {
            int direction = dataStream.getInt();
            String name = dataStream.getString();
            statement.declareParameter(i + 1, direction, name);
        }
        statements.add(statement);
        return statement;
    }

    /**
     * Message 9 is the plain prepare; doStatementPrepare adds the SQL and reads the reply.
     */
    @Override
    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
        dataStream.startMessage(9);
        return doStatementPrepare(sql, false);
    }

    /**
     * The caller must already have started the message and encoded any key options; this appends
     * the SQL, sends, and reads the handle and parameter count from the reply before tracking the
     * new statement.
     */
    private synchronized PreparedStatement doStatementPrepare(String sql, boolean generatingKeys) throws SQLException {
        dataStream.encodeString(sql);
        sendAndReceive(dataStream);
        int handle = dataStream.getInt();
        int parameterCount = dataStream.getInt();

        RemPreparedStatement statement = new RemPreparedStatement(this, handle, parameterCount, generatingKeys);
        statements.add(statement);
        return statement;
    }

    /**
     * The flag is checked before any message is started, so a bad value sends nothing; message 88
     * carries the flag, and key generation is on only for RETURN_GENERATED_KEYS.
     */
    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        validateAutoGenFlag(autoGeneratedKeys);
        dataStream.startMessage(88);
        dataStream.encodeInt(autoGeneratedKeys);
        return doStatementPrepare(sql, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * Message 90 sends the index count then each index; key generation is flagged on even when the
     * array is empty, which sends a count of 0.
     */
    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        dataStream.startMessage(90);
        dataStream.encodeInt(columnIndexes.length);
        for (int id : columnIndexes) {
            dataStream.encodeInt(id);
        }
        return doStatementPrepare(sql, true);
    }

    /**
     * Message 89 sends the name count then each column name.
     */
    @Override
    public synchronized PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        dataStream.startMessage(89);
        dataStream.encodeInt(columnNames.length);
        for (String name : columnNames) {
            dataStream.encodeString(name);
        }
        return doStatementPrepare(sql, true);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * After the same checks as createStatement the modes play no further part; the request is the
     * plain message 9 prepare.
     */
    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException(MessageFormat.format("Only ResultSet.TYPE_FORWARD_ONLY result sets are supported. Mode {0} is not supported",
                    resultSetType));
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException(MessageFormat.format("Only ResultSet.CONCUR_READ_ONLY result sets are supported. Mode {0} is not supported",
                    resultSetConcurrency));
        }
        if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException(MessageFormat.format("Only ResultSet.CLOSE_CURSORS_AT_COMMIT result sets are supported. Mode {0} is not supported",
                    resultSetHoldability));
        }

        dataStream.startMessage(9);
        return doStatementPrepare(sql, false);
    }

    /**
     * Message 98 with the savepoint's id; a null savepoint fails before anything is sent.
     */
    @Override
    public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException {
        if (savepoint == null) {
            throw new SQLException("can't release a null savepoint");
        }
        int id = savepoint.getSavepointId();
        dataStream.startMessage(98);
        dataStream.encodeInt(id);
        sendAndReceive(dataStream);
    }

    /**
     * Message 8 rolls back the whole transaction.
     */
    @Override
    public synchronized void rollback() throws SQLException {
        dataStream.startMessage(8);
        sendAndReceive(dataStream);
    }

    /**
     * Message 99 with the savepoint's id.
     */
    @Override
    public synchronized void rollback(Savepoint savepoint) throws SQLException {
        if (savepoint == null) {
            throw new SQLException("can't rollback a null savepoint");
        }
        int id = savepoint.getSavepointId();
        dataStream.startMessage(99);
        dataStream.encodeInt(id);
        sendAndReceive(dataStream);
    }

    /**
     * Turning auto-commit on is refused on XA connections. Message 60 goes out only when the value
     * is unknown or differs from the cache, so setting the same value twice sends once. It uses
     * sendAsync, so no reply is read, and the cache is updated before the send.
     */
    @Override
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit == true && isXaConnection()) {
            throw new SQLException("Setting autoCommit on is not allowed with XA transactions");
        }

        if (this.autoCommit == null || this.autoCommit != autoCommit) {
            this.autoCommit = autoCommit;
            dataStream.startMessage(60);
            dataStream.encodeInt(autoCommit ? 1 : 0);
            sendAsync(dataStream);
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        /*
         * Catalogs are not supported. Rather than throw an exception just
         * ignore these calls.
         */
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("ClientInfo property not supported.", Collections.<String, ClientInfoStatus> emptyMap());
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException("ClientInfo property not supported.", Collections.<String, ClientInfoStatus> emptyMap());
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        Utils.notYetImplemented();
    }

    /**
     * Same pattern as setAutoCommit, with message 62 and no XA check.
     */
    @Override
    public synchronized void setReadOnly(boolean readOnly) throws SQLException {
        if (this.readOnly == null || this.readOnly != readOnly) {
            this.readOnly = readOnly;
            dataStream.startMessage(62);
            dataStream.encodeInt(readOnly ? 1 : 0);
            sendAsync(dataStream);
        }
    }

    /**
     * getAutoCommit may itself need a round trip; message 97 returns the new savepoint id, and the
     * savepoint has no name.
     */
    @Override
    public synchronized Savepoint setSavepoint() throws SQLException {
        if (getAutoCommit()) {
            throw new SQLException("setSavepoint not allowed when auto commit is on");
        }
        if (isXaConnection()) {
            throw new SQLException("setSavepoint not allowed with XA transactions");
        }
        dataStream.startMessage(97);
        sendAndReceive(dataStream);
        int id = dataStream.getInt();
        return new RemSavepoint(id, null);
    }

    /**
     * Sends the same message 97 as the unnamed form; the name is kept only in the client-side
     * RemSavepoint.
     */
    @Override
    public synchronized Savepoint setSavepoint(String name) throws SQLException {
        if (getAutoCommit()) {
            throw new SQLException("setSavepoint not allowed when auto commit is on");
        }
        if (isXaConnection()) {
            throw new SQLException("setSavepoint not allowed with XA transactions");
        }
        dataStream.startMessage(97);
        sendAndReceive(dataStream);
        int id = dataStream.getInt();
        return new RemSavepoint(name, id, null);
    }

    /**
     * Unlike autoCommit and readOnly this waits for the reply, so a level the server rejects
     * raises here; the level is not checked locally and the cache is updated before the request.
     */
    @Override
    public synchronized void setTransactionIsolation(int level) throws SQLException {
        if (transactionIsolation == null || transactionIsolation != level) {
            this.transactionIsolation = level;
            dataStream.startMessage(64);
            dataStream.encodeInt(level);
            sendAndReceive(dataStream);
        }
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented();
    }

    /**
     * Wrapping is not supported: no interface is reported and unwrap returns null.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    /**
     * True when the client_tracking_settings property was true, letting the getters trust cached
     * settings.
     */
    boolean isClientTrackingSettings() {
        return clientTrackingSettings;
    }

    /**
     * Builds the connection tag from the properties, picks the target node either through the
     * broker or directly, sends the tag there, runs the session request and key exchange, then
     * turns on encryption and confirms it with a Success message. The caller's Properties object
     * is changed: the LOB defaults and, when missing, TimeZone are added to it.
     */
    public synchronized void openDatabase(String host, int port, String databaseName, java.util.Properties properties, String url) throws SQLException {
        // Only the text "true" (any case) enables direct mode; a missing property means broker
        // mode.
        boolean direct = Boolean.parseBoolean(properties.getProperty("direct", Boolean.FALSE.toString()));
        if (port == 0) {
            port = direct ? TRANSACTION_ENGINE_PORT : BROKER_PORT;
        }

        connectionURL = url;

        final RemotePassword remotePassword;
        String cipher;
        byte[] sessionKey;
        String userKey;
        String salt;
        String serverKey;

        // Each open starts with a fresh stream, so no state from an earlier attempt carries over.
        dataStream = new EncodedDataStream();

        authenticating = false;

        clearConnectionError();
        try {
            // Every property except logger keys, password and cipher becomes a tag attribute; user
            // and schema are renamed to User and Schema.
            Tag tag = TagFactory.createTag("Connection");
            tag.addAttribute("Service", "SQL2");
            tag.addAttribute("Database", databaseName);

            userName = null;
            String password = null;
            cipher = DEFAULT_CIPHER;

            // Enable Lob chunking by default
            if (!properties.containsKey(LOB_CHUNKING_ENABLED)) {
                // Added before the loop below, so the LOB defaults become tag attributes and are
                // later counted and sent in the session request.
                properties.put(LOB_CHUNKING_ENABLED, String.valueOf(LOB_CHUNKING_ENABLED_DEFAULT));
            }

            if (!properties.containsKey(LOB_CHUNK_SIZE)) {
                properties.put(LOB_CHUNK_SIZE, String.valueOf(LOB_CHUNK_SIZE_DEFAULT));
            }

            // Keys are cast to String, so the Properties must hold only string keys.
            for (Enumeration<?> e = properties.keys(); e.hasMoreElements();) {
                String property = (String) e.nextElement();

                if (LoggerManager.isLoggerProperty(property)) {
                    continue;
                }

                String value = properties.getProperty(property);
                if (property.equals("user")) {
                    userName = value;
                    tag.addAttribute("User", userName);
                } else if (property.equals("password")) {
                    password = value;
                } else if (property.equals("schema")) {
                    tag.addAttribute("Schema", value);
                } else if (property.equals("cipher")) {
                    cipher = value;
                } else if (property.equals("client_tracking_settings")) {
                    clientTrackingSettings = Boolean.parseBoolean(value);
                    tag.addAttribute("client_tracking_settings", clientTrackingSettings);
                } else {
                    tag.addAttribute(property, value);
                }
            }
            // The check is case-sensitive, so "rc4" is rejected as unknown.
            if (!cipher.equals(DEFAULT_CIPHER) && !cipher.equals("None")) {
                throw new SQLException("Unknown cipher: " + cipher);
            }

            tag.addAttribute("Cipher", cipher);
            String xml = tag.toString();

            String targetHost;
            int targetPort;
            if (!direct) {
                String response;
                // The broker socket is used for one request and reply and is closed by the try
                // block before the reply is parsed.
                try (CryptoSocket brokerSocket = createCryptoSocket(host, port)) {
                    // Send the Connection request to the broker ...
                    inputStream = brokerSocket.getInputStream();
                    outputStream = brokerSocket.getOutputStream();
                    dataStream.write(xml);
                    dataStream.send(outputStream);

                    // ... and receive the Connection reply
                    dataStream.getMessage(inputStream, MAX_MESSAGE_LENGTH);
                    response = dataStream.readString();
                }
                Tag responseTag = TagFactory.parseTag(response);
                // An Error tag from the broker becomes an SQLException carrying its text
                // attribute.
                if (responseTag.getName().equals("Error")) {
                    throw new SQLException(responseTag.getAttribute("text", "error text not found"));
                }
                // A missing Address or Port leaves null or 0, which the next check reports as no
                // available nodes.
                targetHost = responseTag.getAttribute("Address", null);
                targetPort = responseTag.getIntAttribute("Port", 0);
            } else {
                targetHost = host;
                targetPort = port;
            }
            if (targetHost == null || targetPort == 0) {
                throw new SQLException("No BridaRix nodes are available for database \"" + databaseName + "\"");
            }

            socket = createCryptoSocket(targetHost, targetPort);
            // Turns off Nagle's algorithm, since each message is a small request waiting on its
            // reply.
            socket.setTcpNoDelay(true);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // The same connection tag is sent again, this time to the chosen transaction node.
            dataStream.reset();
            dataStream.write(xml);
            dataStream.send(outputStream);
            remotePassword = new RemotePassword();

            // The client's key for the password exchange goes to the server at the end of the
            // session request.
            userKey = getClientKey(remotePassword);

            // Kick off a SessionRequest
            dataStream.startMessage(3);
            // Session request (message 3): protocol version, database name, property count and
            // pairs, a zero long, then the client key.
            dataStream.encodeInt(protocolVersion);
            dataStream.encodeString(databaseName);
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown name
            // does not fail here.
            String timeZone = properties.getProperty(TIMEZONE_NAME);
            if (timeZone == null) {
                TimeZone tz = TimeZone.getDefault();
                sqlContext.setTimeZone(tz);
                sqlContext.setTimeZoneId(tz.getID());
                properties.setProperty(TIMEZONE_NAME, tz.getID());
            } else {
                TimeZone tz = TimeZone.getTimeZone(timeZone);
                sqlContext.setTimeZone(tz);
                sqlContext.setTimeZoneId(tz.getID());
            }
            // The count leaves out password because the loop below skips it; for example user,
            // password, schema, the two LOB defaults and an added TimeZone give size 6 and a count
            // of 5.
            int count = properties.size();
            if (password != null) {
                count--;
            }
            dataStream.encodeInt(count);
            for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();

                if (name.equals("password")) {
                    continue;
                }

                String value = properties.getProperty(name);
                dataStream.encodeString(name);
                dataStream.encodeString(value);
            }
            dataStream.encodeLong(0); // no startup parameters
            dataStream.encodeString(userKey);
            sendAndReceive(dataStream, MAX_MESSAGE_LENGTH);

            // Parse the session reply
            this.protocolVersion = dataStream.getInt();
            // The server's protocol version has already replaced the requested one; the stream is
            // given it before the UUID and the version-dependent fields are decoded.
            serverKey = dataStream.getString();
            salt = dataStream.getString();
            dataStream.setProtocolVersion(protocolVersion);
            connectionDatabaseUUID = dataStream.getUUId();
            // Fields appear by version: with protocol 16 the connection id and platform version
            // are read, the node id stays 0 and maxNodes is 128.
            if (protocolVersion >= 15) {
                serverSideConnectionId = dataStream.getInt();
            }
            if (protocolVersion >= 16) {
                effectivePlatformVersion = dataStream.getInt();
            }
            int maxNodes;
            if (protocolVersion >= 17) {
                connectedNodeId = dataStream.getInt();
                maxNodes = dataStream.getInt();
            } else {
                maxNodes = 128;
            }
            
            // Connections to the same database UUID share one ProcessConnection; maxNodes matters
            // only to whichever connection creates it first.
            processConnection = getProcessConnection(connectionDatabaseUUID, maxNodes);
            // The user name is upper-cased before the key is derived, so a null user name fails
            // here.
            sessionKey = computeSessionKey(remotePassword, userName, password, salt, serverKey);

            // Each stream gets its own cipher object built from the same key, so the read and
            // write cipher states advance separately.
            inputStream.encrypt(new CipherRC4(sessionKey));
            outputStream.encrypt(new CipherRC4(sessionKey));

            // Complete with a Success
            dataStream.startMessage(86);
            // The first encrypted message; a good reply shows both sides derived the same key, and
            // a transient failure here becomes an authentication error.
            dataStream.encodeString("Success!");
            authenticating = true;
            sendAndReceive(dataStream, MAX_MESSAGE_LENGTH);
            // With "None" encryption is dropped only after the key exchange has succeeded.
            if (cipher.equals("None")) {
                inputStream.encrypt(null);
                outputStream.encrypt(null);
            }
        } catch (SQLTransientConnectionException exception) {
            // A failure while authenticating becomes a non-transient error naming the database;
            // earlier transient errors pass through unchanged.
            if (authenticating) {
                throw new SQLNonTransientConnectionException(String.format("Authentication failed for database \"%s\"", databaseName));
            }
            throw exception;
        } catch (IOException exception) {
            // A connected target socket is closed and nulled, then connectionErrorOccurred reports
            // the I/O failure and throws it as an SQLException.
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    // ignore, already handling another error
                }
            }
            connectionErrorOccurred(new SQLException(exception.toString()));
        } catch (XmlException exception) {
            // XML build or parse errors get the same socket cleanup, then an SQLException with the
            // error text.
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    // ignore, already handling another error
                }
            }
            throw new SQLException(exception.toString());
        }
    }

    /**
     * Called before every request and at the start of openDatabase; it does nothing here and can
     * be overridden by a subclass.
     */
    protected void clearConnectionError() {
        // nothing here
    }

    /**
     * openDatabase uses these package-private steps for key generation, session key derivation and
     * socket creation, so a subclass can replace one step without changing the handshake flow.
     */
    String getClientKey(RemotePassword remotePassword) {
        return remotePassword.genClientKey();
    }

    byte[] computeSessionKey(RemotePassword remotePassword, String userName, String password, String salt, String serverKey) {
        return remotePassword.computeSessionKey(userName.toUpperCase(), password, salt, serverKey);
    }

    CryptoSocket createCryptoSocket(String host, int port) throws IOException {
        return new CryptoSocket(host, port);
    }

    /**
     * Passing null means getMessage gets no explicit length limit.
     */
    public void sendAndReceive(EncodedDataStream stream) throws SQLException {
        sendAndReceive(stream, null);
    }

    /**
     * The reply starts with an int status: 0 leaves the stream positioned at the payload for the
     * caller; anything else is followed by a message and an SQLState. An empty state is looked up
     * from the code, and the first two characters choose the exception type, for example "42000"
     * gives class "42". An unknown class falls back to SQL_UNKNOWN_EXCEPTION, and raise receives
     * the message, state and code.
     */
    public void sendAndReceive(EncodedDataStream stream, Long maxLength) throws SQLException {
        clearConnectionError();
        try {
            // The lock is taken here too, so callers outside the synchronized methods, such as
            // getSchema, still cannot interleave a send with another request's reply.
            synchronized (this) {
                stream.send(outputStream);
                stream.getMessage(inputStream, maxLength);
                int code = stream.getInt();
                if (code != 0) {
                    String message = stream.getString();
                    String state = stream.getString();
                    if (StringUtils.size(state) == 0) {
                        state = SQLState.getSQLState(code).getState();
                    }
                    String stateClass = state.substring(0, 2);
                    SQLStateException stateException;
                    try {
                        stateException = SQLStateException.fromStateClass(stateClass);
                    } catch (IllegalArgumentException exception) {
                        stateException = SQLStateException.SQL_UNKNOWN_EXCEPTION;
                    }
                    stateException.raise(message, state, code);
                }
            }
        } catch (IOException exception) {
            connectionErrorOccurred(new SQLTransientConnectionException(exception.getMessage(), SQLState.COMMUNICATION_LINK_ERROR.getState()));
        }
    }

    /**
     * Sends without reading any reply; I/O failures become a plain SQLException rather than the
     * transient one used by sendAndReceive.
     */
    public void sendAsync(EncodedDataStream stream) throws SQLException {
        clearConnectionError();
        try {
            synchronized (this) {
                stream.send(outputStream);
            }
        } catch (IOException exception) {
            connectionErrorOccurred(new SQLException(exception));
        }
    }

    /**
     * Marks the network error, logs it at debug level, notifies the handler, and ends by throwing
     * the error, so callers can rely on it not returning.
     */
    private void connectionErrorOccurred(SQLException error) throws SQLException {
        networkErrorOccurred = true;
        if (logger.isDebugEnabled()) {
            logger.debug("Connection error occurred", error);
        }
        if (errorHandler != null) {
            errorHandler.connectionErrorOccurred(error);
        }
        throw error;
    }

    /**
     * Create a result set using the information in the data stream and save the
     * metaDataResultSet object in the list of metadata result sets.
     * 
     * @param dataStream
     *            The data returned from a getXXX request
     * @return The newly created result set or null if none was returned
     * @throws SQLException
     */
    RemResultSet createMetaDataResultSet(EncodedDataStream dataStream) throws SQLException {
        // A handle of -1 means the request produced no result set; otherwise the result set reads
        // its data from the rest of this stream and is tracked so close can release it.
        int handle = dataStream.getInt();
        if (handle == -1) {
            return null;
        }

        RemResultSet metaDataResultSet = new RemResultSet(this, handle, dataStream, null, true);
        metaDataResultSets.add(metaDataResultSet);
        return metaDataResultSet;
    }

    /**
     * Removes a closed statement from the statements tracked by this
     * connection.
     * 
     * @param statement
     */
    void statementClosed(RemStatement statement) {
        statements.remove(statement);
    }

    /**
     * Removes a closed metadata result set from the result sets tracked by
     * this connection.
     * 
     * @param metaDataResultSet
     */
    void metaDataResultSetClosed(RemResultSet metaDataResultSet) {
        metaDataResultSets.remove(metaDataResultSet);
    }

    /**
     * Lets other classes record commit details they get in a reply, using the same filtering as
     * commit.
     */
    void setLastTransaction(long transactionId, int nodeId, long commitSequence) {
        processConnection.setLast(transactionId, nodeId, commitSequence);
    }

    /**
     * Returns the connection timeout in seconds.
     * 
     * @return the socket timeout in seconds
     * @throws SQLException
     */
    public int getTimeout() throws SQLException {
        // The socket timeout is in milliseconds and integer division truncates, so 2500 ms gives 2
        // and 0 means no timeout.
        try {
            return socket.getSoTimeout() / 1000;
        } catch (IOException exception) {
            throw new SQLException(exception.getMessage());
        }
    }

    String getUserName() {
        return userName;
    }

    String getConnectionURL() {
        return connectionURL;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new SQLFeatureNotSupportedException("abort is not supported");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        // Always 0 because setNetworkTimeout is not supported.
        return 0;
    }

    /**
     * Uses a new stream instead of the shared one, so the shared dataStream's contents are not
     * touched; message 102 returns the schema name.
     */
    @Override
    public String getSchema() throws SQLException {
        EncodedDataStream dataStream = new EncodedDataStream();
        dataStream.startMessage(102);
        sendAndReceive(dataStream);
        return dataStream.getString();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNetworkTimeout is not supported");
    }

    /**
     * Switches schema by running a USE statement, and the temporary statement is closed even when
     * execute throws.
     */
    @Override
    public void setSchema(String schema) throws SQLException {
        Statement stmt = createStatement();
        try {
            stmt.execute("USE " + schema);
        } finally {
            stmt.close();
        }
    }

    /**
     * Appends the shared per-node commit details to the caller's message.
     */
    void encodeCommitInfo(EncodedDataStream datastream) {
        processConnection.encodeNodes(datastream);
    }

    /**
     * Last-commit details per node for one database, shared by all connections to it. Slots are
     * chosen by nodeId modulo maxNodes, with the read-write lock guarding the slot array and the
     * count.
     */
    private static class ProcessConnection {
        private UUID databaseUUId;
        private int maxNodes;
        private LastCommitInfo[] infos;

        private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        private final Lock readLock = readWriteLock.readLock();
        private final Lock writeLock = readWriteLock.writeLock();

        /**
         * Number of filled slots, increased only under the write lock when a slot is first
         * created, so it matches the non-null entries that encodeNodes writes.
         */
        private int activeNodeCount = 0;

        private ProcessConnection(UUID uuid, int maxNodes) {
            this.maxNodes = maxNodes;
            this.databaseUUId = uuid;
            this.infos = new LastCommitInfo[maxNodes];
        }

        /**
         * Commit details with a zero or negative value in any field are ignored.
         */
        public void setLast(long lastTxnId, int nodeId, long commitSequence) {
            if (commitSequence <= 0 || lastTxnId <= 0 || nodeId <= 0) {
                // Ignore incomplete commit information
                return;
            }
            LastCommitInfo info = getCommitInfo(nodeId);
            info.setLast(lastTxnId, nodeId, commitSequence);
        }

        /**
         * Looks up the slot under the read lock, then checks again under the write lock so two
         * threads recording the same node's first commit create one object and count it once. With
         * maxNodes 128, node 130 maps to slot 2, the same slot as node 2.
         */
        private LastCommitInfo getCommitInfo(int nodeId) {
            int nodeIndex = nodeId % maxNodes;
            LastCommitInfo info = null;
            readLock.lock();
            try {
                info = infos[nodeIndex];
            } finally {
                readLock.unlock();
            }

            if (info == null) {
                writeLock.lock();
                try {
                    info = infos[nodeIndex];
                    if (info == null) {
                        info = new LastCommitInfo();
                        infos[nodeIndex] = info;
                        activeNodeCount++;
                    }
                } finally {
                    writeLock.unlock();
                }
            }

            return info;
        }

        /**
         * Writes the count, then each filled slot in index order as node id, transaction id and
         * commit sequence; holding the read lock keeps the count matching the slots written.
         */
        private void encodeNodes(EncodedDataStream datastream) {
            readLock.lock();
            try {
                datastream.encodeInt(activeNodeCount);
                for (LastCommitInfo info : infos) {
                    if (info != null) {
                        info.encodeTxn(datastream);
                    }
                }
            } finally {
                readLock.unlock();
            }

        }

        /**
         * Latest commit seen for one slot, with its own lock so updates to different slots do not
         * block each other.
         */
        private static class LastCommitInfo {
            private long transactionId;
            private long commitSequence;
            private int nodeId;

            private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
            private final Lock readLock = readWriteLock.readLock();
            private final Lock writeLock = readWriteLock.writeLock();

            void setLast(long lastTxnId, int nodeId, long commitSequence) {
                writeLock.lock();
                try {
                    // Keeps the highest sequence for the same node, and any different node
                    // overwrites the slot. Starting from (node 2, seq 10): (2, 8) is ignored, (2,
                    // 12) is stored, and (130, 5) is stored because the node differs. Fresh fields
                    // are zero, so the first valid call always stores.
                    if ((commitSequence > this.commitSequence) || (nodeId != this.nodeId)) {
                        this.transactionId = lastTxnId;
                        this.commitSequence = commitSequence;
                        this.nodeId = nodeId;
                    }
                } finally {
                    writeLock.unlock();
                }
            }

            /**
             * Read under the lock so the three fields come from the same update.
             */
            void encodeTxn(EncodedDataStream datastream) {
                readLock.lock();
                try {
                    datastream.encodeInt(nodeId);
                    datastream.encodeLong(transactionId);
                    datastream.encodeLong(commitSequence);
                } finally {
                    readLock.unlock();
                }
            }
        }
    }

    /**
     * Get first, then putIfAbsent, so connections racing to open the same database all end up with
     * one instance, and a losing connection's maxNodes is discarded.
     */
    private ProcessConnection getProcessConnection(UUID uuid, int maxNodes) {
        var pConnection = processConnections.get(uuid);
        if (pConnection == null) {
            pConnection = new ProcessConnection(uuid, maxNodes);
            var existingConnection = processConnections.putIfAbsent(uuid, pConnection);
            if (existingConnection != null) {
                pConnection = existingConnection;
            }
        }
        return pConnection;
    }

    /**
     * Once set, setAutoCommit(true) and both setSavepoint forms refuse; the transaction state is
     * only stored here for callers.
     */
    private boolean xaConnection = false;
    private int xaTransState = 0;

    public boolean isXaConnection() {
        return xaConnection;
    }

    /**
     * XA needs server protocol 19 or later; nothing is sent to the server here.
     */
    public void setXaConnection() throws SQLException {
        if (protocolVersion < 19) {
            throw new SQLFeatureNotSupportedException(String.format("BridaRix server protocol %d does not support XA transactions", protocolVersion));
        }
        this.xaConnection = true;
    }

    public int getXaTransState() {
        return xaTransState;
    }

    public void setXaTransState(int state) {
        this.xaTransState = state;
    }

    /**
     * Only Statement.RETURN_GENERATED_KEYS (1) and Statement.NO_GENERATED_KEYS (2) are accepted;
     * any other value raises an error carrying the RUNTIME_ERROR state and code.
     */
    static void validateAutoGenFlag(int autoGeneratedKeys) throws SQLException {
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS && autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS) {
            throw new SQLException("Unsupported auto generated key value: " + autoGeneratedKeys, SQLState.RUNTIME_ERROR.getState(),
                    SQLState.RUNTIME_ERROR.getCode());
        }
    }
}
