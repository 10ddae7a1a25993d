package com.valdetix.util.ui;

import java.awt.Window;

/**
 * Placement of the program's dialogs.
 */
public class SBDialog {

    private SBDialog() {
        // Private constructor prevents instantiation.
    }

    /**
     * Centres the window on the screen.
     */
    public static void centreWindow(Window window) {
        window.setLocationRelativeTo(null);
    }
}
