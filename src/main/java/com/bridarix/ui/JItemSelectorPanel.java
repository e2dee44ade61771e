/*
 * A two-list chooser: rows the caller has not yet picked sit in a sorted "Available" table on the
 * left, picked rows sit in an ordered "Selected" table on the right, and the buttons between them
 * move rows across or reorder the right side. Both tables report selection changes to this panel,
 * which re-enables the buttons through updateButtonState, while button presses route through
 * actionPerformed by action command. getModel hands back the right-hand rows in their current
 * order.
 */
package com.bridarix.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

public class JItemSelectorPanel extends JPanel implements ActionListener, ListSelectionListener {
    private static final long serialVersionUID = -7933750212625644424L;
    JButton addButton;
    JButton removeButton;
    JButton moveUpButton;
    JButton moveDownButton;
    /**
     * Right-hand table; it has no row sorter, so its view rows equal its model rows and the move
     * buttons work on model indices directly.
     */
    JNuoTable selectedList;
    /**
     * Left-hand table; it has a row sorter, so its view indices must be converted before touching
     * the model.
     */
    JNuoTable unselectedList;

    /**
     * These action commands tie each button to its branch in actionPerformed.
     */
    private final static String SELECT_OBJECT = "SELECT_OBJECT";
    private final static String DESELECT_OBJECT = "DESELECT_OBJECT";
    private final static String MOVE_UP = "MOVE_UP";
    private final static String MOVE_DOWN = "MOVE_DOWN";

    public JItemSelectorPanel(List<Map<String, Object>> all, List<Map<String, Object>> selected, String primaryKey,
            String displayKey) {
        setOpaque(false);
        setLayout(new GridBagLayout());

        JPanel centerButtons = NuoUtilities.createButtonPanel(SwingConstants.VERTICAL, new AbstractButton[] {
                addButton = createButton(null, ">", "Move right to Selected", SELECT_OBJECT),
                removeButton = createButton(null, "<", "Move left to Available", DESELECT_OBJECT), null,
                moveUpButton = createButton(null, "Move Up", "Move up Selected", MOVE_UP),
                moveDownButton = createButton(null, "Move Down", "Move down Selected", MOVE_DOWN) });

        // one model for the available rows, one for the selected rows
        MapTableModel unselectedModel = new MapTableModel(new String[] { "Available" }, new String[] { displayKey });
        MapTableModel selectedModel = new MapTableModel(new String[] { "Selected" }, new String[] { displayKey });
        // The selected rows keep the order the caller passed.
        selectedModel.addRows(selected);

        // every row that isn't already selected is available
        for (Map<String, Object> row : all) {
            // Rows are matched by the primary key's value, not by identity, so a row of all whose
            // key is already selected is left out even if it is a different map.
            if (!selectedModel.contains(primaryKey, row.get(primaryKey))) {
                unselectedModel.addRow(row);
            }
        }
        TableRowSorter<MapTableModel> rowSorter = new TableRowSorter<MapTableModel>(unselectedModel);
        // Re-sorting on updates keeps a row sent back from Selected in its alphabetical place
        // instead of at the end.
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

        // Listeners are already attached, so preselecting the first row of each table fires
        // valueChanged and enables the matching buttons.
        if (selectedList.getRowCount() > 0)
            selectedList.getSelectionModel().addSelectionInterval(0, 0);
        if (unselectedList.getRowCount() > 0)
            unselectedList.getSelectionModel().addSelectionInterval(0, 0);

        add(new JScrollPane(unselectedList), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(centerButtons, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(new JScrollPane(selectedList), new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Buttons are created disabled, and no selection event fires for an empty table, so the
        // state is set here explicitly once.
        updateButtonState();
    }

    /**
     * Enables each button only when its action has a row to act on. Example: with 3 selected rows
     * and row 0 picked, Move Up is off (row is first) and Move Down is on (0 differs from 2).
     */
    public void updateButtonState() {
        int rows = selectedList.getRowCount();
        int selRows[] = selectedList.getSelectedRows();
        int unselRows[] = unselectedList.getSelectedRows();
        addButton.setEnabled(unselRows.length > 0);
        removeButton.setEnabled(selRows.length > 0);
        moveUpButton.setEnabled(rows > 1 && selRows.length > 0 && selRows[0] != 0);
        moveDownButton.setEnabled(rows > 1 && selRows.length > 0 && selRows[0] != rows - 1);
    }

    JButton createButton(Icon icon, String text, String tooltip, String actionCommand) {
        return createButton(icon, text, tooltip, actionCommand, false);
    }

    JButton createButton(Icon icon, String text, String tooltip, String actionCommand, boolean enabled) {
        JButton button = new JButton(text, icon);
        button.setToolTipText(tooltip);
        button.setEnabled(enabled);
        button.setActionCommand(actionCommand);
        button.addActionListener(this);
        return button;
    }

    /**
     * The list reflects the right table's display order, since that table is never sorted.
     */
    public List<Map<String, Object>> getModel() {
        MapTableModel model = (MapTableModel) selectedList.getModel();
        return model.getUnmodifiableList();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        if (cmd.equals(SELECT_OBJECT)) {
            int row = unselectedList.getSelectedRow();
            // The selected row is a view index in the sorted table and must become a model index
            // before removal.
            int modelRow = unselectedList.getRowSorter().convertRowIndexToModel(row);
            MapTableModel selectedModel = (MapTableModel) selectedList.getModel();
            MapTableModel unselectedModel = (MapTableModel) unselectedList.getModel();
            selectedModel.addRow(unselectedModel.removeRowAt(modelRow));

            // Keeps a row selected at the same position so repeated clicks keep moving rows; when
            // the removed row was the last one, the row above it is selected instead.
            if (row < unselectedList.getRowCount())
                unselectedList.getSelectionModel().addSelectionInterval(row, row);
            else
                unselectedList.getSelectionModel().addSelectionInterval(row - 1, row - 1);
        } else if (cmd.equals(DESELECT_OBJECT)) {
            int row = selectedList.getSelectedRow();
            MapTableModel selectedModel = (MapTableModel) selectedList.getModel();
            MapTableModel unselectedModel = (MapTableModel) unselectedList.getModel();
            // No conversion is needed here; the left sorter places the returned row in sort order.
            unselectedModel.addRow(selectedModel.removeRowAt(row));

            if (row < selectedList.getRowCount())
                selectedList.getSelectionModel().addSelectionInterval(row, row);
            else
                selectedList.getSelectionModel().addSelectionInterval(row - 1, row - 1);
        } else if (cmd.equals(MOVE_UP)) {
            int row = selectedList.getSelectedRow();
            // The selection only follows the row when the model reports that the move happened.
            if (((MapTableModel) selectedList.getModel()).moveUp(row))
                selectedList.getSelectionModel().setSelectionInterval(row - 1, row - 1);
        } else if (cmd.equals(MOVE_DOWN)) {
            int row = selectedList.getSelectedRow();
            if (((MapTableModel) selectedList.getModel()).moveDown(row))
                selectedList.getSelectionModel().setSelectionInterval(row + 1, row + 1);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Intermediate events during a drag are skipped so buttons update once per finished
        // selection.
        if (event.getValueIsAdjusting())
            return;

        updateButtonState();
    }
}
