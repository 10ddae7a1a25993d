/*
 * Checks the H2 create-table script as translated for MySQL, PostgreSQL, SQL Server and Oracle.
 * Lines are compared whole, so each type must appear with its exact modifiers and trailing comma.
 * translateDDL is also called on its own for one PostgreSQL default.
 */
package com.valdetix.sbconvert;

import com.valdetix.model3.db.DBType;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The translations of translateDDL and OracleBooleanColumnTransform that the schema script meets
 * on each platform whose server does not run here.
 */
class SbugsScriptUtilitiesTest {

    /**
     * Splits the script on newlines and requires each expected line to equal one of them exactly;
     * the failure message names the platform and the line.
     */
    private static void assertLines(DBType dbType, String... lines) {
        List<String> script = List.of(SbugsScriptUtilities.createTableScript(dbType, false).split("\n"));
        for (String line : lines)
            assertTrue(script.contains(line), dbType + ": " + line);
    }

    @Test
    void createScriptTranslatesSchemaTypesPerPlatform() {
        assertLines(DBType.MYSQL, "USR_ID INT NOT NULL,", "DISC_ID SMALLINT NOT NULL,", "ABUNDANCE NUMERIC(30,8),",
                "PATTERN LONGBLOB,", "NOTES BLOB,", "SHOW_NAMES TINYINT NOT NULL,", "CHECKED TINYINT DEFAULT 0,");
        assertLines(DBType.POSTGRESQL, "ABUNDANCE NUMERIC,", "PATTERN BYTEA,", "NOTES TEXT,",
                "SHOW_NAMES BOOLEAN NOT NULL,", "ACTIVE BOOLEAN DEFAULT TRUE,", "CHECKED BOOLEAN DEFAULT FALSE,");
        assertLines(DBType.MSSQLSERVER, "TAXON_NAME NVARCHAR(100) NOT NULL,", "ABUNDANCE FLOAT,", "MODIFIED DATETIME,",
                "PATTERN IMAGE,", "NOTES NVARCHAR(max),", "SHOW_NAMES BIT NOT NULL,");
        // Oracle booleans become NUMBER(1) with a default and a check limiting the value to 1 or
        // 0, with NOT NULL placed after DEFAULT.
        assertLines(DBType.ORACLE, "NOTES CLOB,",
                "SHOW_NAMES NUMBER(1) DEFAULT 0 NOT NULL CHECK (SHOW_NAMES in (1, 0)),",
                "ACTIVE NUMBER(1) DEFAULT 1 CHECK (ACTIVE in (1, 0)),",
                "CHECKED NUMBER(1) DEFAULT 0 CHECK (CHECKED in (1, 0)),");
        // SYSDATE in a default becomes CURRENT_TIMESTAMP on PostgreSQL.
        assertEquals("MODIFIED TIMESTAMP DEFAULT CURRENT_TIMESTAMP,",
                SbugsScriptUtilities.translateDDL(DBType.POSTGRESQL, "MODIFIED TIMESTAMP DEFAULT SYSDATE,"));
    }
}
