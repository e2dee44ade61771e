/*
 * Panel that fills its whole area with a vertical gradient when it is opaque, from one colour at
 * the top edge to another at the bottom; by default from white to the look and feel's active title
 * colour.
 */
package com.bridarix.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class JGradientPanel extends JPanel {
    private static final long serialVersionUID = -1768282151101806023L;

    private Color from;
    private Color to;

    public JGradientPanel() {
        this(Color.WHITE, UIManager.getColor("InternalFrame.activeTitleBackground"));
    }

    public JGradientPanel(Color from, Color to) {
        super();
        this.from = from;
        this.to = to;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isOpaque()) {
            Dimension d = getSize();
            Graphics2D g2d = (Graphics2D) g;
            // The previous paint is restored afterwards so later painting on this Graphics, such
            // as borders and children, is not drawn with the gradient.
            Paint oldPaint = g2d.getPaint();
            g2d.setPaint(new GradientPaint(0, 0, from, 0, d.height, to));
            g2d.fillRect(0, 0, d.width, d.height);
            g2d.setPaint(oldPaint);
        }
    }
}
