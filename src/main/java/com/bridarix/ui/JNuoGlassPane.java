package com.bridarix.ui;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Custom JPanel to use for glass pane for a containing window.
 * 
 */
public class JNuoGlassPane extends JPanel implements AWTEventListener {

	private static final long serialVersionUID = 3788751887610667096L;

	private static final String DEFAULT_MESSAGE = "Loading...";

	private Window theWindow;
	private Component activeComponent;

	/**
	 * Construct a JGlassPane using given message
	 * 
	 * @param activeComponent
	 */
	public JNuoGlassPane(Component activeComponent, String message) {
		setLayout(new GridBagLayout());
		setOpaque(false);

		JPanel pMessage = new JPanel();
		pMessage.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		pMessage.setOpaque(true);
		pMessage.add(new JLabel(message));

		add(pMessage, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		// A component with a mouse listener takes the mouse events itself, so while this pane is
		// visible clicks do not reach the components under it.
		addMouseListener(new MouseAdapter() {
		});
		addKeyListener(new KeyAdapter() {
		});
		setActiveComponent(activeComponent);
	}

	/**
	 * Set the active component, used to find the window this glass pane
	 * covers.
	 * 
	 * @param aComponent
	 */
	private void setActiveComponent(Component aComponent) {
		activeComponent = aComponent;
	}

	/** {@inheritDoc} */
	@Override
	public void paint(Graphics g) {
		// Paint on a copy of the Graphics so the composite and color changes do not leak to the
		// caller. The fill is light gray at 50% alpha, and the composite is restored so the
		// message box paints fully opaque.
		Graphics2D g2 = (Graphics2D) g.create();
		final Composite oldComposite  =  g2.getComposite();

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.5f));

		g2.setColor(Color.lightGray);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setComposite(oldComposite);

		super.paint(g2);

		g2.dispose();
	}

	/** {@inheritDoc} */
	@Override
	public void eventDispatched(AWTEvent event) {

		// This listener is registered toolkit-wide. It consumes key events only when their source
		// component sits in the covered window, so other windows still get keys.
		final Object source = event.getSource();
		final boolean sourceIsComponent = event.getSource() instanceof Component;

		if (event instanceof KeyEvent
				&& sourceIsComponent
				&& SwingUtilities.windowForComponent((Component) source) == theWindow)
			((KeyEvent) event).consume();
	}

	/** {@inheritDoc} */
	@Override
	public void setVisible(boolean value) {

		// The window is found once, on the first show, and then reused. The pane must already be
		// mounted, since getTopLevelAncestor is used right away.
		if (value) {
			if (theWindow == null) {

				theWindow = SwingUtilities
						.windowForComponent(this.activeComponent);
				if (theWindow == null && activeComponent instanceof Window) {
					theWindow = (Window) activeComponent;
				}
			}
			this.getTopLevelAncestor().setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// From here on activeComponent holds the window's focus owner rather than the
			// component passed in.
			activeComponent = theWindow.getFocusOwner();

			Toolkit.getDefaultToolkit().addAWTEventListener(this,
					AWTEvent.KEY_EVENT_MASK);
			requestFocus();
			super.setVisible(value);
		} else {

			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			super.setVisible(value);
			// After hiding, the pane may no longer be in a hierarchy, so the ancestor is checked
			// first.
			if (this.getTopLevelAncestor() != null)
				this.getTopLevelAncestor().setCursor(null);
		}
	}

	/**
	 * If the container has a custom glasspane of this type, then return, else
	 * create one and add to the container.
	 * 
	 * @return The JGlassPane shown in the container, or null, if one could not
	 *         be created.
	 */
	public static synchronized JNuoGlassPane mount(Component startComponent,
			boolean create) {

		return mount(startComponent, create, DEFAULT_MESSAGE);

	}

	/**
	 * If the container has a custom glasspane of this type, then return, else
	 * create one and add to the container.
	 * 
	 * @return The JGlassPane shown in the container, or null, if one could not
	 *         be created.
	 */
	public static synchronized JNuoGlassPane mount(Component startComponent,
			boolean create, String message) {

		// Exactly one glass pane per root pane container. An existing JNuoGlassPane is returned as
		// is, keeping its own message. Returns null when there is no container, or when create is
		// false and no JNuoGlassPane is installed.
		RootPaneContainer aContainer = (RootPaneContainer) (startComponent instanceof RootPaneContainer ? startComponent
				: SwingUtilities.getAncestorOfClass(RootPaneContainer.class,
						startComponent));

		if (aContainer != null) {
			if ((aContainer.getGlassPane() != null)
					&& aContainer.getGlassPane() instanceof JNuoGlassPane) {
				return (JNuoGlassPane) aContainer.getGlassPane();
			} else if (create) {
				final JNuoGlassPane aGlassPane = new JNuoGlassPane(
						startComponent, message);
				aContainer.setGlassPane(aGlassPane);
				return aGlassPane;
			} else {
				return null;
			}
		} else {
			return null;
		}

	}
}
