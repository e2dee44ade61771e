package com.bridarix.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * View of a source {@link ObjectTableModel} that shows only the columns given by model name, in
 * that order, and only the rows whose filter column equals the filter value (all rows when the
 * filter model name is null). Rows keep the source order. It follows the source, keeps the minimum
 * and maximum of each column over its rows, and fires a data change after each source change.
 */
public class FilterObjectTableModel extends AbstractTableModel implements
		ObjectTableModel, TableModelListener {
	private static final long serialVersionUID = 3373006924813573862L;

	/**
	 * Smallest and largest number seen. Both read 0 until a number arrives; null is ignored.
	 */
	public static class FilterStatistics {
		private Double minValue;
		private Double maxValue;

		public void updateMin(Number value) {
			if (value != null && (minValue == null || value.doubleValue() < minValue)) {
				minValue = value.doubleValue();
			}
		}

		public void updateMax(Number value) {
			if (value != null && (maxValue == null || value.doubleValue() > maxValue)) {
				maxValue = value.doubleValue();
			}
		}

		public Double getMinValue() {
			return minValue != null ? minValue : 0.0;
		}

		public Double getMaxValue() {
			return maxValue != null ? maxValue : 0.0;
		}
	}

	private final ObjectTableModel source;
	private final int[] columns;
	private final String filterModelName;
	private final Object filterModelValue;
	/**
	 * Source row index of each row shown here.
	 */
	private List<Integer> rows = new ArrayList<Integer>();
	/**
	 * Keyed by column name.
	 */
	private Map<String, FilterStatistics> statistics = new HashMap<String, FilterStatistics>();

	public FilterObjectTableModel(ObjectTableModel source, String[] modelNames,
			String filterModelName, Object filterModelValue) {
		this.source = source;
		this.filterModelName = filterModelName;
		this.filterModelValue = filterModelValue;
		columns = new int[modelNames.length];
		for (int i = 0; i < modelNames.length; i++) {
			columns[i] = source.nameToColumnIndex(source.modelNameToName(modelNames[i]));
		}
		rebuild();
		source.addTableModelListener(this);
	}

	private void rebuild() {
		int filterColumn = filterModelName != null ? source
				.nameToColumnIndex(source.modelNameToName(filterModelName)) : -1;
		List<Integer> newRows = new ArrayList<Integer>();
		Map<String, FilterStatistics> newStatistics = new HashMap<String, FilterStatistics>();
		for (int c = 0; c < columns.length; c++) {
			newStatistics.put(getColumnName(c), new FilterStatistics());
		}
		for (int r = 0; r < source.getRowCount(); r++) {
			if (filterModelName != null
					&& !NuoUtilities.equals(source.getValueAt(r, filterColumn), filterModelValue)) {
				continue;
			}
			newRows.add(r);
			for (int c = 0; c < columns.length; c++) {
				Object value = source.getValueAt(r, columns[c]);
				if (value instanceof Number) {
					FilterStatistics stat = newStatistics.get(getColumnName(c));
					stat.updateMin((Number) value);
					stat.updateMax((Number) value);
				}
			}
		}
		rows = newRows;
		statistics = newStatistics;
	}

	public void tableChanged(TableModelEvent event) {
		rebuild();
		fireTableDataChanged();
	}

	public Map<String, FilterStatistics> getStatistics() {
		return statistics;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return source.getColumnName(columns[columnIndex]);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return source.getColumnClass(columns[columnIndex]);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return source.getValueAt(rows.get(rowIndex), columns[columnIndex]);
	}

	public Object getObject(int row) {
		return source.getObject(rows.get(row));
	}

	/**
	 * Rows come from the source only.
	 */
	public void insertObject(Object obj, int row) {
		throw new UnsupportedOperationException("add rows to the source model");
	}

	public void addObject(Object obj) {
		throw new UnsupportedOperationException("add rows to the source model");
	}

	public Object getColumnUserObject(int columnIndex) {
		return source.getColumnUserObject(columns[columnIndex]);
	}

	public String modelNameToName(String modelName) {
		return source.modelNameToName(modelName);
	}

	public String nameToModelName(String name) {
		return source.nameToModelName(name);
	}

	public DefaultObjectTableModel.ObjectMapMethod getMapMethod() {
		return source.getMapMethod();
	}

	public int nameToColumnIndex(String name) {
		for (int c = 0; c < columns.length; c++) {
			if (getColumnName(c).equals(name)) {
				return c;
			}
		}
		return -1;
	}
}
