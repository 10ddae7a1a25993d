package com.valdetix.sbconvert;

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.sbconnect.ConnectionParameters;
import com.valdetix.sbconnect.DialogConnection;
import com.valdetix.util.script.DialogSQLResults;
import com.valdetix.util.script.QueryResult;
import com.valdetix.util.script.ScriptRunner;
import com.valdetix.util.ui.SBDialog;
import com.valdetix.util.ui.SwingTextFieldUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import model3.SBdb;

import org.apache.commons.lang3.StringUtils;

public class FrameConv extends javax.swing.JFrame
{
    private static final Logger LOGGER = Logger.getLogger(FrameConv.class.getName());
    private final ComboBoxModel< Action > comboModel = new DefaultComboBoxModel<>( Action.values() );
    private boolean allowUnrestrictedQueries;
    private final boolean allowUnrestrictedQueriesInit;

    private SBdb targetDB;

    public FrameConv( boolean allowUnrestrictedQueries )
    {
        this.allowUnrestrictedQueries = allowUnrestrictedQueries;
        allowUnrestrictedQueriesInit = allowUnrestrictedQueries;
        initComponents();
        init();
    }

    private void init()
    {
        this.setTitle( "StrataBugs Database Utility" );
        this.setLocationRelativeTo( null );
        getRootPane().setDefaultButton( jButtonStartAction );

        jComboBoxAction.addItemListener( e ->
        {
            if( e.getStateChange() == ItemEvent.SELECTED )
                actionSelected();
        } );

        jPanelActionOptions.add( Action.NULL.name(), jPanelActionNull );
        jPanelActionOptions.add( Action.CREATE.name(), jPanelActionCreate );
        jPanelActionOptions.add( Action.GRANT.name(), jPanelActionGrant );
        jPanelActionOptions.add( Action.DROP.name(), jPanelActionDelete );
        jPanelActionOptions.add( Action.COPY.name(), jPanelActionCopy);
        jPanelActionOptions.add( Action.DEMO.name(), new JPanel());
        jPanelActionOptions.add( Action.SCRIPT.name(), jPanelActionScript);
        jPanelActionOptions.add( Action.COMPACTH2.name(), new JPanel());
        jPanelActionOptions.add( Action.UPDATE_CONSTRAINT.name(), new JPanel());
        jPanelActionOptions.add( Action.UPDATE_CHTPANLMBR.name(), new JPanel());

        jPanelActionOptions.validate();
        actionSelected();

        jPanelConnection3.setConnectionSelectionListener( () -> targetConnectionSelected() );
        jPanelConnectionSource.setConnectionSelectionListener(()->sourceConnectionSelected());

        forceWriteToFile(true);
    }

    private enum Action
    {
        NULL( "<Select an action>" ),
        CREATE( "Create tables" ),
        GRANT( "Grant table permissions"),
        DROP( "Delete all tables" ),
        COPY( "Copy data from another database" ),
        DEMO( "Download demo database" ),
        SCRIPT("Run custom script"),
        COMPACTH2("Compact h2 database"),
        UPDATE_CONSTRAINT("Enable recording of extended occurrence type (3.0.48)"),
        UPDATE_CHTPANLMBR("Enable database to show relative group set taxon panels option (3.0.102)");

        final String description;

        Action( String description )
        {
            this.description = description;
        }

        @Override
        public String toString()
        {
            return description;
        }
    }

    private void actionSelected()
    {
        Action action = ( Action )jComboBoxAction.getSelectedItem();

        ( ( CardLayout )jPanelActionOptions.getLayout() ).show( jPanelActionOptions, action.name() );
        jPanelActionOptions.repaint();

        switch( action )
        {
            case COPY:
            case COMPACTH2:
            case UPDATE_CONSTRAINT:
            case UPDATE_CHTPANLMBR:
                jPanelActionOptions.setPreferredSize(
                        new Dimension( jPanelActionOptions.getPreferredSize().width, 90 ) );
                break;

            case SCRIPT:
                jPanelActionOptions.setPreferredSize(
                        new Dimension( jPanelActionOptions.getPreferredSize().width, 290 ) );
                setSchema();
                break;

            default:
                jPanelActionOptions.setPreferredSize(
                        new Dimension( jPanelActionOptions.getPreferredSize().width, 50 ) );
            break;
        }

        jScrollPane3.setVisible( false );
        pack();
        jButtonStartAction.setEnabled( action != Action.NULL );
        jLabelOutput.setText( "" );
        jTextAreaOutput.setText( "" );
    }

    private void setSchema()
    {
        if (targetDB != null && targetDB.isConnected() && targetDB.getTablePrefix() != null && targetDB.getTablePrefix().length() > 0)
        {
            if (targetDB.getDBType() == DBType.ORACLE)
            {
                try (Statement stmt = targetDB.getDatabase().createStatement())
                {
                    LOGGER.log(Level.INFO, "Altering session for table prefix: " + targetDB.getTablePrefix());
                    stmt.executeUpdate("ALTER SESSION SET CURRENT_SCHEMA=" + targetDB.getTablePrefix());
                    jPanelConnection3.updateStatusText("Session schema set to: " + targetDB.getTablePrefix());
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    jPanelConnection3.updateStatusText("Error setting session schema: " + ex.getMessage());
                }
            } else if (targetDB.getDBType() == DBType.POSTGRESQL)
            {
                try (Statement stmt = targetDB.getDatabase().createStatement())
                {
                    LOGGER.log(Level.INFO, "Setting schema for table prefix: " + targetDB.getTablePrefix());
                    stmt.executeUpdate("SET SCHEMA '" + targetDB.getTablePrefix() + "'");
                    targetDB.commit();
                    jPanelConnection3.updateStatusText("Session schema set to: " + targetDB.getTablePrefix());
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    jPanelConnection3.updateStatusText("Error setting session schema: " + ex.getMessage());
                }
            }
        }
    }

