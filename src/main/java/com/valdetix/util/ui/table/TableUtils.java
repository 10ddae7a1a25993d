package com.valdetix.util.ui.table;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Common set-up of the program's tables.
 */
public class TableUtils {

    private TableUtils() {
        // Private constructor prevents instantiation.
    }

    public static void setTableHeaderBold(JTable table) {
        JTableHeader header = table.getTableHeader();
        header.setFont(header.getFont().deriveFont(Font.BOLD));
    }
}
