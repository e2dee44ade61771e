package com.bridarix.ui;

import com.bridarix.ui.JTimeSeriesSettingsDialog.SeriesInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * {@link javax.swing.table.TableModel} for use with the Time Series Table selectors in that it keeps track of all the modelNames that
 * are associated with the Time Series. This model provides a way of getting data associated with each object tracked
 * in the chart and allows customizing exactly what objects are being charted.
 * @see ObjectTableModel
 */
public class SeriesInfoTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 5721750600848866029L;
    private List<SeriesInfo> data = new ArrayList<>();
    private String[] headers;
    private String[] mapKeys;
    /**
     * Create a new time series model, with the headers and maps specified.
     * @param headers Names of the column headers.
     * @param mapKeys Keys selecting which {@link SeriesInfo} field each column shows.
     */
    public SeriesInfoTableModel(String[] headers,
                                String[] mapKeys) {
        // headers and mapKeys are parallel: column i shows headers[i] and reads the field named by
        // mapKeys[i]. The column count comes from headers alone.
        this.headers = headers;
        this.mapKeys = mapKeys;
    }
    @Override
    public int getRowCount() {
        return data.size();
    }
    @Override
    public int getColumnCount() {
        return headers.length;
    }
    @Override
    public Object getValueAt(int rowIndex,
                             int columnIndex) {
        SeriesInfo rowObj = data.get(rowIndex);
        String key = columnIndexToColumnKey(columnIndex);
        // The recognized keys are name, modelName, clazz, scaleGroup and color. Any other key
        // yields null.
        if (key.equals("name")) {
            return rowObj.name;
        } else if (key.equals("modelName")) {
            return rowObj.modelName;
        } else if (key.equals("clazz")) {
            return rowObj.clazz;
        } else if (key.equals("scaleGroup")) {
            return rowObj.scaleGroup;
        } else if (key.equals("color")) {
            return rowObj.color;
        }
        return null;
    }
    @Override
    public String getColumnName(int columnIndex) {
        return headers[columnIndex];
    }
    /**
     * Add a row to the model, notifying any attached views.
     * @param rowItem Row data being associated with the table.
     */
    public void addRow(SeriesInfo rowItem) {
        data.add(rowItem);
        // The new row is always last, so the insert event covers just that index.
        int row = data.size() - 1;
        fireTableRowsInserted(row,
                              row);
    }
    /**
     * Add a list of rows to the model, notifying any attached views.
     * @param rows Rows of data being associated with the table.
     */
    public void addRows(List<SeriesInfo> rows) {
        // Each row fires its own insert event, one per row in list order.
        for (int i = 0; i < rows.size(); i++) {
            addRow(rows.get(i));
        }
    }
    /**
     * Convert the column index to the key for the object map.
     * @param columnIndex Index to convert.
     * @return Key for the column associated with the table.
     */
    private String columnIndexToColumnKey(int columnIndex) {
        return mapKeys[columnIndex];
    }
    /**
     * Convert the column key into a column index.
     * @param columnKey Key of the column.
     * @return Index associated with the column.
     */
    private int columnKeyToColumnIndex(String columnKey) {
        // Returns the first matching column, or -1 when no key matches.
        for (int i = 0; i < mapKeys.length; i++) {
            if (mapKeys[i].equals(columnKey)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Return a map holding a single key-value pair.
     * @param key Modelname of the column being searched for a value.
     * @param value Value being searched for in the column.
     * @return A {@link Map} containing only <code>key</code> mapped to <code>value</code>.
     */
    public static Map<String, Object> createRowMap(String key,
                                                   Object value) {
        // Each call returns a fresh, mutable HashMap.
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
    /**
     * Determine whether a key-value pair exists in the data model.
     * @param key Key of the column being searched.
     * @param value Value being searched for in the column.
     * @return Whether any row holds <code>value</code> in the column of <code>key</code>.
     */
    public boolean contains(String key,
                            Object value) {
        int columnIndex = columnKeyToColumnIndex(key);
        // A key that names no column matches no row.
        for (int rowIndex = 0; columnIndex >= 0 && rowIndex < getRowCount(); rowIndex++) {
            Object rowValue = getValueAt(rowIndex,
                                         columnIndex);
            // The comparison handles nulls, so a null value matches a null cell.
            if (NuoUtilities.equals(rowValue,
                                    value)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Drop a row at the specified row-number from the table.
     * @param rowIndex Row number to remove from the model.
     * @return The removed row, or null if the index is out of range.
     */
    public SeriesInfo removeRowAt(int rowIndex) {
        // Out-of-range indexes leave the model and its listeners untouched.
        if (rowIndex < 0 ||
                rowIndex >= getRowCount()) {
            return null;
        }
        SeriesInfo rowItem = data.remove(rowIndex);
        fireTableRowsDeleted(rowIndex,
                             rowIndex);
        return rowItem;
    }
    /**
     * Moves the given row up by one. This method will notify attached data models and thus cause updates to JTable views.
     * @param rowIndex Index of the row being moved up by one, the row will fail to move if the row index is already the first row.
     * @return Whether the row was moved up or not.
     */
    public boolean moveUp(int rowIndex) {
        if (rowIndex <= 0) {
            return false;
        }
        // The row is deleted and then inserted, each step with its own event, so listeners see
        // indexes that match the list at every step. Moving row 3 up removes it at 3 and inserts
        // it at 2.
        SeriesInfo rowItem = data.remove(rowIndex);
        fireTableRowsDeleted(rowIndex,
                             rowIndex);
        data.add(rowIndex - 1,
                 rowItem);
        fireTableRowsInserted(rowIndex - 1,
                              rowIndex - 1);
        return true;
    }
    /**
     * Moves the given row down by one. This method will notify attached data models and thus cause updates to JTable views.
     * @param rowIndex Index of the row being moved down by one, the row will fail to move if the row index is already the last row.
     * @return Whether the row was moved down or not.
     */
    public boolean moveDown(int rowIndex) {
        // The last row, or no row (-1), cannot move down: with 5 rows, index 4 returns false.
        if (rowIndex < 0 || rowIndex >= getRowCount() - 1) {
            return false;
        }
        SeriesInfo rowItem = data.remove(rowIndex);
        fireTableRowsDeleted(rowIndex,
                             rowIndex);
        // After the removal at rowIndex, the former next row sits at rowIndex, so inserting at
        // rowIndex + 1 places the row after it. For example, [A, B, C] moved down at index 0
        // becomes [B, A, C].
        data.add(rowIndex + 1,
                 rowItem);
        fireTableRowsInserted(rowIndex + 1,
                              rowIndex + 1);
        return true;
    }
    /**
     * Strip a given key's value from the rows and return a list of the values found in the rows
     * associated with the <code>key</code>.
     * @param key Name of the key to use to get a value from the table rows.
     * @return A list of the values associated with <code>key</code> across all rows.
     */
    public Collection<Object> stripValue(String key) {
        int columnIndex = columnKeyToColumnIndex(key);
        List<Object> list = new ArrayList<>();
        // The result holds one entry per row in row order, nulls included.
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            list.add(getValueAt(rowIndex,
                                columnIndex));
        }
        return list;
    }
    /**
     * Access to the raw data structure used to enable quick inserting, removing and updating of values associated with the table model.
     * This access is unmodifiable to ensure consistency with the table model that depends on it.
     * @return Unmodifiable list used to represent the table model. Use methods on the <code>SeriesInfoTableModel</code>
     * for the table model to ensure consistency with the data structure.
     */
    public List<SeriesInfo> getUnmodifiableList() {
        // This is a read-only view, not a copy, so later changes made through this model show
        // through it.
        return Collections.unmodifiableList(data);
    }
}
