/*
 * Lays out labelled input fields on a GridBagLayout grid, each row holding a label, the field and
 * a flag icon, and checks that required text fields and combo boxes have a value. Each added field
 * is stored as a FormField, and listeners on its enabled state, focus, document, selection or
 * button action start validation. Checking one field marks its flag, label and overlay state, then
 * the whole form is checked again without marking. The form-wide result enables or disables a
 * button in the enclosing dialog or frame whose Action carries a "monitor" value. The text timer
 * and timerFormField are state shared between the document listeners and the timer callback.
 */
package com.bridarix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class JFormPanel extends JPanel {
    private static final long serialVersionUID = -2628915571677136889L;

    /**
     * One entry per addField call; required is the caller's setting, and flag stays null for
     * AbstractButton fields because no flag label is added for them.
     */
    private class FormField {
        boolean required;
        JComponent component;
        JFlagLabel flag;
        String id;

        public FormField(String id, JComponent component, JFlagLabel flag, boolean required) {
            super();
            this.id = id;
            this.component = component;
            this.flag = flag;
            this.required = required;
        }
    }

    /**
     * One failed rule for one field; the only id produced in this class is "required", so toString
     * gives for example "email is required".
     */
    private class ValidationEvent {
        FormField field;
        String validationId;

        public ValidationEvent(FormField field, String validationId) {
            this.field = field;
            this.validationId = validationId;
        }

        @Override
        public String toString() {
            return field.id + " is " + validationId;
        }
    }

    /**
     * Third-column indicator: error swaps in the exclamation image and sets the message as
     * tooltip, normal clears both.
     */
    private class JFlagLabel extends JLabel {
        FlagIcon icon = new FlagIcon();

        public JFlagLabel() {
            super();

            setIcon(icon);
        }

        public void error(String message) {
            icon.icon = icon.error;
            repaint();

            // Add tooltip
            setToolTipText(message);
        }

        public void normal() {
            icon.icon = null;
            repaint();

            // Reset the tooltip
            setToolTipText(null);
        }
    }

    /**
     * Always reports 16x16 whether or not an image is set, so the flag column keeps its width and
     * the row does not shift when a field toggles between error and normal.
     */
    private class FlagIcon implements Icon {
        private final ImageIcon error;
        private Icon icon = null;

        public FlagIcon() {
            error = IconsFactory.getImageIcon("exclamation.png");
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (icon != null) {
                icon.paintIcon(c, g, x, y);
            }
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    private class JRequiredLabel extends JLabel {
        private Icon requiredIcon = IconsFactory.getImageIcon("required.png");
        /**
         * The cast needs getImageIcon to return an ImageIcon; this gray copy is what Swing shows
         * when the label is disabled, which the enabled listener in addField triggers.
         */
        private Icon requiredDisabledIcon = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) requiredIcon).getImage()));
        private Icon emptyIcon;

        public JRequiredLabel(String text) {
            super(text);

            // A blank icon of the same size as the required image keeps the label text in place
            // when the required marker appears or disappears.
            emptyIcon = new EmptyIcon(requiredIcon.getIconWidth(), requiredIcon.getIconHeight());

            setIcon(emptyIcon);
        }

        public void required(boolean state) {
            setIcon(state ? requiredIcon : emptyIcon);
            setDisabledIcon(state ? requiredDisabledIcon : emptyIcon);
            setToolTipText(state ? "No value set for required field" : null);
        }
    }

    private class EmptyIcon implements Icon {
        private int width;
        private int height;

        public EmptyIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // no-op
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }

    /**
     * Kept in insertion order; lookups by component or id scan it and take the first match.
     */
    private List<FormField> fields = new ArrayList<>();

    /**
     * A single timer serves every text field, so only the field whose document changed last is
     * validated when it fires: typing in field A then within 500 ms in field B validates only B.
     */
    private Timer textTimer;
    private FormField timerFormField;

    /**
     * Appended to each label text built by addField; null is treated as no separator, and the
     * no-argument constructor uses ":" so "Name" becomes "Name:".
     */
    private String labelSeparator;

    /**
     * A negative value leaves labels at their natural width; zero or more fixes their minimum and
     * preferred width.
     */
    private int labelWidth = -1;

    /**
     * Uses the nearest JDialog ancestor, and a JFrame only when there is no dialog; the first
     * button found there whose Action has a "monitor" value is enabled only while the form is
     * valid. Without such a button nothing changes.
     */
    private void maintainButtons(boolean valid) {
        Component c = null;
        JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (dialog != null) {
            c = findActionWithProperty(dialog, "monitor");
        } else {
            JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
            if (frame != null) {
                c = findActionWithProperty(frame, "monitor");
            }
        }
        if (c != null) {
            c.setEnabled(valid);
        }
    }

    /**
     * Matches by identity, not equals; returns null for a component that was never added through
     * addField.
     */
    private FormField getFormField(JComponent c) {
        for (FormField field : fields) {
            if (field.component == c) {
                return field;
            }
        }
        return null;
    }

    /**
     * Marks this one field (mark is true), discards its events, then checks the whole form so the
     * monitored button follows the new state.
     */
    private void validateField(JComponent c) {
        FormField formField = getFormField(c);
        validateField(formField, new ArrayList<ValidationEvent>(), true);
        validateForm();
    }

    /**
     * Here required means required and currently empty. The label's required icon is updated on
     * every call, but the flag and overlay severity only when mark is true, so a form-wide check
     * shows required markers on labels without flagging untouched fields. A null events list is
     * allowed.
     */
    private void handleRequiredField(FormField formField, List<ValidationEvent> events, boolean mark, boolean required) {
        if (required) {
            if (events != null) {
                events.add(new ValidationEvent(formField, "required"));
            }

            JRequiredLabel label = findPairedLabel(formField.component);
            if (label != null) {
                label.required(true);
            }

            if (mark) {
                formField.flag.error("This field is required");

                if (formField.component instanceof FormFactory.OverlayField) {
                    ((FormFactory.OverlayField) formField.component).severity(FormFactory.FieldSeverity.ERROR);
                }
            }
        } else {
            JRequiredLabel label = findPairedLabel(formField.component);
            if (label != null) {
                label.required(false);
            }

            if (mark) {
                // The flag is null only for buttons; the error branch above is reached only for
                // text fields and combo boxes, which always get a flag.
                if (formField.flag != null) {
                    formField.flag.normal();
                }

                if (formField.component instanceof FormFactory.OverlayField) {
                    ((FormFactory.OverlayField) formField.component).severity(FormFactory.FieldSeverity.NORMAL);
                }
            }
        }
    }

    /**
     * Only enabled, visible JTextField components (including password and formatted fields) and
     * JComboBox components can fail. Text is trimmed, so "   " counts as empty. Disabled or hidden
     * fields fall through as not failing, which clears their markers. Returns the list it was
     * given, or it unchanged when formField is null.
     */
    public List<ValidationEvent> validateField(FormField formField, List<ValidationEvent> events, boolean mark) {
        if (formField == null) {
            return events;
        }

        boolean required = false;
        if (formField.component.isEnabled() && formField.component.isVisible()) {
            if (formField.component instanceof JTextField) {
                required = ((JTextField) formField.component).getText().trim().isEmpty() && formField.required;
            } else if (formField.component instanceof JComboBox) {
                required = ((JComboBox) formField.component).getSelectedItem() == null && formField.required;
            }
        }

        handleRequiredField(formField, events, mark, required);

        return events;
    }

    /**
     * Validates without marking and enables the monitored button only when no event was collected;
     * for example one empty required field out of two gives one event and disables it.
     */
    public void validateForm() {
        List<ValidationEvent> events = new ArrayList<>();

        for (FormField field : fields) {
            validateField(field, events, false);
        }

        maintainButtons(events.isEmpty());
    }

    public void addField(int x, int y, String id, String labelText, JComponent field) {
        addField(x, y, id, labelText, field, false);
    }

    /**
     * A null labelText produces no label; otherwise the label text gets the separator appended.
     */
    public void addField(int x, int y, String id, String labelText, JComponent field, boolean required) {
        String lSeparator = getLabelSeparator() != null ? getLabelSeparator() : "";
        JRequiredLabel label = labelText != null ? new JRequiredLabel(labelText + lSeparator) : null;
        addField(x, y, id, label, field, required);
    }

    /**
     * Adds a field with custom insets, no label and not required.
     */
    public void addField(int x, int y, String id, JComponent field, Insets insets) {
        addField(x, y, id, (JLabel) null, field, insets, false);
    }

    public void addField(int x, int y, String id, JLabel label, JComponent field, boolean required) {
        addField(x, y, id, label, field, null, required);
    }

    /**
     * Columns are x for the label, x + 1 for the field, which takes all horizontal slack, and x +
     * 2 for the flag. The field's insets default to 5 on top, left and right; label and flag reuse
     * its top and bottom so all three line up in the row. The field is named with id so
     * findComponentWithName can locate it.
     */
    public void addField(int x, int y, String id, JLabel label, JComponent field, Insets insets, boolean required) {
        JFlagLabel flag = null;

        Insets fieldInsets = insets != null ? insets : new Insets(5, 5, 0, 5);
        Insets labelInsets = new Insets(fieldInsets.top, 5, fieldInsets.bottom, 0);
        Insets flagInsets = new Insets(fieldInsets.top, 0, fieldInsets.bottom, 0);

        // Apply the label size, if specified
        if (labelWidth >= 0) {
            // Fixes the minimum and preferred width to labelWidth while keeping the label's
            // natural height.
            label.setMinimumSize(new Dimension(labelWidth, label.getPreferredSize().height));
            label.setMaximumSize(label.getMaximumSize());
            label.setPreferredSize(label.getMinimumSize());
        }

        if (label != null) {
            // Add the label
            add(label, new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, labelInsets, 0, 0));
        }
        add(field, new GridBagConstraints(x + 1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));

        // Add the flag
        if (!(field instanceof AbstractButton)) {
            // Buttons get no flag column, so their FormField.flag stays null.
            add(flag = new JFlagLabel(), new GridBagConstraints(x + 2, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, flagInsets, 0, 0));
        }

        // Set the field name
        field.setName(id);

        // Add the field to the list
        fields.add(new FormField(id, field, flag, required));

        // Add property change listeners to the enabled state
        field.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // The paired label follows the field's enabled state, then the field is validated
                // again, which clears its markers when it becomes disabled.
                JComponent c = (JComponent) event.getSource();
                JLabel label = findPairedLabel(c);
                if (label != null) {
                    label.setEnabled((Boolean) event.getNewValue());
                }
                validateField(c);
            }
        });

        // Add focus listeners so we validate
        field.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Do nothing
            }

            @Override
            public void focusLost(FocusEvent event) {
                // Temporary focus loss, such as switching to another window, is ignored. A pending
                // timer is stopped because the field is validated right here, and disabled fields
                // are skipped.
                if (!event.isTemporary()) {
                    if (textTimer.isRunning()) {
                        textTimer.stop();
                    }
                    if (((Component) event.getSource()).isEnabled()) {
                        validateField((JComponent) event.getSource());
                    }
                }
            }
        });

        // Add document listeners to text components
        if (field instanceof JTextComponent) {
            JTextComponent textField = (JTextComponent) field;
            textField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent event) {
                    handleEvent(event);
                }

                @Override
                public void removeUpdate(DocumentEvent event) {
                    handleEvent(event);
                }

                @Override
                public void changedUpdate(DocumentEvent event) {
                    handleEvent(event);
                }

                // Each edit records the edited field and restarts the 500 ms delay, so validation
                // runs once typing pauses for half a second rather than on every keystroke.
                public void handleEvent(DocumentEvent event) {
                    // Store the field which can be used in event
                    timerFormField = findFormField(event.getDocument());

                    // Start the timer
                    if (textTimer.isRunning()) {
                        textTimer.restart();
                    } else {
                        textTimer.start();
                    }
                }

                // The event gives only the Document, so the field is found by document identity;
                // null if no registered text component owns it.
                private FormField findFormField(Document document) {
                    for (FormField formField : fields) {
                        if (formField.component instanceof JTextComponent && ((JTextComponent) formField.component).getDocument() == document) {
                            return formField;
                        }
                    }

                    return null;
                }
            });
        }

        // Set up combobox listeners so we validate
        if (field instanceof JComboBox) {
            ((JComboBox) field).addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Validates on every selection action, without waiting for focus to leave.
                    validateField((JComponent) event.getSource());
                }
            });
        }

        // Buttons such as check boxes are never marked themselves, but clicking one can change
        // other fields, so the whole form is checked again.
        if (field instanceof AbstractButton) {
            ((AbstractButton) field).addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Validate the form because a button was clicked
                    validateForm();
                }
            });
        }

        // This pairing is what findPairedLabel relies on; without it the required icon and enabled
        // mirroring never reach the label.
        if (label != null) {
            // Pair the label with the field
            label.setLabelFor(field);
        }
    }

    /**
     * Spans the label and field columns and stretches horizontally; the item is not registered as
     * a field, so it takes no part in validation or getData.
     */
    public void addFull(int x, int y, JComponent item) {
        GridBagConstraints itemConstraints = new GridBagConstraints();
        itemConstraints.gridx = x;
        itemConstraints.gridwidth = 2;
        itemConstraints.gridy = y;
        itemConstraints.insets = new Insets(5, 5, 0, 5);
        itemConstraints.weightx = 1.0;
        itemConstraints.anchor = GridBagConstraints.WEST;
        itemConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(item, itemConstraints);
    }

    /**
     * Same two-column span as addFull, but the item keeps its preferred size and sits at the right
     * edge.
     */
    public void addRight(int x, int y, JComponent item) {
        GridBagConstraints itemConstraints = new GridBagConstraints();
        itemConstraints.gridx = x;
        itemConstraints.gridwidth = 2;
        itemConstraints.gridy = y;
        itemConstraints.insets = new Insets(5, 5, 0, 5);
        itemConstraints.anchor = GridBagConstraints.EAST;
        add(item, itemConstraints);
    }

    public String getLabelSeparator() {
        return labelSeparator;
    }

    public void setLabelSeparator(String labelSeparator) {
        this.labelSeparator = labelSeparator;
    }

    /**
     * Uses the first field with this id; returns null when the id is unknown or no JRequiredLabel
     * is paired with it.
     */
    public JRequiredLabel findPairedLabel(String id) {
        for (FormField field : fields) {
            if (field.id.equals(id)) {
                return findPairedLabel(field.component);
            }
        }
        return null;
    }

    /**
     * Scans direct children only and returns only JRequiredLabel instances, so a plain JLabel
     * passed to addField is never found here.
     */
    public JRequiredLabel findPairedLabel(JComponent field) {
        for (Component c : getComponents()) {
            if (c instanceof JRequiredLabel && ((JRequiredLabel) c).getLabelFor() == field) {
                return (JRequiredLabel) c;
            }
        }
        return null;
    }

    /**
     * Collects every direct JLabel child, which includes flag labels and required labels alike.
     */
    private List<JLabel> getLabels() {
        List<JLabel> list = new ArrayList<>();

        for (Component c : getComponents()) {
            if (c instanceof JLabel) {
                list.add((JLabel) c);
            }
        }

        return list;
    }

    /**
     * Labels without a paired component, such as the flag labels, are skipped; the others take
     * their component's enabled state.
     */
    public void maintainLabelEnabledState() {
        for (JLabel label : getLabels()) {
            if (label.getLabelFor() != null) {
                label.setEnabled(label.getLabelFor().isEnabled());
            }
        }
    }

    public JFormPanel() {
        this(":");
    }

    public JFormPanel(String labelSeparator) {
        super(new GridBagLayout());

        setLabelSeparator(labelSeparator);

        // Create the timer for validation after keyboard entry
        textTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // timerFormField is set by the document listener before it starts this timer.
                validateField(timerFormField.component);
            }
        });
        textTimer.setRepeats(false);

        addContainerListener(new ContainerListener() {
            @Override
            public void componentAdded(ContainerEvent e) {
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
            }
        });

        // Validates when the panel joins a hierarchy, because only then can maintainButtons find
        // the enclosing dialog or frame and set the monitored button.
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Validate the form - we want to set the buttons for example.
                validateForm();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    @SuppressWarnings("unused")
    private static Window getRootPaneWindow(Component c) {
        Window result = null;

        Window window = (Window) SwingUtilities.getAncestorOfClass(Window.class, result);
        if (window != null) {
            result = window;
        }

        return result;
    }

    public Component findComponentWithName(String name) {
        return findComponentWithName(this, name);
    }

    /**
     * Depth-first search that checks each child's name before descending into it and returns the
     * first match; non-containers yield null.
     */
    public Component findComponentWithName(Component startC, String name) {
        if (!(startC instanceof Container)) {
            return null;
        }

        // Go through the components
        for (Component c : ((Container) startC).getComponents()) {
            if (c.getName() != null && c.getName().equals(name)) {
                return c;
            }

            Component child = findComponentWithName(c, name);
            if (child != null) {
                return child;
            }
        }

        return null;
    }

    /**
     * Depth-first search that does not descend into buttons; any non-null value of the property on
     * a button's Action counts as a match, and the first one found is returned.
     */
    public static AbstractButton findActionWithProperty(Component startC, String property) {
        if (!(startC instanceof Container)) {
            return null;
        }

        // Go through the components
        for (Component c : ((Container) startC).getComponents()) {
            if (c instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) c;
                Action action = button.getAction();
                if (action != null && action.getValue(property) != null) {
                    return button;
                }
            } else {
                AbstractButton child = findActionWithProperty(c, property);
                if (child != null) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Only the first field with this id is changed.
     */
    public void setFieldVisibility(String id, boolean visible) {
        for (FormField field : fields) {
            if (field.id.equals(id)) {
                _setFieldVisibility(field, visible);
                break;
            }
        }
    }

    public void setFieldVisibility(JComponent c, boolean visible) {
        for (FormField field : fields) {
            if (field.component == c) {
                _setFieldVisibility(field, visible);
                break;
            }
        }
    }

    /**
     * Label, flag and field are hidden together so the whole row disappears from the layout;
     * hidden fields are then skipped by validation and getData.
     */
    private void _setFieldVisibility(FormField field, boolean visible) {
        JLabel label = findPairedLabel(field.component);
        if (label != null) {
            label.setVisible(visible);
        }

        if (field.flag != null) {
            field.flag.setVisible(visible);
        }

        field.component.setVisible(visible);
    }

    /**
     * Keys are field ids, and only visible, enabled fields are included. Formatted and password
     * fields are checked before JTextField because both extend it. Formatted fields give their
     * committed value, password fields a char array and spinners their value; other components
     * such as buttons map to null.
     */
    public Map<String, Object> getData() {
        Map<String, Object> formData = new HashMap<>();

        for (FormField field : fields) {
            // Ignore hidden and disabled components
            if (field.component.isVisible() && field.component.isEnabled()) {
                Object value = null;

                if (field.component instanceof JComboBox) {
                    value = ((JComboBox) field.component).getSelectedItem();
                } else if (field.component instanceof JFormattedTextField) {
                    value = ((JFormattedTextField) field.component).getValue();
                } else if (field.component instanceof JPasswordField) {
                    value = ((JPasswordField) field.component).getPassword();
                } else if (field.component instanceof JSpinner) {
                    value = ((JSpinner) field.component).getValue();
                } else if (field.component instanceof JTextField) {
                    value = ((JTextField) field.component).getText();
                } else if (field.component instanceof JTextArea) {
                    value = ((JTextArea) field.component).getText();
                }

                formData.put(field.id, value);
            }
        }

        return formData;
    }
}
