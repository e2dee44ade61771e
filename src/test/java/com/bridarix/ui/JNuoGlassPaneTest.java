/*
 * Tests JNuoGlassPane.mount. With false it returns null; with true it installs one pane as the
 * enclosing internal frame's glass pane and gives the same pane back on later calls. A component
 * outside any frame gets null.
 */
package com.bridarix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class JNuoGlassPaneTest {
	@Test
	void mountInstallsOnePaneWithItsMessage() {
		JInternalFrame frame = new JInternalFrame();
		JButton button = new JButton("Start");
		frame.add(button);

		assertNull(JNuoGlassPane.mount(button, false));
		JNuoGlassPane pane = JNuoGlassPane.mount(button, true, "Starting...");
		assertSame(pane, frame.getGlassPane());
		// The second call returns the first pane and its message stays "Starting...", as checked
		// next.
		assertSame(pane, JNuoGlassPane.mount(button, true, "Other"));
		// The message label is the first child of the pane's first child panel.
		JLabel message = (JLabel) ((JPanel) pane.getComponent(0)).getComponent(0);
		assertEquals("Starting...", message.getText());
		// a mouse listener on the pane keeps clicks from the components under it
		assertTrue(pane.getMouseListeners().length > 0);

		assertNull(JNuoGlassPane.mount(new JButton(), true));
	}
}
