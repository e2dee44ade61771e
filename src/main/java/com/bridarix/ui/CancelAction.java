package com.bridarix.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Counterpart of {@link OkAction}: a button action named "Cancel" with the command "cancel".
 * Callers override actionPerformed.
 */
public class CancelAction extends AbstractAction {
    public CancelAction() {
        this(null);
    }

    public CancelAction(String name) {
        super();
        putValue(NAME,
                 name != null ? name : "Cancel");
        putValue(ACTION_COMMAND_KEY,
                 "cancel");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }
}
