package com.bridarix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Lists the series of a {@link TimeSeriesListModel}, one line each: a swatch in the series colour
 * and the series name. The lines are rebuilt whenever the list changes.
 */
public class JTimeSeriesLegend extends JPanel implements ListDataListener {
	private static final long serialVersionUID = 2950218317035183120L;

	private TimeSeriesListModel model;

	public JTimeSeriesLegend() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setOpaque(false);
	}

	/**
	 * Detaches from the previous list. A null model leaves the legend empty.
	 */
	public void setModel(TimeSeriesListModel model) {
		if (this.model != null) {
			this.model.removeListDataListener(this);
		}
		this.model = model;
		if (model != null) {
			model.addListDataListener(this);
		}
		rebuild();
	}

	private void rebuild() {
		removeAll();
		if (model != null) {
			for (TimeSeriesModel ts : model) {
				add(new JLabel(ts.dataModel.modelNameToName(ts.yModelName),
						new SwatchIcon(ts.getColor()), JLabel.LEFT));
			}
		}
		revalidate();
		repaint();
	}

	public void intervalAdded(ListDataEvent e) {
		rebuild();
	}

	public void intervalRemoved(ListDataEvent e) {
		rebuild();
	}

	public void contentsChanged(ListDataEvent e) {
		rebuild();
	}

	private static class SwatchIcon implements Icon {
		private final Color color;

		SwatchIcon(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y + 2, 12, 12);
			g.setColor(Color.gray);
			g.drawRect(x, y + 2, 12, 12);
		}

		public int getIconWidth() {
			return 16;
		}

		public int getIconHeight() {
			return 16;
		}
	}
}
