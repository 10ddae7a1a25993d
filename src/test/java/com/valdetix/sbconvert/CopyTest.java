/*
 * Drives the copy action end to end through the Swing windows. Each test starts with no saved
 * connections and a fresh main window set to the copy action, then builds source and target
 * databases in files under a temporary directory. It opens the copy dialog and checks both the
 * dialog's table and the rows that reach the target. Swing components are read and changed inside
 * onEdt, and dialogs are answered by their message text. In the dialog's table, column 0 holds the
 * table name, column 1 the source count, column 2 the target count or "Error", and column 3 the
 * tick that selects the table.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.ModelVersion;
import com.valdetix.model3.db.SBTables;
import com.valdetix.sbconnect.ConnectionParameters;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import model3.SBdb;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valdetix.sbconvert.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * "Copy data from another database", from the main window through the copy dialog's task.
 */
class CopyTest {

    @TempDir
    Path dir;

    private FrameConv frame;

    @BeforeEach
    void showFrame() throws Exception {
        // Emptying the saved connections of every model version keeps an earlier run's connections
        // out of the panels.
        for (ModelVersion v : ModelVersion.values())
            ConnectionParameters.saveConnections(v, List.of());
        frame = onEdt(() -> {
            FrameConv f = new FrameConv(false);
            f.setVisible(true);
            return f;
        });
        onEdt(() -> {
            JComboBox<?> combo = find(frame, JComboBox.class, c -> true);
            // Index 4 is taken to be the copy action, and the assertion below checks this, so a
            // reordered list fails here rather than deep inside a test.
            combo.setSelectedIndex(4);
            return null;
        });
        assertEquals("Copy data from another database", onEdt(() -> find(frame, JComboBox.class, c -> true).getSelectedItem().toString()));
    }

    @AfterEach
    void close() throws Exception {
        // Closing every window after each test keeps a dialog left open from being found by the
        // next one.
        closeWindows();
    }

