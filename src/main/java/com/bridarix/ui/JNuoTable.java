/*
 * A JTable variant with no grid lines or cell spacing, an 18-pixel row height, fixed column order,
 * and striped rows drawn by its default renderer. When the table is narrower than its viewport,
 * its header paints a blank header cell over the spare width, and createBetterJScrollPane fills
 * the corner above the vertical scrollbar the same way, so the header band looks continuous. Both
 * paths share paintHeader and one static CellRendererPane.
 */
package com.bridarix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class JNuoTable extends JTable {
	private static final long serialVersionUID = 1356666227752620236L;
	/**
	 * One shared pane stamps header renderers for every table; it never holds components between
	 * paints.
	 */
	private final static CellRendererPane CELL_RENDER_PANE = new CellRendererPane();

	public JNuoTable() {
		this(null);
	}

	public JNuoTable(TableModel tableModel) {
		this(tableModel, null);
	}

	public JNuoTable(TableModel tableModel, TableColumnModel columnModel) {
		super(tableModel, columnModel);
		init();
	}

	private void init() {
		// With auto resize off the columns can be narrower than the viewport, which is the case
		// the header fill handles.
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setTableHeader(createTableHeader());
		getTableHeader().setReorderingAllowed(false);
		
		setOpaque(false);
		setIntercellSpacing(new Dimension(0, 0));
		setShowGrid(false);
		setDefaultRenderer(Object.class, new DefaultNuoTableCellRenderer());
		setRowHeight(18);
	}

	private JTableHeader createTableHeader() {
		return new JTableHeader(getColumnModel()) {
			private static final long serialVersionUID = -4831575163962910004L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				// fill the header area to the right of the last column
				JViewport viewport = (JViewport) table.getParent();
				if (viewport != null && table.getWidth() < viewport.getWidth()) {
					int x = table.getWidth();
					int width = (viewport.getWidth() - table.getWidth());

					paintHeader(g, getTable(), x, width);
				}
			}
		};
	}

	private final static void paintHeader(Graphics g, JTable table, int x,
			int width) {
		JTableHeader tableHeader = table.getTableHeader();
		TableCellRenderer renderer = tableHeader.getDefaultRenderer();

		// An empty value gives a header cell with no text, only the look and feel's header
		// background and border.
		JComponent component = (JComponent) renderer
				.getTableCellRendererComponent(table, "", false, false, -1, -10);

		component.setBounds(0, 0, width, tableHeader.getHeight());
		// Non-opaque so only the renderer's own drawing is stamped, not a filled background.
		component.setOpaque(false);

		CELL_RENDER_PANE.paintComponent(g, component, null, x, 0, width,
				tableHeader.getHeight(), true);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		if (component instanceof JComponent) {
		}
		return component;
	}

	public static class DefaultNuoTableCellRenderer extends
			DefaultTableCellRenderer {

		private static final long serialVersionUID = -9168837696629901255L;
		private static final Color STRIPE_COLOR = new Color(241, 245, 250);

		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			Color lFgColor = isSelected ? table.getSelectionForeground()
					: table.getForeground();

			// Stripes use the view row: rows 0, 2, 4 get the light blue STRIPE_COLOR and odd rows
			// the table background, while selected rows use the selection colours.
			Color lBgColor = isSelected ? table.getSelectionBackground()
					: (row % 2 != 0 ? table.getBackground() : STRIPE_COLOR);

			setForeground(lFgColor);
			setBackground(lBgColor);

			return this;
		}
	};

	/**
	 * Wraps the table in a borderless scroll pane with a white viewport, so area below the last
	 * row is white.
	 */
	public static JScrollPane createBetterJScrollPane(JTable table) {
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setView(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().setBackground(Color.white);

		// The corner above the vertical scrollbar is painted as a header cell to match the header
		// strip.
		scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER,
				createCornerComponent(table));
		
		return scrollPane;
	}
	
	private static JComponent createCornerComponent(final JTable table) {
		return new JComponent() {
			private static final long serialVersionUID = -8149393164053025451L;

			@Override
			protected void paintComponent(Graphics g) {
				// The corner component paints the header cell over its whole width at its own
				// origin.
				paintHeader(g, table, 0, getWidth());
			}
		};
	}
	
	/**
	 * Demo: a sortable two-column table with mixed value types shown in a scroll pane.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		DefaultTableModel tableModel = new DefaultTableModel(new Object[] {
				"Key", "Value" }, 0);
		tableModel.addRow(new Object[] { "Name", "Node A" });
		tableModel.addRow(new Object[] { "% CPU", new Integer(34) });
		tableModel.addRow(new Object[] { "Visible", Boolean.TRUE });
		tableModel.addRow(new Object[] { "Alive", Boolean.FALSE });

		JTable table = new JNuoTable(tableModel);
		table.setRowSorter(new TableRowSorter<DefaultTableModel>(tableModel));

		JFrame frame = new JFrame("BetterJTable Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(600, 400);
		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(createBetterJScrollPane(table));
		frame.setVisible(true);
	}

}
