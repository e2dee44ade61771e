package com.bridarix.examples;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.bridarix.ui.DefaultObjectTableModel;
import com.bridarix.ui.JTimeSeriesChart;
import com.bridarix.ui.TimeSeriesListModel;

/**
 * A time-series chart of a table that a timer fills with a row every half second: the time, a
 * random walk and the heap in use. Right-click the chart for its table and its settings.
 */
public class TimeSeriesChartExample {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			DefaultObjectTableModel data = new DefaultObjectTableModel(
					new String[] { "Time", "Random walk", "Heap used (MB)" },
					new String[] { "_Timestamp", "walk", "heap" },
					new Class<?>[] { Date.class, Double.class, Double.class },
					DefaultObjectTableModel.ObjectMapMethod.MAP);

			JTimeSeriesChart chart = new JTimeSeriesChart();
			chart.setSourceDataModel(data);
			chart.setModel(new TimeSeriesListModel(null, null));
			chart.getModel().addSeries(data, "walk", 0, Color.green);
			chart.getModel().addSeries(data, "heap", 1, Color.orange);

			Random random = new Random();
			double[] walk = { 50 };
			new Timer(500, event -> {
				walk[0] = Math.max(0, walk[0] + random.nextGaussian() * 5);
				Runtime rt = Runtime.getRuntime();
				Map<String, Object> row = new HashMap<>();
				row.put("_Timestamp", new Date());
				row.put("walk", walk[0]);
				row.put("heap", (rt.totalMemory() - rt.freeMemory()) / 1048576.0);
				data.addObject(row);
			}).start();

			JFrame frame = new JFrame("Time-series chart");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(chart);
			frame.setSize(700, 300);
			frame.setVisible(true);
		});
	}
}
