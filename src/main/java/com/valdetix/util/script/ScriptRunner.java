package com.valdetix.util.script;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import model3.SBdb;

/**
 * Runs a script on a database in the background, statement by statement, and reports what
 * happens in a text area. The result is the rows of each statement that returned rows, in script
 * order. The caller commits once the runner has ranToComplete.
 */
public class ScriptRunner extends SwingWorker<List<QueryResult>, String> {

    /**
     * Whether the user is asked before a script's data changes are kept.
     */
    public enum CommitMode {
        NONE,
        WITH_CONFIRM
    }

    private static final Logger LOGGER = Logger.getLogger(ScriptRunner.class.getName());

    private final String script;
    private final SBdb db;
    private final JTextArea output;
    private final Frame parent;
    private final boolean allowUnrestrictedQueries;

    private CommitMode commitMode = CommitMode.NONE;
    private int queryTimeout = 0;
    private volatile boolean ranToComplete = false;

    /**
     * @param allowUnrestrictedQueries false allows SELECT statements only
     */
    public ScriptRunner(String script, SBdb db, JTextArea output, Frame parent, boolean allowUnrestrictedQueries) {
        this.script = script;
        this.db = db;
        this.output = output;
        this.parent = parent;
        this.allowUnrestrictedQueries = allowUnrestrictedQueries;
    }

    /**
     * Seconds each statement may run; 0 means no limit.
     */
    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public void setCommitMode(CommitMode commitMode) {
        this.commitMode = commitMode;
    }

    public CommitMode getCommitMode() {
        return commitMode;
    }

    /**
     * True once every statement ran without error. A refused script, or one stopped by an error,
     * leaves it false.
     */
    public boolean ranToComplete() {
        return ranToComplete;
    }

    /**
     * Splits a script into statements at each ';' that ends a line. A ';' inside a line, as in a
     * string literal, does not split. Text after the last ';' is a statement of its own, and blank
     * statements are dropped. Example: "SELECT 1;\nSELECT ';'\nFROM T;" gives "SELECT 1" and
     * "SELECT ';'\nFROM T".
     */
    private static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : script.split("\\R", -1)) {
            String trimmed = line.stripTrailing();
            if (trimmed.endsWith(";")) {
                sb.append(trimmed, 0, trimmed.length() - 1);
                addStatement(statements, sb);
            } else {
                sb.append(line).append('\n');
            }
        }
        addStatement(statements, sb);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder sb) {
        if (!sb.toString().isBlank())
            statements.add(sb.toString().strip());
        sb.setLength(0);
    }

    /**
     * Without unrestricted queries the whole script is refused, before anything runs, if any
     * statement is not a SELECT. On an error the open transaction is rolled back and the script
     * stops there.
     */
    @Override
    protected List<QueryResult> doInBackground() {
        List<QueryResult> results = new ArrayList<>();
        List<String> statements = splitStatements(script);

        if (!allowUnrestrictedQueries) {
            for (String sql : statements) {
                if (!sql.toUpperCase().startsWith("SELECT")) {
                    publish("Only SELECT statements may be run on this database. Refused:\n" + sql);
                    return results;
                }
            }
        }

        boolean dataChanged = false;
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.setQueryTimeout(queryTimeout);
            int n = 0;
            for (String sql : statements) {
                publish("[" + (++n) + "/" + statements.size() + "] " + sql);
                if (stmt.execute(sql)) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        QueryResult result = new QueryResult(sql, rs);
                        results.add(result);
                        publish(result.getRows().size() + " row(s) returned");
                    }
                } else {
                    dataChanged = true;
                    publish(stmt.getUpdateCount() + " row(s) affected");
                }
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Error running script", ex);
            publish("Error: " + ex.getMessage() + "\nChanges rolled back.");
            db.doRollback();
            return results;
        }

        if (dataChanged && commitMode == CommitMode.WITH_CONFIRM && !confirmCommit()) {
            db.doRollback();
            publish("Changes rolled back.");
        }

        ranToComplete = true;
        return results;
    }

    /**
     * Asks on the event thread, and waits for the answer. Only Yes commits.
     */
    private boolean confirmCommit() {
        int[] answer = {JOptionPane.NO_OPTION};
        try {
            SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(parent,
                    "The script has changed the database. Commit the changes?", "Run Script",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
        } catch (InterruptedException | InvocationTargetException ex) {
            LOGGER.log(Level.WARNING, "Error asking to commit", ex);
        }
        return answer[0] == JOptionPane.YES_OPTION;
    }

    @Override
    protected void process(List<String> messages) {
        for (String message : messages)
            output.append(message + "\n");
    }
}
