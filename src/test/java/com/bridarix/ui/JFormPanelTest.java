/*
 * Tests JFormPanel's layout, required-field flagging and data collection, all run on the Swing
 * event thread. For a row, addField puts the label in column 0, the field in column 1 and, when
 * the field is required, a flag label in column 2. validateForm sets a tooltip on the label, while
 * losing focus sets the flag's tooltip and the field's severity through OverlayField. getData maps
 * field names to values but leaves out disabled and hidden fields.
 */
package com.bridarix.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JFormPanelTest {
    /**
     * A text field that records the last severity the form gives it, so the test can assert it.
     */
    static class OverlayText extends JTextField implements FormFactory.OverlayField {
        FormFactory.FieldSeverity severity;

        @Override
        public void severity(FormFactory.FieldSeverity severity) {
            this.severity = severity;
        }
    }

    /**
     * Fires focusLost on every focus listener, which is when the form checks the field.
     */
    private static void leave(Component field) {
        for (FocusListener l : field.getFocusListeners()) {
            l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
    }

    /**
     * Returns the first component in the given grid cell, or null if the cell is empty.
     */
    private static Component at(JFormPanel form, int x, int y) {
        GridBagLayout layout = (GridBagLayout) form.getLayout();
        for (Component c : form.getComponents()) {
            GridBagConstraints gbc = layout.getConstraints(c);
            if (gbc.gridx == x && gbc.gridy == y) {
                return c;
            }
        }
        return null;
    }

    @Test
    void requiredFieldIsFlaggedUntilFilledAndDataIsReturned() throws Exception {
        // invokeAndWait runs the checks on the event thread and wraps any failure in an exception
        // that fails the test.
        SwingUtilities.invokeAndWait(() -> {
            JFormPanel form = new JFormPanel();
            OverlayText name = new OverlayText();
            JPasswordField password = new JPasswordField("secret");
            JComboBox<String> kind = new JComboBox<>(new String[] { "engine", "archive" });
            form.addField(0, 0, "name", "Name", name, true);
            form.addField(0, 1, "password", "Password", password);
            form.addField(0, 2, "kind", "Kind", kind);

            JLabel label = (JLabel) at(form, 0, 0);
            JLabel flag = (JLabel) at(form, 2, 0);
            assertEquals("Name:", label.getText());
            assertEquals(name, label.getLabelFor());
            assertEquals(name, at(form, 1, 0));
            assertEquals(password, at(form, 1, 1));

            // validateForm flags the label only; the flag keeps no tooltip until the field loses
            // focus.
            form.validateForm();
            assertEquals("No value set for required field", label.getToolTipText());
            assertNull(flag.getToolTipText());

            leave(name);
            assertEquals("This field is required", flag.getToolTipText());
            // The empty required field is marked ERROR on focus loss.
            assertEquals(FormFactory.FieldSeverity.ERROR, name.severity);

            name.setText("node1");
            leave(name);
            assertNull(flag.getToolTipText());
            assertNull(label.getToolTipText());
            assertEquals(FormFactory.FieldSeverity.NORMAL, name.severity);

            kind.setSelectedItem("archive");
            Map<String, Object> data = form.getData();
            assertEquals("node1", data.get("name"));
            // A password field's value comes back as a char array, not a String.
            assertArrayEquals("secret".toCharArray(), (char[]) data.get("password"));
            assertEquals("archive", data.get("kind"));

            kind.setEnabled(false);
            form.setFieldVisibility("password", false);
            // Map.of equality means name must be the only entry left.
            assertEquals(Map.of("name", "node1"), form.getData());
            assertFalse(at(form, 0, 1).isVisible());
        });
    }
}
