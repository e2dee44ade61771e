/*
 * Tests two selector panels on the Swing event thread by clicking their add, remove and move
 * buttons and reading the first column of the unselected and selected tables. Each panel is built
 * from all values and the ones already selected. getModel returns the selected values in their
 * shown order. JItemSelectorPanel lists the unselected items sorted by their name field, which the
 * string keys given at construction name.
 */
package com.bridarix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SelectorPanelsTest {
    /**
     * Values of column 0 from top to bottom.
     */
    private static List<Object> column(JTable table) {
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            values.add(table.getValueAt(row, 0));
        }
        return values;
    }

    private static Map<String, Object> item(int id, String name) {
        // An item is a map with an id and a name.
        return Map.of("id", id, "name", name);
    }

    @Test
    void itemsMoveBetweenListsAndReorder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JItemSelectorPanel panel = new JItemSelectorPanel(
                    List.of(item(1, "beta"), item(2, "alpha"), item(3, "gamma")),
                    List.of(item(3, "gamma")), "id", "name");
            // gamma starts selected; the other two are sorted by name, so alpha comes before beta.
            assertEquals(List.of("alpha", "beta"), column(panel.unselectedList));

            // Add moves alpha, the top unselected row, to the end of the selected list.
            panel.addButton.doClick(0);
            assertEquals(List.of("beta"), column(panel.unselectedList));
            assertEquals(List.of("gamma", "alpha"), column(panel.selectedList));

            // gamma goes from the top to the bottom, so move down is then disabled.
            panel.moveDownButton.doClick(0);
            assertEquals(List.of("alpha", "gamma"), column(panel.selectedList));
            assertFalse(panel.moveDownButton.isEnabled());

            // Remove sends gamma back, and the unselected list stays sorted by name.
            panel.removeButton.doClick(0);
            assertEquals(List.of("beta", "gamma"), column(panel.unselectedList));
            assertEquals(List.of(item(2, "alpha")), panel.getModel());
        });
    }

    @Test
    void seriesMoveBetweenListsAndReorder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTimeSeriesSettingsDialog.SeriesInfo cpu = new JTimeSeriesSettingsDialog.SeriesInfo("CPU", "cpu", Double.class, Color.red, 0);
            JTimeSeriesSettingsDialog.SeriesInfo mem = new JTimeSeriesSettingsDialog.SeriesInfo("Memory", "mem", Double.class, Color.red, 0);
            JTimeSeriesSettingsDialog.SeriesInfo io = new JTimeSeriesSettingsDialog.SeriesInfo("IO", "io", Double.class, Color.red, 0);
            JSeriesInfoSelectorPanel panel = new JSeriesInfoSelectorPanel(List.of(cpu, mem, io), List.of(mem));
            // mem starts selected, leaving CPU and IO.
            assertEquals(List.of("CPU", "IO"), column(panel.unselectedList));

            // Add moves CPU, the top row, after mem; selecting row 1 and moving it up then puts
            // CPU first.
            panel.addButton.doClick(0);
            panel.selectedList.getSelectionModel().setSelectionInterval(1, 1);
            panel.moveUpButton.doClick(0);
            assertEquals(List.of(cpu, mem), panel.getModel());

            // Remove sends CPU back, ahead of IO.
            panel.removeButton.doClick(0);
            assertEquals(List.of(mem), panel.getModel());
            assertEquals(List.of("CPU", "IO"), column(panel.unselectedList));
        });
    }
}
