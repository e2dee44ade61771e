/*
 * A Swing action labelled OK unless a name is given, with the action command "ok"; its
 * actionPerformed does nothing.
 */
package com.bridarix.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class OkAction extends AbstractAction {
    public OkAction() {
        this(null);
    }

    public OkAction(String name) {
        super();
        // A null name falls back to OK.
        putValue(NAME,
                 name != null ? name : "OK");
        putValue(ACTION_COMMAND_KEY,
                 "ok");
    }

    /**
     * Returns the action itself so several putValue calls can be chained.
     */
    public Action put(String key,
                      Object value) {
        putValue(key,
                 value);
        return this;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }
}
