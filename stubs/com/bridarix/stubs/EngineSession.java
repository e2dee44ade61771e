/*
 * Stand-in: one SQL session of a transaction-engine process, for the JDBC driver (see README).
 * It runs the driver's handshake (SRP, RC4) and then its messages on H2, one in-memory database
 * per database name. Where the driver's smoke test speaks another dialect (type string, dates
 * like '3/20/2011', system.tables, USE, the session's schema property) it is bridged to H2's.
 * A call's OUT values come from H2's CallableStatement, and an XA transaction waits in doubt as a
 * transaction H2 has prepared.
 */
package com.bridarix.stubs;

import com.bridarix.jdbc.EncodedDataStream;
import com.bridarix.jdbc.SQLState;
import com.bridarix.net.CryptoInputStream;
import com.bridarix.net.CryptoOutputStream;
import com.bridarix.security.CipherRC4;
import com.bridarix.xml.Tag;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineSession {

    static final int PROTOCOL_VERSION = 20;
    static final int NODE_ID = 1;
    static final int MAX_NODES = 128;
    /** Rows sent with a result set and with each fetch. */
    static final int FETCH_ROWS = 100;

    private static final Map<String, UUID> databaseIds = new ConcurrentHashMap<>();
    private static final AtomicInteger connectionIds = new AtomicInteger();
    private static final AtomicLong commits = new AtomicLong();

    private static final Pattern CREATE_TABLE = Pattern.compile("(?i)\\s*create\\s+table\\b");
    private static final Pattern STRING_TYPE = Pattern.compile("(?i)\\bstring\\b");
    private static final Pattern DROP_SCHEMA = Pattern.compile("(?i)\\s*drop\\s+schema\\b");
    private static final Pattern USE = Pattern.compile("(?i)\\s*use\\s+(\\w+)\\s*");
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[/-](\\d{1,2})[/-](\\d{4})([^']*)");
    private static final Pattern DATE_LITERAL = Pattern.compile("'" + DATE + "'");
    private static final Pattern CALL = Pattern.compile("(?i)\\s*\\{?\\s*(\\?\\s*=\\s*)?call\\s+(\\w+)");
    /** Each transaction in doubt by the number in its name. */
    private static final Map<Long, Prepared> inDoubt = new ConcurrentHashMap<>();
    private static final AtomicLong xaIds = new AtomicLong();
    /** H2 sessions whose driver connection closed while they held a prepared branch. */
    private static final Set<Connection> leftOpen = ConcurrentHashMap.newKeySet();

    private final EncodedDataStream data = new EncodedDataStream();
    private final Map<Integer, Statement> statements = new HashMap<>();
    private final Set<Integer> generatingKeys = new HashSet<>();
    private final Map<Integer, ResultSet> resultSets = new HashMap<>();
    private final Map<Integer, Savepoint> savepoints = new HashMap<>();
    private int handles;
    private Connection h2;
    private String schema;
    private Calendar calendar;
    private boolean readOnly;
    private final Map<Integer, int[]> calls = new HashMap<>();
    private final Map<Integer, Object> lobs = new HashMap<>();
    private int lobChunkSize;
    private boolean lobChunking;

    /**
     * Serves one driver connection whose Connection Service="SQL2" frame the caller has already
     * read from in, until the driver closes it.
     */
    public static void serve(CryptoInputStream in, CryptoOutputStream out, Tag connection,
            String user, String password) throws IOException {
        new EngineSession().run(in, out, connection, user, password);
    }

    private void run(CryptoInputStream in, CryptoOutputStream out, Tag connection, String user, String password)
            throws IOException {
        String database = connection.getAttribute("Database", "");
        try {
            if (!handshake(in, out, database, user, password)) {
                return;
            }
            if (connection.getAttribute("Cipher", "RC4").equals("None")) {
                in.encrypt(null);
                out.encrypt(null);
            }
            h2 = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
            try (Statement statement = h2.createStatement()) {
                synchronized (EngineSession.class) { // H2 does not serialize concurrent "if not exists"
                    statement.execute("create schema if not exists system");
                    statement.execute("create view if not exists system.tables as select table_schema as schema, "
                            + "table_name as tablename, row_number() over (order by table_schema, table_name) as tableId "
                            + "from information_schema.tables");
                }
            }
            useSchema();
            for (boolean open = true; open;) {
                data.getMessage(in);
                int message = data.getInt();
                boolean reply = message != 60 && message != 62;
                try {
                    answer(message);
                } catch (SQLException exception) {
                    data.startMessage(engineError(exception).getCode());
                    data.encodeString(exception.getMessage());
                    data.encodeString(""); // the driver derives the state from the code
                }
                if (reply) {
                    data.send(out);
                }
                open = message != 5;
            }
        } catch (SQLException exception) {
            throw new IOException(exception);
        } finally {
            try {
                if (h2 != null) {
                    h2.close();
                }
            } catch (SQLException exception) {
                // the session is over either way
            }
            out.close();
        }
    }

    /**
     * The engine's error for an H2 error, by its SQLSTATE.
     */
    private static SQLState engineError(SQLException exception) {
        String state = String.valueOf(exception.getSQLState());
        return state.equals("42S02") ? SQLState.NO_SUCH_TABLE
                : exception.getErrorCode() == 23505 ? SQLState.UNIQUE_DUPLICATE
                : state.startsWith("42") ? SQLState.SYNTAX_ERROR
                : state.startsWith("23") ? SQLState.CONSTRAINT_ERROR
                : state.startsWith("22") ? SQLState.CONVERSION_ERROR : SQLState.RUNTIME_ERROR;
    }

    /**
     * Message 3 and the password proof (86). False when the client does not prove the password.
     */
    private boolean handshake(CryptoInputStream in, CryptoOutputStream out, String database, String user,
            String password) throws IOException, SQLException {
        data.getMessage(in);
        if (data.getInt() != 3) {
            return false;
        }
        int version = Math.min(data.getInt(), PROTOCOL_VERSION);
        data.getString();
        Properties properties = new Properties();
        for (int n = data.getInt(); n > 0; n--) {
            String name = data.getString();
            String value = data.getString();
            if (value != null) {
                properties.setProperty(name, value);
            }
        }
        data.getLong();
        String clientKey = data.getString();
        schema = properties.getProperty("schema");
        lobChunkSize = Integer.parseInt(properties.getProperty("lobChunkSize", "65536"));
        lobChunking = Boolean.parseBoolean(properties.getProperty("lobChunkingEnabled", "true"));
        calendar = Calendar.getInstance(TimeZone.getTimeZone(properties.getProperty("TimeZone", "UTC")));

        SrpServer srp = new SrpServer(user.toUpperCase(), password);
        data.startMessage(0);
        data.encodeInt(version);
        data.encodeString(srp.getServerKey());
        data.encodeString(srp.getSalt());
        data.encodeUUId(databaseIds.computeIfAbsent(database, name -> UUID.randomUUID()));
        data.encodeInt(connectionIds.incrementAndGet());
        data.encodeInt(version);
        data.encodeInt(NODE_ID);
        data.encodeInt(MAX_NODES);
        data.send(out);
        byte[] key = srp.sessionKey(clientKey);
        in.encrypt(new CipherRC4(key));
        out.encrypt(new CipherRC4(key));
        try {
            data.getMessage(in);
            if (data.getInt() != 86 || !"Success!".equals(data.getString())) {
                return false;
            }
        } catch (SQLException | RuntimeException exception) {
            // another key decrypts to noise
            return false;
        }
        data.startMessage(0);
        data.send(out);
        return true;
    }

    /**
     * Creates the session's schema if it is missing and makes it current.
     */
    private void useSchema() throws SQLException {
        if (schema != null) {
            try (Statement statement = h2.createStatement()) {
                synchronized (EngineSession.class) {
                    statement.execute("create schema if not exists " + statement.enquoteIdentifier(schema.toUpperCase(), false));
                }
                statement.execute("set schema " + statement.enquoteIdentifier(schema.toUpperCase(), false));
            }
        }
    }

    static String bridge(String sql) {
        if (CREATE_TABLE.matcher(sql).lookingAt()) {
            sql = STRING_TYPE.matcher(sql).replaceAll("varchar");
        }
        Matcher use = USE.matcher(sql);
        if (use.matches()) {
            return "create schema if not exists " + use.group(1) + "; set schema " + use.group(1);
        }
        return DATE_LITERAL.matcher(sql).replaceAll(m -> "'" + isoDate(m.group(1), m.group(2), m.group(3), m.group(4)) + "'");
    }

    private static String isoDate(String month, String day, String year, String rest) {
        return String.format("%s-%02d-%02d%s", year, Integer.parseInt(month), Integer.parseInt(day), rest);
    }

    private int add(Statement statement) {
        statements.put(++handles, statement);
        return handles;
    }

    private Statement statement(int handle) throws SQLException {
        Statement statement = statements.get(handle);
        if (statement == null) {
            throw new SQLException("No statement " + handle, "HY000");
        }
        return statement;
    }

    /**
     * Reads one request and puts its reply in data.
     */
    private void answer(int message) throws SQLException {
        switch (message) {
        case 5: // close; a session holding a prepared branch stays open for recovery to finish it
            if (holdsBranch(h2)) {
                leftOpen.add(h2);
                h2 = null;
            } else {
                h2.rollback();
            }
            break;
        case 7: // commit
            h2.commit();
            long commit = commits.incrementAndGet();
            data.startMessage(0);
            data.encodeLong(commit);
            data.encodeInt(NODE_ID);
            data.encodeLong(commit);
            return;
        case 8: // rollback
            h2.rollback();
            break;
        case 9: // prepare
            prepared(h2.prepareStatement(bridge(data.getString())), false);
            return;
        case 88: { // prepare with an auto generated keys flag
            int flag = data.getInt();
            prepared(h2.prepareStatement(bridge(data.getString()), flag), flag == Statement.RETURN_GENERATED_KEYS);
            return;
        }
        case 89: { // prepare with key column names
            String[] names = new String[data.getInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = data.getString();
            }
            prepared(h2.prepareStatement(bridge(data.getString()), names), true);
            return;
        }
        case 90: { // prepare with key column indexes
            int[] indexes = new int[data.getInt()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = data.getInt();
            }
            prepared(h2.prepareStatement(bridge(data.getString()), indexes), true);
            return;
        }
        case 11: // create statement
            data.startMessage(0);
            data.encodeInt(add(h2.createStatement()));
            return;
        case 12: // execute
            execute();
            return;
        case 13: { // execute prepared
            int handle = data.getInt();
            PreparedStatement statement = (PreparedStatement) statement(handle);
            if (calls.containsKey(handle)) {
                executeCall((CallableStatement) statement, calls.get(handle));
                return;
            }
            bind(statement);
            boolean isResultSet = statement.execute();
            data.startMessage(0);
            results(statement, isResultSet, generatingKeys.contains(handle));
            return;
        }
        case 14: // execute batch
            batch();
            return;
        case 15: { // fetch
            int handle = data.getInt();
            data.startMessage(0);
            rows(handle);
            return;
        }
        case 16: { // close result set
            ResultSet resultSet = resultSets.remove(data.getInt());
            if (resultSet != null) {
                resultSet.close();
            }
            break;
        }
        case 17: { // close statement
            int closed = data.getInt();
            generatingKeys.remove(closed);
            Statement statement = statements.remove(closed);
            if (statement != null) {
                statement.close();
            }
            break;
        }
        case 18: // database metadata
            metaData();
            return;
        case 48: // ping
            break;
        case 59:
            data.startMessage(0);
            data.encodeInt(h2.getAutoCommit() ? 1 : 0);
            return;
        case 60: // no reply (nor to 62)
            h2.setAutoCommit(data.getInt() != 0);
            return;
        case 61:
            data.startMessage(0);
            data.encodeInt(readOnly ? 1 : 0);
            return;
        case 62: // H2 takes read-only as a hint only, so the session keeps it
            readOnly = data.getInt() != 0;
            h2.setReadOnly(readOnly);
            return;
        case 63:
            data.startMessage(0);
            data.encodeInt(h2.getTransactionIsolation());
            return;
        case 64:
            h2.setTransactionIsolation(data.getInt());
            break;
        case 97: // set savepoint
            savepoints.put(++handles, h2.setSavepoint());
            data.startMessage(0);
            data.encodeInt(handles);
            return;
        case 98: // release savepoint
            h2.releaseSavepoint(savepoint(savepoints.remove(data.getInt())));
            break;
        case 99: // rollback to savepoint
            h2.rollback(savepoint(savepoints.get(data.getInt())));
            break;
        case 101:
            data.startMessage(0);
            data.encodeString(h2.getCatalog());
            return;
        case 102:
            data.startMessage(0);
            data.encodeString(h2.getSchema());
            return;
        case 6: // XA prepare
            prepareXa();
            break;
        case 103: // prepare a call
            prepareCall(data.getString());
            return;
        case 120: // a chunk of a stream
            chunk();
            return;
        case 125: // XA recovery
            recover(data.getString());
            return;
        default:
            throw new SQLFeatureNotSupportedException("Message " + message + " is not supported",
                    SQLState.FEATURE_NOT_YET_IMPLEMENTED.getState(), SQLState.FEATURE_NOT_YET_IMPLEMENTED.getCode());
        }
        data.startMessage(0);
    }

    private static Savepoint savepoint(Savepoint savepoint) throws SQLException {
        if (savepoint == null) {
            throw new SQLException("No such savepoint", "3B001");
        }
        return savepoint;
    }

    private void prepared(PreparedStatement statement, boolean keys) throws SQLException {
        int handle = add(statement);
        if (keys) {
            generatingKeys.add(handle);
        }
        data.startMessage(0);
        data.encodeInt(handle);
        data.encodeInt(statement.getParameterMetaData().getParameterCount());
    }

    private void execute() throws SQLException {
        Statement statement = statement(data.getInt());
        String sql = data.getString();
        int keyMode = data.getInt();
        boolean isResultSet;
        if (keyMode == 2) {
            int[] indexes = new int[data.getInt()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = data.getInt();
            }
            isResultSet = statement.execute(bridge(sql), indexes);
        } else if (keyMode == 3) {
            String[] names = new String[data.getInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = data.getString();
            }
            isResultSet = statement.execute(bridge(sql), names);
        } else {
            isResultSet = statement.execute(bridge(sql), keyMode == 1 ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        }
        if (DROP_SCHEMA.matcher(sql).lookingAt()) {
            useSchema();
        }
        data.startMessage(0);
        results(statement, isResultSet, keyMode != 0);
    }

    private void batch() throws SQLException {
        int handle = data.getInt();
        Statement statement = statement(handle);
        for (int n = data.getInt(); n > 0; n--) {
            if (statement instanceof PreparedStatement) {
                bind((PreparedStatement) statement);
                ((PreparedStatement) statement).addBatch();
            } else {
                statement.addBatch(bridge(data.getString()));
            }
        }
        int[] counts = statement.executeBatch();
        data.startMessage(0);
        data.encodeInt(counts.length);
        for (int count : counts) {
            data.encodeInt(count);
        }
        if (generatingKeys.contains(handle)) {
            resultSet(statement.getGeneratedKeys());
        } else {
            data.encodeInt(-1);
        }
    }

    /**
     * Binds the parameter values that follow in data; a date, time or timestamp parameter given
     * as text like 4-3-2011 is read as month-day-year.
     */
    private void bind(PreparedStatement statement) throws SQLException {
        int count = statement.getParameterMetaData().getParameterCount();
        for (int i = 1; i <= count; i++) {
            Object value = data.getObject();
            if (value instanceof Date) {
                statement.setDate(i, (Date) value, calendar);
            } else if (value instanceof Time) {
                statement.setTime(i, (Time) value, calendar);
            } else if (value instanceof Timestamp) {
                statement.setTimestamp(i, (Timestamp) value, calendar);
            } else {
                int type = statement.getParameterMetaData().getParameterType(i);
                Matcher date = DATE.matcher(String.valueOf(value));
                if (value instanceof String && (type == Types.DATE || type == Types.TIMESTAMP) && date.matches()) {
                    value = isoDate(date.group(1), date.group(2), date.group(3), date.group(4));
                }
                statement.setObject(i, value);
            }
        }
    }

    private void results(Statement statement, boolean isResultSet, boolean keys) throws SQLException {
        if (isResultSet) {
            resultSet(statement.getResultSet());
        } else {
            data.encodeInt(-1);
        }
        data.encodeInt(isResultSet ? -1 : statement.getUpdateCount());
        if (keys) {
            resultSet(statement.getGeneratedKeys());
        } else {
            data.encodeInt(-1);
        }
    }

    /**
     * The handle, the columns and the first rows of a result set.
     */
    private void resultSet(ResultSet resultSet) throws SQLException {
        resultSets.put(++handles, resultSet);
        data.encodeInt(handles);
        ResultSetMetaData metaData = resultSet.getMetaData();
        data.encodeInt(metaData.getColumnCount());
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            for (String text : new String[] { metaData.getCatalogName(i), metaData.getSchemaName(i), metaData.getTableName(i),
                    metaData.getColumnName(i), metaData.getColumnLabel(i), metaData.getColumnTypeName(i), metaData.getColumnClassName(i) }) {
                data.encodeString(text);
            }
            boolean[] flags = { metaData.isAutoIncrement(i), metaData.isCaseSensitive(i), metaData.isCurrency(i), metaData.isSigned(i),
                    metaData.isSearchable(i), metaData.isReadOnly(i), metaData.isWritable(i), metaData.isDefinitelyWritable(i) };
            int flagBits = 0;
            for (int bit = 0; bit < flags.length; bit++) {
                flagBits |= flags[bit] ? 1 << bit : 0;
            }
            for (int number : new int[] { metaData.getColumnType(i), metaData.getPrecision(i), metaData.getScale(i),
                    metaData.getColumnDisplaySize(i), metaData.isNullable(i), flagBits }) {
                data.encodeInt(number);
            }
        }
        rows(handles);
    }

    /**
     * Up to FETCH_ROWS rows, then whether they were the last (the result set is then closed).
     */
    private void rows(int handle) throws SQLException {
        ResultSet resultSet = resultSets.get(handle);
        if (resultSet == null) {
            throw new SQLException("No result set " + handle, "24000");
        }
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<Object> values = new ArrayList<>();
        int count = 0;
        boolean last = false;
        while (count < FETCH_ROWS && !last) {
            last = !resultSet.next();
            if (!last) {
                count++;
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    values.add(value(resultSet, i, metaData.getColumnType(i)));
                }
            }
        }
        data.encodeInt(count);
        for (Object value : values) {
            encode(value);
        }
        data.encodeInt(last ? 1 : 0);
        if (last) {
            resultSets.remove(handle).close();
        }
    }

    private Object value(ResultSet resultSet, int i, int type) throws SQLException {
        Object value;
        switch (type) {
        case Types.BOOLEAN:
        case Types.BIT:
            value = resultSet.getBoolean(i);
            break;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            value = resultSet.getInt(i);
            break;
        case Types.BIGINT:
            value = resultSet.getLong(i);
            break;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            value = resultSet.getDouble(i);
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            value = resultSet.getBigDecimal(i);
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            value = resultSet.getBytes(i);
            break;
        case Types.BLOB:
            value = lob(resultSet.getBytes(i), 2);
            break;
        case Types.CLOB:
            value = lob(resultSet.getString(i), 4);
            break;
        case Types.DATE:
            value = resultSet.getDate(i, calendar);
            break;
        case Types.TIME:
            value = resultSet.getTime(i, calendar);
            break;
        case Types.TIMESTAMP:
            value = resultSet.getTimestamp(i, calendar);
            break;
        default:
            value = resultSet.getString(i);
        }
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Calls the DatabaseMetaData method of that name and argument count. The engine has no
     * catalogs, so a catalog argument is ignored, and names are matched as the engine stores them
     * (upper case).
     */
    private void metaData() throws SQLException {
        String name = data.getString();
        int count = data.getInt();
        Method method = null;
        for (Method candidate : DatabaseMetaData.class.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == count) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new SQLFeatureNotSupportedException(name + " is not supported", SQLState.FEATURE_NOT_YET_IMPLEMENTED.getState());
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] arguments = new Object[count];
        for (int i = 0; i < count; i++) {
            Object argument = data.getObject();
            if (types[i].isArray() && argument != null) {
                Object array = Array.newInstance(types[i].getComponentType(), (Integer) argument);
                for (int j = 0; j < Array.getLength(array); j++) {
                    Array.set(array, j, data.getObject());
                }
                argument = array;
            }
            arguments[i] = argument instanceof String ? ((String) argument).toUpperCase() : argument;
        }
        if (count > 0 && types[0] == String.class) {
            arguments[0] = null;
        }
        Object result;
        try {
            result = method.invoke(h2.getMetaData(), arguments);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof SQLException) {
                throw (SQLException) exception.getCause();
            }
            throw new SQLException(exception.getCause());
        } catch (IllegalAccessException | IllegalArgumentException exception) {
            throw new SQLException(exception);
        }
        data.startMessage(0);
        if (result instanceof ResultSet) {
            resultSet((ResultSet) result);
        } else {
            data.encodeObject(result);
        }
    }

    /**
     * The call's parameters take the direction and name of the routine's columns in order, its
     * result first when the call starts with "? ="; one the routine does not describe is IN.
     */
    private void prepareCall(String sql) throws SQLException {
        CallableStatement call = h2.prepareCall(sql);
        int[] directions = new int[call.getParameterMetaData().getParameterCount()];
        String[] names = new String[directions.length];
        Arrays.fill(directions, DatabaseMetaData.procedureColumnIn);
        Matcher routine = CALL.matcher(sql);
        if (routine.lookingAt()) {
            if (routine.group(1) != null) {
                directions[0] = DatabaseMetaData.procedureColumnReturn;
            }
            try (ResultSet columns = h2.getMetaData().getProcedureColumns(null, null, routine.group(2).toUpperCase(), null)) {
                for (int i = 0; i < directions.length && columns.next();) {
                    if (routine.group(1) != null || columns.getInt("COLUMN_TYPE") != DatabaseMetaData.procedureColumnReturn) {
                        directions[i] = columns.getInt("COLUMN_TYPE");
                        names[i++] = columns.getString("COLUMN_NAME");
                    }
                }
            }
        }
        for (int i = 0; i < directions.length; i++) {
            if (directions[i] != DatabaseMetaData.procedureColumnIn) {
                call.registerOutParameter(i + 1, Types.OTHER);
            }
        }
        int handle = add(call);
        calls.put(handle, directions);
        data.startMessage(0);
        data.encodeInt(handle);
        data.encodeInt(directions.length);
        for (int i = 0; i < directions.length; i++) {
            data.encodeInt(directions[i]);
            data.encodeString(names[i]);
        }
    }

    /**
     * The value of each parameter (null for an IN one), then the results. H2 reads the OUT values
     * from the call's result, so a call with OUT values sends no result set.
     */
    private void executeCall(CallableStatement call, int[] directions) throws SQLException {
        bind(call);
        boolean isResultSet = call.execute();
        boolean out = false;
        data.startMessage(0);
        for (int i = 0; i < directions.length; i++) {
            boolean in = directions[i] == DatabaseMetaData.procedureColumnIn;
            data.encodeObject(in ? null : call.getObject(i + 1));
            out |= !in;
        }
        results(call, isResultSet && !out, false);
    }

    private record Lob(int handle, int streamType, int size) {
    }

    private static int size(Object content) {
        return content instanceof byte[] ? ((byte[]) content).length : ((String) content).length();
    }

    /**
     * A BLOB (stream type 2) or CLOB (4) longer than the session's lobChunkSize stays here and goes
     * as a stream, read by chunks (message 120); a shorter one goes as it is.
     */
    private Object lob(Object content, int streamType) {
        if (content == null || !lobChunking || size(content) <= lobChunkSize) {
            return content;
        }
        lobs.put(++handles, content);
        return new Lob(handles, streamType, size(content));
    }

    private void encode(Object value) {
        if (value instanceof Lob lob) {
            data.encodeStream(lob.handle(), lob.streamType(), lobChunkSize, lob.size());
        } else {
            data.encodeObject(value);
        }
    }

    /**
     * Chunk n of a stream: lobChunkSize bytes or characters from n * lobChunkSize on.
     */
    private void chunk() throws SQLException {
        data.getInt(); // the result set: the stream's handle alone finds the stream
        Object content = lobs.get(data.getInt());
        if (content == null) {
            throw new SQLException("No such stream", "HY000");
        }
        int start = (int) Math.min((long) data.getInt() * lobChunkSize, size(content));
        int end = Math.min(start + lobChunkSize, size(content));
        data.startMessage(0);
        if (content instanceof byte[]) {
            data.encodeBytes(Arrays.copyOfRange((byte[]) content, start, end));
        } else {
            data.encodeString(((String) content).substring(start, end));
        }
    }

    /**
     * A transaction in doubt: its XA id as message 6 sent it, and the H2 session that holds it
     * (H2 finishes it there; finished from another session it stays stuck in its own).
     */
    private record Prepared(int[] xid, Connection h2) {
    }

    private static boolean holdsBranch(Connection h2) {
        return inDoubt.values().stream().anyMatch(prepared -> prepared.h2() == h2);
    }

    /**
     * The session's transaction is prepared as XA_n and waits in doubt (H2 lists it in
     * INFORMATION_SCHEMA.IN_DOUBT) until message 125 finishes it; n is the id recovery gives.
     */
    private void prepareXa() throws SQLException {
        int[] xid = new int[data.getInt()];
        xid[0] = xid.length;
        for (int i = 1; i < xid.length; i++) {
            xid[i] = data.getInt();
        }
        long id = xaIds.incrementAndGet();
        try (Statement statement = h2.createStatement()) {
            statement.execute("prepare commit XA_" + id);
        }
        inDoubt.put(id, new Prepared(xid, h2));
    }

    /**
     * "get" lists this database's transactions in doubt with their XA ids; "commit" and
     * "rollback" finish the one with the id that follows.
     */
    private void recover(String action) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            if (action.equals("get")) {
                List<Long> ids = new ArrayList<>();
                try (ResultSet names = statement.executeQuery("select transaction_name from information_schema.in_doubt")) {
                    while (names.next()) {
                        if (names.getString(1).startsWith("XA_")) {
                            ids.add(Long.parseLong(names.getString(1).substring(3)));
                        }
                    }
                }
                data.startMessage(0);
                data.encodeInt(ids.size());
                for (long id : ids) {
                    data.encodeLong(id);
                    for (int value : inDoubt.get(id).xid()) {
                        data.encodeInt(value);
                    }
                }
            } else if (action.equals("commit") || action.equals("rollback")) {
                long id = data.getLong();
                Prepared prepared = inDoubt.get(id);
                if (prepared == null) {
                    throw new SQLException("No transaction in doubt has the id " + id, "HY000");
                }
                try (Statement finish = prepared.h2().createStatement()) {
                    finish.execute(action + " transaction XA_" + id);
                }
                inDoubt.remove(id);
                if (!holdsBranch(prepared.h2()) && leftOpen.remove(prepared.h2())) {
                    prepared.h2().close();
                }
                data.startMessage(0);
            } else {
                throw new SQLException("Unknown recovery action " + action, "HY000");
            }
        }
    }
}
