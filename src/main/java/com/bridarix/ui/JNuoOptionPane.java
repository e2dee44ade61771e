/*
 * A modal message dialog with a message-type icon, an HTML-wrapped message, an OK button that
 * disposes it, and a details text area that a toggle button shows or hides. showMessageDialog
 * picks the owning window, builds the dialog through initialize, sizes it and blocks until it
 * closes. The toggle button calls resetBottomVisibility on each change, which hides or shows the
 * details area and repacks the window while it is on screen.
 */
package com.bridarix.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class JNuoOptionPane extends JDialog {

    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

    public Component topComponent;
    protected JDetailButton btnDetail;
    public JTextArea taDetail;
    public Component bottomComponent;
    /**
     * Returned by showMessageDialog after the modal dialog closes.
     */
    public int result = 0;

    public JNuoOptionPane(JDialog parent, String message, String title, int messageType,
            String detail)
    {
        super(parent, title, true);

        initialize(message, messageType, detail);
    }

    public JNuoOptionPane(JFrame parent, String message, String title, int messageType,
            String detail)
    {
        super(parent, title, true);

        initialize(message, messageType, detail);
    }

    /**
     * Called from both constructors after the owner, title and modality are set.
     */
    protected void initialize(String message, int messageType, String details) {
        setResizable(false);
        setLayout(new BorderLayout());
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        int style = styleFromMessageType(messageType);

        // With a decorated look and feel the dialog drops native decorations so the root pane can
        // draw a title bar styled for the message type.
        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                setUndecorated(true);
                getRootPane().setWindowDecorationStyle(style);
            }
        }

        Icon icon = iconFromMessageType(messageType);
        // Wrapping in html lets the label wrap long text and render markup inside the message.
        JLabel lMessage = new JLabel("<html>" + message + "</html>");
        JPanel pTop = new JPanel(new BorderLayout(10, 10));
        pTop.add(new JLabel(icon), BorderLayout.WEST);
        pTop.add(lMessage, BorderLayout.CENTER);
        topComponent = pTop;

        // The button's constructor calls setOpen, which reaches resetBottomVisibility while
        // btnDetail and bottomComponent are still null; the null check there returns early.
        btnDetail = new JDetailButton();
        // One column keeps the area's preferred width small, so the dialog width comes from the
        // message and buttons, and words wrap to that width.
        taDetail = new JTextArea(details, 5, 1);
        taDetail.setLineWrap(true);
        taDetail.setWrapStyleWord(true);
        taDetail.setEditable(false);
        taDetail.setFont(UIManager.getFont("Label.font"));
        JScrollPane scroller = new JScrollPane(taDetail, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        bottomComponent = scroller;

        JButton btnOK = new JButton("OK");
        btnOK.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                setVisible(false);
                dispose();
            }
        });

        JPanel pButtons = NuoUtilities.createButtonPanel(new JButton[] { btnOK, btnDetail });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(pButtons, BorderLayout.NORTH);
        panel.add(bottomComponent, BorderLayout.CENTER);

        add(topComponent, BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);

        // Applies the button's initial closed state, hiding the details area before the first
        // pack.
        resetBottomVisibility();
    }

    /**
     * Maps a message type to the root pane decoration style; unknown values fall back to the plain
     * style.
     */
    private static int styleFromMessageType(int messageType) {
        switch (messageType) {
        case JNuoOptionPane.ERROR_MESSAGE:
            return JRootPane.ERROR_DIALOG;
        case JNuoOptionPane.QUESTION_MESSAGE:
            return JRootPane.QUESTION_DIALOG;
        case JNuoOptionPane.WARNING_MESSAGE:
            return JRootPane.WARNING_DIALOG;
        case JNuoOptionPane.INFORMATION_MESSAGE:
            return JRootPane.INFORMATION_DIALOG;
        case JNuoOptionPane.PLAIN_MESSAGE:
        default:
            return JRootPane.PLAIN_DIALOG;
        }
    }

    /**
     * Plain or unknown types give a null icon, so the label at the west edge shows nothing.
     */
    private static Icon iconFromMessageType(int messageType) {
        switch (messageType) {
        case JNuoOptionPane.ERROR_MESSAGE:
            return UIManager.getIcon("OptionPane.errorIcon");
        case JNuoOptionPane.INFORMATION_MESSAGE:
            return UIManager.getIcon("OptionPane.informationIcon");
        case JNuoOptionPane.WARNING_MESSAGE:
            return UIManager.getIcon("OptionPane.warningIcon");
        case JNuoOptionPane.QUESTION_MESSAGE:
            return UIManager.getIcon("OptionPane.questionIcon");
        case JNuoOptionPane.PLAIN_MESSAGE:
        default:
            return null;
        }
    }

    /**
     * Syncs the details area with the toggle button; a repack while showing grows or shrinks the
     * window to fit, while before showing the pack in showMessageDialog does that.
     */
    protected void resetBottomVisibility() {
        if (bottomComponent == null || btnDetail == null)
            return;

        JPanel pRootPane = (JPanel) getContentPane();

        boolean isOpen = btnDetail.isOpen();
        bottomComponent.setVisible(isOpen);

        pRootPane.revalidate();
        if (isShowing()) {
            Container ancestor = pRootPane.getTopLevelAncestor();
            if (ancestor != null) {
                if (ancestor instanceof Window) {
                    ((Window) ancestor).pack();
                }
            }
            repaint();
        }
    }

    /**
     * Setting the state through the button keeps its text and the area's visibility in step.
     */
    public void showBottom(boolean b) {
        btnDetail.setOpen(b);
    }

    public boolean isBottomShowing() {
        return btnDetail.isOpen();
    }

    private class JDetailButton extends JButton {
        boolean open = false;

        public JDetailButton() {
            handleText(open);
            setOpen(false);
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    setOpen(!isOpen());
                }
            });
        }

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean o) {
            open = o;
            handleText(open);
            resetBottomVisibility();
        }

        /**
         * The arrows point toward the action the next click performs.
         */
        private void handleText(boolean open) {
            setText(open ? "<< Details" : "Details >>");
        }
    };

    public static int showMessageDialog(Component parentComponent, String message, String title, int messageType,
            String detail) {
        JNuoOptionPane dialog = null;
        // The parent's window owns the dialog when it is a JFrame or a JDialog; any other parent,
        // or none, leaves the dialog without an owner.
        Component window = parentComponent instanceof Window ? parentComponent
                : NuoUtilities.getRootContainerParent(parentComponent);
        if (window instanceof JFrame)
            dialog = new JNuoOptionPane((JFrame) window, message, title, messageType, detail);
        else
            dialog = new JNuoOptionPane(window instanceof JDialog ? (JDialog) window : null, message, title, messageType, detail);

        // The 400-pixel minimum width keeps pack from making a short message's dialog narrow; the
        // 10-pixel height lets pack choose the height.
        dialog.setMinimumSize(new Dimension(400, 10));
        dialog.pack();
        // A null parent centres the dialog on the screen.
        dialog.setLocationRelativeTo(parentComponent);
        // Blocks here until OK closes the modal dialog.
        dialog.setVisible(true);
        return dialog.result;
    }

    public static void main(String[] args) {
        try {
            // If the system look and feel fails to load, the default one is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        showMessageDialog(null, "Could not start the process.", "Start Error", ERROR_MESSAGE, "Could not find bin folder......");
    }

}