    private void targetConnectionSelected()
    {
        try
        {
            if( targetDB != null && targetDB.isConnected() )
                targetDB.close();
            targetDB = new SBdb();

            ConnectionParameters cp = jPanelConnection3.getParams();

            ConnectionDetails connectionDetails = ConnectionDetailsHelper.getConnectionDetails(cp.getDriverType(), cp.getHostName(), true, cp.getInstanceNameWithSec(), cp.getUID(), cp.getPWD(), null, cp.isEncrypt());

            targetDB.connect( new BasicConnectionFactory(connectionDetails));

            String status;
            if ( !targetDB.validSchema() ) {
                status = "Connected to empty database (no schema).";
                allowUnrestrictedQueries = true;
            }
            else{
                status = "Connection successful.";
                allowUnrestrictedQueries = allowUnrestrictedQueriesInit;
            }

            jPanelConnection3.updateFields( targetDB.getSchema(), targetDB.getDBType().getName(), status );
            forceWriteToFile( false );
            SBdb.preserveAudit = true;

            LOGGER.log(Level.INFO,"Connected to v3.0 database");
            LOGGER.log(Level.INFO,"Supports batch updates? " + targetDB.getDatabase().getMetaData().supportsBatchUpdates());
        }
        catch( SQLException | RuntimeException ex )
        {
            JOptionPane.showMessageDialog( this, "Error getting database connection:\n" + ex.getMessage(), "Connect to v3.0", JOptionPane.ERROR_MESSAGE );
            ex.printStackTrace();
            targetDB = null;
            jPanelConnection3.updateFields( "", "", "Error getting connection" );
        }
    }

    private void sourceConnectionSelected()
    {
        jPanelConnectionSource.updateFields( "", "", "Press start to make connection" );
    }

    private void forceWriteToFile( boolean forceWriteToFile )
    {
        List< JCheckBox > checkBoxes = List.of( jCheckBoxActionCreateWriteToFile,
                jCheckBoxActionGrantWriteToFile,
                jCheckBoxActionDeleteWriteToFile );
        checkBoxes.forEach( cb ->
        {
            cb.setSelected( forceWriteToFile );
            cb.setEnabled( !forceWriteToFile );
        } );
    }

