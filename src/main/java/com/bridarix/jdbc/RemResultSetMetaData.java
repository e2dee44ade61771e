/*
 * Reads every column description from an EncodedDataStream once, in the constructor, into two
 * tables with one row per column. Afterwards it answers each JDBC metadata call from those tables
 * without touching the stream again. Every accessor goes through string, integer or flag, and each
 * of these calls checkColumn first, so a bad 1-based index gives an SQLException before any array
 * access. The boolean properties share one int per column and are told apart by bit masks.
 * findColumn searches labels first, then names.
 */
package com.bridarix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a result set, as the server describes them: int column count, then per column
 * the strings catalog, schema, table, name, label, type name and class name, and the ints SQL
 * type, precision, scale, display size, nullability and flags (1 auto increment, 2 case
 * sensitive, 4 currency, 8 signed, 16 searchable, 32 read only, 64 writable, 128 definitely
 * writable).
 */
public class RemResultSetMetaData implements ResultSetMetaData {
    /**
     * Positions in each column's string row; they follow the order in which the constructor reads
     * the strings.
     */
    private static final int CATALOG = 0, SCHEMA = 1, TABLE = 2, NAME = 3, LABEL = 4, TYPE_NAME = 5, CLASS_NAME = 6;
    /**
     * Positions in each column's int row; they restart at 0 because they index the separate ints
     * table.
     */
    private static final int TYPE = 0, PRECISION = 1, SCALE = 2, DISPLAY_SIZE = 3, NULLABLE = 4, FLAGS = 5;

    private final String[][] strings;
    private final int[][] ints;

    RemResultSetMetaData(EncodedDataStream dataStream) throws SQLException {
        // A count of 0 gives empty tables, so getColumnCount returns 0 and every index fails
        // checkColumn.
        int columnCount = dataStream.getInt();
        strings = new String[columnCount][7];
        ints = new int[columnCount][6];
        for (int column = 0; column < columnCount; column++) {
            // For each column all seven strings are read before its six ints; if this order
            // differed from the stream's, every later value would land in the wrong field.
            for (int i = 0; i < 7; i++) {
                strings[column][i] = dataStream.getString();
            }
            for (int i = 0; i < 6; i++) {
                ints[column][i] = dataStream.getInt();
            }
        }
    }

    private String string(int column, int field) throws SQLException {
        checkColumn(column);
        // JDBC columns start at 1, so column 1 is row 0.
        return strings[column - 1][field];
    }

    private int integer(int column, int field) throws SQLException {
        checkColumn(column);
        return ints[column - 1][field];
    }

    private boolean flag(int column, int flag) throws SQLException {
        // A column whose flags are 40 (32 + 8) reads as read only and signed, while isWritable's
        // 64 bit is clear.
        return (integer(column, FLAGS) & flag) != 0;
    }

    void checkColumn(int column) throws SQLException {
        // strings.length is the column count; ints was built with the same length.
        if (column < 1 || column > strings.length) {
            throw new SQLException("Column index " + column + " is out of range 1.." + strings.length);
        }
    }

    /**
     * The index of the first column with this label (or else name), in any case.
     */
    int findColumn(String label) throws SQLException {
        // The label pass covers all columns before any name is tried, so with columns (name ID,
        // label KEY) and (name X, label id), findColumn("id") returns 2, not 1. A stored null
        // never matches, since equalsIgnoreCase returns false for it.
        for (int field : new int[] { LABEL, NAME }) {
            for (int column = 0; column < strings.length; column++) {
                if (label.equalsIgnoreCase(strings[column][field])) {
                    return column + 1;
                }
            }
        }
        throw new SQLException("No column " + label);
    }

    @Override
    public int getColumnCount() {
        return strings.length;
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return string(column, CATALOG);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return string(column, SCHEMA);
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return string(column, TABLE);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return string(column, NAME);
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return string(column, LABEL);
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return string(column, TYPE_NAME);
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return string(column, CLASS_NAME);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return integer(column, TYPE);
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return integer(column, PRECISION);
    }

    @Override
    public int getScale(int column) throws SQLException {
        return integer(column, SCALE);
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return integer(column, DISPLAY_SIZE);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // The server's nullability int is returned as read, without checking it against the
        // ResultSetMetaData constants.
        return integer(column, NULLABLE);
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return flag(column, 1);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return flag(column, 2);
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return flag(column, 4);
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return flag(column, 8);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return flag(column, 16);
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return flag(column, 32);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return flag(column, 64);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return flag(column, 128);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Only the types this object itself has count; there is no wrapped delegate to ask.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface.getName());
        }
        return iface.cast(this);
    }
}
