/*
 * Drives the main conversion window through its user interface against H2 files in a temporary
 * folder. Each test picks an action in the combo box, sets check boxes, presses Start, answers the
 * message boxes that follow, then checks the database or the script that was written. Saved
 * connections are cleared for every model version before each test, and all windows are disposed
 * after it, because the tests rely on the stored connection lists and an open dialog would be
 * matched by later window searches. Helpers cover choosing an action by the start of its label,
 * the platform and save dialogs, typing one key and reading results windows.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.model3.db.SBTables;
import com.valdetix.sbconnect.ConnectionParameters;
import com.valdetix.sbconnect.DialogConnect;
import com.valdetix.sbconnect.DialogConnection;
import com.valdetix.util.script.DialogSQLResults;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import model3.SBdb;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valdetix.sbconvert.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The actions of the main window, run as a user runs them.
 */
class FrameConvTest {

    @TempDir
    Path dir;

    @BeforeEach
    void noSavedConnections() throws Exception {
        // Empty lists make choose pick the test's own connection, which it always appends last.
        for (ModelVersion v : ModelVersion.values())
            ConnectionParameters.saveConnections(v, List.of());
    }

    @AfterEach
    void close() throws Exception {
        closeWindows();
    }

    /**
     * true allows unrestricted queries; the grant and custom-script tests pass it.
     */
    private FrameConv showFrame(boolean allowUnrestrictedQueries) throws Exception {
        return onEdt(() -> {
            FrameConv frame = new FrameConv(allowUnrestrictedQueries);
            frame.setVisible(true);
            return frame;
        });
    }

    /**
     * The loop does not break, so when several labels match, the last one is selected; when none
     * match, the selection is left unchanged.
     */
    private static void selectAction(FrameConv frame, String description) throws Exception {
        onEdt(() -> {
            JComboBox<?> combo = find(frame, JComboBox.class, c -> true);
            for (int i = 0; i < combo.getItemCount(); i++)
                if (combo.getItemAt(i).toString().startsWith(description))
                    combo.setSelectedIndex(i);
            return null;
        });
    }

    private static void setChecked(FrameConv frame, String text, boolean checked) throws Exception {
        onEdt(() -> {
            find(frame, JCheckBox.class, c -> c.getText().equals(text)).setSelected(checked);
            return null;
        });
    }

