/*
 * The constructor does all the reading: it takes the labels from the metadata, then fetches rows
 * as strings while widening each column to fit. After that the result set is no longer used, and
 * displayHeader and display only format the stored strings, header first, then body.
 */
package com.bridarix.util;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a result set as a text table, each column as wide as its widest value or label. The rows
 * are read when it is made, at most maxRows of them (0: all).
 */
public class DisplayResultSet {
    private final String[] labels;
    private final int[] widths;
    private final List<String[]> rows = new ArrayList<>();

    public DisplayResultSet(ResultSet resultSet, int maxRows) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        labels = new String[metaData.getColumnCount()];
        widths = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // JDBC columns count from 1, so array slot i holds column i + 1.
            labels[i] = metaData.getColumnLabel(i + 1);
            widths[i] = labels[i].length();
        }
        // The limit is tested before next(), so with maxRows 2 the cursor is not advanced past the
        // second row.
        while ((maxRows == 0 || rows.size() < maxRows) && resultSet.next()) {
            String[] row = new String[labels.length];
            for (int i = 0; i < row.length; i++) {
                // SQL NULL becomes the text "null" through String.valueOf.
                row[i] = String.valueOf(resultSet.getString(i + 1));
                widths[i] = Math.max(widths[i], row[i].length());
            }
            rows.add(row);
        }
    }

    public void displayHeader(PrintStream out) {
        print(out, labels);
        StringBuilder line = new StringBuilder();
        for (int width : widths) {
            // The "-+-" joints line up under the " | " separators in print: widths 3 and 5 give
            // "---", "-+-", "-----".
            line.append(line.length() == 0 ? "" : "-+-").append("-".repeat(width));
        }
        out.println(line);
    }

    public void display(PrintStream out) {
        for (String[] row : rows) {
            print(out, row);
        }
    }

    private void print(PrintStream out, String[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // A width of at least 1 keeps the format width valid when a label and all its values
            // are empty; stripTrailing then drops the last column's padding.
            line.append(i == 0 ? "" : " | ").append(String.format("%-" + Math.max(widths[i], 1) + "s", values[i]));
        }
        out.println(line.toString().stripTrailing());
    }
}
