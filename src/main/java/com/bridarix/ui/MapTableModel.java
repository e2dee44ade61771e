/*
 * Serves rows stored as maps to a Swing table: column i takes its name from headers[i] and its
 * cell values from each row map under mapKeys[i]. The column count comes from headers alone. Each
 * change to the row list fires the matching AbstractTableModel event so listening tables refresh.
 */
package com.bridarix.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class MapTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 5721750600848866029L;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private String[] headers;
	private String[] mapKeys;

	public MapTableModel(
			String[] headers, 
			String[] mapKeys) {
		super();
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
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row map that lacks the column's key gives null for that cell.
		return data.get(rowIndex).get(
				columnIndexToColumnKey(columnIndex));
	}

	@Override
	public String getColumnName(int columnIndex) {
		return headers[columnIndex];
	}

	public void addRow(Map<String, Object> rowMap) {
		data.add(rowMap);
		// New rows are always appended, so the added row's index is the last one.
		int row = data.size() - 1;
		fireTableRowsInserted(row, row);
	}

	public void addRows(List<Map<String, Object>> rows) {
		for (int i = 0; i < rows.size(); i++) {
			// Each row fires its own insert event instead of one event for the whole range.
			addRow(rows.get(i));
		}
	}

	private String columnIndexToColumnKey(int columnIndex) {
		return mapKeys[columnIndex];
	}

	public static Map<String, Object> createRowMap(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	public boolean contains(String key, Object value) {
		for (Map<String, Object> rowItem : data) {
			// A null search value only matches rows that actually hold the key, not rows that lack
			// it.
			if (!rowItem.containsKey(key)) {
				continue;
			}
			Object rowValue = rowItem.get(key);
			if (NuoUtilities.equals(rowValue, value)) {
				return true;
			}
		}
		return false;
	}

	public Map<String, Object> removeRowAt(int rowIndex) {
		// An index outside the rows gives null, with no event fired.
		if (rowIndex < 0 || rowIndex >= getRowCount()) {
			return null;
		} else {
			Map<String, Object> rowItem = data.remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
			return rowItem;
		}
	}

	public boolean moveUp(int rowIndex) {
		// Row 0 has nothing above it and returns false.
		if (rowIndex <= 0) {
			return false;
		} else {
			// For example, moving row 2 up removes it and reinserts it at 1, so listeners see a
			// delete then an insert.
			Map<String, Object> rowItem = data.remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
			data.add(rowIndex - 1, rowItem);
			fireTableRowsInserted(rowIndex - 1, rowIndex - 1);
			return true;
		}
	}

	public boolean moveDown(int rowIndex) {
		// The last row, or no row (-1), cannot move down and returns false.
		if (rowIndex < 0 || rowIndex >= getRowCount() - 1) {
			return false;
		} else {
			Map<String, Object> rowItem = data.remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
			data.add(rowIndex + 1, rowItem);
			fireTableRowsInserted(rowIndex + 1, rowIndex + 1);
			return true;
		}
	}

	public Collection<Object> stripValue(String key) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> rowItem : data) {
			// Rows without the key add null, so the result always has one entry per row.
			Object value = rowItem.get(key);
			list.add(value);
		}
		return list;
	}

	public List<Map<String, Object>> getUnmodifiableList() {
		return Collections.unmodifiableList(data);
	}

}