    /**
     * Answers the platform dialog and the save dialog that follow Start when no target is
     * connected, and returns the file written.
     */
    private File writeScriptFor(String platform, String fileName) throws Exception {
        DialogSelectDbType platformDialog = window(DialogSelectDbType.class);
        // Pressing OK before any platform is chosen must be refused, which is checked before the
        // choice is made.
        click(platformDialog, "OK");
        answer("Please select an option", "OK");
        onEdt(() -> {
            // The radio button is matched on its exact text, such as "h2".
            find(platformDialog, JRadioButton.class, b -> b.getText().equals(platform)).setSelected(true);
            return null;
        });
        click(platformDialog, "OK");

        File file = dir.resolve(fileName).toFile();
        // Any showing JDialog that holds a JFileChooser is taken as the save dialog.
        JDialog saveDialog = waitFor("save dialog", () -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !findAll((JDialog) w, JFileChooser.class, c -> true).isEmpty())
                    return (JDialog) w;
            return null;
        });
        onEdt(() -> {
            JFileChooser chooser = find(saveDialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            // approveSelection acts as the Save button: the chooser closes with this file, and the
            // program writes it and reports "File written".
            chooser.approveSelection();
            return null;
        });
        answer("File written", "OK");
        return file;
    }

    private static int count(SBdb db, String sql) throws Exception {
        // Parses the first row of the first column, which suits a single COUNT(*) query.
        return Integer.parseInt(column(db, sql).get(0));
    }

    /**
     * Types one key into the field holding the given text; true when the field refused it.
     */
    private static boolean typed(JTextField field, String text, char c) throws Exception {
        // The listeners are called directly rather than through the event queue, so the consumed
        // flag can be read at once; a consumed event is one the field refused.
        return onEdt(() -> {
            field.setText(text);
            // A KEY_TYPED event carries VK_UNDEFINED as its key code, with the character in
            // keyChar.
            KeyEvent evt = new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
            for (java.awt.event.KeyListener l : field.getKeyListeners())
                l.keyTyped(evt);
            return evt.isConsumed();
        });
    }

    @Test
    void startOpensMainWindowAndExitCloses() throws Exception {
        SBConvert.main(new String[0]);
        FrameConv frame = window(FrameConv.class);

        assertTrue(onEdt(frame::getTitle).endsWith("Database Utility"));
        // The action combo box must offer exactly ten actions.
        assertEquals(10, (int) onEdt(() -> find(frame, JComboBox.class, c -> true).getItemCount()));

        // The query timeout field takes up to four digits and nothing else.
        JTextField timeout = onEdt(() -> find(frame, JTextField.class, f -> "30".equals(f.getText())));
        // 'a' is refused as a non-digit, '1' after "30" is accepted, and '5' after "3012" is
        // refused because the field would then hold five digits.
        assertTrue(typed(timeout, "30", 'a'));
        assertFalse(typed(timeout, "30", '1'));
        assertTrue(typed(timeout, "3012", '5'));

        click(frame, "Exit");
        // dispose makes the frame undisplayable, which is how a closed window is detected.
        waitFor("main window to close", () -> !frame.isDisplayable());
    }

    @Test
    void createTablesRunsOnEmptyTarget() throws Exception {
        FrameConv frame = showFrame(false);
        Path file = dir.resolve("target");
        connectTarget(frame, "Target", file);
        // A file with no tables gives this status rather than the plain success message.
        assertEquals("Connected to empty database (no schema).", status(targetPanel(frame)));

        selectAction(frame, "Create tables");
        // With the check box cleared, the script runs on the connected target instead of being
        // saved.
        setChecked(frame, "Write script to file", false);
        click(frame, "Start selected action");
        answer("Script ran to completion", "OK");

        SBdb db = connect(file, false);
        // Each table in the schema list must now exist and hold zero rows.
        for (String table : SBTables.tableList())
            assertEquals(0, db.getTableRowCount(db.getDatabase().createStatement(), table), table);
        db.close();

        // Reconnecting to the same file now finds the schema, so the status changes to plain
        // success.
        connectTarget(frame, "Target again", file);
        assertEquals("Connection successful.", status(targetPanel(frame)));
    }

    @Test
    void createScriptWithForeignKeysAfterTablesIsWrittenAndRuns() throws Exception {
        // No target is connected here, so Start leads on to the platform and save dialogs.
        FrameConv frame = showFrame(false);
        selectAction(frame, "Create tables");
        setChecked(frame, "Create foreign keys after tables", true);
        click(frame, "Start selected action");
        String script = Files.readString(writeScriptFor("h2", "create.sql").toPath());

        int fkSection = script.indexOf("/* Foreign keys */");
        assertTrue(fkSection > script.lastIndexOf("CREATE TABLE"));
        // If any foreign key came before the section, the search from fkSection would find a later
        // one and the two indexes would differ, so this proves every foreign key sits after the
        // tables.
        assertEquals(script.indexOf("FOREIGN KEY"), script.indexOf("FOREIGN KEY", fkSection));
        assertTrue(script.contains("ALTER TABLE CHTBLOCK ADD CONSTRAINT CHTBLOCK_FK1 FOREIGN KEY (PARENT_ID) REFERENCES CHTBLOCK (BLOCK_ID);"));

        // The written script is run on a new file to prove it builds a valid schema.
        SBdb db = connect(dir.resolve("fromfile"), true);
        runScript(db, script);
        assertTrue(db.validSchema());
        db.close();
    }

    @Test
    void grantRunsOnTargetAndRefusesBlankGrantee() throws Exception {
        Path file = dir.resolve("target");
        SBdb db = modelDatabase(file);
        // A user must exist before table rights can be granted to it.
        runScript(db, "CREATE USER SBUGS_USER PASSWORD 'pw';");

        FrameConv frame = showFrame(true);
        connectTarget(frame, "Target", file);
        selectAction(frame, "Grant table permissions");
        setChecked(frame, "Write script to file", false);

        // The grantee field is found by its default text SBUGS_USER.
        JTextField grantee = onEdt(() -> find(frame, JTextField.class, f -> "SBUGS_USER".equals(f.getText())));
        onEdt(() -> {
            // A single space checks that a blank grantee is refused, not only an empty one.
            grantee.setText(" ");
            return null;
        });
        click(frame, "Start selected action");
        answer("You must select a grantee", "OK");

        onEdt(() -> {
            grantee.setText("SBUGS_USER");
            return null;
        });
        click(frame, "Start selected action");
        answer("Script ran to completion", "OK");
        // One right per table is expected for the grantee.
        assertEquals(SBTables.tableList().size(),
                count(db, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.RIGHTS WHERE GRANTEE = 'SBUGS_USER'"));
        db.close();
    }

    @Test
    void dropScriptIsWrittenWithNoTargetAndDropsInReverseOrder() throws Exception {
        FrameConv frame = showFrame(false);
        selectAction(frame, "Delete all tables");
        setChecked(frame, "IF EXISTS", true);
        setChecked(frame, "CASCADE", true);
        click(frame, "Start selected action");
        String script = Files.readString(writeScriptFor("h2", "drop.sql").toPath());

        assertTrue(script.contains("DROP TABLE IF EXISTS SBQLITH CASCADE;\nDROP TABLE IF EXISTS TXLOAD CASCADE;"));
        assertTrue(script.endsWith("DROP TABLE IF EXISTS DBVERSION CASCADE;"));

        SBdb db = modelDatabase(dir.resolve("dropped"));
        runScript(db, script);
        assertFalse(db.validSchema());
        db.close();
    }

    @Test
    void upgradesAddSituationConstraintAndRelativeSetColumn() throws Exception {
        Path file = dir.resolve("target");
        SBdb db = modelDatabase(file);
        // The layout before 3.0.48 and 3.0.102: an unnamed check, and no relative group set.
        runScript(db, "ALTER TABLE TAXONOCC DROP CONSTRAINT SITUATION_CONS;\n"
                + "ALTER TABLE TAXONOCC ADD CHECK (SITUATION IN ('I','T'));\n"
                + "ALTER TABLE CHTPANLMBR DROP CONSTRAINT CHTPANLMBR_FK10;\n"
                + "ALTER TABLE CHTPANLMBR DROP COLUMN RELATIVE_SET_ID;");

        FrameConv frame = showFrame(false);
        connectTarget(frame, "Target", file);

        // The action must restore the named SITUATION_CONS check and leave only one check on
        // TAXONOCC, so the unnamed check is replaced rather than joined.
        selectAction(frame, "Enable recording of extended occurrence type");
        click(frame, "Start selected action");
        answer("Update complete", "OK");
        assertEquals(1, count(db, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                + "WHERE TABLE_NAME = 'TAXONOCC' AND CONSTRAINT_TYPE = 'CHECK' AND CONSTRAINT_NAME = 'SITUATION_CONS'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                + "WHERE TABLE_NAME = 'TAXONOCC' AND CONSTRAINT_TYPE = 'CHECK'"));

        selectAction(frame, "Enable database to show relative group set");
        click(frame, "Start selected action");
        answer("Update complete", "OK");
        assertEquals(1, count(db, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                + "WHERE TABLE_NAME = 'CHTPANLMBR' AND CONSTRAINT_NAME = 'CHTPANLMBR_FK10'"));

        // The same action is still selected, so running it again must report that the column is
        // already there.
        click(frame, "Start selected action");
        answer("New column already exists.", "OK");
        db.close();
    }

    @Test
    void newConnectionIsSavedPerVersionAndConnectsTarget() throws Exception {
        // A connection saved for v2_1 beforehand must not appear in the chooser opened from the
        // V3_0_0 target panel.
        ConnectionParameters.saveConnections(ModelVersion.v2_1, List.of(h2("Old", ModelVersion.v2_1, dir.resolve("old"))));
        FrameConv frame = showFrame(false);

        click(targetPanel(frame), "...");
        DialogConnect chooser = window(DialogConnect.class);
        assertEquals(0, (int) onEdt(() -> find(chooser, JList.class, l -> true).getModel().getSize()));
        // Connect with nothing selected must be refused.
        click(chooser, "Connect");
        answer("Please select a connection", "OK");

        click(chooser, "New...");
        DialogConnection form = window(DialogConnection.class);
        // Saving an empty form must ask for a name.
        click(form, "Save");
        answer("Please enter a name", "OK");
        Path file = dir.resolve("new");
        onEdt(() -> {
            // initParms fills the form directly instead of typing into each field.
            form.initParms("Fresh", file.toString(), DBType.H2);
            return null;
        });
        click(form, "Save");
        // The list was empty, so the saved connection appears at index 0 and is selected.
        waitFor("new connection selected", () -> find(chooser, JList.class, l -> true).getSelectedIndex() == 0);
        click(chooser, "Connect");
        waitFor("target connected", () -> status(targetPanel(frame)).startsWith("Connected to empty database"));

        // Each model version keeps its own list: the new connection joins V3_0_0, and v2_1 still
        // holds only its old one.
        assertEquals("Fresh", ConnectionParameters.getConnections(ModelVersion.V3_0_0).get(0).getName());
        assertEquals("Old", ConnectionParameters.getConnections(ModelVersion.v2_1).get(0).getName());
    }

    @Test
    void wrongPasswordShowsErrorBox() throws Exception {
        Path file = dir.resolve("secured");
        // H2 creates the file on this first connection, with owner as its user and right as the
        // password.
        java.sql.DriverManager.getConnection("jdbc:h2:" + file, "owner", "right").close();
        FrameConv frame = showFrame(false);
        ConnectionParameters wrong = new ConnectionParameters("Secured", ModelVersion.V3_0_0, DBType.H2, "",
                file.toString(), "owner", "wrong", false);

        choose(targetPanel(frame), wrong);
        answer("Error getting database connection", "OK");
        // After a failed connection, the panel status shows the error.
        assertEquals("Error getting connection", status(targetPanel(frame)));

        choose(targetPanel(frame), new ConnectionParameters("Secured", ModelVersion.V3_0_0, DBType.H2, "",
                file.toString(), "owner", "right", false));
        assertEquals("Connected to empty database (no schema).", status(targetPanel(frame)));

        // Failing again after a good connection must still show the error box and leave Exit
        // working.
        choose(targetPanel(frame), wrong);
        answer("Error getting database connection", "OK");
        click(frame, "Exit");
        waitFor("main window to close", () -> !frame.isDisplayable());
    }

    @Test
    void customScriptAsksToCommitAndShowsEachSelect() throws Exception {
        Path file = dir.resolve("target");
        SBdb db = modelDatabase(file);
        FrameConv frame = showFrame(true);
        connectTarget(frame, "Target", file);
        selectAction(frame, "Run custom script");
        onEdt(() -> {
            // The script holds two SELECTs with an INSERT between them, so two results windows
            // open and one change awaits commit.
            find(frame, JTextPane.class, p -> true).setText("SELECT USR_NAME FROM USERDEF;\n"
                    + "INSERT INTO USERDEF (USR_ID, USR_NAME) VALUES (7, 'seven');\n"
                    + "SELECT COUNT(*) AS N FROM USERDEF;");
            return null;
        });

        click(frame, "Start selected action");
        // Answering "No" rolls the INSERT back, so the count below stays 0.
        answer("Commit the changes?", "No");
        // "0 USR_NAME" is the first SELECT seeing no rows; "1 N" is the count of one row, seen
        // inside the same transaction.
        assertEquals(List.of("0 USR_NAME", "1 N"), resultWindows());
        assertEquals(0, count(db, "SELECT COUNT(*) FROM USERDEF"));

        click(frame, "Start selected action");
        answer("Commit the changes?", "Yes");
        // The rolled-back row is gone, so the first SELECT again sees zero rows.
        assertEquals(List.of("0 USR_NAME", "1 N"), resultWindows());
        assertEquals(1, count(db, "SELECT COUNT(*) FROM USERDEF"));
        db.close();
    }

    /**
     * Waits for the two results windows of a run, closes them, and describes each by its row
     * count (or for one row its value) and column name, in script order.
     */
    private static List<String> resultWindows() throws Exception {
        return waitFor("two results windows", () -> {
            List<DialogSQLResults> shown = new java.util.ArrayList<>();
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof DialogSQLResults && w.isShowing())
                    shown.add((DialogSQLResults) w);
            // The probe keeps waiting until both windows of the run are showing.
            if (shown.size() < 2)
                return null;
            List<String> described = new java.util.ArrayList<>();
            for (DialogSQLResults d : shown) {
                JTable table = find(d, JTable.class, t -> true);
                // A one-row result is described by its first value and any other by its row count,
                // so a count of 1 gives "1 N" and an empty table gives "0 USR_NAME".
                described.add((table.getRowCount() == 1 ? table.getValueAt(0, 0) : table.getRowCount()) + " " + table.getColumnName(0));
                // Each window is disposed so the next run's wait does not find it.
                d.dispose();
            }
            // Sorting makes the result independent of window order; for these scripts the sorted
            // order is the script order.
            java.util.Collections.sort(described);
            return described;
        });
    }
}
