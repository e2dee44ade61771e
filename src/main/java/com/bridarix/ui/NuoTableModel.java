package com.bridarix.ui;

import javax.swing.table.TableModel;

/**
 * Extends the TableModel interface with additional features.
 */
public interface NuoTableModel extends TableModel {
	/**
	 * Returns whatever row struct represents information about a row.
	 */
	public Object getRowAt(int rowIndex);

}