    @SuppressWarnings( "unchecked" )
    private void initComponents()
    {
        jPanelActionCreate = new JPanel();
        jCheckBoxActionCreateFKs = new JCheckBox();
        jCheckBoxActionCreateWriteToFile = new JCheckBox();
        jPanelActionDelete = new JPanel();
        jCheckBoxActionDeleteIfExists = new JCheckBox();
        jCheckBoxActionDeleteWriteToFile = new JCheckBox();
        jCheckBoxActionDeleteCascade = new JCheckBox();
        jPanelActionGrant = new JPanel();
        jLabel2 = new JLabel();
        jTextFieldActionGrantGrantee = new JTextField();
        jCheckBoxActionGrantWriteToFile = new JCheckBox();
        jPanelActionNull = new JPanel();
        jPanelActionCopy = new JPanel();
        jPanel1 = new JPanel();
        jRadioButtonSourceVersion3 = new JRadioButton();
        jRadioButtonSourceVersion2 = new JRadioButton();
        jPanelConnectionSource = new JPanelConnection( this, ModelVersion.v2_1_1 );
        jPanelActionScript = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTextPaneSQL = new JTextPane();
        jLabel1 = new JLabel();
        jTextFieldQueryTimeout = new JTextField();
        jLabel3 = new JLabel();
        buttonGroupSourceVersion = new ButtonGroup();
        jButtonClose = new JButton();
        jPanelConnection3 = new JPanelConnection( this, ModelVersion.V3_0_0 );
        jComboBoxAction = new JComboBox<>();
        jPanelActionOptions = new JPanel();
        jButtonStartAction = new JButton();
        jLabelOutput = new JLabel();
        jScrollPane3 = new JScrollPane();
        jTextAreaOutput = new JTextArea();

        jCheckBoxActionCreateFKs.setText( "Create foreign keys after tables" );

        jCheckBoxActionCreateWriteToFile.setSelected( true );
        jCheckBoxActionCreateWriteToFile.setText( "Write script to file" );
        jCheckBoxActionCreateWriteToFile.setEnabled( false );

        GroupLayout jPanelActionCreateLayout = new GroupLayout( jPanelActionCreate );
        jPanelActionCreate.setLayout( jPanelActionCreateLayout );
        jPanelActionCreateLayout.setHorizontalGroup(
                jPanelActionCreateLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionCreateLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup( jPanelActionCreateLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                        .addComponent( jCheckBoxActionCreateFKs )
                                        .addComponent( jCheckBoxActionCreateWriteToFile ) )
                                .addContainerGap( 43, Short.MAX_VALUE ) )
        );
        jPanelActionCreateLayout.setVerticalGroup(
                jPanelActionCreateLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionCreateLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent( jCheckBoxActionCreateFKs )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jCheckBoxActionCreateWriteToFile )
                                .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );

        jCheckBoxActionDeleteIfExists.setText( "IF EXISTS" );

        jCheckBoxActionDeleteWriteToFile.setText( "Write scipt to file" );

        jCheckBoxActionDeleteCascade.setText( "CASCADE" );

        GroupLayout jPanelActionDeleteLayout = new GroupLayout( jPanelActionDelete );
        jPanelActionDelete.setLayout( jPanelActionDeleteLayout );
        jPanelActionDeleteLayout.setHorizontalGroup(
                jPanelActionDeleteLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionDeleteLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup( jPanelActionDeleteLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                        .addComponent( jCheckBoxActionDeleteIfExists )
                                        .addComponent( jCheckBoxActionDeleteCascade )
                                        .addComponent( jCheckBoxActionDeleteWriteToFile ) )
                                .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );
        jPanelActionDeleteLayout.setVerticalGroup(
                jPanelActionDeleteLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionDeleteLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent( jCheckBoxActionDeleteIfExists )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jCheckBoxActionDeleteCascade )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jCheckBoxActionDeleteWriteToFile )
                                .addContainerGap( 8, Short.MAX_VALUE ) )
        );

        jLabel2.setText( "Grantee:" );

        jTextFieldActionGrantGrantee.setText( "SBUGS_USER" );

        jCheckBoxActionGrantWriteToFile.setText( "Write script to file" );

        GroupLayout jPanelActionGrantLayout = new GroupLayout( jPanelActionGrant );
        jPanelActionGrant.setLayout( jPanelActionGrantLayout );
        jPanelActionGrantLayout.setHorizontalGroup(
                jPanelActionGrantLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionGrantLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup( jPanelActionGrantLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                        .addGroup( jPanelActionGrantLayout.createSequentialGroup()
                                                .addComponent( jLabel2 )
                                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                                .addComponent( jTextFieldActionGrantGrantee, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE ) )
                                        .addGroup( jPanelActionGrantLayout.createSequentialGroup()
                                                .addComponent( jCheckBoxActionGrantWriteToFile )
                                                .addGap( 0, 0, Short.MAX_VALUE ) ) )
                                .addContainerGap() )
        );
        jPanelActionGrantLayout.setVerticalGroup(
                jPanelActionGrantLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionGrantLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup( jPanelActionGrantLayout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                        .addComponent( jLabel2 )
                                        .addComponent( jTextFieldActionGrantGrantee, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jCheckBoxActionGrantWriteToFile )
                                .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );

        GroupLayout jPanelActionNullLayout = new GroupLayout( jPanelActionNull );
        jPanelActionNull.setLayout( jPanelActionNullLayout );
        jPanelActionNullLayout.setHorizontalGroup(
                jPanelActionNullLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGap( 0, 100, Short.MAX_VALUE )
        );
        jPanelActionNullLayout.setVerticalGroup(
                jPanelActionNullLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGap( 0, 100, Short.MAX_VALUE )
        );

        jPanelActionCopy.setPreferredSize( new Dimension( 0, 0) );

        jPanel1.setBorder( BorderFactory.createTitledBorder( null, "Source Connection", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, UIManager.getFont( "TitledBorder.font" ), UIManager.getColor( "TitledBorder.titleColor" ) ) );

        buttonGroupSourceVersion.add( jRadioButtonSourceVersion3 );
        jRadioButtonSourceVersion3.setText( "v3.0" );
        jRadioButtonSourceVersion3.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent evt )
            {
                jRadioButtonSourceVersion3ItemStateChanged( evt );
            }
        } );

        buttonGroupSourceVersion.add( jRadioButtonSourceVersion2 );
        jRadioButtonSourceVersion2.setText( "v2.1 or v2.1.1" );
        jRadioButtonSourceVersion2.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent evt )
            {
                jRadioButtonSourceVersion2ItemStateChanged( evt );
            }
        } );

        GroupLayout jPanel1Layout = new GroupLayout( jPanel1 );
        jPanel1.setLayout( jPanel1Layout );
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent( jRadioButtonSourceVersion3 )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jRadioButtonSourceVersion2 )
                                .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
                        .addComponent( jPanelConnectionSource, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanel1Layout.createSequentialGroup()
                                .addContainerGap( 12, Short.MAX_VALUE )
                                .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                        .addComponent( jRadioButtonSourceVersion3 )
                                        .addComponent( jRadioButtonSourceVersion2 ) )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jPanelConnectionSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) )
        );

        GroupLayout jPanelActionCopyLayout = new GroupLayout( jPanelActionCopy );
        jPanelActionCopy.setLayout( jPanelActionCopyLayout );
        jPanelActionCopyLayout.setHorizontalGroup(
                jPanelActionCopyLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( jPanelActionCopyLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent( jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
                                .addContainerGap() )
        );
        jPanelActionCopyLayout.setVerticalGroup(
                jPanelActionCopyLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addComponent( jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
        );

        jPanelActionScript.setPreferredSize(new Dimension(100, 400));

        jTextPaneSQL.setFont(new Font("Monospaced", Font.PLAIN, 12));
        jScrollPane2.setViewportView(jTextPaneSQL);

        jLabel1.setText("Query timeout:");

        jTextFieldQueryTimeout.setText("30");
        jTextFieldQueryTimeout.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent evt)
            {
                jTextFieldQueryTimeoutKeyTyped(evt);
            }
        });

        jLabel3.setText("seconds");

        GroupLayout jPanelActionScriptLayout = new GroupLayout(jPanelActionScript);
        jPanelActionScript.setLayout(jPanelActionScriptLayout);
        jPanelActionScriptLayout.setHorizontalGroup(
                jPanelActionScriptLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelActionScriptLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanelActionScriptLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 582, Short.MAX_VALUE)
                                        .addGroup(jPanelActionScriptLayout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jTextFieldQueryTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jLabel3)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                )
                                .addContainerGap())
        );
        jPanelActionScriptLayout.setVerticalGroup(
                jPanelActionScriptLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelActionScriptLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanelActionScriptLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(jTextFieldQueryTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel3)))
        );

        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent evt )
            {
                formWindowClosing( evt );
            }
        } );

        jButtonClose.setText( "Exit" );
        jButtonClose.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent evt )
            {
                jButtonCloseActionPerformed( evt );
            }
        } );

        jPanelConnection3.setBorder( BorderFactory.createTitledBorder( null, "Target v3.0 Connections", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, UIManager.getFont( "TitledBorder.font" ), UIManager.getColor( "TitledBorder.titleColor" ) ) );

        jComboBoxAction.setModel( comboModel );

        jPanelActionOptions.setPreferredSize( new Dimension( 466, 50 ) );
        jPanelActionOptions.setLayout( new CardLayout() );

        jButtonStartAction.setText( "Start selected action" );
        jButtonStartAction.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent evt )
            {
                jButtonStartActionActionPerformed( evt );
            }
        } );

        jLabelOutput.setForeground( new Color( 102, 102, 102 ) );
        jLabelOutput.setText( "jLabel3" );

        jTextAreaOutput.setEditable( false );
        jTextAreaOutput.setColumns( 20 );
        jTextAreaOutput.setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
        jTextAreaOutput.setRows( 5 );
        jScrollPane3.setViewportView( jTextAreaOutput );

        GroupLayout layout = new GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        layout.setHorizontalGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addComponent( jPanelActionOptions, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE )
                        .addGroup( GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup( layout.createParallelGroup( GroupLayout.Alignment.TRAILING )
                                        .addComponent( jScrollPane3 )
                                        .addComponent( jPanelConnection3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
                                        .addGroup( layout.createSequentialGroup()
                                                .addComponent( jLabelOutput )
                                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
                                                .addComponent( jButtonStartAction )
                                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                                .addComponent( jButtonClose ) )
                                        .addComponent( jComboBoxAction, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
                                .addContainerGap() )
        );
        layout.setVerticalGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                        .addGroup( GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent( jPanelConnection3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                                .addComponent( jComboBoxAction, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                                .addComponent( jPanelActionOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addComponent( jScrollPane3, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE )
                                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                .addGroup( layout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                        .addComponent( jButtonClose )
                                        .addComponent( jButtonStartAction )
                                        .addComponent( jLabelOutput ) )
                                .addContainerGap() ) );

        pack();
    }

    private void jButtonCloseActionPerformed( ActionEvent evt )
    {
        exit();
    }

    private void exit()
    {
        try
        {
            if( targetDB != null )
            {
                targetDB.commit();
                targetDB.close();
            }
        }
        catch( SQLException ex )
        {
            System.out.println( "Error closing database connection: " + ex.getMessage() );
            ex.printStackTrace();
        }
        dispose();
    }

    private void runScript( String script, boolean freehandScript )
    {
        if (targetDB == null || !targetDB.isConnected())
        {
            JOptionPane.showMessageDialog(this, "Not connected to database");
            return;
        }

        if (script.trim().isEmpty())
        {
            JOptionPane.showMessageDialog(this, "No script entered");
            return;
        }

        jPanelConnection3.updateStatusText("");

        ScriptRunner scriptRunner = new ScriptRunner(script, targetDB, jTextAreaOutput, this, allowUnrestrictedQueries);
        scriptRunner.setCommitMode( freehandScript ? ScriptRunner.CommitMode.WITH_CONFIRM
                : ScriptRunner.CommitMode.NONE );
        try
        {
            int timeout = Integer.parseInt(jTextFieldQueryTimeout.getText());
            scriptRunner.setQueryTimeout(timeout);
        } catch (Exception e)
        {
            scriptRunner.setQueryTimeout(60);
        }
        scriptRunner.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("state".equals(evt.getPropertyName()))
                {
                    SwingWorker.StateValue newState = (SwingWorker.StateValue) evt.getNewValue();

                    switch (newState)
                    {
                        case STARTED:
                            jLabelOutput.setText("Running script...");
                            jButtonStartAction.setEnabled(false);
                            break;

                        case DONE:
                            if (scriptRunner.ranToComplete())
                            {
                                try
                                {
                                    targetDB.commit();
                                }
                                catch (SQLException ex)
                                {
                                    JOptionPane.showMessageDialog(FrameConv.this, "Script ran to completion but there was an error during the final commit:\n\n" + ex.getMessage(), "Error", JOptionPane.WARNING_MESSAGE);
                                    jLabelOutput.setText("Script ran to completion");
                                    jButtonStartAction.setEnabled(true);
                                    return;
                                }
                                try
                                {
                                    List<QueryResult> results = scriptRunner.get();

                                    if(results.isEmpty())
                                    {
                                        if(scriptRunner.getCommitMode() != ScriptRunner.CommitMode.WITH_CONFIRM)
                                            JOptionPane.showMessageDialog(FrameConv.this,"Script ran to completion", "Run Script", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                    else
                                    {
                                        for(QueryResult result: results)
                                        {
                                            DialogSQLResults dialog = new DialogSQLResults(FrameConv.this,targetDB,result);

                                            if(dialog.displayCancelled())
                                            {
                                                continue;
                                            }

                                            dialog.setLocation(FrameConv.this.getX() - 30, FrameConv.this.getY() - 30);
                                            dialog.setVisible(true);
                                        }
                                    }
                                }
                                catch (InterruptedException | ExecutionException e)
                                {
                                    LOGGER.log(Level.SEVERE, "SwingWorker error", e);
                                }
                                jLabelOutput.setText("Script ran to completion");
                            }
                            else
                                jLabelOutput.setText("Error running script");
                            jButtonStartAction.setEnabled(true);
                            break;
                    }
                }
            }
        });
        scriptRunner.execute();
    }

    private void writeScript(String script, String defaultOutputFileName)
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(defaultOutputFileName));

        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File outFile = fileChooser.getSelectedFile();
            if (outFile.exists())
            {
                if (JOptionPane.showConfirmDialog(this, "Overwrite: " + outFile.getPath() + "?",
                        "Confirm overwrite?", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                    return;
            }

            try (BufferedWriter out = new BufferedWriter(new FileWriter(outFile))) {

                out.write("/* This script has been generated by StrataBugs Database Utility. Do not edit.\n");
                out.write("Date: " + Calendar.getInstance().getTime().toString() + "\n*/\n");
                out.write(script);

                JOptionPane.showMessageDialog(this, "File written: " + outFile.getPath());
            }
            catch (IOException ex)
            {
                JOptionPane.showMessageDialog(this, "IO Error: " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    private void jButtonStartActionActionPerformed( ActionEvent evt )
    {
        runSelectedAction();
    }

    private void formWindowClosing( WindowEvent evt )
    {
        exit();
    }

    private void jRadioButtonSourceVersion3ItemStateChanged( ItemEvent evt )
    {
        if( evt.getStateChange() == ItemEvent.SELECTED )
            setSourceVersion();
    }

    private void jRadioButtonSourceVersion2ItemStateChanged( ItemEvent evt )
    {
        if( evt.getStateChange() == ItemEvent.SELECTED )
            setSourceVersion();
    }

    private void jTextFieldQueryTimeoutKeyTyped(KeyEvent evt)
    {
        if(SwingTextFieldUtils.intFieldVal(jTextFieldQueryTimeout,4,evt, false))
            getToolkit().beep();
    }

    private void setSourceVersion()
    {
        if( jRadioButtonSourceVersion2.isSelected() )
            jPanelConnectionSource.setVersion( ModelVersion.v2_1 );
        else
            jPanelConnectionSource.setVersion( ModelVersion.V3_0_0 );

        sourceConnectionSelected();
    }

    private void runSelectedAction()
    {
        Action action = ( Action )jComboBoxAction.getSelectedItem();

        if( action == Action.NULL )
            return;

        switch (action)
        {
            case CREATE:
                doCreateAction(jCheckBoxActionCreateFKs.isSelected(),jCheckBoxActionCreateWriteToFile.isSelected());
                break;

            case GRANT:
                doGrantAction(jTextFieldActionGrantGrantee.getText(),jCheckBoxActionGrantWriteToFile.isSelected());
                break;

            case DROP:
                doDropAction(jCheckBoxActionDeleteIfExists.isSelected(),jCheckBoxActionDeleteCascade.isSelected(),jCheckBoxActionDeleteWriteToFile.isSelected());
                break;

            case COPY:
                doCopyAction();
                break;

            case DEMO:
                doDemoAction();
                break;

            case SCRIPT:
                doScriptAction(jTextPaneSQL.getText());
                break;

            case COMPACTH2:
                doCompactAction();
                break;

            case UPDATE_CONSTRAINT:
                doConstraintAction();
                break;

            case UPDATE_CHTPANLMBR:
                doAddColumnAction("relative_set_id", "chtpanlmbr", "number(5,0)","chtpanlmbr_fk10","groupset(grpset_id)");
                break;
        }
    }

    private void doCreateAction(boolean createFKsAfterTables,boolean writeToFile)
    {
        DBType dbType;

        if( targetDB == null )
        {
            if( ( dbType = selectDbType() ) == null )
                return;
        }
        else
        {
            dbType = targetDB.getDBType();
            try
            {
                targetDB.setSchema();
            }
            catch (SQLException se) {
                JOptionPane.showMessageDialog( this, "Error setting schema: " + se.getMessage());
                LOGGER.log(Level.SEVERE,"Error setting schema");
                return;
            }
        }

        String createTableScript = SbugsScriptUtilities.createTableScript( dbType, createFKsAfterTables );
        runOrWrite( createTableScript, writeToFile, "SBUGS3-0_" + dbType.getName().toLowerCase() + ".sql" );
    }

    /**
     * Asks for the platform of a script written with no target connected; null when none is chosen.
     */
    private DBType selectDbType()
    {
        DialogSelectDbType dialog = new DialogSelectDbType( this, true );
        dialog.setLocationRelativeTo( this );
        dialog.setVisible( true );
        return dialog.getDbType();
    }

    private void doGrantAction( String grantee, boolean writeToFile )
    {
        if( grantee.isBlank() )
        {
            JOptionPane.showMessageDialog( this,
                    "You must select a grantee.\nThis user must exist in the target schema.",
                    "Grant Table Permissions", JOptionPane.WARNING_MESSAGE );
            return;
        }

        String grantScript = SbugsScriptUtilities.grantScript( grantee );

        if (targetDB != null)
        {
            try
            {
                targetDB.setSchema();
            }
            catch (SQLException se) {
                JOptionPane.showMessageDialog( this, "Error setting schema: " + se.getMessage());
                LOGGER.log(Level.SEVERE,"Error setting schema");
                return;
            }
        }

        runOrWrite( grantScript, writeToFile, "SBUGS3-0_grant_" + grantee + ".sql" );
    }

    private void doDropAction( boolean ifExists, boolean cascade, boolean writeToFile )
    {
        if( !writeToFile )
        {
            String msg = "This is an irreversbile action which will delete ALL data from your database.\n" +
                    "Are you sure you want to continue?";
            int opt = JOptionPane.showConfirmDialog( this, msg, Action.DROP.description, JOptionPane.YES_NO_OPTION );
            if( opt != JOptionPane.YES_OPTION )
                return;
        }

        DBType dbType = ( targetDB != null ) ? targetDB.getDBType() : selectDbType();
        if( dbType == null )
            return;

        String dropScript = SbugsScriptUtilities.dropScript( ifExists, cascade, dbType );
        runOrWrite( dropScript, writeToFile, "SBUGS3-0_drop.sql" );
    }

    private void runOrWrite( String script, boolean writeToFile, String defaultOutputFileName )
    {
        if( writeToFile )
            writeScript( script, defaultOutputFileName );
        else{
            jScrollPane3.setVisible( true );
            pack();
            runScript( script, false );
        }

    }

    private void doCopyAction()
    {
        if (targetDB == null || !targetDB.isConnected())
        {
            JOptionPane.showMessageDialog(this, "Select the target database.", "Copy Data", JOptionPane.WARNING_MESSAGE);
            return;
        }

        ConnectionParameters sourceParams = jPanelConnectionSource.getParams();

        if (sourceParams == null)
        {
            JOptionPane.showMessageDialog(this, "Select the source database.", "Copy Data", JOptionPane.WARNING_MESSAGE);
            return;
        }

        CopySource copySource = null;

        switch (sourceParams.getModelVersion())
        {
            case v2_1:
            case v2_1_1:
                model2_1.SBdb sourceDB;

                try
                {
                    sourceDB = new model2_1.SBdb();
                    sourceDB.connect(sourceParams.getDriverName().toLowerCase(), sourceParams.getHostName(),
                            sourceParams.getInstanceNameWithSec(), sourceParams.getUID(), sourceParams.getPWD());

                } catch (SQLException | ReflectiveOperationException ex)
                {
                    LOGGER.log(Level.SEVERE, "Error getting v2.1 database connection", ex);
                    JOptionPane.showMessageDialog(this, "Error getting database connection:\n" + ex.getMessage(), "Connect to v2.1", JOptionPane.ERROR_MESSAGE);
                    jPanelConnectionSource.updateFields("", "", "Error getting connection");
                    return;
                }

                if (!sourceDB.isConnected())
                    return;

                jPanelConnectionSource.updateFields(sourceDB.getSchema(), sourceDB.getDBType().getName(), "Connection successful.");

                copySource = CopySource.newInstance(sourceDB);
                break;

            case V3_0_0:
                SBdb sourceDB3;

                try
                {
                    sourceDB3 = new SBdb();

                    ConnectionDetails connectionDetails = ConnectionDetailsHelper.getConnectionDetails(sourceParams.getDriverType(), sourceParams.getHostName(), false, sourceParams.getInstanceNameWithSec(), sourceParams.getUID(), sourceParams.getPWD(), null, false);

                    sourceDB3.connect(new BasicConnectionFactory(connectionDetails));
                }
                catch (SQLException ex)
                {
                    LOGGER.log(Level.SEVERE, "Error getting v3.0 database connection", ex);
                    JOptionPane.showMessageDialog(this, "Error getting database connection:\n" + ex.getMessage(), "Connect to v3.0", JOptionPane.ERROR_MESSAGE);
                    jPanelConnectionSource.updateFields("", "", "Error getting connection");
                    return;
                }

                if (!sourceDB3.isConnected())
                    return;

                jPanelConnectionSource.updateFields(sourceDB3.getSchema(), sourceDB3.getDBType().getName(), "Connection successful.");

                copySource = CopySource.newInstance(sourceDB3);
                break;
        }

        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            DialogCopyConvertDatabase ccdialog = new DialogCopyConvertDatabase(this, true, sourceParams, copySource, jPanelConnection3.getParams(), targetDB);
            ccdialog.setLocationRelativeTo(this);
            setCursor(Cursor.getDefaultCursor());
            ccdialog.setVisible(true);
        }
        catch (SQLException e)
        {
            LOGGER.log(Level.SEVERE, "Error opening copy dialog", e);
            JOptionPane.showMessageDialog(this, "Error " + e.getMessage(), this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void doDemoAction()
    {
        try
        {
            DialogDownloadDB dbdialog = new DialogDownloadDB(this, true);
            dbdialog.setLocationRelativeTo(this);
            dbdialog.setVisible(true);

            if (dbdialog.selectedFilePath != null)
            {
                DialogConnection dialog = new DialogConnection(this, true, ConnectionParameters.getConnections(SBdb.MODEL_VERSION), null, SBdb.MODEL_VERSION);
                dialog.initParms("Demo", dbdialog.selectedFilePath, DBType.H2);

                SBDialog.centreWindow(dialog);
                dialog.setVisible(true);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error opening copy demo database dialog", e);
            JOptionPane.showMessageDialog(this, "Error " + e.getMessage(), this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
    }

    private void doScriptAction(String script)
    {
        if (script.isBlank())
            return;
        jScrollPane3.setVisible( true );
        pack();
        runScript( script, true );
    }

    private void doCompactAction()
    {
        if(targetDB == null)
        {
            JOptionPane.showMessageDialog(this, "Not connected to a database", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if(targetDB.getDBType() != DBType.H2)
        {
            JOptionPane.showMessageDialog(this, "Connection is not an h2 database", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try (Statement stmt = targetDB.getDatabase().createStatement())
        {
            stmt.execute("shutdown compact");
            targetDB = null;
            JOptionPane.showMessageDialog(this, "Compaction complete, database utillity will exit", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        } catch (SQLException e)
        {
            LOGGER.log(Level.SEVERE, "Error compacting database", e);
            JOptionPane.showMessageDialog(this, "Error " + e.getMessage(), this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        } finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void doAddColumnAction(String columnName, String tableName, String dataType, String fkName, String fkTableColumn)
    {
        if(targetDB == null)
        {
            JOptionPane.showMessageDialog(this, "Not connected to a database", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try (Statement stmt = targetDB.getDatabase().createStatement())
        {
            if(columnExists(targetDB,columnName,tableName))
            {
                JOptionPane.showMessageDialog(this, "New column already exists.", this.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }

            String sql = "alter table " + targetDB.DBTableName(tableName) + " add column " + columnName + " " + dataType;
            int returnStatus = stmt.executeUpdate(SbugsScriptUtilities.translateDDL(targetDB.getDBType(), sql));

            if(!StringUtils.isBlank(fkName))
            {
                sql = "alter table " + targetDB.DBTableName(tableName) + " add constraint " + fkName + " foreign key (" + columnName +") references " + fkTableColumn;
                returnStatus = stmt.executeUpdate(SbugsScriptUtilities.translateDDL(targetDB.getDBType(), sql));
            }

            targetDB.commit();
            JOptionPane.showMessageDialog(this, "Update complete: return status: " + returnStatus, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException e)
        {
            LOGGER.log(Level.SEVERE, "Error adding column: ", e);
            JOptionPane.showMessageDialog(this, "Error " + e.getMessage(), this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        } finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void doConstraintAction()
    {
        if(targetDB == null)
        {
            JOptionPane.showMessageDialog(this, "Not connected to a database", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try (Statement stmt = targetDB.getDatabase().createStatement())
        {
            final String SITUATION_CONS = "situation_cons";
            if(constraintExists(targetDB,SITUATION_CONS))
            {
                if (JOptionPane.showConfirmDialog(this, "New constraint already exists, delete and recreate?",
                                this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                        == JOptionPane.NO_OPTION)
                    return;
                String sql = "alter table " + targetDB.DBTableName("taxonocc") + " drop constraint " + SITUATION_CONS;
                stmt.execute(sql);
            }
            else
                dropUnnamedConstraint(targetDB,"taxonocc", "situation");


            String sql = "alter table " + targetDB.DBTableName("taxonocc") + " add constraint " + SITUATION_CONS + " check (situation in ('I', 'T', 'R', 'C', 'N'))";
            int returnStatus = stmt.executeUpdate(sql);
            targetDB.commit();
            JOptionPane.showMessageDialog(this, "Update complete: return status: " + returnStatus, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException e)
        {
            LOGGER.log(Level.SEVERE, "Error setting constraint: ", e);
            JOptionPane.showMessageDialog(this, "Error " + e.getMessage(), this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        } finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private boolean constraintExists(SBdb db,String constraint_name) throws SQLException
    {
        String sql;
        switch (db.getDBType()) {
            case ORACLE:
                sql ="SELECT constraint_name FROM sys.user_constraints " +
                        "WHERE constraint_name='" + constraint_name.toUpperCase() +
                        "' AND owner='" + db.getSchema() + "'";
                break;
            case MSSQLSERVER:
                sql = "SELECT constraint_name FROM information_schema.key_column_usage " +
                        "WHERE constraint_name='" + constraint_name.toUpperCase() + "'";
                break;
            case POSTGRESQL:
                sql = "SELECT con.conname " +
                        "FROM pg_catalog.pg_constraint con " +
                        "INNER JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid " +
                        "INNER JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace " +
                        "WHERE nsp.nspname = '" + db.getSchema() + "' " +
                        "AND con.conname = '" + constraint_name + "'";
                break;
            default:
                sql = "SELECT constraint_name FROM information_schema.table_constraints " +
                        "WHERE constraint_name='" + constraint_name.toUpperCase() + "'";
        }

        try (Statement stmt = db.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(sql);
            return rs.next();
        }
    }

    private boolean columnExists(SBdb db, String columnName, String tableName) throws SQLException {
        String sql;

        switch (db.getDBType()) {
            case ORACLE:
                sql ="SELECT 1 FROM sys.user_table_columns " +
                        "WHERE table_name='" + tableName.toUpperCase() + "' " +
                        "and column_name='" + columnName.toUpperCase() + "' " +
                        "AND owner='" + db.getSchema() + "'";
                break;
            case MSSQLSERVER:
                sql = "SELECT 1 FROM information_schema.table_columns " +
                        "WHERE table_name='" + tableName.toUpperCase() + "' " +
                        "and column_name='" + columnName.toUpperCase() + "'";
                break;
            case POSTGRESQL:
                sql = "SELECT 1 FROM information_schema.columns " +
                        "WHERE table_name='" + tableName.toLowerCase() + "' " +
                        "and column_name='" + columnName.toLowerCase() + "' " +
                        "and table_schema='" + db.getSchema() + "'";
                break;
            default:
                sql = "SELECT 1 FROM information_schema.columns " +
                        "WHERE table_name='" + tableName.toUpperCase() + "' " +
                        "and column_name='" + columnName.toUpperCase() + "'";
        }

        try (Statement stmt = db.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(sql);
            return rs.next();
        }
    }

    private void dropUnnamedConstraint(SBdb db, String tableName, String columnName) throws SQLException {
        String sql;

        switch (db.getDBType()) {
            case ORACLE:
                sql = "SELECT c1.constraint_name " +
                        "FROM sys.user_constraints c1, sys.usEr_cons_columns c2 " +
                        "WHERE c1.constraint_name=c2.constraint_name AND c1.constraint_type='C' " +
                        "AND c1.owner='" + db.getSchema() + "' " +
                        "AND c1.table_name='" + tableName.toUpperCase() + "' " +
                        "AND c2.column_name='" + columnName.toUpperCase() + "'";
                break;
            case MSSQLSERVER:
                sql = "SELECT u.constraint_name " +
                        "FROM information_schema.constraint_column_usage u, information_schema.table_constraints t " +
                        "WHERE t.table_name='" + tableName.toUpperCase() + "'" +
                        "AND t.constraint_name=u.constraint_name AND t.constraint_type='CHECK' " +
                        "AND u.column_name='" + columnName.toUpperCase() + "'";
                break;
            case POSTGRESQL:
                sql = "SELECT u.constraint_name " +
                        "FROM information_schema.constraint_column_usage u, information_schema.table_constraints t " +
                        "WHERE t.table_name='" + tableName.toLowerCase() + "'" +
                        "AND t.table_schema='" + db.getSchema() +"'" +
                        "AND t.constraint_name=u.constraint_name AND t.constraint_type='CHECK' " +
                        "AND u.column_name='" + columnName.toLowerCase() + "'";
                break;
            default:
                sql = "SELECT u.constraint_name " +
                        "FROM information_schema.constraint_column_usage u, information_schema.table_constraints t " +
                        "WHERE t.constraint_name=u.constraint_name and u.table_name='" + tableName.toUpperCase() + "' " +
                        "and u.column_name='" + columnName.toUpperCase() + "' AND T.constraint_type='CHECK'";
        }

        try (Statement stmt = db.getDatabase().createStatement())
        {
            ResultSet rs = stmt.executeQuery(sql);
            String constraintName = "";
            if (rs.next())
               constraintName = rs.getString("constraint_name");

            if(!constraintName.isEmpty())
            {
                sql = "alter table " + db.DBTableName(tableName) + " drop constraint " + constraintName;
                stmt.execute(sql);
            }
        }
    }

    private ButtonGroup buttonGroupSourceVersion;
    private JButton jButtonClose;
    private JButton jButtonStartAction;
    private JCheckBox jCheckBoxActionCreateFKs;
    private JCheckBox jCheckBoxActionCreateWriteToFile;
    private JCheckBox jCheckBoxActionDeleteCascade;
    private JCheckBox jCheckBoxActionDeleteIfExists;
    private JCheckBox jCheckBoxActionDeleteWriteToFile;
    private JCheckBox jCheckBoxActionGrantWriteToFile;
    private JComboBox< Action > jComboBoxAction;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabelOutput;
    private JPanel jPanel1;
    private JPanel jPanelActionCopy;
    private JPanel jPanelActionCreate;
    private JPanel jPanelActionDelete;
    private JPanel jPanelActionGrant;
    private JPanel jPanelActionNull;
    private JPanel jPanelActionOptions;
    private JPanel jPanelActionScript;
    private JPanelConnection jPanelConnection3;
    private JPanelConnection jPanelConnectionSource;
    private JRadioButton jRadioButtonSourceVersion2;
    private JRadioButton jRadioButtonSourceVersion3;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTextArea jTextAreaOutput;
    private JTextField jTextFieldActionGrantGrantee;
    private JTextField jTextFieldQueryTimeout;
    private JTextPane jTextPaneSQL;
}
