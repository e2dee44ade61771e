package com.bridarix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A Swing component that mimics the accordian effect in Outlook for example for
 * the folder panel. The panel is divided in sections.
 * 
 * The accordian will determine whether to expand only one section at a time or
 * all sections.
 * 
 */
public class JAccordian extends JPanel {
    /**
     * The minus icon marks an open section and the plus icon a closed one; both icons are shared
     * by every accordion.
     */
    private static final Icon icoClose = IconsFactory.getImageIcon("minus.png");
    private static final Icon icoOpen = IconsFactory.getImageIcon("plus.png");

    public static final int EXPAND_ALL = 0;
    public static final int EXPAND_ONE = 1;

    /**
     * Maps each header to its body. The body's visibility is the only record of whether a section
     * is open.
     */
    private Map<JAccordianHeader, JComponent> map = new HashMap<>();
    /**
     * Next free grid row. Each section takes two rows: the header at y and the body at y + 1.
     */
    private int y = 0;
    private int expandMode = EXPAND_ONE;

    /**
     * Creates an accordion which only allows one section to be open at a time
     */
    public JAccordian() {
        this(EXPAND_ONE);
    }

    public JAccordian(int expandMode) {
        super(new GridBagLayout());

        setBackground(UIManager.getColor("List.background"));
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        setExpandMode(expandMode);
    }

    public void setExpandMode(int expandMode) {
        this.expandMode = expandMode;
    }

    private Icon getOpenIcon() {
        return icoOpen;
    }

    private Icon getCloseIcon() {
        return icoClose;
    }

    /**
     * Clickable title bar of one section. It finds its body through map, so it must be put in map
     * before isBodyOpen or setBodyOpen is called.
     */
    class JAccordianHeader extends JGradientPanel {
        private JLabel btnIndicator;

        public JAccordianHeader(String title) {
            this(title, null);
        }

        public JAccordianHeader(String title, Icon icon) {
            setLayout(new BorderLayout());

            JLabel label = new JLabel(title);
            add(label, BorderLayout.WEST);
            // Starts with the close icon; setBodyOpen replaces it to match the body's state.
            add(btnIndicator = new JLabel(getCloseIcon()), BorderLayout.EAST);

            // A header without an icon gets 3 pixels of top and bottom padding instead of 2.
            // addSection always passes no icon, so its headers use 3.
            int borderOffset = 2;
            if (icon == null) {
                borderOffset++;
            }
            setBorder(BorderFactory.createEmptyBorder(borderOffset, 5, borderOffset, 1));
        }

        public boolean isBodyOpen() {
            return map.get(this).isVisible();
        }

        public void setBodyOpen(boolean bodyVisible) {
            map.get(this).setVisible(bodyVisible);
            Icon icon = null;
            if (bodyVisible) {
                icon = getCloseIcon();
            } else {
                icon = getOpenIcon();
            }
            btnIndicator.setIcon(icon);
        }
    }

    /**
     * Adds a new section to the accordian where the expanded state is set by
     * default to true (or open)
     * 
     * @param c
     *            the Swing component that represents the body of the section
     */
    public void addSection(JComponent c, String title) {
        addSection(c, title, true);
    }

    /**
     * Adds a new section to the accordian
     * 
     * @param c
     *            the Swing component that represents the body of the section
     * @param expand
     *            true if the section is expanded otherwise false
     */
    public void addSection(JComponent c, String title, boolean expand) {
        JAccordianHeader header = new JAccordianHeader(title);
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    return;
                }
                // Get the entry based on the click event
                JAccordianHeader clickedHeader = (JAccordianHeader) event.getSource();
                JComponent body = map.get(clickedHeader);

                // In EXPAND_ONE a click on a closed section opens it and closes every other
                // section. A click on an open section does nothing, so clicks never leave every
                // section closed.
                if (expandMode == EXPAND_ONE) {
                    // If clicking on the open section, just return (explicit)
                    if (clickedHeader.isBodyOpen()) {
                        return;
                    }
                    // Toggle and other states
                    clickedHeader.setBodyOpen(!clickedHeader.isBodyOpen());
                    // After the toggle above the clicked body is open, so otherState is false and
                    // the loop closes every other section.
                    boolean otherState = !clickedHeader.isBodyOpen();
                    for (JAccordianHeader header : map.keySet()) {
                        if (header == clickedHeader) {
                            continue;
                        }
                        header.setBodyOpen(otherState);
                    }
                } else if (expandMode == EXPAND_ALL) {
                    // See if any others are expanded
                    int countExpanded = 0;
                    // Counts the open sections other than the clicked one. A click toggles only
                    // when this count is above zero, so the last open section cannot be closed. If
                    // every section is closed, clicks change nothing.
                    for (JComponent aBody : map.values()) {
                        if (aBody == body || !aBody.isVisible()) {
                            continue;
                        }
                        countExpanded++;
                    }

                    // If any others are expanded, toggle my current state
                    if (countExpanded > 0) {
                        clickedHeader.setBodyOpen(!clickedHeader.isBodyOpen());
                    }
                }

                // Layout must be recomputed after visibility changes so the open bodies take up
                // the space that was freed.
                revalidate();
            }
        });

        // Map the head and the body
        map.put(header, c);

        // If an expand single, by default collapse all sections
        if (expandMode == EXPAND_ONE && map.size() > 1) {
            // In EXPAND_ONE every section after the first starts closed, whatever expand says.
            expand = false;
        }

        // Add controls to the layout
        add(header, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 2), 0, 0));
        // The body gets weighty 1.0, so open bodies share the extra height while headers keep
        // their preferred height.
        add(c, new GridBagConstraints(0, y + 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Go to the next step
        y += 2;

        // Set the expanded state
        header.setBodyOpen(expand);
    }

    /**
     * Demo that shows both modes side by side in a 400 x 400 frame.
     */
    public static void main(String[] args) {
        // Create an accordian with a single expansion
        JAccordian accordianOne = new JAccordian(EXPAND_ONE);
        accordianOne.addSection(NuoUtilities.createEmptyPanel(), "Section 1");
        accordianOne.addSection(NuoUtilities.createEmptyPanel(), "Section 2");
        accordianOne.addSection(NuoUtilities.createEmptyPanel(), "Section 3");

        // Create an accordian with a expand all
        JAccordian accordianAll = new JAccordian(EXPAND_ALL);
        accordianAll.addSection(NuoUtilities.createEmptyPanel(), "Section 1");
        accordianAll.addSection(NuoUtilities.createEmptyPanel(), "Section 2");
        accordianAll.addSection(NuoUtilities.createEmptyPanel(), "Section 3");

        // Add to the panel
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Expand One:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(new JLabel("Expand All:"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(accordianOne, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(accordianAll, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Add to the frame
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(panel);
        f.setSize(400, 400);
        f.setLocation(200, 200);
        f.setVisible(true);
    }
}
