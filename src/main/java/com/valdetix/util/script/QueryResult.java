/*
 * Reads a result set into memory in full: the column labels in order, then each row as an Object
 * array. The rows stay readable after the caller closes the result set, and the getters return the
 * lists themselves.
 */
package com.valdetix.util.script;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows one statement of a script returned, read in full.
 */
public class QueryResult {

    private final String statement;
    private final List<String> columnNames = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    /**
     * Reads every row of the result set. The caller closes it.
     */
    public QueryResult(String statement, ResultSet rs) throws SQLException {
        this.statement = statement;
        ResultSetMetaData meta = rs.getMetaData();
        int nCols = meta.getColumnCount();
        for (int i = 1; i <= nCols; i++)
            columnNames.add(meta.getColumnLabel(i));

        while (rs.next()) {
            Object[] row = new Object[nCols];
            for (int i = 1; i <= nCols; i++)
                row[i - 1] = rs.getObject(i);
            rows.add(row);
        }
    }

    public String getStatement() {
        return statement;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
