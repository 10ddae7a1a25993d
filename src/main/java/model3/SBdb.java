package model3;

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.model3.db.SBTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.exception.SqlCache;

/**
 * A database of the v3.0 data model. Every SQL it runs is recorded in SqlCache first, so an error
 * can be reported with the statement that caused it.
 */
public class SBdb {

    public static final ModelVersion MODEL_VERSION = ModelVersion.V3_0_0;

    /**
     * Set while the program copies and converts, when rows keep the audit columns they came with.
     */
    public static boolean preserveAudit = false;

    private static final Logger LOGGER = Logger.getLogger(SBdb.class.getName());

    private Connection database;
    private DBType dbType;
    private String tablePrefix;

    /**
     * Opens the connection with auto-commit off: changes last only once commit is called.
     */
    public void connect(BasicConnectionFactory factory) throws SQLException {
        ConnectionDetails details = factory.getConnectionDetails();
        LOGGER.log(Level.INFO, "Connecting to: {0}", details.getUrl());
        database = factory.getConnection();
        database.setAutoCommit(false);
        dbType = details.getDbType();
        tablePrefix = details.getTablePrefix();
    }

    public boolean isConnected() {
        try {
            return database != null && !database.isClosed();
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * True when every table of the data model can be read. On PostgreSQL a failed statement
     * aborts the transaction, so the failure is rolled back before returning.
     */
    public boolean validSchema() {
        try (Statement stmt = database.createStatement()) {
            for (String table : SBTables.tableList()) {
                String sql = "SELECT 1 FROM " + DBTableName(table) + " WHERE 1=0";
                SqlCache.setSql(sql);
                stmt.executeQuery(sql).close();
            }
            return true;
        } catch (SQLException ex) {
            LOGGER.log(Level.INFO, "Not a v3.0 schema: {0}", ex.getMessage());
            doRollback();
            return false;
        }
    }

    /**
     * The connection's current schema, or null when the platform has none or it can't be read.
     */
    public String getSchema() {
        try {
            return database.getSchema();
        } catch (SQLException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Error reading schema", ex);
            return null;
        }
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    /**
     * Example: with the prefix "SB", "USERDEF" gives "SB.USERDEF". Without a prefix the name is
     * returned as it is.
     */
    public String DBTableName(String t) {
        return (tablePrefix == null || tablePrefix.isBlank()) ? t : tablePrefix + "." + t;
    }

    public DBType getDBType() {
        return dbType;
    }

    public Connection getDatabase() {
        return database;
    }

    public int getTableRowCount(Statement stmt, String table) throws SQLException {
        return getTableRowCount(stmt, table, null);
    }

    /**
     * Counts the rows the query gives, or the table's rows when there is no query.
     */
    public int getTableRowCount(Statement stmt, String table, String query) throws SQLException {
        String sql = (query == null) ? "SELECT COUNT(*) FROM " + DBTableName(table) : "SELECT COUNT(*) FROM (" + query + ") Q";
        SqlCache.setSql(sql);
        try (ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * The user's USERDEF row by column name, or null when there is no such user.
     */
    public Map<String, Object> getUser(int usrID) throws SQLException {
        String sql = "SELECT * FROM " + DBTableName("USERDEF") + " WHERE USR_ID = ?";
        SqlCache.setSql(sql);
        try (PreparedStatement pStmt = database.prepareStatement(sql)) {
            pStmt.setInt(1, usrID);
            try (ResultSet rs = pStmt.executeQuery()) {
                if (!rs.next())
                    return null;
                ResultSetMetaData meta = rs.getMetaData();
                Map<String, Object> user = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    user.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                return user;
            }
        }
    }

    /**
     * Makes the table prefix the session's schema, so unqualified names in scripts find the
     * model's tables. Nothing changes without a prefix.
     */
    public void setSchema() throws SQLException {
        if (tablePrefix != null && !tablePrefix.isBlank())
            database.setSchema(tablePrefix);
    }

    public void commit() throws SQLException {
        database.commit();
    }

    /**
     * Rolls back the open transaction. A failure is logged, as the caller is already handling
     * the error that made it roll back.
     */
    public void doRollback() {
        try {
            database.rollback();
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Error rolling back", ex);
        }
    }

    public void close() throws SQLException {
        database.close();
    }
}
