/*
 * Checks three rules of ScriptRunner on an in-memory H2 database that holds one table T. The first
 * is that statements split only at a semicolon ending a line. The second is that a restricted run
 * refuses a whole script containing any non-SELECT. The third is that an error rolls back and
 * stops. run starts the runner and calls get before returning, so each test sees the finished
 * result. close ends the only connection, which drops the in-memory database, so each test's
 * CREATE TABLE starts fresh.
 */
package com.valdetix.util.script;

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBType;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.swing.JTextArea;

import model3.SBdb;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the script runner rests on: how a script is split, what a restricted run refuses,
 * and that an error rolls back and stops.
 */
class ScriptRunnerTest {

    private SBdb db;

    @BeforeEach
    void connect() throws Exception {
        db = new SBdb();
        db.connect(new BasicConnectionFactory(ConnectionDetailsHelper.getConnectionDetails(DBType.H2, "", true,
                "mem:runner", "", "", null, false)));
        try (Statement stmt = db.getDatabase().createStatement()) {
            stmt.execute("CREATE TABLE T (ID INT, S VARCHAR(10))");
        }
    }

    @AfterEach
    void close() throws Exception {
        db.close();
    }

    private ScriptRunner run(String script, boolean allowUnrestrictedQueries) throws Exception {
        // The last argument decides whether statements other than SELECT are allowed.
        ScriptRunner runner = new ScriptRunner(script, db, new JTextArea(), null, allowUnrestrictedQueries);
        runner.execute();
        runner.get();
        return runner;
    }

    private int rows() throws Exception {
        try (Statement stmt = db.getDatabase().createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM T")) {
            // COUNT(*) always returns exactly one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void splitsOnlyAtSemicolonsThatEndALine() throws Exception {
        // The semicolon in 'a;b' is inside a line and does not split. "FROM T ;" ends with spaces
        // and CRLF and still ends a statement. The last statement has no semicolon at all, yet
        // runs.
        ScriptRunner runner = run("INSERT INTO T VALUES (1, 'a;b');\n\n"
                + "SELECT S\nFROM T ;  \r\n"
                + "SELECT COUNT(*) FROM T", true);

        assertTrue(runner.ranToComplete());
        List<QueryResult> results = runner.get();
        // Only the two SELECTs give results; the INSERT gives none.
        assertEquals(2, results.size());
        // The statement text keeps its inner newline but loses the space and semicolon before the
        // line end.
        assertEquals("SELECT S\nFROM T", results.get(0).getStatement());
        assertEquals("a;b", results.get(0).getRows().get(0)[0]);
        // Going through Number avoids depending on the Java type H2 returns for COUNT.
        assertEquals(1L, ((Number) results.get(1).getRows().get(0)[0]).longValue());
    }

    @Test
    void restrictedRunRefusesWholeScriptWithAnyNonSelect() throws Exception {
        ScriptRunner runner = run("SELECT * FROM T;\nINSERT INTO T VALUES (1, 'x');", false);

        assertFalse(runner.ranToComplete());
        assertTrue(runner.get().isEmpty());
        // Nothing ran, so the INSERT that came after the SELECT left no row either.
        assertEquals(0, rows());
        // The same restricted mode lets a SELECT-only script finish.
        assertTrue(run("SELECT * FROM T;", false).ranToComplete());
    }

    @Test
    void errorRollsBackAndStops() throws Exception {
        ScriptRunner runner = run("INSERT INTO T VALUES (1, 'x');\n"
                + "INSERT INTO MISSING VALUES (2);\n"
                + "INSERT INTO T VALUES (3, 'z');", true);

        assertFalse(runner.ranToComplete());
        // The commit after the error finds nothing to keep: the first INSERT was rolled back and
        // the third never ran.
        db.commit();
        assertEquals(0, rows());
    }
}
