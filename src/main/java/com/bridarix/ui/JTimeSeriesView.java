package com.bridarix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class JTimeSeriesView extends JPanel implements ListDataListener,
		TableModelListener, Scrollable {

	private static final long serialVersionUID = 883843143063132683L;

	private TimeSeriesListModel series = null;

	private static final double PIXELS_PER_SEC = 5;

	private static final double PIXELS_PER_MSEC = PIXELS_PER_SEC / 1000;

	private static final double BORDER = 5;

	private static final Color GREEN = new Color(0x008040);

	private static final Color LIME_GREEN = new Color(0x00ff00);

	private static final Color DARK_GREEN = new Color(0x006200);

	private static final Color BRIGHT_BLUE = new Color(0x3066FF);

	private static final Color VIEWPORT_BACKGROUND = Color.orange;

	int width;

	int height;

	boolean paused;

	JPanel graphicWindow;

	TimeSeriesModel labelSeries;

	// @todo change the key type to enum
	Map<Integer, FilterObjectTableModel.FilterStatistics> groupStats = new HashMap<Integer, FilterObjectTableModel.FilterStatistics>();

	private long first = 0;

	private long last = 0;

	private ObjectTableModel sourceModel;

	public JTimeSeriesView() {
		setLayout(new BorderLayout());
		setDoubleBuffered(true);
		paused = false;

		addMouseMotionListener(new MouseMotionAdapter() {

			public void mouseDragged(MouseEvent event) {
				Rectangle r = new Rectangle(event.getX(), event.getY(), 1, 1);
				((JComponent) event.getSource()).scrollRectToVisible(r);
			}

		});

	}

	//
	// Trigger validate and repaint operations that represent a
	// "logical" change to the time-series view. Scroll to the
	// right side of the time-series view if the rendering is
	// already scrolled to the right. This will make the display
	// "automatically" scroll whenever new data is added.
	//
	void resizeAndRepaint() {
		JViewport parent = (JViewport) getParent();
		Dimension dExtent = parent.getExtentSize();
		Dimension dView = parent.getViewSize();
		Point ptView = parent.getViewPosition();
		// The view must sit directly inside a JViewport. The keep-right test runs before
		// revalidate() because revalidate can change the view size it compares against.
		boolean keepToRight = ptView.x >= dView.width - dExtent.width;

		revalidate();

		if (keepToRight) {
			// Scrolling to the last column of the new width keeps new data in sight while the
			// user has not scrolled away.
			scrollRectToVisible(new Rectangle(getPreferredSize().width - 1, 0, 1, 1));
		}

		repaint();
	}

	public TimeSeriesListModel getModel() {
		return series;
	}

	public void setModel(TimeSeriesListModel model) {
		if (series != null) {
			series.removeListDataListener(this);
			for (TimeSeriesModel ts : series) {
				ts.dataModel.removeTableModelListener(this);
			}
		}

		series = model;
		groupStats.clear();

		if (series != null) {
			// An empty model gives end = -1, so no table listeners are added.
			handleIntervalAdded(0, series.getSize() - 1);
			series.addListDataListener(this);
		}

		captureXAxisRange();
		resizeAndRepaint();
	}

	/**
	 * Returns the first series whose Y model name matches, or null. The model must already be set.
	 */
	public TimeSeriesModel findSeriesModel(String yModelName) {
		for (int i = 0; i < series.getSize(); i++) {
			TimeSeriesModel model = (TimeSeriesModel) series.getElementAt(i);

			//
			// We identify a time series by the model name of the Y column.
			//
			if (model.yModelName.equals(yModelName)) {
				return model;
			}
		}

		return null;
	}

	public void setSourceDataModel(ObjectTableModel sourceModel) {
		this.sourceModel = sourceModel;
	}

	public ObjectTableModel getSourceDataModel() {
		return sourceModel;
	}

	public List<TimeSeriesModel> getSeries() {
		return series.getSeriesAsList();
	}

	/**
	 * Width is the time span at 5 px per second. For example, 60000 ms gives 300 px. When first is
	 * 0 there is no active data, so the width is 0.
	 */
	private Dimension createChartSize() {
		int height = 0;
		int width = 0;

		height = getVisibleRect().height;
		if (first != 0) {
			width = (int) Math.ceil((last - first) * PIXELS_PER_MSEC);
		}

		return new Dimension(width, height);
	}

	public Dimension getPreferredSize() {
		return createChartSize();
	}

	/**
	 * Group entries persist and are only widened here until setModel or one of the list events
	 * clears groupStats.
	 */
	private void maintainScaleGroupStatistics() {
		List<TimeSeriesModel> modelList = series != null ? series
				.getSeriesAsList() : Collections.<TimeSeriesModel> emptyList();

		for (TimeSeriesModel model : modelList) {
			int group = model.getScaleGroup();
			FilterObjectTableModel.FilterStatistics groupStat = groupStats.get(group);

			if (groupStat == null) {
				groupStats.put(group, groupStat = new FilterObjectTableModel.FilterStatistics());
			}

			FilterObjectTableModel fotModel = (FilterObjectTableModel) model.dataModel;
			Map<String, FilterObjectTableModel.FilterStatistics> stats = fotModel.getStatistics();
			FilterObjectTableModel.FilterStatistics seriesStat = stats.get(fotModel
					.modelNameToName(model.yModelName));

			if (seriesStat != null) {
				groupStat.updateMin(seriesStat.getMinValue());
				groupStat.updateMax(seriesStat.getMaxValue());
			}
		}
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		paintComponent2D(g2d);
	}

	public void paintComponent2D(Graphics2D g) {
		Rectangle r = getBounds();
		// The origin is the bottom-right corner and y is flipped, so larger values go up and older
		// samples lie at negative x.
		double xOrigin = r.width;
		double yOrigin = r.height - BORDER;
		double xAxisLength = r.getWidth();
		double yAxisLength = r.getHeight() - 2 * BORDER;

		AffineTransform oldT = g.getTransform();
		AffineTransform newT = new AffineTransform();
		newT.concatenate(oldT);

		newT.translate(xOrigin, yOrigin);
		newT.scale(1.0, -1.0);
		g.setTransform(newT);
		maintainScaleGroupStatistics();

		//
		// Let each time series plot itself in the graphics context.
		//
		for (TimeSeriesModel ts : series != null ? series.getSeriesAsList()
				: Collections.<TimeSeriesModel> emptyList()) {
			if (ts.isActive() == true) {
				String xName = ts.dataModel.modelNameToName(ts.xModelName);
				int xColumnIndex = ts.dataModel.nameToColumnIndex(xName);
				String yName = ts.dataModel.modelNameToName(ts.yModelName);
				int yColumnIndex = ts.dataModel.nameToColumnIndex(yName);
				FilterObjectTableModel.FilterStatistics stats = groupStats.get(ts.getScaleGroup());

				if (stats == null) {
					//
					// This could occur if the series have not yet been
					// initialized.
					//
					return;
				}

				// The Y range snaps outward to round values. For example, min 350 and max 350 give
				// 100..400.
				double minY = calculateMinY(stats.getMinValue().doubleValue());
				double maxY = calculateMaxY(stats.getMaxValue().doubleValue());

				// calculateMinY returns 0.1 for any minimum from 0 up to 1, and this turns that into
				// a zero baseline.
				if (minY == 0.1) {
					minY = 0;
				}
				// A flat series, for example all zeros, gets a range of 10 above its value.
				if (maxY <= minY) {
					maxY = minY + 10;
				}

				drawSeries(g, ts.dataModel, xColumnIndex, yColumnIndex, minY,
						maxY, ts.getColor(), Color.WHITE, xAxisLength,
						yAxisLength);
			}
		}

		g.setTransform(oldT);
	}

	private void drawSeries(Graphics2D g, TableModel tableModel,
			int xColumnIndex, int yColumnIndex, double minY, double maxY,
			Color lineColor, Color dotColor, double xAxisLength,
			double yAxisLength) {
		// scaleX works out to PIXELS_PER_MSEC. The window is the visible width in ms, for example
		// 600 px for 120000 ms.
		double xMSecLength = xAxisLength / PIXELS_PER_MSEC;
		double xMinMSec = last - xMSecLength;
		double scaleX = xAxisLength / xMSecLength;
		double scaleY = yAxisLength / (maxY - minY);
		AffineTransform newT = new AffineTransform();

		newT.scale(scaleX, scaleY);
		// Timestamp last maps to x = 0, the right edge. Earlier samples fall to the left.
		newT.translate(-last, -minY);

		Path2D path = new Path2D.Double();
		Point2D src = new Point2D.Double();
		Point2D dst = new Point2D.Double();
		boolean moveTo = true;

		for (int rowIndex = 0; rowIndex < tableModel.getRowCount(); rowIndex++) {
			Date date = (Date) tableModel.getValueAt(rowIndex, xColumnIndex);
			double timestamp = date.getTime();

			if (timestamp < (last - xMinMSec)) {
				break;
			}

			Number yNumber = (Number) tableModel.getValueAt(rowIndex,
					yColumnIndex);

			//
			// null values do not produce a data point.
			//
			if (yNumber != null) {
				double yValue = yNumber.doubleValue();
				src.setLocation(timestamp, yValue);
				newT.transform(src, dst);

				// Only the first non-null point starts the path. Points after a null are joined to
				// the previous point, so gaps are bridged.
				if (moveTo) {
					path.moveTo(dst.getX(), dst.getY());
				} else {
					path.lineTo(dst.getX(), dst.getY());
				}

				moveTo = false;
			}
		}

		g.setColor(lineColor);
		g.draw(path);

		//
		// Optionally render path points
		//
		if (dotColor != null) {
			g.setColor(dotColor);
			PathIterator pi = path.getPathIterator(null);
			double[] srcPt = new double[2];
			double[] dstPt = new double[2];

			while (pi.isDone() == false) {
				switch (pi.currentSegment(srcPt)) {
				case PathIterator.SEG_LINETO:
				case PathIterator.SEG_MOVETO:
					dstPt = srcPt;
					// Draws a 4 px circle centred on each path vertex.
					g.draw(new Ellipse2D.Double(dstPt[0] - 2.0, dstPt[1] - 2.0,
							4, 4));
					break;
				}

				pi.next();
			}
		}
	}

	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(600, 200);
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 5;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		// A horizontal page scroll moves one full visible width. There is no vertical block
		// scrolling.
		if (orientation == SwingConstants.HORIZONTAL) {
			return visibleRect.width;
		} else {
			return 0;
		}
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	/**
	 * Height follows the viewport and width does not, so only horizontal scrolling occurs.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	/**
	 * Rows are read as time-ordered: row 0 is the earliest and the last row is the newest. first
	 * becomes the latest start among active series and last the latest end. Both are 0 when no
	 * active series has rows.
	 */
	protected void captureXAxisRange() {
		Long lFirst = null;
		Long lLast = null;
		List<TimeSeriesModel> tsModels = series != null ? series
				.getSeriesAsList() : new ArrayList<TimeSeriesModel>();

		for (TimeSeriesModel ts : tsModels) {
			if (ts.isActive() == false) {
				continue;
			}

			ObjectTableModel model = ts.dataModel;

			if (model.getRowCount() > 0) {
				String xName = model.modelNameToName(ts.xModelName);
				int xColumnIndex = model.nameToColumnIndex(xName);
				long aFirst = ((Date) model.getValueAt(0, xColumnIndex))
						.getTime();
				long aLast = ((Date) model.getValueAt(model.getRowCount() - 1,
						xColumnIndex)).getTime();

				if (lFirst == null) {
					lFirst = aFirst;
				} else {
					lFirst = Math.max(lFirst.longValue(), aFirst);
				}

				if (lLast == null) {
					lLast = aLast;
				} else {
					lLast = Math.max(lLast.longValue(), aLast);
				}
			}
		}

		first = lFirst == null ? 0L : lFirst.longValue();
		last = lLast == null ? 0L : lLast.longValue();
	}

	/**
	 * Rounds up using a step of one tenth of the next power of ten, with a step of at least 10.
	 * For example, 350 gives 400, 7 gives 10, and 0 gives 0.
	 */
	private double calculateMaxY(double number) {
		double divisor = 1;

		while (number / divisor > 1.0) {
			divisor *= 10.0;
		}

		divisor = Math.max(divisor / 10.0, 10);

		int steps = (int) Math.ceil(number / divisor);

		return steps * divisor;
	}

	/**
	 * For values of 1 or more, this gives the power of ten at or below the value. For example, 350
	 * and 100 both give 100. For values from 0 up to 1 it gives 0.1, and a negative value is rounded
	 * down as calculateMaxY rounds its opposite up: -350 gives -400.
	 */
	private double calculateMinY(double number) {
		if (number < 0) {
			return -calculateMaxY(-number);
		}
		double divisor = 1;

		while (number / divisor >= 1.0) {
			divisor *= 10.0;
		}

		return divisor / 10.0;
	}

	public void pause() {
		if (paused == false) {
			paused = true;
			repaint(500);
		}
	}

	public void resume() {
		if (paused == true) {
			paused = false;
			repaint(500);
		}
	}

	/**
	 * Only groups above 0 are unified. The group takes the smallest positive scale, capped at 1e4,
	 * and that scale is then applied to every member.
	 */
	public void rescale(TimeSeriesModel timeSeries) {
		if (timeSeries.getScaleGroup() > 0) {
			double scale = 1e4; // A bit arbitrary

			//
			// Calculate the smallest scale used by any time series
			// within the scale group.
			//
			for (TimeSeriesModel ts : series) {
				if (ts.getScaleGroup() == timeSeries.getScaleGroup()
						&& ts.getScale() > 0) {
					scale = Math.min(scale, ts.getScale());
				}
			}

			//
			// Set the desired scale for each time series in the scale group
			//
			for (TimeSeriesModel ts : series) {
				if (ts.getScaleGroup() == timeSeries.getScaleGroup()) {
					ts.setScale(scale);
				}
			}
		}

		repaint(500);
	}

	public void handleIntervalAdded(int start, int end) {
		for (int i = start; i <= end; i++) {
			TimeSeriesModel model = (TimeSeriesModel) series.get(i);

			//
			// Add our view as a table listener in order to recalculate
			// the first and last axis ranges as required and to proxy
			// their changes where required.
			//
			model.dataModel.addTableModelListener(this);
		}
	}

	/**
	 * Fires for every change in any series' table, so the X range is recomputed and the view may
	 * auto-scroll.
	 */
	public void tableChanged(TableModelEvent event) {
		//
		// As the data in our underlying data changes over time,
		// we may need to update our first and last range values.
		// Then just repaint.
		//
		captureXAxisRange();
		resizeAndRepaint();
	}

	public void intervalAdded(ListDataEvent event) {
		// Stats for the new series are rebuilt on the next paint.
		handleIntervalAdded(event.getIndex0(), event.getIndex1());

		//
		// When a series is added to our time-series, all of our scale groups
		// may be outdated. Lets just clear our scale group statistics for
		// memory for the next paint event.
		//
		groupStats.clear();
	}

	public void intervalRemoved(ListDataEvent event) {
		//
		// When a series is removed from our time-series, all of our scale
		// groups may be outdated.
		//
		groupStats.clear();
	}

	public void contentsChanged(ListDataEvent event) {
		groupStats.clear();
	}

};
