package com.valdetix.util.ui;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Checks of what is typed into text fields.
 */
public class SwingTextFieldUtils {

    private SwingTextFieldUtils() {
        // Private constructor prevents instantiation.
    }

    /**
     * Keeps an integer field to digits, from a keyTyped listener. A typed key that is not a digit,
     * or a digit past maxDigits, is consumed; a minus sign is let through at the start of the
     * field when allowNegative is set, and control keys such as backspace always are. Typed text
     * replaces the selection, so a selected digit does not count.
     *
     * @return true when the key was consumed, so the caller can beep
     */
    public static boolean intFieldVal(JTextField field, int maxDigits, KeyEvent evt, boolean allowNegative) {
        char c = evt.getKeyChar();

        if (Character.isISOControl(c))
            return false;

        String text = field.getText();
        String selected = field.getSelectedText();
        int length = text.length() - (selected == null ? 0 : selected.length());

        if (c == '-' && allowNegative && field.getCaretPosition() == 0 && !text.contains("-"))
            return false;

        if (Character.isDigit(c) && length - (text.startsWith("-") ? 1 : 0) < maxDigits)
            return false;

        evt.consume();
        return true;
    }
}
