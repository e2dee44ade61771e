/*
 * Chart panel that switches with a CardLayout between a "chart" card, holding the JTimeSeriesView
 * on a black background with the legend to its east, and a "table" card that lists the data of one
 * series picked in a combo box. setModel gives the same TimeSeriesListModel to the view, the
 * legend and the combo box, and registers this panel on it so that a removed series clears the
 * combo selection. A right-click popup over the chart opens either the table card or a Properties
 * dialog; when that dialog is accepted, series are added to, updated in or removed from the model.
 * The inner ChartScrollPane, ChartViewport and ChartViewportLayout make a right-to-left scroll
 * pane that keeps a Scrollable view pinned to its right edge, but the constructor here wraps the
 * view in a plain JScrollPane.
 */
package com.bridarix.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.ViewportLayout;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class JTimeSeriesChart extends JPanel implements ListDataListener {
	private static final long serialVersionUID = -9105373532651882552L;
	/**
	 * One static formatter shared by all instances; DateFormat is not synchronized, so it must
	 * only be called from the Swing event thread, as the renderer does.
	 */
	private static final DateFormat TIMESTAMP = DateFormat.getDateTimeInstance();

	/**
	 * A new series gets the colour at index (series count modulo 8), so with 9 series present the
	 * next one gets index 1, red.
	 */
	private Color[] colorPalette = new Color[] { Color.green, Color.red,
			Color.blue, Color.orange, Color.yellow, Color.white, Color.cyan,
			Color.pink };

	private JComboBox modelSelector;
	private JNuoTable table;

	private JTimeSeriesView view;
	private JTimeSeriesLegend legend;

	public JTimeSeriesChart() {
		super();

		setLayout(new CardLayout());

		table = new JNuoTable();
		// Date cells show the default-locale date and time; a null value is passed through and
		// shows as an empty cell.
		table.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {
			@Override
			public void setValue(Object value) {
				super.setValue(value == null ? null : TIMESTAMP.format((Date) value));
			}
		});

		view = new JTimeSeriesView();
		modelSelector = new JComboBox();

		legend = new JTimeSeriesLegend();

		JButton btnBack = new JButton(IconsFactory
				.getImageIcon("bullet_go_back.png"));
		btnBack.setToolTipText("Back to chart view");
		// Returns from the table card to the chart card by the name given in add below.
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				CardLayout lm = (CardLayout) getLayout();
				lm.show(JTimeSeriesChart.this, "chart");
			}
		});

		JPanel pSelector = new JPanel();
		pSelector.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		pSelector.setLayout(new BoxLayout(pSelector, BoxLayout.X_AXIS));
		pSelector.add(btnBack);
		pSelector.add(Box.createHorizontalStrut(5));
		pSelector.add(new JLabel("Series:"));
		pSelector.add(Box.createHorizontalStrut(5));
		pSelector.add(modelSelector);
		pSelector.add(Box.createHorizontalGlue());

		JPanel pGrid = new JPanel(new BorderLayout());
		pGrid.add(pSelector, BorderLayout.NORTH);
		pGrid.add(new JScrollPane(table), BorderLayout.CENTER);

		JScrollPane spView = new JScrollPane(view);
		spView.getViewport().setBackground(Color.black);
		JScrollPane spLegend = new JScrollPane(legend);
		spLegend.getViewport().setOpaque(false);
		spLegend.setOpaque(false);
		JPanel pChart = new JPanel(new BorderLayout());
		pChart.add(spView, BorderLayout.CENTER);
		pChart.add(spLegend, BorderLayout.EAST);

		// These names are the keys used by every show call; the chart card, added first, is the
		// one shown at start.
		add(pChart, "chart");
		add(pGrid, "table");

		// Shows a series by the display name its data model gives for yModelName; if that lookup
		// throws, the text set by the super call is kept.
		modelSelector.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				try {
					TimeSeriesModel model = (TimeSeriesModel) value;
					if (model != null) {
						setText(model.dataModel.modelNameToName(model.yModelName));
					}
				} catch (Exception e) {
				}
				return this;
			}
		});
		// Selecting a series swaps its data model into the table and widens the first two columns,
		// so that model must have at least two columns; no selection gives an empty table.
		modelSelector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				TimeSeriesModel model = (TimeSeriesModel) modelSelector
						.getSelectedItem();
				if (model != null) {
					table.setModel(model.dataModel);
					table.getColumnModel().getColumn(0).setPreferredWidth(200);
					table.getColumnModel().getColumn(1).setPreferredWidth(150);
				} else {
					table.setModel(new DefaultTableModel());
				}
			}
		});
		// The popup-trigger test is done on click, press and release because platforms differ on
		// which mouse event carries the trigger.
		spView.getViewport().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handlePopupMenu((Component) e.getSource(), e.getPoint());
				}
			}

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handlePopupMenu((Component) e.getSource(), e.getPoint());
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handlePopupMenu((Component) e.getSource(), e.getPoint());
				}
			}

			private void handlePopupMenu(Component component, Point pt) {
				JPopupMenu menu = getPopupMenu();
				menu.show(component, pt.x, pt.y);
			}
		});
		// The view gets its own listener because clicks on the view go to the view, not to the
		// viewport behind it.
		view.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handlePopupMenu((Component) e.getSource(), e.getPoint());
				}
			}

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handlePopupMenu((Component) e.getSource(), e.getPoint());
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handlePopupMenu((Component) e.getSource(), e.getPoint());
				}
			}

			private void handlePopupMenu(Component component, Point pt) {
				JPopupMenu menu = getPopupMenu();
				menu.show(component, pt.x, pt.y);
			}
		});
	}

	/**
	 * A new menu is built on each trigger, so the Properties listener always reads the current
	 * model.
	 */
	private JPopupMenu getPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem miTable = new JMenuItem("Table");
		miTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				CardLayout lm = (CardLayout) getLayout();
				lm.show(JTimeSeriesChart.this, "table");
			}
		});
		JMenuItem miProperties = new JMenuItem("Properties");
		miProperties.addActionListener(getPropertiesActionListener());
		menu.add(miTable);
		menu.addSeparator();
		menu.add(miProperties);
		return menu;
	}

	private ActionListener getPropertiesActionListener() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {

				// The dialog is owned by the enclosing window; any parent that is not a JDialog is
				// cast to JFrame.
				Container parent = NuoUtilities
						.getRootContainerParent(JTimeSeriesChart.this);
				JTimeSeriesSettingsDialog dialog = parent instanceof JDialog
						? new JTimeSeriesSettingsDialog((JDialog) parent, "test", view, getModel())
						: new JTimeSeriesSettingsDialog((JFrame) parent, "test", view, getModel());

				dialog.setLocationRelativeTo(parent);
				dialog.setVisible(true);

				// A cancelled dialog leaves the chart unchanged.
				// Otherwise the chart's series are brought in line with the dialog's list.
				if (dialog.exitMode != JTimeSeriesSettingsDialog.CANCEL_OPTION) {
					// Each listed series is matched to an existing series by its modelName.
					List<JTimeSeriesSettingsDialog.SeriesInfo> selSeriesList = dialog
							.getSelectedSeriesList();
					TimeSeriesListModel model = getModel();
					if (model == null) {
						return;
					}
					// List of not used series
					List<TimeSeriesModel> notUsed = new ArrayList<TimeSeriesModel>(
							model.getSeriesAsList());
					// Existing series get the new scale group and are struck from notUsed; others
					// are appended with the next palette colour.
					for (JTimeSeriesSettingsDialog.SeriesInfo selSeriesItem : selSeriesList) {
						String seriesModelName = selSeriesItem.modelName;
						TimeSeriesModel seriesModel = model
								.getElementWithYModelName(seriesModelName);

						if (seriesModel != null) {
							notUsed.remove(seriesModel);
							model.update(seriesModelName,
									selSeriesItem.scaleGroup);
							continue;
						}

						// Counted before the unused series are removed, so new colours follow on
						// from the current series count; e.g. 8 existing series give index 0,
						// green again.
						int colorIndex = model.getSize()
								% colorPalette.length;
						model.addSeries(getSourceDataModel(), seriesModelName,
								selSeriesItem.scaleGroup,
								colorPalette[colorIndex]);
					}
					// Whatever is left was not in the dialog's list, so it is dropped from the
					// chart.
					for (TimeSeriesModel notUsedSeries : notUsed) {
						model.removeSeries(notUsedSeries);
					}
					// Repaints so added, changed or removed series show at once.
					view.resizeAndRepaint();
				}
			}
		};
	}

	public JTimeSeriesView getView() {
		return view;
	}

	public TimeSeriesListModel getModel() {
		return view.getModel();
	}

	/**
	 * The listener is removed from the combo box's current model before a new one is set. A null
	 * model clears the view and legend, but the combo box keeps its old model, no longer listened
	 * to.
	 */
	public void setModel(TimeSeriesListModel model) {
		ComboBoxModel cbModel = modelSelector.getModel();
		if (cbModel != null) {
			cbModel.removeListDataListener(this);
		}
		view.setModel(model);
		legend.setModel(model);
		if (model != null) {
			modelSelector.setModel(model);
			model.addListDataListener(this);
		}
	}

	public TimeSeriesModel findSeriesModel(String yModelName) {
		return view.findSeriesModel(yModelName);
	}

	public void setSourceDataModel(ObjectTableModel sourceModel) {
		view.setSourceDataModel(sourceModel);
	}

	public ObjectTableModel getSourceDataModel() {
		return view.getSourceDataModel();
	}

	public List<TimeSeriesModel> getSeries() {
		return view.getSeries();
	}

	/**
	 * Empty hooks; calling pause or resume has no effect here.
	 */
	public void pause() {
	};

	public void resume() {
	};

	/**
	 * Orange strip 20 pixels high that keeps its preferred width.
	 */
	class YAxisHeader extends JPanel {
		public YAxisHeader() {
			setBackground(Color.orange);
			setPreferredSize(new Dimension(getPreferredSize().width, 20));
		}
	}

	/**
	 * Fixed right-to-left scroll pane; the override of setComponentOrientation ignores later
	 * calls, so only the super call in the constructor sets the orientation.
	 */
	class ChartScrollPane extends JScrollPane {
		public ChartScrollPane(JTimeSeriesView view) {
			super(view);
			super.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			getViewport().setBackground(Color.orange);
		}

		public void setComponentOrientation(ComponentOrientation o) {
		}

		/**
		 * JScrollPane calls this while it is being built, installing ChartViewport and its custom
		 * layout.
		 */
		protected JViewport createViewport() {
			return new ChartViewport();
		}
	}

	class ChartViewport extends JViewport {
		protected LayoutManager createLayoutManager() {
			return new ChartViewportLayout();
		}
	}

	/**
	 * Lays out the view like ViewportLayout, except that a Scrollable view inside a parented
	 * viewport is scrolled to its right edge on every layout.
	 */
	class ChartViewportLayout extends ViewportLayout {
		public void layoutContainer(Container parent) {
			JViewport vp = (JViewport) parent;
			Component view = vp.getView();
			Scrollable scrollableView = null;

			if (view == null) {
				return;
			}

			if (view instanceof Scrollable) {
				scrollableView = (Scrollable) view;
			}

			Dimension viewPrefSize = view.getPreferredSize();
			Dimension vpSize = vp.getSize();
			// Extent in view coordinates, compared below with the view size to find the scroll
			// limits.
			Dimension extentSize = vp.toViewCoordinates(vpSize);
			Dimension viewSize = new Dimension(viewPrefSize);

			if (scrollableView != null) {
				if (scrollableView.getScrollableTracksViewportWidth()) {
					viewSize.width = vpSize.width;
				}
				if (scrollableView.getScrollableTracksViewportHeight()) {
					viewSize.height = vpSize.height;
				}
			}

			Point viewPosition = vp.getViewPosition();
			if (scrollableView != null && vp.getParent() != null) {
				// Keep a scrollable view scrolled to its right edge.
				viewPosition.x = viewSize.width - extentSize.width;
				// Clamps to the valid range: with view width 1000 and extent 300 this gives 700;
				// with view width 200 the result of -100 becomes 0.
				viewPosition.x = Math.max(0, Math.min(viewSize.width
						- extentSize.width, viewPosition.x));
			} else {
				// Scroll back (if necessary) so the extent doesn't run past
				// the view's right edge after a resize.
				if (viewPosition.x + extentSize.width > viewSize.width) {
					viewPosition.x = Math.max(0, viewSize.width
							- extentSize.width);
				}
			}

			// Same clamp vertically: view height 400 with extent 300 keeps y at or below 100.
			if (viewPosition.y + extentSize.height > viewSize.height) {
				viewPosition.y = Math.max(0, viewSize.height
						- extentSize.height);
			}

			// If the viewport is bigger than the preferred
			// viewSize then we give the view its preferred size
			// only in the dimension where the viewport is bigger
			// than the preferred size by example:
			// Suppose the view is a text area.
			// viewport is bigger and higher that text area preferred size.
			// viewport width = 100, viewport height = 200.
			// text area pref. width = 100, text area pref. height = 150.
			// Them to avoid scroll bars appear in the view we need
			// to set the view size equal the view port size in one dimension
			// that for this example is the height, so the viewSize
			// would be:
			// viewSize.width = viewPrefSize.width;
			// viewSize.height = vpSize.height;
			// If we don't set the viewSize to the viewport size let for this
			// example we would be calling:
			// viewSize.width = viewPrefSize.width;
			// viewSize.height = viewPrefSize.height;
			// then a vertical scroll bar would appear also, but clearly
			// a vertical scroll bar was not needed.
			if (scrollableView == null) {
				if (viewPosition.x == 0 && vpSize.width > viewPrefSize.width) {
					viewSize.width = vpSize.width;
				}
				if (viewPosition.y == 0 && vpSize.height > viewPrefSize.height) {
					viewSize.height = vpSize.height;
				}
			}
			// Position is set before size, both computed from the values read at the start of this
			// layout.
			vp.setViewPosition(viewPosition);
			vp.setViewSize(viewSize);
		}
	}

	@Override
	public void intervalAdded(ListDataEvent e) {
	}

	/**
	 * Clearing the selection keeps the combo box from pointing at a removed series; if an action
	 * event follows, the table falls back to an empty model.
	 */
	@Override
	public void intervalRemoved(ListDataEvent e) {
		modelSelector.setSelectedItem(null);
	}

	@Override
	public void contentsChanged(ListDataEvent e) {
	}
}
