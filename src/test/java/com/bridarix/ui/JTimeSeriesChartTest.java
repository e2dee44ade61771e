/*
 * Tests JTimeSeriesChart, JTimeSeriesView, TimeSeriesListModel and FilterObjectTableModel over a
 * DefaultObjectTableModel with time, node, CPU and memory columns filled from map rows. Series
 * added to the chart's model appear in the legend under their column titles and follow rows added
 * later, while the view's width grows with the time they span. Painting keeps flat-zero and
 * negative series inside the view, and a null model draws nothing. A filtered model keeps only the
 * matching rows, in order, with their minimum and maximum.
 */
package com.bridarix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JTimeSeriesChartTest {
	private static DefaultObjectTableModel source() {
		// Column titles, then the map keys that row fills, then the column types.
		return new DefaultObjectTableModel(new String[] { "Time", "Node", "CPU", "Memory" },
				new String[] { "_Timestamp", "node", "cpu", "mem" },
				new Class<?>[] { Date.class, String.class, Double.class, Long.class },
				DefaultObjectTableModel.ObjectMapMethod.MAP);
	}

	private static Map<String, Object> row(long time, String node, double cpu, long mem) {
		Map<String, Object> row = new HashMap<>();
		row.put("_Timestamp", new Date(time));
		row.put("node", node);
		row.put("cpu", cpu);
		row.put("mem", mem);
		return row;
	}

	/**
	 * Reads the legend's labels in order, one per series.
	 */
	private static List<String> legend(JTimeSeriesChart chart) {
		JTimeSeriesLegend legend = find(chart);
		List<String> names = new ArrayList<>();
		for (Component c : legend.getComponents()) {
			names.add(((JLabel) c).getText());
		}
		return names;
	}

	/**
	 * Depth-first search that returns the first legend found, or null.
	 */
	private static JTimeSeriesLegend find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTimeSeriesLegend) {
				return (JTimeSeriesLegend) child;
			}
			if (child instanceof Container) {
				JTimeSeriesLegend found = find((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void seriesFollowRowsAsTheyArrive() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DefaultObjectTableModel data = source();
			JTimeSeriesChart chart = new JTimeSeriesChart();
			chart.setSourceDataModel(data);
			chart.setModel(new TimeSeriesListModel(null, null));
			// The integer argument is the series' scale group, which getScaleGroup reads back in a
			// later test.
			TimeSeriesModel cpu = chart.getModel().addSeries(data, "cpu", 0, Color.green);
			chart.getModel().addSeries(data, "mem", 1, Color.red);
			assertEquals(List.of("CPU", "Memory"), legend(chart));
			// With no rows yet the view has no width.
			assertEquals(0, chart.getView().getPreferredSize().width);

			data.addObject(row(1_000_000, "A", 10, 300));
			data.addObject(row(1_060_000, "B", 40, 200));
			// 60 seconds at 5 pixels a second
			assertEquals(300, chart.getView().getPreferredSize().width);
			// The series' own table holds one row per source row; column 1 is its value.
			assertEquals(2, cpu.dataModel.getRowCount());
			assertEquals(40.0, cpu.dataModel.getValueAt(1, 1));

			chart.getModel().removeSeries(cpu);
			assertEquals(List.of("Memory"), legend(chart));
			assertEquals(1, chart.getSeries().size());
		});
	}

	/** Paints a 400 x 100 view and tells whether anything was drawn in its lower half. */
	private static boolean drawsInLowerHalf(TimeSeriesListModel model) {
		JTimeSeriesView view = new JTimeSeriesView();
		new JViewport().setView(view);
		view.setModel(model);
		view.setSize(400, 100);
		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		// A new RGB image is all zero, so any non-zero pixel in rows 50 to 99 means something was
		// drawn there.
		view.paintComponent(image.createGraphics());
		for (int y = 50; y < 100; y++) {
			for (int x = 0; x < 400; x++) {
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two points 60 seconds apart on node A.
	 */
	private static TimeSeriesListModel series(double older, double newer) {
		DefaultObjectTableModel data = source();
		data.addObject(row(1_000_000, "A", older, 0));
		data.addObject(row(1_060_000, "A", newer, 0));
		TimeSeriesListModel model = new TimeSeriesListModel(null, null);
		model.addSeries(data, "cpu", 0, Color.green);
		return model;
	}

	@Test
	void seriesOfZerosOrNegativesIsPlottedInRange() {
		// A flat line at zero and an all-negative series must both be drawn in the lower half, not
		// off the view.
		assertTrue(drawsInLowerHalf(series(0, 0)));
		assertTrue(drawsInLowerHalf(series(-20, -10)));
	}

	@Test
	void viewWithoutModelPaintsBlank() {
		assertEquals(false, drawsInLowerHalf(null));
	}

	@Test
	void updateOfAMissingSeriesChangesNothing() {
		TimeSeriesListModel model = series(1, 2);
		// The model has no "mem" series, so nothing changes and the cpu series keeps scale group
		// 0.
		model.update("mem", 3);
		assertEquals(0, model.getSeriesAsList().get(0).getScaleGroup());
	}

	@Test
	void filteredSeriesKeepsMatchingRowsInOrderWithTheirRange() {
		DefaultObjectTableModel data = source();
		data.addObject(row(1000, "A", 50, 0));
		data.addObject(row(2000, "B", 99, 0));
		// Keeps rows whose node is "A" and shows only the time and cpu columns.
		FilterObjectTableModel fot = new FilterObjectTableModel(data,
				new String[] { "_Timestamp", "cpu" }, "node", "A");
		FilterObjectTableModel.FilterStatistics empty = new FilterObjectTableModel(data,
				new String[] { "_Timestamp", "cpu" }, "node", "C").getStatistics().get("CPU");
		// A filter matching no rows reports 0 as both minimum and maximum.
		assertEquals(0.0, empty.getMinValue());
		assertEquals(0.0, empty.getMaxValue());

		// Rows added after the filter was built are still picked up.
		data.addObject(row(3000, "A", 20, 0));
		data.addObject(row(4000, "A", 70, 0));

		assertEquals(3, fot.getRowCount());
		assertEquals(List.of(50.0, 20.0, 70.0),
				List.of(fot.getValueAt(0, 1), fot.getValueAt(1, 1), fot.getValueAt(2, 1)));
		assertEquals(new Date(4000), fot.getValueAt(2, 0));
		// Statistics are keyed by column title; node B's 99 is excluded, giving min 20 and max 70
		// from 50, 20 and 70.
		FilterObjectTableModel.FilterStatistics stats = fot.getStatistics().get("CPU");
		assertEquals(20.0, stats.getMinValue());
		assertEquals(70.0, stats.getMaxValue());
	}
}
