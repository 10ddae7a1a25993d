package com.valdetix.sbconvert;

import com.valdetix.util.ui.SbugsLookAndFeelSetup;

import java.awt.EventQueue;

/**
 * Stratabugs Converter
 */
public class SBConvert
{
    /**
     * SimpleFormatter arguments: 1 date, 3 logger name, 4 level, 5 message, 6 throwable text.
     */
    public static final String LOGGING_FORMATTER_FORMAT = "[%1$tc] [%3$s] %4$s: %5$s%6$s%n";

    public static void main(String[] args)
    {
        // Need to call this *before* creating a frame.
        SbugsLookAndFeelSetup.setupLookAndFeel();

        // Set the format used by all logging calls
        System.setProperty("java.util.logging.SimpleFormatter.format", LOGGING_FORMATTER_FORMAT);

        // Set flag to allow unrestricted queries to be run on database
        boolean allowUnrestrictedQueries = false;
        // The flag must match exactly and case-sensitively. Other arguments are ignored.
        for (String arg : args) {
            if ("-allowUnrestrictedQueries".equals(arg)) {
                allowUnrestrictedQueries = true;
            }
        }

        final boolean iAllowUnrestrictedQueries = allowUnrestrictedQueries;
        // The frame is built and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new FrameConv(iAllowUnrestrictedQueries).setVisible(true);
            }

        });
    }

}
