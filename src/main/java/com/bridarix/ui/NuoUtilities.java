package com.bridarix.ui;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.View;

/**
 * Utilities and common routines for helping out Swing.
 */
public class NuoUtilities {
    /**
     * Throwing here also stops reflective construction; the class only holds static helpers.
     */
    private NuoUtilities() {
        throw new Error("NuoUtilities is a container for static methods - cannot instantiate directly!");
    }

    /**
     * Get the component's root owner. The root owner can either be a JFrame or a JDialog. This method uses
     * {@link SwingUtilities#getAncestorOfClass(Class, Component)} to traverse the component hierarchy.
     * @param comp Component from which to start the search.
     * @return Root owner, JFrame or JDialog.
     */
    public static Container getRootContainerParent(Component comp) {
        // A JDialog ancestor wins over a JFrame one. Null comes back when the component sits under
        // neither.
        JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, comp);
        if (dialog != null) {
            return dialog;
        }
        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, comp);
        if (frame != null) {
            return frame;
        }
        return null;
    }
    /**
     * Get the component's root frame (parent). This method uses {@link SwingUtilities#getAncestorOfClass(Class, Component)}
     * to traverse the component hierarchy looking for the parent component.
     * @param c Component from which to start the search.
     * @return Parent JFrame.
     */
    public static JFrame getFrameParent(Component c) {
        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, c);
        if (frame == null &&
                c instanceof JMenuItem) {
            // An item in a popup menu is not inside the frame's hierarchy, so the search restarts
            // from the component that invoked the popup.
            JPopupMenu menu = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, c);
            frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, menu.getInvoker());
        }
        return frame;
    }
    /**
     * Create a button panel out of the set of buttons. The function horizontally aligns all the buttons
     * left-to-right and sets them to the maximum size. If a given entry in the list is null, a strut is added with 10-pixel separation.
     * @param buttons Buttons being managed.
     * @return Button panel.
     */
    public static JPanel createButtonPanel(AbstractButton[] buttons) {
        return createButtonPanel(BoxLayout.X_AXIS, buttons);
    }
    /**
     * Create a button panel out of the set of buttons. The function aligns all the buttons
     * along the given direction and sets them to the maximum size. If a given entry in the list is null, a strut is added with 10-pixel separation.
     * @param direction Direction (either {@link BoxLayout#X_AXIS} or {@link BoxLayout#Y_AXIS}.
     * @param buttons Buttons being managed.
     * @return Button panel.
     */
    public static JPanel createButtonPanel(int direction, AbstractButton[] buttons) {
        // Every button gets the largest preferred width and the largest preferred height found. An
        // empty or all-null array yields 0 by 0.
        Dimension size = getMaxSize(buttons);
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        // Any direction other than X_AXIS is laid out along Y_AXIS.
        panel.setLayout(new BoxLayout(panel, direction == BoxLayout.X_AXIS ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        // Along X_AXIS this glue takes the spare width and pushes the buttons to the right edge.
        // Along Y_AXIS it adds no height.
        panel.add(Box.createHorizontalGlue());
        for (AbstractButton button : buttons) {
            if (button != null) {
                // Equal minimum, preferred and maximum sizes stop BoxLayout from stretching or
                // shrinking any one button, so all of them stay the same size.
                button.setMaximumSize(size);
                button.setPreferredSize(size);
                button.setMinimumSize(size);
                panel.add(button);
            } else {
                // A null entry becomes a 10-pixel gap along the layout axis.
                panel.add(direction == BoxLayout.X_AXIS ? Box.createHorizontalStrut(10) : Box.createVerticalStrut(10));
            }
        }
        return panel;
    }

    /**
     * Get the maximum size component in the {@link AbstractButton} array.
     * @param buttons Buttons that are being sized.
     * @return The maximum size discovered.
     */
    private static Dimension getMaxSize(AbstractButton[] buttons) {
        int max_width = 0;
        int max_height = 0;
        for (AbstractButton button : buttons) {
            // Null entries are gaps and do not affect the size.
            if (button != null) {
                Dimension size = button.getPreferredSize();
                if (size.width > max_width) {
                    max_width = size.width;
                }
                if (size.height > max_height) {
                    max_height = size.height;
                }
            }
        }
        return new Dimension(max_width, max_height);
    }

    //assumes HTML string is an HTML document
    private static final JLabel resizer = new JLabel();
    /**
     * Allows the caller to specify a dimension and a size, then return a {@link Dimension} object, which can be used to establish
     * the size of a given object. This method is useful when handling HTML text encoding specifying only one dimension and wanting
     * the other dimension computed.
     * @param html HTML text describing the component
     * @param width Whether the size <code>preferred_size</code> is width or height.
     * @param preferred_size Preferred size (either width or height).
     * @return {@link Dimension} object for the HTML text, preferring <code>width</code> (if setting the width) or preferring <code>height</code> (if setting the height).
     */
    public static Dimension getPreferredSize(String html, boolean width, int preferred_size) {
        resizer.setText(html);
        // The label stores its HTML View under this key only when the text begins with <html>.
        // Other text leaves the key unset.
        View view = (View) resizer.getClientProperty(BasicHTML.propertyKey);
        // Fixing one axis and passing 0 for the other lets the View wrap to the fixed span. Asking
        // for both preferred spans then gives the missing one. For example, width 200 wraps lines
        // at 200 pixels, and the height follows from the number of lines.
        view.setSize(width ? preferred_size : 0.0f, width ? 0.0f : preferred_size);
        float w = view.getPreferredSpan(View.X_AXIS);
        float h = view.getPreferredSpan(View.Y_AXIS);
        // Rounding up keeps fractional spans from clipping: a height of 41.2 becomes 42.
        return new Dimension((int) Math.ceil(w), (int) Math.ceil(h));
    }
    /**
     * Allows the caller to specify a dimension and a size, then return a {@link Dimension} object, which can be used to establish
     * the size of a given object. This method is useful when handling HTML text encoding specifying the width of an object and wanting
     * the height computed.
     * @param html HTML text describing the component
     * @param width Desired width for the object.
     * @return {@link Dimension} object for the HTML text.
     */
    public static Dimension getPreferredSize(String html, int width) {
        // Width is the fixed axis here and the height is computed.
        return getPreferredSize(html, true, width);
    }
    /**
     * Allow the caller to get the JClass of the given object. A JClass or JSwing class is the
     * class in the <code>javax.swing</code> package whose name starts with J. This function walks up the super-class
     * tree until such a class is found. In the vast majority of cases, this method is inappropriate.
     * But when extending components off the shelf (and thus their class names constantly change), it
     * is necessary to know the swing class of each component.
     * @param component Component whose J-class should be returned.
     * @return Swing J-class or super-class of <code>component</code>.
     */
    public static <T extends JComponent> Class getJClass(T component) {
        Class clazz = component.getClass();
        // Walks up until it reaches a class named directly in javax.swing that starts with J. For
        // a subclass of JButton this returns JButton.class. Classes in subpackages of javax.swing
        // never match.
        while (!clazz.getName().matches("javax.swing.J[^.]*$")) {
            clazz = clazz.getSuperclass();
        }
        return clazz;
    }
    /**
     * Compare the object to a second and determine if they are the same.
     * @param obj1 First object, may be null.
     * @param obj2 Second object, may be null.
     * @return Whether both are null or <code>obj1</code> equals <code>obj2</code>.
     */
    public static boolean equals(Object obj1,
                                 Object obj2) {
        // Two nulls count as equal, and equals is never called on a null first argument.
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }
    /**
     * Search for the given component using the name (specified with {@link Component#getName()}) in the component hierarchy as specified
     * @param component Component being recursively search.
     * @param name Name of the component being searched for.
     * @return The component if found, null if not found. JComponent is returned because search is limited to swing components.
     */
    public static JComponent findComponentByName(JComponent component,
                                                 String name) {
        // All direct children are checked before any descent, so a match among them wins over a
        // deeper one under an earlier sibling. The starting component's own name is never tested.
        for (Component c : component.getComponents()) {
            if (c.getName() != null &&
                    c.getName().equals(name)) {
                return (JComponent) c;
            }
        }
        for (Component c : component.getComponents()) {
            // Only JComponent children are searched into.
            if (c instanceof JComponent) {
                JComponent value = findComponentByName((JComponent) c, name);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
    /**
     * Create a text field and name it.
     * @param name Name of the component.
     * @return Newly created {@link JTextField}, with the {@link Component#setName(String)} set.
     */
    public static JTextField createTextField(String name) {
        JTextField field = new JTextField();
        field.setName(name);
        return field;
    }
    /**
     * Create a text field with the given number of columns and name the field.
     * @param name Name of the component.
     * @param columns Number of columns to associate with the text field.
     * @return Newly created {@link JTextField} with the {@link Component#setName(String)} set.
     */
    public static JTextField createTextField(String name,
                                             int columns) {
        JTextField field = new JTextField(columns);
        field.setName(name);
        return field;
    }
    /**
     * Create a password field and name it.
     * @param name Name of the component.
     * @return Newly created {@link JPasswordField} with the {@link Component#setName(String)} set.
     */
    public static JPasswordField createPasswordField(String name) {
        JPasswordField field = new JPasswordField();
        field.setName(name);
        return field;
    }
    /**
     * Create a password field with the given number of columns and name it.
     * @param name Name of the component.
     * @param columns Number of columns to associate with the text field.
     * @return Newly created {@link JPasswordField} with the {@link Component#setName(String)} set.
     */
    public static JPasswordField createPasswordField(String name,
                                                     int columns) {
        JPasswordField field = new JPasswordField(columns);
        field.setName(name);
        return field;
    }
    /**
     * Create a check box with a label and name it.
     * @param name Name of the component.
     * @param boxLabel Label of the check box.
     * @return Newly created {@link JCheckBox} with the {@link Component#setName(String)} set.
     */
    public static JCheckBox createCheckBox(String name,
                                           String boxLabel) {
        JCheckBox field = new JCheckBox(boxLabel);
        field.setName(name);
        return field;
    }
    /**
     * Create a radio button and name it.
     * @param name Name of the radio button component.
     * @param boxLabel Label for the radio button.
     * @return A newly created {@link JRadioButton} with the {@link Component#setName(String)} set.
     */
    public static JRadioButton createRadioButton(String name,
                                                 String boxLabel) {
        JRadioButton field = new JRadioButton(boxLabel);
        field.setName(name);
        return field;
    }
    /**
     * Create a combo-box with a name.
     * @param name Name of the component.
     * @return Newly created {@link JComboBox} with the {@link Component#setName(String)} set.
     */
    public static JComboBox createComboBox(String name) {
        JComboBox field = new JComboBox<>();
        field.setName(name);
        return field;
    }
    /**
     * Empty panel that draws a placeholder text when no components are visible.
     */
    private static class JEmptyPanel extends JPanel {
        private static final String TEXT = "Empty";
        private String emptyText;
        public JEmptyPanel() {
            this(TEXT);
        }
        public JEmptyPanel(String emptyText) {
            setOpaque(false);
            setEmptyText(emptyText);
        }
        void setEmptyText(String emptyText) {
            this.emptyText = emptyText;
        }
        int getVisibleComponents() {
            int count = 0;
            for (Component c : getComponents()) {
                if (c.isVisible()) {
                    count++;
                }
            }
            return count;
        }
        @Override
        protected void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();
            // The text shows when there are no children or when every child is hidden.
            if (getComponentCount() == 0 ||
                getVisibleComponents() == 0) {
                Rectangle2D r = g.getFontMetrics().getStringBounds(emptyText, g);
                // Centers the text horizontally: a 300-pixel panel and 40-pixel text start at 130.
                // The baseline sits 2 pixels below the text height, measured from the top.
                int start = width / 2 - (int) r.getWidth() / 2;
                g.drawString(emptyText, start, (int) r.getHeight() + 2);
            }
            // The panel is non-opaque, so this call fills no background and the text drawn above
            // stays visible.
            super.paintComponent(g);
        }
    }
    /**
     * Get an empty panel.
     * @return A new empty panel.
     */
    public static JPanel createEmptyPanel() {
        return new JEmptyPanel();
    }

    /**
     * Formats each map as [key: value, ...] and joins the maps with commas, e.g. [a: 1, b: 2], [c:
     * 3]. An empty list gives an empty string. Entry order follows each map's own iteration order.
     */
    public static final String debugListMap(List<Map<String, Object>> list) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Map<String, Object> item : list) {
            if (i > 0) {
                sb.append(", ");
            }
            i++;
            sb.append("[");
            int j = 0;
            for (Map.Entry<String, Object> attr : item.entrySet()) {
                if (j > 0) {
                    sb.append(", ");
                }
                j++;
                sb.append(attr.getKey() + ": " + attr.getValue());
            }
            sb.append("]");
        }
        return sb.toString();
    }
    /**
     * Table model with no rows and no columns.
     */
    public static final TableModel EMPTY_TABLE_MODEL = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return 0;
        }
        @Override
        public int getColumnCount() {
            return 0;
        }
        @Override
        public Object getValueAt(int rowIndex,
                                 int columnIndex) {
            return null;
        }
    };
    /**
     * Decode an xml file.
     * @param filename File to decode, can also specify - for stdin.
     * @return The decoded configuration contents of the passed in filename.
     * @throws IOException
     * @throws XmlException
     */
    public static final Tag decode(String filename) throws IOException,
                                                           XmlException {
        BufferedReader reader = null;
        // A single dash reads standard input instead of a file.
        if (filename.equals("-")) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        } else {
            File file = new File(filename);
            reader = new BufferedReader(new FileReader(file));
        }
        StringBuilder builder = new StringBuilder();
        String line = null;
        // readLine drops line terminators and none are added back, so the lines are joined with
        // nothing between them before parsing.
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            reader.close();
        }
        Tag root = new Tag();
        // Parsing starts only after all input has been read. A parse failure surfaces as
        // XmlException.
        root.parse(builder.toString());
        return root;
    }
}
