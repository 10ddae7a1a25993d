/*
 * Shows every table named by SBTables with its row count in a source and a target database, lets
 * the user tick tables, and copies the ticked ones into the target on a SwingWorker. The
 * constructor stores the connections, builds the widgets and then has init count rows and pre-tick
 * tables. The Copy button checks the batch size and starts a TableCopyTask. For each ticked table
 * the task calls doCopyTable, which calls copyTable once per row subset, using either one INSERT
 * ... SELECT or batched prepared inserts. The worker writes status and counts into the shared
 * tables list and publishes rows, and the table model reads that list on the event thread.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.SBTables;
import com.valdetix.sbconnect.ConnectionParameters;
import com.valdetix.util.ui.table.TableUtils;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import model3.SBdb;

import util.SBException;
import util.exception.SqlCache;

/**
 * Dialog for copying data from a source database into a target database.
 *
 */
public class DialogCopyConvertDatabase extends JDialog {
    
    /**
     * Header texts, one per column, in the same order as the COL_ constants and the widths array.
     */
    private static final String[] titles = {"Table", "Source Rows", "Target Rows", "Select"};
    /**
     * Column indexes used by getValueAt, setValueAt, isCellEditable and getColumnClass; each is a
     * position in titles and widths.
     */
    private static final int  
            COL_TABLENAME =  0, 
            COL_SOURCEROW =  1, 
            COL_TARGETROWS = 2,
            COL_SELECT =     3;
    
    /**
     * Preferred widths in pixels, applied by setupTable at the same index as titles, so both
     * arrays must stay the same length as the column count.
     */
    private static final int[] widths = {50, 30, 30, 20};

    /**
     * One row of the dialog's table: the table name, its row counts in source and target, and
     * whether the user ticked it; the worker thread also writes status codes into targetRows.
     */
    private static class TableCopy {
        final String tableName;
        Integer sourceRows, targetRows;
        boolean select;
        
        /**
         * Negative targetRows values used as status flags, so only counts of zero or more are real
         * row counts; getValueAt shows -1 as "Copying..." and -2 as "Error".
         */
        final static int STATUS_COPYING = -1;
        final static int STATUS_ERROR = -2;
        
        TableCopy(String tableName) {
            this.tableName = tableName;
        }
        
        /**
         * Lower-cases the name when the type name contains "Postgre", so "USERDEF" becomes
         * "userdef"; any other text, including the empty string, returns the stored name
         * unchanged.
         */
        String getTableName(String dbTypeName) {
            if (dbTypeName.contains("Postgre"))
                return tableName.toLowerCase();
            return tableName;
        }
        
        /**
         * Same rule as the String overload but keyed on the DBType constant, so only POSTGRESQL
         * gets the lower-case name.
         */
        String getTableName(DBType dbType) {
            if (dbType.equals(DBType.POSTGRESQL))
                return tableName.toLowerCase();
            
            return tableName;
        }
        
        /**
         * True only for a known count above zero; null (count failed) and zero both give false,
         * and so do the negative status codes.
         */
        boolean hasTargetRows() {
            return (targetRows != null && targetRows > 0);
        }
    }
    
    /**
     * Filled once by init in the order of SBTables.tableList(); row indexes in the JTable, the
     * pre-select combo and process all depend on that order staying fixed.
     */
    private final List<TableCopy> tables = new LinkedList<>();
    
    /**
     * Table model that reads straight from the tables list, so each change to a TableCopy shows
     * only after a fireTableDataChanged call.
     */
    private class TableModelCopyDatabase extends AbstractTableModel {
        @Override
        public int getColumnCount() {
            return titles.length;
        }
        @Override
        public int getRowCount() {
            // Guard for a null list; the field is final and initialised, so in practice the row
            // count is the list size.
            if (tables == null) return 0;
            return tables.size();
        }
        @Override
        public Object getValueAt(int row, int col) {
            TableCopy table = tables.get(row);
            switch (col) {
                case COL_TABLENAME:
                    return table.tableName;
                case COL_SOURCEROW:
                    // A null count means the source count query failed in init, and a negative
                    // count is shown the same way, as "Not found".
                    if (table.sourceRows != null && table.sourceRows >= 0) return "" + table.sourceRows;
                    else return "Not found";
                case COL_TARGETROWS:
                    // Trace: null gives "Not found", -1 gives "Copying...", -2 gives "Error", and
                    // 0 or 250 are shown as "0" or "250"; any other negative value falls through
                    // and prints as a number.
                    if (table.targetRows != null) {
                        if (table.targetRows < 0) {
                            if (table.targetRows == TableCopy.STATUS_COPYING) return "Copying...";
                            else if (table.targetRows == TableCopy.STATUS_ERROR) return "Error";
                        }
                        return "" + table.targetRows;
                    }
                    else return "Not found";
                case COL_SELECT:
                    return table.select;
                default:
                    return "";
            }
        }
        @Override
        public boolean isCellEditable(int r, int c) {
            // Only the Select checkbox can be edited; the name and both counts are read-only.
            return c == COL_SELECT;
        }
        @Override
        public void setValueAt(Object obj, int row, int col) {
            TableCopy table = tables.get(row);
            switch (col) {
                case COL_SELECT:
                    // The Boolean column class makes the JTable's checkbox editor pass a Boolean
                    // here, which is unboxed into the select flag.
                    table.select = (boolean)obj;
                    break;
            }
        }
        @Override
         public Class getColumnClass(int c) {
             switch (c) {
                 case COL_TABLENAME:
                 case COL_SOURCEROW:
                 case COL_TARGETROWS:
                     return String.class;
                 case COL_SELECT:
                     return Boolean.class;
                 default:
                     return Object.class;
             }
         }
    
