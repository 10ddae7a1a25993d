/*
 * Rewrites BIT column definitions in an upper-case DDL line into Oracle NUMBER(1) columns with a
 * 0/1 check constraint; translateDDL calls transform only when match returns true.
 */
package com.valdetix.sbconvert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleBooleanColumnTransform {

    public boolean match(String sql) {
        // Case-sensitive substring test, so a line holding only BOOLEAN also matches but comes
        // back from transform unchanged.
        return sql.contains("BIT") || sql.contains("BOOLEAN");
    }

    public String transform(String sql) {

        String result = sql;

        // The forms are tried in this order and only the first one found is rewritten; e.g.
        // "ACTIVE BIT NOT NULL" becomes "ACTIVE NUMBER(1) DEFAULT 0 NOT NULL CHECK (ACTIVE in (1,
        // 0))".
        if (sql.contains("BIT NOT NULL")) {
            Pattern p = Pattern.compile("(\\w+)\\s+BIT NOT NULL",  Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(sql);
            result = m.replaceAll("$1 NUMBER(1) DEFAULT 0 NOT NULL CHECK ($1 in (1, 0))");
        }
        else if (sql.contains("BIT DEFAULT 0")) {
            Pattern p = Pattern.compile("(\\w+)\\s+BIT DEFAULT 0",  Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(sql);
            result = m.replaceAll("$1 NUMBER(1) DEFAULT 0 CHECK ($1 in (1, 0))");
        }
        else if (sql.contains("BIT DEFAULT 1")) {
            Pattern p = Pattern.compile("(\\w+)\\s+BIT DEFAULT 1",  Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(sql);
            result = m.replaceAll("$1 NUMBER(1) DEFAULT 1 CHECK ($1 in (1, 0))");
        }

        return result;

    }

}