    /**
     * Each update is committed because the model3 connection has auto-commit off, and the copy
     * reads the source through its own connection.
     */
    private static void sql(SBdb db, String sql, Object... values) throws Exception {
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                pStmt.setObject(i + 1, values[i]);
            pStmt.executeUpdate();
        }
        db.commit();
    }

    /**
     * Connects the target, chooses the source in the copy panel and opens the copy dialog.
     */
    private DialogCopyConvertDatabase openCopy(Path target, String sourceVersion, ConnectionParameters source) throws Exception {
        // The target is connected first, and the source panel is then found as the connection
        // panel that is not the target's.
        connectTarget(frame, "Target", target);
        click(frame, sourceVersion);
        JPanelConnection sourcePanel = onEdt(() -> find(frame, JPanelConnection.class, p -> p != targetPanel(frame)));
        choose(sourcePanel, source);
        // This status shows that the source was chosen and is not yet connected before Start is
        // pressed.
        assertEquals("Press start to make connection", status(sourcePanel));
        click(frame, "Start selected action");
        return window(DialogCopyConvertDatabase.class);
    }

    private static JTable table(DialogCopyConvertDatabase dialog) throws Exception {
        return onEdt(() -> find(dialog, JTable.class, t -> true));
    }

    private static Object cell(JTable table, String tableName, int col) throws Exception {
        return onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++)
                if (table.getValueAt(row, 0).equals(tableName))
                    return table.getValueAt(row, col);
            // fail throws, so this return exists only to give the lambda a value of the right
            // type.
            return fail("No row for " + tableName);
        });
    }

    private static List<Object> ticks(JTable table) throws Exception {
        return onEdt(() -> {
            List<Object> ticks = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++)
                ticks.add(table.getValueAt(row, 3));
            return ticks;
        });
    }

    private static void copy(DialogCopyConvertDatabase dialog, String batchSize) throws Exception {
        onEdt(() -> {
            // The batch size field is found as the only field holding nothing but digits; a second
            // numeric field in the dialog would break this lookup.
            find(dialog, JTextField.class, f -> f.getText().matches("\\d+")).setText(batchSize);
            return null;
        });
        click(dialog, "Copy");
    }

    @Test
    void v3SourceIsCopiedWithItsLargeObjectsAndUnknownCreatorsCleared() throws Exception {
        SBdb source = modelDatabase(dir.resolve("source"));
        sql(source, "INSERT INTO USERDEF (USR_ID, USR_NAME, ACTIVE) VALUES (1, 'ann', TRUE)");
        sql(source, "INSERT INTO LITHDESC (LITH_ID, LITH_NAME, PATTERN) VALUES (1, 'sand', ?)", new byte[] {1, 2, 3});
        // No user 99 exists, so this row checks that an unknown CREATOR is cleared while MODIFIER
        // 1, a real user, is kept.
        sql(source, "INSERT INTO TAXONOCC (OCC_ID, TAXON_NAME, SITUATION, NOTES, CREATOR, MODIFIER) VALUES (1, 'a', 'I', ?, 99, 1)", "a long note");
        sql(source, "INSERT INTO CHTBLOCK (BLOCK_ID, PARENT_ID) VALUES (1, NULL)");
        // Block 2 names block 1 as its parent, so the copy must keep parents ahead of children.
        sql(source, "INSERT INTO CHTBLOCK (BLOCK_ID, PARENT_ID) VALUES (2, 1)");
        sql(source, "INSERT INTO CHTPANLMBR (PANEL_ID, BLOCK_ID, SHOW_NAMES) VALUES (1, 2, TRUE)");
        // The types 3, 10 and 5 are out of order, and IGD_SCH refers to each of them.
        sql(source, "INSERT INTO IGD_DEF (IGD_TYPE, IGD_NAME) VALUES (3, 'c'), (10, 'x'), (5, 'v')");
        sql(source, "INSERT INTO IGD_SCH (IGD_ID, IGD_TYPE, IGD_NAME) VALUES (1, 10, 'x'), (2, 3, 'c'), (3, 5, 'v')");
        Path target = dir.resolve("target");
        modelDatabase(target).close();

        DialogCopyConvertDatabase dialog = openCopy(target, "v3.0", h2("Source", ModelVersion.V3_0_0, dir.resolve("source")));
        JTable table = table(dialog);
        // The dialog shows one row for each table of the model.
        assertEquals(SBTables.tableList().size(), (int) onEdt(table::getRowCount));
        assertEquals("2", cell(table, "CHTBLOCK", 1));
        assertEquals("0", cell(table, "CHTBLOCK", 2));
        assertEquals(true, cell(table, "CHTBLOCK", 3));
        assertEquals(false, cell(table, "DBVERSION", 3));

        // Pre-selects follow the copy level's select list, row by row.
        click(dialog, "Clear all");
        waitFor("cleared", () -> !ticks(table).contains(true));
        onEdt(() -> {
            find(dialog, JComboBox.class, c -> true).setSelectedItem(SBTables.CopyLevel.REFERENCE);
            return null;
        });
        // After "Clear all", choosing REFERENCE ticks rows exactly as that level's select list
        // gives them, in table order.
        assertEquals(new ArrayList<Object>(SBTables.selectList(SBTables.CopyLevel.REFERENCE)), ticks(table));
        click(dialog, "Select all");
        waitFor("all selected", () -> !ticks(table).contains(false));

        copy(dialog, "5");
        // A batch size of 5 is below the allowed range of 10 to 10000000, so the copy is refused
        // and the same dialog is used again with 10.
        answer("Enter a batch size between: 10 and 10000000", "OK");
        copy(dialog, "10");
        answer("Copy complete", "OK");

        SBdb copied = connect(target, false);
        assertEquals("1", cell(table, "TAXONOCC", 2));
        assertEquals(List.of("2"), column(copied, "SELECT COUNT(*) FROM CHTBLOCK"));
        assertEquals(List.of("3"), column(copied, "SELECT COUNT(*) FROM IGD_SCH"));
        // The bytes {1, 2, 3} arrive unchanged as hex "010203".
        assertEquals(List.of("010203"), column(copied, "SELECT RAWTOHEX(PATTERN) FROM LITHDESC"));
        assertEquals(List.of("a long note"), column(copied, "SELECT CAST(NOTES AS VARCHAR) FROM TAXONOCC"));
        assertEquals(List.of("TRUE"), column(copied, "SELECT SHOW_NAMES FROM CHTPANLMBR"));
        assertEquals(List.of("1"), column(copied, "SELECT MODIFIER FROM TAXONOCC WHERE CREATOR IS NULL"));

        // A second copy into a table with rows asks first whether to clear it.
        onEdt(() -> {
            // The row index is taken from tableList because the dialog lists the tables in that
            // order.
            table.setValueAt(true, SBTables.tableList().indexOf("TAXONOCC"), 3);
            return null;
        });
        copy(dialog, "10");
        // The question is asked on the event thread, not by the copy task's thread.
        waitFor("question on the event thread", () -> Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(f -> f.getMethodName().equals("showConfirmDialog")));
        answer("Clear values from table: TAXONOCC?", "Yes");
        answer("Copy complete", "OK");
        // Answering Yes cleared TAXONOCC before it was copied again, so it still holds one row,
        // not two.
        assertEquals(List.of("1"), column(copied, "SELECT COUNT(*) FROM TAXONOCC"));
        copied.close();
        source.close();
    }

    @Test
    void v21SourceLeavesOutUserZeroAndMissingColumnAndSetsVersion() throws Exception {
        Path sourceFile = dir.resolve("v21");
        SBdb source = modelDatabase(sourceFile);
        // The v2.1 layout: no relative group set, and a user 0.
        sql(source, "ALTER TABLE CHTPANLMBR DROP CONSTRAINT CHTPANLMBR_FK10");
        sql(source, "ALTER TABLE CHTPANLMBR DROP COLUMN RELATIVE_SET_ID");
        sql(source, "INSERT INTO DBVERSION (VERSION) VALUES ('2.1')");
        sql(source, "INSERT INTO USERDEF (USR_ID, USR_NAME) VALUES (0, 'system'), (1, 'ann')");
        sql(source, "INSERT INTO CHTBLOCK (BLOCK_ID) VALUES (1)");
        sql(source, "INSERT INTO CHTPANLMBR (PANEL_ID, BLOCK_ID, SHOW_NAMES) VALUES (1, 1, FALSE)");
        Path target = dir.resolve("target");
        modelDatabase(target).close();

        DialogCopyConvertDatabase dialog = openCopy(target, "v2.1 or v2.1.1", h2("Old", ModelVersion.v2_1, sourceFile));
        JTable table = table(dialog);
        // The source holds users 0 and 1, but only one row is counted, because user 0 is left out
        // of the copy.
        assertEquals("1", cell(table, "USERDEF", 1));

        copy(dialog, "50000");
        answer("Copy complete", "OK");

        SBdb copied = connect(target, false);
        assertEquals(List.of("1"), column(copied, "SELECT USR_ID FROM USERDEF"));
        // The target records the v3.0 model version, even though the source's DBVERSION says 2.1.
        assertEquals(List.of("3.0.0"), column(copied, "SELECT VERSION FROM DBVERSION"));
        // The column that the v2.1 source lacks arrives as NULL.
        assertEquals(List.of("1"), column(copied, "SELECT COUNT(*) FROM CHTPANLMBR WHERE RELATIVE_SET_ID IS NULL"));
        copied.close();
        source.close();
    }

    @Test
    void failedTableIsMarkedAsErrorAndTheV3SourceCountsTheQueryRows() throws Exception {
        Path sourceFile = dir.resolve("v21");
        SBdb source = modelDatabase(sourceFile);
        // A v2.1 USERDEF with a column that the v3.0 table lacks can't be copied as it is.
        sql(source, "ALTER TABLE USERDEF ADD COLUMN OLD_FLAG INT");
        sql(source, "INSERT INTO USERDEF (USR_ID, USR_NAME) VALUES (0, 'system'), (1, 'ann')");
        Path target = dir.resolve("target");
        modelDatabase(target).close();

        DialogCopyConvertDatabase dialog = openCopy(target, "v2.1 or v2.1.1", h2("Old", ModelVersion.v2_1, sourceFile));
        copy(dialog, "50000");
        // The extra column OLD_FLAG makes the copy of USERDEF fail with a column-count message,
        // and that table's row then shows "Error".
        answer("No. of columns", "OK");
        assertEquals("Error", cell(table(dialog), "USERDEF", 2));

        CopySource v3Source = CopySource.newInstance(source);
        try (Statement stmt = v3Source.createStatement()) {
            // Of users 0 and 1, only 1 has USR_ID > 0, so counting the query's rows gives 1 rather
            // than the table's 2.
            assertEquals(1, v3Source.getTableRowCount(stmt, "USERDEF", "SELECT * FROM USERDEF WHERE USR_ID > 0"));
        }
        source.close();
    }

    @Test
    void copyNeedsTargetAndSource() throws Exception {
        // With nothing connected, the target is asked for first; once the target is connected, the
        // source is asked for next.
        click(frame, "Start selected action");
        answer("Select the target database.", "OK");

        Path target = dir.resolve("target");
        modelDatabase(target).close();
        connectTarget(frame, "Target", target);
        click(frame, "Start selected action");
        answer("Select the source database.", "OK");
    }
}
