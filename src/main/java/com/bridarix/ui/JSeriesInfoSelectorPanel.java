/*
 * Two-table picker that moves series entries between an "Available" table and an ordered
 * "Selected" table. The constructor fills the selected model from the given subset. It fills the
 * available model from each entry in the full list whose modelName is not already selected, then
 * sorts only the available view. Both tables' selection models and all four buttons report back to
 * this panel: button clicks run actionPerformed, which moves rows between the two
 * SeriesInfoTableModels or reorders the selected one. Every settled selection change re-runs
 * updateButtonState, and getModel hands back the selected rows in their current order.
 */
package com.bridarix.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

public class JSeriesInfoSelectorPanel extends JPanel implements
		ActionListener, ListSelectionListener {
	private static final long serialVersionUID = -7933750212625644424L;

	/**
	 * Kept as fields so updateButtonState can enable and disable them from the current selection.
	 */
	JButton addButton;
	JButton removeButton;
	JButton moveUpButton;
	JButton moveDownButton;
	JNuoTable selectedList;
	JNuoTable unselectedList;

	/**
	 * Action commands set on the buttons in createButton and matched one by one in
	 * actionPerformed.
	 */
	private static final String SELECT_OBJECT = "SELECT_OBJECT";
	private static final String DESELECT_OBJECT = "DESELECT_OBJECT";
	private static final String MOVE_UP = "MOVE_UP";
	private static final String MOVE_DOWN = "MOVE_DOWN";

	/**
	 * Constructor initializes and displays dual selector panel
	 * 
	 * @param all
	 *            All objects to be displayed in left list box
	 * @param selected
	 *            Selected subset of objects to be displayed in right list box
	 */
	public JSeriesInfoSelectorPanel(List<JTimeSeriesSettingsDialog.SeriesInfo> all,
			List<JTimeSeriesSettingsDialog.SeriesInfo> selected) {
		super();
		setOpaque(false);
		setLayout(new GridBagLayout());

		// primaryKey is the column key used below to detect entries already selected, matched
		// against SeriesInfo.modelName; both models get the same pair of keys.
		String primaryKey = "modelName";
		String displayKey = "name";

		// Every button is created disabled by createButton; updateButtonState at the end of the
		// constructor sets their real state.
		JPanel centerButtons = NuoUtilities
				.createButtonPanel(
						SwingConstants.VERTICAL,
						new AbstractButton[] {
								addButton = createButton(null, ">",
										"Move right to Selected", SELECT_OBJECT),
								removeButton = createButton(null, "<",
										"Move left to Available",
										DESELECT_OBJECT),
								null,
								moveUpButton = createButton(null, "Move Up",
										"Move up Selected", MOVE_UP),
								moveDownButton = createButton(null, "Move Down",
										"Move down Selected", MOVE_DOWN)

						});

		SeriesInfoTableModel unselectedModel = new SeriesInfoTableModel(
				new String[] { "Available" }, new String[] { displayKey,
						primaryKey });
		SeriesInfoTableModel selectedModel = new SeriesInfoTableModel(
				new String[] { "Selected" }, new String[] { displayKey,
						primaryKey });

		// Loads the list boxes; series already selected are left out of the
		// available list.

		selectedModel.addRows(selected);
		// An entry whose modelName already appears in the selected model is skipped, so it never
		// shows in both tables; a selected entry missing from the full list still stays in
		// Selected.
		for (JTimeSeriesSettingsDialog.SeriesInfo row : all) {
			if (!selectedModel.contains(primaryKey, row.modelName)) {
				unselectedModel.addRow(row);
			}
		}

		// Only the available table is sorted; the selected table keeps insertion order, which is
		// the order the move buttons change and getModel returns.
		TableRowSorter<SeriesInfoTableModel> rowSorter = new TableRowSorter<SeriesInfoTableModel>(
				unselectedModel);
		// Re-sorts on model updates, so a row returned by the "<" button lands in its sorted place
		// instead of at the bottom.
		rowSorter.setSortsOnUpdates(true);
		rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));

		unselectedList = new JNuoTable(unselectedModel);
		unselectedList.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		unselectedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		unselectedList.setRowSorter(rowSorter);

		unselectedList.getSelectionModel().addListSelectionListener(this);
		selectedList = new JNuoTable(selectedModel);
		selectedList.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		selectedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectedList.getSelectionModel().addListSelectionListener(this);

		// Highlight the first row in each table for convenience.
		if (selectedList.getRowCount() > 0) {
			// The listener is already attached, so this selection event also runs
			// updateButtonState.
			selectedList.getSelectionModel().addSelectionInterval(0, 0);
		}

		if (unselectedList.getRowCount() > 0) {
			unselectedList.getSelectionModel().addSelectionInterval(0, 0);
		}

		add(
				new JScrollPane(unselectedList),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));
		add(centerButtons, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		add(new JScrollPane(selectedList), new GridBagConstraints(2, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		// Needed when both tables start empty: no selection event fires then, and the buttons
		// would otherwise keep the state createButton gave them.
		updateButtonState();
	}

	/**
	 * Works on view row indices of the selected table; with 3 rows and row 0 selected, Move Up is
	 * disabled and Move Down enabled; with row 2 selected it is the reverse.
	 */
	public void updateButtonState() {
		int rows = selectedList.getRowCount();
		int[] selRows = selectedList.getSelectedRows();
		int[] unselRows = unselectedList.getSelectedRows();

		addButton.setEnabled(unselRows.length > 0);
		removeButton.setEnabled(selRows.length > 0);
		moveUpButton.setEnabled(rows > 1 && selRows.length > 0
				&& selRows[0] != 0);
		moveDownButton.setEnabled(rows > 1 && selRows.length > 0
				&& selRows[0] != rows - 1);
	}

	/**
	 * Shorthand that creates the button disabled.
	 */
	JButton createButton(Icon icon, String text, String tooltip,
			String actionCommand) {
		return createButton(icon, text, tooltip, actionCommand, false);
	}

	JButton createButton(Icon icon, String text, String tooltip,
			String actionCommand, boolean enabled) {
		JButton button = new JButton(text, icon);

		button.setToolTipText(tooltip);
		button.setEnabled(enabled);
		button.setActionCommand(actionCommand);
		button.addActionListener(this);

		return button;
	}

	/**
	 * The returned list comes from the selected table's model, so its order is the order shown
	 * after any moves.
	 */
	public List<JTimeSeriesSettingsDialog.SeriesInfo> getModel() {
		SeriesInfoTableModel model = (SeriesInfoTableModel) selectedList
				.getModel();
		return model.getUnmodifiableList();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();

		if (cmd.equals(SELECT_OBJECT)) {

			// row is a view index in the sorted table, so it is converted to a model index before
			// removal.
			int row = unselectedList.getSelectedRow();
			int modelRow = unselectedList.getRowSorter().convertRowIndexToModel(row);
			SeriesInfoTableModel selectedModel = (SeriesInfoTableModel) selectedList
					.getModel();
			SeriesInfoTableModel unselectedModel = (SeriesInfoTableModel) unselectedList
					.getModel();
			selectedModel.addRow(unselectedModel.removeRowAt(modelRow));
			// Keeps a selection at the same view position, which now holds the next row; if the
			// last row was moved, e.g. view row 3 of 4, row 3 is no longer below the new count 3,
			// so row 2 is selected.
			if (row < unselectedList.getRowCount()) {
				unselectedList.getSelectionModel().addSelectionInterval(row,
						row);
			} else {
				unselectedList.getSelectionModel().addSelectionInterval(row - 1,
						row - 1);
			}

		} else if (cmd.equals(DESELECT_OBJECT)) {
			// The selected table has no sorter, so its view index is used directly as the model
			// index.
			int row = selectedList.getSelectedRow();
			SeriesInfoTableModel selectedModel = (SeriesInfoTableModel) selectedList
					.getModel();
			SeriesInfoTableModel unselectedModel = (SeriesInfoTableModel) unselectedList
					.getModel();
			unselectedModel.addRow(selectedModel.removeRowAt(row));
			if (row < selectedList.getRowCount()) {
				selectedList.getSelectionModel().addSelectionInterval(row, row);
			} else {
				selectedList.getSelectionModel().addSelectionInterval(row - 1, row - 1);
			}

		} else if (cmd.equals(MOVE_UP)) {

			int row = selectedList.getSelectedRow();
			// Selection follows the moved row only when moveUp reports that it moved.
			if (((SeriesInfoTableModel) selectedList.getModel()).moveUp(row)) {
				selectedList.getSelectionModel().setSelectionInterval(row - 1,
						row - 1);
			}

		} else if (cmd.equals(MOVE_DOWN)) {
			int row = selectedList.getSelectedRow();
			if (((SeriesInfoTableModel) selectedList.getModel()).moveDown(row)) {
				selectedList.getSelectionModel().setSelectionInterval(row + 1,
						row + 1);
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Skips events sent while the user is still dragging a selection; the final event updates
		// the buttons once.
		if (event.getValueIsAdjusting()) {
			return;
		}
		updateButtonState();

	}
}
