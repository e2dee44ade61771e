/*
 * Tests JAccordian's two modes by sending clicks straight to each header's mouse listeners and
 * reading every header's isBodyOpen as a string, 'o' for open and '-' for closed. EXPAND_ONE
 * starts with the first section open and then keeps exactly the clicked one open. EXPAND_ALL
 * starts with all open and toggles each click, except that the last open section stays open.
 */
package com.bridarix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class JAccordianTest {
    /**
     * Headers are collected in component order, skipping the section bodies.
     */
    private static List<JAccordian.JAccordianHeader> headers(JAccordian accordian) {
        List<JAccordian.JAccordianHeader> list = new ArrayList<>();
        for (Component c : accordian.getComponents()) {
            if (c instanceof JAccordian.JAccordianHeader) {
                list.add((JAccordian.JAccordianHeader) c);
            }
        }
        return list;
    }

    private static void click(Component header) {
        for (MouseListener l : header.getMouseListeners()) {
            // A single click at (5, 5) is delivered to every listener directly, so no window has
            // to be shown.
            l.mouseClicked(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        }
    }

    private static String open(List<JAccordian.JAccordianHeader> headers) {
        StringBuilder sb = new StringBuilder();
        for (JAccordian.JAccordianHeader h : headers) {
            sb.append(h.isBodyOpen() ? 'o' : '-');
        }
        return sb.toString();
    }

    @Test
    void expandOneOpensTheClickedSectionOnly() {
        JAccordian accordian = new JAccordian(JAccordian.EXPAND_ONE);
        JPanel third = new JPanel();
        accordian.addSection(new JPanel(), "Section 1");
        accordian.addSection(new JPanel(), "Section 2");
        accordian.addSection(third, "Section 3");
        List<JAccordian.JAccordianHeader> headers = headers(accordian);
        assertEquals("o--", open(headers));

        click(headers.get(2));
        assertEquals("--o", open(headers));
        // The clicked section's body component is made visible.
        assertEquals(true, third.isVisible());
        // Clicking the open section again does not close it.
        click(headers.get(2));
        assertEquals("--o", open(headers));
    }

    @Test
    void expandAllTogglesButKeepsOneOpen() {
        JAccordian accordian = new JAccordian(JAccordian.EXPAND_ALL);
        accordian.addSection(new JPanel(), "Section 1");
        accordian.addSection(new JPanel(), "Section 2");
        List<JAccordian.JAccordianHeader> headers = headers(accordian);
        assertEquals("oo", open(headers));

        click(headers.get(0));
        assertEquals("-o", open(headers));
        // Section 2 is the only one open, so this click leaves it open.
        click(headers.get(1));
        assertEquals("-o", open(headers));
        click(headers.get(0));
        assertEquals("oo", open(headers));
    }
}