        /**
         * Sets bold headers, header text and preferred widths on the given JTable; it must run
         * after the JTable has its columns, which init ensures by calling it after initComponents.
         */
        void setupTable(JTable table) {
            TableUtils.setTableHeaderBold(table);
            for (int i=0; i < getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setHeaderValue(titles[i]);
                table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(DialogCopyConvertDatabase.class.getName());
    /**
     * The single model instance, shared by the JTable set in initComponents and by every handler
     * that calls fireTableDataChanged.
     */
    private final TableModelCopyDatabase model = new TableModelCopyDatabase();
    private final ConnectionParameters sourceParams;
    private final ConnectionParameters targetParams;
    /**
     * Source side of the copy, used for row counts, select queries, user lookups and reading data.
     */
    private final CopySource sourceDB;
    /**
     * Target side of the copy, used for row counts, deletes, inserts, commits and rollback.
     */
    private final SBdb targetDB;
    
    /**
     * Set once in init; copyTable reads it on the worker thread to decide if a single INSERT ...
     * SELECT may be used.
     */
    private boolean sameInstance = false;
    /**
     * The most recently started copy task, which the Cancel button acts on; a new one is created
     * for each Copy click.
     */
    private TableCopyTask currentCopyTask;
    
    /**
     * Creates new form DialogCopyConvertDatabase
     */
    public DialogCopyConvertDatabase(Frame parent, boolean modal, 
            ConnectionParameters sourceParms, CopySource sourceDB,
            ConnectionParameters targetParms, SBdb targetDB) throws SQLException {
        // The four fields must be set before initComponents, because it builds the connection
        // panels from sourceParams and targetParams, and init needs the widgets that
        // initComponents creates.
        super(parent, modal);
        this.sourceParams = sourceParms;
        this.targetParams = targetParms;
        this.sourceDB = sourceDB;
        this.targetDB = targetDB;
        
        initComponents();
        init(sourceParms, targetParms);
    }
    
    /**
     * Fills the dialog after the widgets exist: panel titles, table set-up, the pre-select combo,
     * a row count for each table on both sides, and the copy-method radio buttons.
     */
    private void init(ConnectionParameters sourceParms, ConnectionParameters targetParms) throws SQLException {
        
        setTitle("StrataBugs Database Copy");
        
        // update title of panels with the model version
        TitledBorder b = (TitledBorder)jPanelConnectionSource.getBorder();
        // The cast holds because initComponents gave this panel a TitledBorder; the title gains
        // the model version in brackets.
        b.setTitle("Source Connection (" + sourceParms.getModelVersion() + "):");
        jPanelConnectionSource.updateFields(sourceDB.getSchema(), sourceDB.getDBTypeName(),
                "");
        
        b = (TitledBorder)jPanelConnectionTarget.getBorder();
        b.setTitle("Target Connection (" + targetParms.getModelVersion() + "):");
        jPanelConnectionTarget.updateFields(targetDB.getSchema(), targetDB.getDBType().getName(),
                "");
        
        // Must run after initComponents, because setupTable reaches into the JTable's column model
        // for the four columns.
        model.setupTable(jTableCopyDB);
        
        // select min is hidden
        jButtonSelectMin.setVisible(false);
        
        // A String placeholder comes first, so the combo mixes one String with the CopyLevel
        // values; the combo handler tells them apart with instanceof.
        copyLevel.addElement("<Table pre-select>");
        
        for (SBTables.CopyLevel l : SBTables.CopyLevel.values())
            copyLevel.addElement(l);
        
        // One statement per side is reused for every count query and closed after the loop by
        // try-with-resources.
        try (Statement sourceStmt = sourceDB.createStatement();
             Statement targetStmt = targetDB.getDatabase().createStatement()) {
            
            for (String s : SBTables.tableList()) {
                TableCopy t = new TableCopy(s);

                // The SBTables select query may be empty, in which case null is passed on to
                // getTableRowCount.
                String tableCopyQuery = SBTables.getSelectQuery(sourceDB.getDBTypeName(), sourceDB.getModelVersion(), sourceDB.getSchema(), s).orElse(null);
                // A failed count is logged with the last cached SQL and leaves sourceRows null,
                // which shows as "Not found" and keeps the table unticked.
                try {
                    t.sourceRows = sourceDB.getTableRowCount(sourceStmt, t.getTableName(sourceDB.getDBTypeName()), tableCopyQuery);
                } catch (SQLException ex) {
                    LOGGER.log(Level.WARNING, "Error from source table row query: {0}\nSQL:{1}", new Object[]{ex.toString(), SqlCache.getSql()});
                }
                try {
                    // The target name is lower-cased for a PostgreSQL target by getTableName, and
                    // a failed count leaves targetRows null.
                    t.targetRows = targetDB.getTableRowCount(targetStmt, t.getTableName(targetDB.getDBType()));
                } catch (SQLException ex) {
                    LOGGER.log(Level.WARNING, "Error from target table row query: {0}\nSQL: {1}", new Object[]{ex.toString(), SqlCache.getSql()});
                }
                
                // Pre-ticks only tables with source rows and an existing, empty target: source 120
                // with target 0 is ticked, while target 5 or a failed target count is not.
                t.select = t.sourceRows != null && t.sourceRows > 0 &&
                        t.targetRows != null && t.targetRows == 0;

                tables.add(t);
            }
        }
        
        // One refresh after all counts are in, since the loop above changes the list without
        // notifying the JTable.
        model.fireTableDataChanged();
        
        // if we are dealing with same database instance then allow direct SQL DML insert
        sameInstance = getSameInstance(sourceParms, targetParms);
        // Direct insert is the default for one instance, and batch JDBC for two.
        jRadioButtonDirect.setSelected(sameInstance);
        jRadioButtonJDBC.setSelected(!sameInstance);
        // The batch size only applies to the JDBC path, so its field starts disabled when direct
        // insert is chosen.
        jTextFieldBatchSize.setEnabled(!sameInstance);
        
        // different instances can only use batch JDBC insert
        if (!sameInstance) {
            // With both buttons disabled the JDBC choice set above cannot be changed, so copies
            // between instances always use batched inserts.
            jRadioButtonJDBC.setEnabled(false);
            jRadioButtonDirect.setEnabled(false);
        }
    }
    
    private void jRadioButtonJDBCActionPerformed(ActionEvent evt) {
        setBatchEnabled();
    }

    /**
     * Shared by both radio handlers: the batch size field is enabled exactly when the JDBC button
     * is selected.
     */
    private void setBatchEnabled() {
        jTextFieldBatchSize.setEnabled(jRadioButtonJDBC.isSelected());
    }

    private void jRadioButtonDirectActionPerformed(ActionEvent evt) {
        setBatchEnabled();
    }

    /**
     * Are both given fields describing the same instance ?
     */
    private boolean getSameInstance(ConnectionParameters sourceParms, ConnectionParameters targetParms) {
        // Driver and host names are compared ignoring case; a mismatch in either gives false
        // straight away.
        if (sourceParms.getDriverName().equalsIgnoreCase(targetParms.getDriverName())) {
            if (sourceParms.getHostName().equalsIgnoreCase(targetParms.getHostName())) {
                
                // could be a domain name in which case once the domain is stripped,
                // the instance names should match
                if (sourceParms.getInstanceName().contains(".") && 
                    targetParms.getInstanceName().contains(".")) {
                    // Takes the part before the first dot of each name, so "db1.alpha" and
                    // "db1.beta" both give "db1" and match; this part is compared with case.
                    int pos = sourceParms.getInstanceName().indexOf('.');
                    String sourceName = sourceParms.getInstanceName().substring(0, pos);
                    
                    pos = targetParms.getInstanceName().indexOf('.');
                    String targetName = targetParms.getInstanceName().substring(0, pos);
                    
                    return sourceName.equals(targetName);
                }
                else if (!sourceParms.getInstanceName().equalsIgnoreCase(targetParms.getInstanceName()))
                    return false;
                
                return true;
            }
        }
        
        return false;
    }
    
     /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the widgets and the GroupLayout; nothing here reads the database, and the tables
        // list is still empty when the model is attached.
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableCopyDB = new javax.swing.JTable();
        jButtonSelectAll = new javax.swing.JButton();
        jButtonClearAll = new javax.swing.JButton();
        jButtonCopy = new javax.swing.JButton();
        jProgressBarCopy = new javax.swing.JProgressBar();
        jButtonClose = new javax.swing.JButton();
        jButtonCancelTask = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        // The connection panels are built from the parameter fields, which is why the constructor
        // sets those fields before calling this method.
        jPanelConnectionTarget = new com.valdetix.sbconvert.JPanelConnection(targetParams);
        jPanelConnectionSource = new com.valdetix.sbconvert.JPanelConnection(sourceParams);
        panel1 = new javax.swing.JPanel();
        jRadioButtonDirect = new javax.swing.JRadioButton();
        jRadioButtonJDBC = new javax.swing.JRadioButton();
        jButtonSelectMin = new javax.swing.JButton();
        jComboBoxPreSelect = new javax.swing.JComboBox<>();
        jLabel1 = new javax.swing.JLabel();
        jTextFieldBatchSize = new javax.swing.JTextField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(400, 600));

        // Attaches the shared model, so the JTable shows whatever the tables list holds when it is
        // next refreshed.
        jTableCopyDB.setModel(model);
        jScrollPane1.setViewportView(jTableCopyDB);

        jButtonSelectAll.setText("Select all");
        jButtonSelectAll.addActionListener(evt -> jButtonSelectAllActionPerformed(evt));

        jButtonClearAll.setText("Clear all");
        jButtonClearAll.addActionListener(evt -> jButtonClearAllActionPerformed(evt));

        jButtonCopy.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12)); // NOI18N
        jButtonCopy.setText("Copy");
        jButtonCopy.addActionListener(evt -> jButtonCopyActionPerformed(evt));

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

