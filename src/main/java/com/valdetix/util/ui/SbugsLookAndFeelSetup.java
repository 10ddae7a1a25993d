package com.valdetix.util.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Gives the program's windows the look of the system they run on.
 */
public class SbugsLookAndFeelSetup {

    private static final Logger LOGGER = Logger.getLogger(SbugsLookAndFeelSetup.class.getName());

    private SbugsLookAndFeelSetup() {
        // Private constructor prevents instantiation.
    }

    /**
     * Must be called before any frame is created. When the system look and feel can't be set,
     * Swing's default stays and the program goes on.
     */
    public static void setupLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error setting the system look and feel", ex);
        }
    }
}
