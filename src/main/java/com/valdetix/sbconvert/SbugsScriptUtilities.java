/*
 * Builds SQL scripts from one base script, SBUGS3-0_base.sql, loaded from the classpath root.
 * createTableScript strips comments, splits the text into lines and translates each line into the
 * target dialect with translateDDL. It can also move foreign key lines into ALTER TABLE statements
 * placed at the end. grantScript and dropScript read the raw lines instead and build one statement
 * for each CREATE TABLE line found by getTableNameFromCreate. The script is reread from the
 * classpath on every call and nothing is cached.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.SBTables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SbugsScriptUtilities {
    private static final String BASE_SCRIPT_FILENAME
            = "SBUGS3-0_base.sql";
    private static final Logger LOGGER = Logger.getLogger(SbugsScriptUtilities.class.getName());

    private SbugsScriptUtilities() {
        // Private constructor prevents instantiation.
    }

    /**
     * Returns the script with its comments intact, one element per line, or null if reading fails
     * after the resource is opened.
     */
    private static List<String> loadBaseScriptAsLines() {

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(
                        locateBaseScriptFile().getInputStream()))) {

            List<String> lines = new LinkedList<>();
            String line;

            while ((line = in.readLine()) != null) {
                lines.add(line);
            }

            return lines;
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "Error reading base script", ioe);
            return null;
        }
    }

    private static String loadBaseScriptAsString() {

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(
                        locateBaseScriptFile().getInputStream()))) {
            String line;
            String retString = "";

            while ((line = in.readLine()) != null) {
                retString += line;
                retString += System.lineSeparator();
            }
            // Each line already ends with a separator, so this adds one blank line at the end.
            retString += System.lineSeparator();   //Force blank line
            return retString;

        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "Error reading base script", ioe);
            return null;
        }
    }

    private static URLConnection locateBaseScriptFile() {

        ClassLoader cl = SbugsScriptUtilities.class.getClassLoader();
        // Resolved relative to the classpath root through the class loader, not relative to this
        // package.
        URL url = cl.getResource(BASE_SCRIPT_FILENAME);

        try {
            return url.openConnection();
        } catch (IOException e) {
            // Only the message of the IOException is kept; the cause is not attached.
            throw new RuntimeException("Base script location exception: " +
                    e.getMessage());
        }
    }

    public static String createTableScript(DBType dbType, boolean createFKsAfterTables) {
        String baseScript = loadBaseScriptAsString();

        baseScript = stripCommentsFromString(baseScript);

        // The split collapses runs of line breaks, and stripToNull below drops whitespace-only
        // lines, so blank lines never reach the output.
        String[] buffer = splitStringScriptIntoLines(baseScript);

        List<String> outBuff = new LinkedList<>();

        List<String> fkBuff = new LinkedList<>();

        String lastTableName = null;
        for (String s : buffer) {

            s = StringUtils.stripToNull(s);

            if (s != null) {

                // Foreign key lines are moved only after a CREATE TABLE has been seen; before that
                // they go through normal translation. Example: under "CREATE TABLE FOO (" the line
                // "CONSTRAINT FK_A FOREIGN KEY (X) REFERENCES BAR(Y)," becomes "ALTER TABLE FOO
                // ADD CONSTRAINT FK_A FOREIGN KEY (X) REFERENCES BAR(Y);". Moved lines skip
                // translateDDL, so they keep their original case.
                if (createFKsAfterTables && s.toUpperCase().contains("FOREIGN KEY") && lastTableName != null) {

                    // keep track of this in order to append after the table script
                    s = stripCommaFromEnd(s);

                    s = StringUtils.appendIfMissing(s, ";");

                    fkBuff.add("ALTER TABLE " + lastTableName + " ADD " + s.trim());
                }
                else {

                    s = translateDDL(dbType, s);
                    // Moving a foreign key line out can leave the previous column with a trailing
                    // comma, so that line loses its comma before the closing paren is added; this
                    // needs at least one earlier output line.
                    if (s.equals(");")) {
                        // Remove the last comma if the line contains an end paren only
                        String last = outBuff.get(outBuff.size() - 1);
                        outBuff.remove(outBuff.size() - 1);
                        outBuff.add(stripCommaFromEnd(last));
                    }

                    outBuff.add(s);

                    // If it is a create table, get the table name
                    Optional<String> optionalTableName = getTableNameFromCreate(s);

                    if (optionalTableName.isPresent()) {

                        String tableName = optionalTableName.get();

                        // Every created table name must be known to SBTables; any unknown name
                        // aborts the whole script with IllegalStateException.
                        if (!SBTables.isValidTableName(tableName)) {
                            throw new IllegalStateException("Attempt to create table unknown to data model: " + tableName);
                        }

                        lastTableName = tableName;

                        if (createFKsAfterTables) {
                            // One empty entry per table, so after the join each table's ALTER
                            // statements are set off by a blank line.
                            fkBuff.add(""); // separates the fk statements and improves readability
                        }
                    }
                }
            }
        }

        if (createFKsAfterTables) {
            outBuff.addAll(List.of("", "/* Foreign keys */", ""));
            outBuff.addAll(fkBuff);
        }

        // Joined with "\n" regardless of the platform line separator.
        return StringUtils.join(outBuff, "\n");

    }

    private static String stripCommaFromEnd(String s) {

        // Handle special corner case where comma is followed by a comment on same line, e.g.:
        // "foo_bar, /* some comment */"
        if (s.contains(",") && s.contains("/*") && s.indexOf("/*") > s.indexOf(",")) {
            // If comment starts after comma, then remove everything including comment.
            s = s.substring(0, s.indexOf("/*") - 1);
        }

        while (s.endsWith(" ")) {
            s = s.substring(0, (s.length() - 1));
        }

        if (s.endsWith(",")) {
            s = s.substring(0, (s.length() - 1));
        }

        return s;
    }

    public static String translateDDL(DBType dbType, String sql) {

        // The whole line is upper-cased first, so all replacement keys are upper-case and any
        // literals in the line change case too.
        sql = sql.toUpperCase();  //Force uppercase

        switch (dbType) {
            case MYSQL:
                // Order matters: NUMBER(5,0) and NUMBER(11,0) must be mapped before the general
                // NUMBER( rule would turn them into NUMERIC(5,0) and NUMERIC(11,0).
                sql = sql.replace("NUMBER(5,0)", "SMALLINT");
                sql = sql.replace("NUMBER(11,0)", "INT");
                sql = sql.replace("NUMBER(", "NUMERIC(");
                sql = sql.replace(" NUMBER", " NUMERIC(30,8)");
                sql = sql.replace("VARCHAR2", "VARCHAR");
                // BLOB is renamed before CLOB becomes BLOB; in the reverse order a CLOB would end
                // up as LONGBLOB.
                sql = sql.replace("BLOB", "LONGBLOB");
                sql = sql.replace("CLOB", "BLOB");
                sql = sql.replace("SYSDATE", "CURRENT_TIMESTAMP()");
                sql = sql.replace("BIT DEFAULT 0", "TINYINT DEFAULT 0");
                sql = sql.replace("BIT DEFAULT 1", "TINYINT DEFAULT 1");
                sql = sql.replace("BIT", "TINYINT");
                return sql;
            case POSTGRESQL:
                sql = sql.replace("NUMBER(5,0)", "SMALLINT");
                sql = sql.replace("NUMBER(11,0)", "INT");
                // Both a space and a tab before NUMBER are handled; a precision such as
                // NUMBER(10,2) becomes NUMERIC(10,2).
                sql = sql.replace(" NUMBER", " NUMERIC");
                sql = sql.replace("\tNUMBER", "\tNUMERIC");
                sql = sql.replace("VARCHAR2", "VARCHAR");
                sql = sql.replace("BLOB", "BYTEA");
                sql = sql.replace("CLOB", "TEXT");
                sql = sql.replace("SYSDATE", "CURRENT_TIMESTAMP");
                sql = sql.replace("BIT DEFAULT 0", "BOOLEAN DEFAULT FALSE");
                sql = sql.replace("BIT DEFAULT 1", "BOOLEAN DEFAULT TRUE");
                sql = sql.replace("BIT", "BOOLEAN");
                return sql;
            case MSSQLSERVER:
                sql = sql.replace("NUMBER(5,0)", "SMALLINT");
                sql = sql.replace("NUMBER(11,0)", "INT");
                sql = sql.replace("NUMBER(", "NUMERIC(");
                sql = sql.replace(" NUMBER", " FLOAT");
                sql = sql.replace("\tNUMBER", "\tFLOAT");
                sql = sql.replace("TIMESTAMP", "DATETIME");
                sql = sql.replace("VARCHAR2", "NVARCHAR");
                sql = sql.replace("BLOB", "IMAGE");
                sql = sql.replace("CLOB", "NVARCHAR(max)");
                // Each INSERT INTO gets a BEGIN TRAN line put in front of it.
                sql = sql.replace("INSERT INTO ", "BEGIN TRAN\nINSERT INTO ");
                sql = sql.replace("SYSDATE", "getdate()");
                sql = sql.replace("sysdate", "getdate()");
                return sql;
            case ORACLE:

                // Lines carrying the !NOT_ORACLE marker become an empty string, which leaves a
                // blank line in the createTableScript output.
                if (sql.contains("!NOT_ORACLE")) {
                    return "";
                }

                OracleBooleanColumnTransform transformer = new OracleBooleanColumnTransform();

                if (transformer.match(sql)) {
                    sql = transformer.transform(sql);
                }

                return sql;
            case H2:
                sql = sql.replace("SYSDATE", "now()");
                return sql;
        }

        return sql;
    }

    public static String grantScript(String grantee) {

        // Works on the raw lines, so the GRANT statements follow CREATE TABLE order; grantee is
        // inserted verbatim.
        List<String> grantList
                = loadBaseScriptAsLines().stream()
                .map(s -> SbugsScriptUtilities.getTableNameFromCreate(s))
                .flatMap(Optional::stream)
                .map(tableName -> "GRANT select,update,insert,delete ON " + tableName + " TO " + grantee + ";")
                .collect(Collectors.toList());

        return StringUtils.join(grantList, "\n");
    }

    public static String dropScript(boolean ifExists, boolean cascade, DBType dbType) {

        String cascadeText;
        if (dbType == DBType.ORACLE) {
            // For Oracle, IF EXISTS is dropped whatever the caller passed, and cascade uses
            // CASCADE CONSTRAINTS.
            ifExists = false;
            cascadeText = " CASCADE CONSTRAINTS;";
        }
        else {
            cascadeText = " CASCADE;";
        }

        // Need to use another boolean to tweak control flow since lambdas require final (or effectively final) for captured locals
        final boolean ifExistsInternal = ifExists;

        List<String> dropList
                = loadBaseScriptAsLines().stream()
                .map(s -> SbugsScriptUtilities.getTableNameFromCreate(s))
                .flatMap(Optional::stream)
                .map(tableName -> "DROP TABLE " + ((ifExistsInternal) ? "IF EXISTS " : "") + tableName + (cascade ? cascadeText : ";"))
                .collect(Collectors.toList());

        // Reversing drops the tables in the opposite order to their creation in the base script.
        Collections.reverse(dropList);

        return StringUtils.join(dropList, "\n");
    }

    private static Optional<String> getTableNameFromCreate(String s) {
        String tableName = null;
        // The name is the third space-separated word, so "CREATE TABLE FOO (" yields "FOO", while
        // "CREATE TABLE FOO(" keeps the paren in the name. The test is case-sensitive, so
        // lower-case create lines are not recognised.
        if (s.contains("CREATE TABLE")) {
            String[] words = s.split(" ");
            if (words.length > 2) {
                tableName = words[2].trim();
            }
        }
        return Optional.ofNullable(tableName);
    }

    public static String stripCommentsFromString(String source) {
        // Non-greedy match that can span line breaks, so a block comment over several lines is
        // removed up to its first closing marker.
        return source.replaceAll("/\\*(?:.|[\\n\\r])*?\\*/", "");
    }

    public static String[] splitStringScriptIntoLines(String scriptAsString) {
        return scriptAsString.split("[\\r\\n]+");
    }

}