        jButtonCancelTask.setText("Cancel");
        // Cancel stays disabled until a copy starts; the Copy handler enables it and done disables
        // it again.
        jButtonCancelTask.setEnabled(false);
        jButtonCancelTask.addActionListener(evt -> jButtonCancelTaskActionPerformed(evt));

        jPanelConnectionTarget.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EmptyBorder(1, 1, 1, 1), "Target Connection"));

        jPanelConnectionSource.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EmptyBorder(1, 1, 1, 1), "Source Connection"));

        panel1.setBorder(new javax.swing.border.TitledBorder("Copy method"));

        jRadioButtonDirect.setText("Direct SQL insert");
        jRadioButtonDirect.addActionListener(evt -> jRadioButtonDirectActionPerformed(evt));

        jRadioButtonJDBC.setText("Batch JDBC insert");
        jRadioButtonJDBC.addActionListener(evt -> jRadioButtonJDBCActionPerformed(evt));

        javax.swing.GroupLayout panel1Layout = new javax.swing.GroupLayout(panel1);
        panel1.setLayout(panel1Layout);
        panel1Layout.setHorizontalGroup(
            panel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonDirect, javax.swing.GroupLayout.PREFERRED_SIZE, 152, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonJDBC, javax.swing.GroupLayout.PREFERRED_SIZE, 163, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(208, Short.MAX_VALUE))
        );
        panel1Layout.setVerticalGroup(
            panel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonDirect)
                    .addComponent(jRadioButtonJDBC))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelConnectionTarget, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 557, Short.MAX_VALUE)
            .addComponent(jPanelConnectionSource, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelConnectionTarget, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelConnectionSource, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 7, Short.MAX_VALUE)
                .addComponent(panel1, javax.swing.GroupLayout.PREFERRED_SIZE, 55, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jButtonSelectMin.setText("Select min");
        jButtonSelectMin.addActionListener(evt -> jButtonSelectMinActionPerformed(evt));

        // The combo uses the raw copyLevel model that init fills; it is still empty at this point.
        jComboBoxPreSelect.setModel(copyLevel);
        jComboBoxPreSelect.addActionListener(evt -> jComboBoxPreSelectActionPerformed(evt));

        jLabel1.setText("Size of batch (rows):");

        jTextFieldBatchSize.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // This default matches the worker's initial batchSize.
        jTextFieldBatchSize.setText("50000");

        javax.swing.GroupLayout contentPaneLayout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
            contentPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(contentPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 0, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(contentPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jButtonSelectAll, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
                    .addComponent(jButtonClearAll, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxPreSelect, javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldBatchSize, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 119, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectMin, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, contentPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(jButtonCopy, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonCancelTask, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jProgressBarCopy, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 0, Short.MAX_VALUE))
                    .addComponent(jButtonClose, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Gives the buttons, the combo and the progress bar the same width in the right-hand
        // column.
        contentPaneLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonCancelTask, jButtonClearAll, jButtonClose, jButtonCopy, jButtonSelectAll, jButtonSelectMin, jComboBoxPreSelect, jProgressBarCopy});

        contentPaneLayout.setVerticalGroup(
            contentPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPaneLayout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(contentPaneLayout.createParallelGroup()
                    .addGroup(contentPaneLayout.createSequentialGroup()
                        .addComponent(jButtonSelectAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonClearAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxPreSelect, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldBatchSize, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCopy)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jProgressBarCopy, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancelTask)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonSelectMin)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 130, Short.MAX_VALUE)
                        .addComponent(jButtonClose))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
        setLocationRelativeTo(getOwner());

        // The group makes the two radio buttons exclusive, so selecting one clears the other.
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(jRadioButtonDirect);
        buttonGroup1.add(jRadioButtonJDBC);
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonSelectAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllActionPerformed
        
        // Ticks every row, including ones whose counts failed and show "Not found".
        tables.forEach((t) -> {
            t.select = true;
        });
        model.fireTableDataChanged();
        
    }//GEN-LAST:event_jButtonSelectAllActionPerformed

    private void jButtonClearAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearAllActionPerformed
        
        tables.forEach((t) -> {
            t.select = false;
        });
        model.fireTableDataChanged();
        
    }//GEN-LAST:event_jButtonClearAllActionPerformed

    private void jButtonCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCopyActionPerformed

        // Counts ticked rows first, so an empty selection only shows a message and starts no task.
        int nToCopy = (int) tables.stream().filter((t) -> (t.select)).count();
        
        if (nToCopy == 0) {
            JOptionPane.showMessageDialog(this,
                "Please select some tables to copy", 
                "No Tables Selected",
                JOptionPane.INFORMATION_MESSAGE);
            
            return;
        }
        
        String batchSizeString = jTextFieldBatchSize.getText().trim();
        try {
            // Integer.valueOf throws NumberFormatException for text such as "abc" or "1.5", caught
            // below; a number outside BATCH_MIN to BATCH_MAX, such as 5, only gets a warning.
            int batchSize = Integer.valueOf(batchSizeString);
            if (batchSize < TableCopyTask.BATCH_MIN || batchSize > TableCopyTask.BATCH_MAX) {
                JOptionPane.showMessageDialog(this,
                    "Enter a batch size between: " + TableCopyTask.BATCH_MIN + " and " + TableCopyTask.BATCH_MAX, 
                    getTitle(),
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Buttons are switched before the task starts, so Copy cannot start a second task
            // while one runs; done switches them back.
            jProgressBarCopy.setValue(0);
            jButtonCancelTask.setEnabled(true);
            jButtonCopy.setEnabled(false);
            // A SwingWorker runs only once, so each Copy click needs a new task.
            currentCopyTask = new TableCopyTask();
            currentCopyTask.setBatchSize(batchSize);
            // SwingWorker sends property changes on the event thread, so the progress bar can be
            // set directly here.
            currentCopyTask.addPropertyChangeListener((PropertyChangeEvent pEvt) -> {
                if ("progress".equals(pEvt.getPropertyName())) {
                    int progress = (int) pEvt.getNewValue();
                    jProgressBarCopy.setValue(progress);
                }
            });

            currentCopyTask.execute();
        } catch (NumberFormatException ne) {
            JOptionPane.showMessageDialog(this, "Can't read batch size, enter a valid number", getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_jButtonCopyActionPerformed

    private void jButtonCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonCloseActionPerformed

    private void jButtonCancelTaskActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelTaskActionPerformed
        if (currentCopyTask != null) {
            // cancel(false) does not interrupt the worker; doInBackground checks isCancelled at
            // the start of each table, so the next table is not started.
            currentCopyTask.cancel(false);
        }
    }//GEN-LAST:event_jButtonCancelTaskActionPerformed

    private void jButtonSelectMinActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectMinActionPerformed
        for (TableCopy t : tables) {
            // make sure we are copying users and other stuff required to be inserted
            // in addition to user-created data
            switch (t.getTableName("")) {
                case "USERDEF":
                case "CASDIAM":
                case "DISCS":
                case "CATEGORY":
                case "SMPTYPES":
                case "IGD_DEF":
                case "LITHDESC":
                case "SBLTHSCH":
                case "SBLTHMBR":
                case "SBLTHPAT":
                case "SPECIESTYPE":
                    t.select = true;
                    break;
                // DBVERSION is also ticked, and every other table is unticked.
                case "DBVERSION":
                    t.select = true;
                    break;
                default:
                    t.select = false;
            }
        }
        
        model.fireTableDataChanged();
    }//GEN-LAST:event_jButtonSelectMinActionPerformed
    
    private void jComboBoxPreSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxPreSelectActionPerformed
        
        Object o = jComboBoxPreSelect.getSelectedItem();
        // The String placeholder is not a CopyLevel, so choosing it only resets the tooltip and
        // changes no ticks.
        if (!(o instanceof SBTables.CopyLevel)) {
            jComboBoxPreSelect.setToolTipText("Pre-select a set of tables to customise copied database");
            return;
        }
        
        SBTables.CopyLevel l = (SBTables.CopyLevel)o;
        
        int i = 0;
        // The list is read index by index against tables, so it must be in the same order as
        // SBTables.tableList().
        List<Boolean> selectList = SBTables.selectList(l);
        for (Boolean select : selectList) {
            TableCopy tc = tables.get(i++);
            // Only rows whose target exists and is empty take the level's value; rows with target
            // data or a failed count keep their current tick.
            if (tc.targetRows != null && tc.targetRows == 0)
                tc.select = select;
        }
        
        jComboBoxPreSelect.setToolTipText(l.getDescr());
        
        model.fireTableDataChanged();
    }//GEN-LAST:event_jComboBoxPreSelectActionPerformed

    /**
     * Raw model holding the String placeholder followed by the CopyLevel values added in init.
     */
    private DefaultComboBoxModel copyLevel = new DefaultComboBoxModel();
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    private JTable jTableCopyDB;
    private JButton jButtonSelectAll;
    private JButton jButtonClearAll;
    private JButton jButtonCopy;
    private JProgressBar jProgressBarCopy;
    private JButton jButtonClose;
    private JButton jButtonCancelTask;
    private JPanel jPanel1;
    private JPanelConnection jPanelConnectionTarget;
    private JPanelConnection jPanelConnectionSource;
    private JPanel panel1;
    private JRadioButton jRadioButtonDirect;
    private JRadioButton jRadioButtonJDBC;
    private JButton jButtonSelectMin;
    private JComboBox<String> jComboBoxPreSelect;
    private JLabel jLabel1;
    private JTextField jTextFieldBatchSize;
    // End of variables declaration//GEN-END:variables

    /**
     * Copies the selected tables from the source database to the target database.
     */
    private class TableCopyTask extends SwingWorker<Void, TableCopy> {
        
        /**
         * The task's own logger; executeBatch logs ignored batch errors through the dialog's
         * LOGGER.
         */
        private final Logger logger = Logger.getLogger(TableCopyTask.class.getName());
        /**
         * Rows per JDBC batch, replaced by setBatchSize before execute; the Copy handler only
         * passes values from BATCH_MIN to BATCH_MAX.
         */
        private int batchSize = 50000;

        // set some realistic limits on user entered batch size value
        public static final int BATCH_MIN = 10;
        /**
         * The Copy handler rejects values outside BATCH_MIN to BATCH_MAX before a task is created.
         */
        public static final int BATCH_MAX = 10000000;
        /**
         * Pattern used to read the text form of Oracle TIMESTAMP values in copyTable.
         */
        private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
        
        /**
         * Runs on the event thread after doInBackground ends or the task is cancelled; get() turns
         * those outcomes into the exceptions handled below.
         */
        @Override
        public void done() {
            
            // get() raises a cancellation exception if the task was cancelled
            try {
                get();   

                // Progress is 100 only when the loop ran to the end; if the user picks Cancel in a
                // clear prompt before any table is copied, progress is still 0 and "No data
                // copied" is shown.
                if (getProgress() == 100)
                    JOptionPane.showMessageDialog(DialogCopyConvertDatabase.this, "Copy complete", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                else if (getProgress() == 0) {
                    JOptionPane.showMessageDialog(DialogCopyConvertDatabase.this, "No data copied", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
                else logger.log(Level.INFO, "Finished task, progress {0}%", getProgress());

            } catch (ExecutionException ex) {
                // An exception thrown by doInBackground, such as a failed insert, arrives wrapped
                // in ExecutionException and is shown to the user.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(DialogCopyConvertDatabase.this, "Error copying: " + ex.toString(), "Error Copying Data", JOptionPane.ERROR_MESSAGE);
                return;
            } catch (CancellationException ce) {
                logger.log(Level.INFO, "The task was cancelled. Progress: {0}%", getProgress());
                return;
            } catch (InterruptedException iex) {
                iex.printStackTrace();
                return;
            } finally {
                // The finally block runs after each return above as well, so the cursor and
                // buttons are always reset.
                setCursor(Cursor.getDefaultCursor());
                jButtonCopy.setEnabled(true);
                jButtonCancelTask.setEnabled(false);
            }
        }
        
        @Override
        protected void process(List<TableCopy> chunks) {
            // scroll latest table into view
            jTableCopyDB.scrollRectToVisible(jTableCopyDB.getCellRect(tables.indexOf(chunks.get(chunks.size() - 1)), 0, false));
            model.fireTableDataChanged();
        }

        @SuppressWarnings("empty-statement")
        @Override
        protected Void doInBackground() throws Exception {
            // Wait cursor for the run of the task; done resets it.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // Counted again here because the task may run after more clicks; this is the divisor
            // for progress.
            final int nTablesToCopy = (int) tables.stream().filter((t) -> (t.select)).count();
            int tablesCopied = 0;
            
            // This statement is used only to count target rows after each table is copied.
            try (Statement stmt = targetDB.getDatabase().createStatement()) {
                for (TableCopy table : tables) {
                    if (isCancelled())
                        break;
                    
                    if (!table.select) continue;
                    boolean clearValues = false;
                    
                    if (table.hasTargetRows()) {
                        // ask, on the event thread, if we want to delete from table prior to copy
                        final int[] opt = new int[1];
                        // The question must be asked on the event thread; invokeAndWait blocks the
                        // worker until the user answers, and the array carries the answer out of
                        // the lambda.
                        SwingUtilities.invokeAndWait(() -> opt[0] = JOptionPane.showConfirmDialog(DialogCopyConvertDatabase.this, 
                                "Clear values from table: " + table.tableName + "?", 
                                "Table Copy", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                        // Cancel ends the whole task without reaching setProgress(100); No, or
                        // closing the prompt, copies on top of the existing rows.
                        if (opt[0] == JOptionPane.CANCEL_OPTION) return null;
                        else if (opt[0] == JOptionPane.YES_OPTION) clearValues = true;
                    }
                    
                    // The -1 status makes the row show "Copying..." once process refreshes the
                    // table.
                    table.targetRows = TableCopy.STATUS_COPYING;
                    publish(table);
                    
                    try {
                        jTableCopyDB.scrollRectToVisible(jTableCopyDB.getCellRect(tables.indexOf(table), 0, true));

                        doCopyTable(table, clearValues, batchSize);
                    } catch (Exception e) {
                        table.targetRows = TableCopy.STATUS_ERROR;
                        publish(table);
                        targetDB.doRollback();
                        throw e;
                    }

                    // Unticking means a second Copy click will not copy this table again unless
                    // the user ticks it.
                    table.select = false;
                    // The real count replaces the status code, so the row shows the new total.
                    table.targetRows = targetDB.getTableRowCount(stmt, table.tableName);
                    publish(table);
                    
                    // one more has been copied
                    tablesCopied++;
                    // For example 3 of 4 tables copied gives 75 percent.
                    setProgress(getProgress(tablesCopied, nTablesToCopy));
                }
            }
            
            // Reached only when the loop ends without a Cancel answer, so done can tell a full run
            // by a progress of 100.
            setProgress(100);
            return null;
        }
        
        void setBatchSize(int size) {
            // A size outside 1 to BATCH_MAX keeps the current value, which is 50000 by
            // default.
            if (size > 0 && size <= BATCH_MAX)
                this.batchSize = size;
        }
        
        /**
         * Uses doubles so the division is not cut to zero: 1 of 3 gives 33.33, which floors to 33.
         */
        private int getProgress(double tablesCopied, double tablesToCopy) {
            double percent = (tablesCopied / tablesToCopy) * 100.0;
            return (int)Math.floor(percent);
        }
        
        /**
         * Copies one table and commits. IGD_SCH and CHTBLOCK are copied in
         * several ordered parts.
         * 
         * @param t table to copy
         * @param clearValues delete existing target rows first
         * @param batchSize number of rows per batch
         */
        private void doCopyTable(TableCopy t, boolean clearValues, int batchSize) throws SQLException, ParseException, SBException {
            
            // IGD_SCH rows are inserted in three passes, igd_type 3 first, then 10, then the rest;
            // only the first pass may delete, so existing rows are cleared once.
            if (t.tableName.equalsIgnoreCase("IGD_SCH")) {
                copyTable(t.tableName, " WHERE igd_type=3", clearValues, batchSize);
                copyTable(t.tableName, " WHERE igd_type=10", false, batchSize);
                copyTable(t.tableName, " WHERE igd_type<>3 AND igd_type<>10", false, batchSize);
            }
            else if (t.tableName.equalsIgnoreCase("CHTBLOCK")) {
                // Rows with a null parent_id are inserted before the rest; clearing again is only
                // allowed on the first pass.
                copyTable(t.tableName, " WHERE parent_id is null", clearValues, batchSize);
                copyTable(t.tableName, " WHERE parent_id is not null", false, batchSize);
            }
            else {
                copyTable(t.tableName, null, clearValues, batchSize);
            }
            
            // Commits once more after all passes of the table.
            targetDB.commit();
        }
        
        private void copyTable(String tableName, String whereClause, boolean clearValues, int batchSize) throws SQLException, ParseException, SBException {
            
            // Both statements are closed when the method ends; the target statement also runs the
            // delete, the metadata query and any extra DML.
            try (Statement targetStmt = targetDB.getDatabase().createStatement();
                 Statement sourceStmt = sourceDB.createStatement()) {
                
                if (clearValues) {
                    logger.log(Level.INFO, "Deleting from table: {0}", targetDB.DBTableName(tableName));
                    // Removes every row of the target table before the copy.
                    targetStmt.executeUpdate("DELETE FROM " + targetDB.DBTableName(tableName));
                }
                
                // get metadata for target table
                String targetSelectQuery = "SELECT * FROM " + targetDB.DBTableName(tableName);
                // This query is only used for its column metadata; no rows are read from it.
                ResultSet rsTargetSelect = targetStmt.executeQuery(targetSelectQuery);
                ResultSetMetaData targetMeta = rsTargetSelect.getMetaData();
                
                // rename destination column names, fix for column called "plan" in SQL Server not being allowed
                List<String> targetColNames = new LinkedList<>();
                // excluded counts target columns left out of the insert, so that nTargetCols can
                // be reduced to match targetColNames.
                int nTargetCols = targetMeta.getColumnCount(), excluded = 0;

                for (int i=1; i <= nTargetCols; i++) {
                    String columnName = targetMeta.getColumnName(i);
                    // Square brackets are SQL Server quoting, so "PLAN" becomes "[PLAN]" in both
                    // the select and the insert column lists.
                    if (columnName.equalsIgnoreCase("PLAN") && sourceDB.isSQLServer())
                        columnName = "[" + columnName + "]";
                    else if (tableName.equalsIgnoreCase("CHTPANLMBR") && columnName.equalsIgnoreCase("relative_set_id")) {
                        // the source database may not have this column
                        String sql = "SELECT count(relative_set_id) FROM " + sourceDB.DBTableName("CHTPANLMBR");
                        try {
                            sourceStmt.executeQuery(sql);
                        }
                        catch (SQLException e) {
                            // ignore this column
                            excluded++;
                            continue;
                        }
                    }

                    targetColNames.add(columnName);
                }
                
                // After this, nTargetCols equals the size of targetColNames, which is the count
                // the placeholders and the column check use.
                nTargetCols -= excluded;
                
                // construct a SQL statement to run on source database to select table data
                String selectQuery = SBTables.getSelectQuery(sourceDB.getDBTypeName(), sourceDB.getModelVersion(), sourceDB.getTablePrefix(), tableName).orElse(
                    "SELECT " + String.join(",", targetColNames) + " FROM " + sourceDB.DBTableName(tableName));
                
                // add the SQL WHERE clause here
                if (whereClause != null)
                    selectQuery += whereClause;
                
                // Direct mode runs one INSERT ... SELECT on the target, which needs the target
                // connection to see the source tables, hence the same-instance check.
                if (sameInstance && jRadioButtonDirect.isSelected()) {
                    
                    String insertSql = "INSERT INTO " + targetDB.DBTableName(tableName) + 
                            " (" + String.join(",", targetColNames) + ") " + selectQuery;

                    logger.log(Level.INFO, "Executing: {0}", insertSql);
                    
                    // The database does the whole copy in one statement, so batchSize is not used
                    // on this path.
                    int nRows = targetStmt.executeUpdate(insertSql);
                    logger.log(Level.INFO, "Updated table: {0} with {1} rows.", new Object[]{tableName, nRows});
                }
                else {
                    
                    logger.log(Level.INFO, "Executing query in copyTable: {0}", selectQuery);
                    // JDBC path: rows are read from the source and written to the target through a
                    // prepared statement.
                    ResultSet selectionResults = sourceStmt.executeQuery(selectQuery);

                    ResultSetMetaData copyFromMeta = selectionResults.getMetaData();
                    // The source select must return exactly as many columns as will be inserted;
                    // otherwise the copy stops and doInBackground marks the table as an error.
                    if (nTargetCols != copyFromMeta.getColumnCount())
                        throw new IllegalStateException("No. of columns in select query from source database, and target table don't match: " + nTargetCols + " vs. " + selectionResults.getMetaData().getColumnCount());

                    // One placeholder per column, so three columns give "VALUES (?,?,?)".
                    String insertSql = "INSERT INTO " + targetDB.DBTableName(tableName) + " (" + String.join(",", targetColNames) + ") VALUES (" + 
                        String.join(",", Collections.nCopies(nTargetCols, "?")) + ")";

                    try (PreparedStatement pStmt = targetDB.getDatabase().prepareStatement(insertSql)) {

                        int nRows = 0, nBatch = 0;
                        
                        while (selectionResults.next()) {
                            
                            String paramString = "";
                            
                            // Parameters are cleared between rows except for an Oracle target.
                            if (targetDB.getDBType() != DBType.ORACLE)
                                pStmt.clearParameters();

                            // Parameters are bound by position, so source column col goes to the
                            // col-th name in targetColNames.
                            for (int col = 1; col <= nTargetCols; col++) {

                                // special handling for some objects
                                switch (copyFromMeta.getColumnType(col)) {
                                    // BLOB and CLOB values are passed as bytes or a character
                                    // stream; continue skips the generic handling and the
                                    // paramString entry below.
                                    case java.sql.Types.BLOB:
                                        pStmt.setBytes(col, selectionResults.getBytes(col));
                                        paramString += "BLOB as GetBytes,";
                                        continue;
                                    case java.sql.Types.CLOB:
                                        pStmt.setCharacterStream(col, selectionResults.getCharacterStream(col));
                                        paramString += "CLOB,";
                                        continue;
                                    // A NUMERIC source value bound to a BIT or BOOLEAN target
                                    // becomes true only when above zero: "1" gives true, while "0"
                                    // or NULL give false; text that is not an integer, such as
                                    // "1.5", throws NumberFormatException.
                                    case java.sql.Types.NUMERIC:
                                        // convert numeric source values for boolean target columns
                                        if (targetMeta.getColumnType(col) == java.sql.Types.BIT || 
                                                targetMeta.getColumnType(col) == java.sql.Types.BOOLEAN) {
                                            int i = 0;
                                            if (selectionResults.getObject(col) != null)
                                                i = Integer.valueOf(selectionResults.getObject(col).toString());
                                            pStmt.setBoolean(col, i > 0);
                                            continue;
                                        }
                                }

                                // Other NUMERIC columns fall out of the switch and are handled
                                // here like every other type.
                                Object obj = selectionResults.getObject(col);
                                if (obj != null) {
                                    
                                    // SQLite target: store Float values as Double
                                    if (targetDB.getDBType() == DBType.SQLITE && obj instanceof Float)
                                        obj = ((Float)obj).doubleValue();
                                    
                                    // CREATOR, MODIFIER and UPDATER hold user ids: 7 is kept when
                                    // the source knows that user, while 0, -1, an unknown id or
                                    // text such as "abc" are stored as NULL.
                                    if (targetMeta.getColumnName(col).equalsIgnoreCase("CREATOR") || 
                                        targetMeta.getColumnName(col).equalsIgnoreCase("MODIFIER") || 
                                        targetMeta.getColumnName(col).equalsIgnoreCase("UPDATER")) {

                                        try {
                                            // user ids that are not positive or unknown in the source are stored as NULL
                                            int usrID = Integer.parseInt(obj.toString());
                                            if (usrID > 0 && sourceDB.hasUser(usrID))
                                                pStmt.setObject(col, obj);
                                            else pStmt.setNull(col, targetMeta.getColumnType(col));
                                        } catch (NumberFormatException ex) {
                                            pStmt.setNull(col, targetMeta.getColumnType(col));
                                        }
                                        
                                    } else if (obj.getClass().getName().equals("oracle.sql.TIMESTAMP")) {
                                        // convert Oracle timestamps to java.sql.Timestamp
                                        Date d = new SimpleDateFormat(TIMESTAMP_FORMAT).parse(obj.toString());
                                        pStmt.setObject(col, new Timestamp(d.getTime()));
                                    } else if (copyFromMeta.getColumnType(col) == java.sql.Types.NUMERIC) {
                                        // NUMERIC values whose text is longer than 40 characters
                                        // are cut to the first 40 and bound as a String.
                                        if (obj.toString().length() > 40) {
                                            logger.log(Level.INFO, "Truncating object: {0} in param string: {1}", new Object[]{obj, paramString});
                                            pStmt.setObject(col, obj.toString().substring(0, 40));
                                        } else {
                                            pStmt.setObject(col, obj);
                                        }
                                    } else pStmt.setObject(col, obj);
                                } else {
                                    // NULLs are bound with the target column's SQL type.
                                    pStmt.setNull(col, targetMeta.getColumnType(col));
                                }

                                // Builds the text of the row's values, used only in the truncation
                                // log above.
                                paramString += obj + ",";
                                
                            }

                            // Rows are queued in the batch and sent to the database only by
                            // executeBatch.
                            pStmt.addBatch();
                            nRows++;

                            // The log fires every batchSize/50 rows. For example, 50000 gives a
                            // message every 1000 rows. Any size up to 50 gives a message on every
                            // row, because max(size, 50)/50 is then 1.
                            if ((nRows % (Math.max(batchSize, 50) / 50) == 0))
                                logger.info(String.format("Added %,d rows", nRows));

                            // With batchSize 50000 the batch is sent and committed at rows 50000,
                            // 100000 and so on.
                            if (nRows % batchSize == 0) {
                                logger.log(Level.INFO, "Executing & committing batch # {0} ...", ++nBatch);
                                executeBatch(pStmt);
                                // commit after each full batch
                                targetDB.commit();
                            }

                        }
                        
                        // This sends the last partial batch, which is empty when no rows were read
                        // or the row count is an exact multiple of batchSize. The commit for it
                        // happens at the end of copyTable, not here.
                        logger.log(Level.INFO, "Executing & committing batch # {0}", ++nBatch);
                        executeBatch(pStmt);
                    }
                }
                
                // check if table has any additional statements to be executed after data copy
                String additionalDML = SBTables.getAdditionalDML(sourceDB.getModelVersion(), 
                        sourceDB.getTablePrefix(), targetDB.getTablePrefix(), tableName).orElse(null);
                if (additionalDML != null) {
                    logger.log(Level.INFO, "Executing additional statements for: {0}", targetDB.DBTableName(tableName));
                    
                    // Each piece between semicolons is run as its own statement; split drops empty
                    // pieces at the end, so "A;B;" runs A and B.
                    String[] sqlStmts = additionalDML.split(";");
                    for (String stmt : sqlStmts) {
                        logger.log(Level.INFO, "Executing: {0}", stmt);
                        targetStmt.executeUpdate(stmt);
                    }
                }
            }
            
            // Commits the rows from the final partial batch, the direct insert or the extra
            // statements.
            targetDB.commit();
        }
        
        /**
         * Sends the queued batch and logs how many rows it reports as inserted, failed or without
         * a count.
         */
        private void executeBatch(PreparedStatement pStmt) throws SQLException {
            
            int[] affectedRows = null;
            
            // batch errors mentioning TXLOAD or SBQLITH are logged and ignored
            try {
                // executeBatch returns one update count per queued row.
                affectedRows = pStmt.executeBatch();
            } catch (BatchUpdateException ex) {
                
                // On a batch error the driver's partial counts are kept for the log; the message
                // is upper-cased, so "txload" matches as well as "TXLOAD".
                affectedRows = ex.getUpdateCounts();
                String msg = ex.getMessage().toUpperCase();
                if (msg.contains("TXLOAD") || msg.contains("SBQLITH")) {
                    LOGGER.log(Level.INFO, ex.getMessage());
                } else {
                    // Any other batch error is rethrown and ends the copy through doInBackground's
                    // error handling.
                    throw ex;
                }
            }

            // classify "affectedRows" for logging
            int nInserted = 0, nError = 0, nNoInfo = 0;
            // Counts above zero are inserts, EXECUTE_FAILED is an error, and 0 or SUCCESS_NO_INFO
            // count as no info; for example [1, 1, EXECUTE_FAILED, SUCCESS_NO_INFO] logs 4, 2, 1
            // and 1.
            for (int row : affectedRows) {
                if (row > 0)
                    nInserted++;
                else if (row == Statement.EXECUTE_FAILED)
                    nError++;
                else
                    nNoInfo++;
            }
            
            logger.log(Level.INFO, "Number of rows affected: {0}, Inserted: {1}, Error: {2}, No Info: {3}", 
                    new Object[]{affectedRows.length, nInserted, nError, nNoInfo});
        }
    }
}
