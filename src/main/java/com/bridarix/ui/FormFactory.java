package com.bridarix.ui;

/**
 * Types shared by the form fields that {@link JFormPanel} lays out.
 */
public class FormFactory {
    private FormFactory() {
    }

    /**
     * How a field shows its state: NORMAL, or ERROR while it holds no value for a required entry.
     */
    public enum FieldSeverity {
        NORMAL,
        ERROR
    }

    /**
     * A text field or combo box that draws its own severity. JFormPanel sets ERROR when the field
     * is flagged and NORMAL when the flag clears.
     */
    public interface OverlayField {
        void severity(FieldSeverity severity);
    }
}
