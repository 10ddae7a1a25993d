package model2_1;

import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetailsHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * A database of the v2.1 data model, read as a copy source only. The SQL access is that of the
 * v3.0 database class, which this one holds rather than extends, so the copy tells the two models
 * apart by class.
 */
public class SBdb {

    /**
     * The platforms a v2.1 database can be on, with the JDBC driver class of each.
     */
    public enum DBType {

        MYSQL(com.valdetix.model3.db.DBType.MYSQL, "com.mysql.cj.jdbc.Driver"),
        POSTGRESQL(com.valdetix.model3.db.DBType.POSTGRESQL, "org.postgresql.Driver"),
        MSSQLSERVER(com.valdetix.model3.db.DBType.MSSQLSERVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
        ORACLE(com.valdetix.model3.db.DBType.ORACLE, "oracle.jdbc.OracleDriver"),
        H2(com.valdetix.model3.db.DBType.H2, "org.h2.Driver"),
        SQLITE(com.valdetix.model3.db.DBType.SQLITE, "org.sqlite.JDBC");

        private final com.valdetix.model3.db.DBType platform;
        private final String driverClass;

        DBType(com.valdetix.model3.db.DBType platform, String driverClass) {
            this.platform = platform;
            this.driverClass = driverClass;
        }

        public String getName() {
            return platform.getName();
        }
    }

    private final model3.SBdb db = new model3.SBdb();
    private DBType dbType;

    /**
     * Loads the platform's driver and connects to an existing database. A v2.1 database is only
     * read, so it runs in auto-commit: a failed probe, such as the copy's check for a column v2.1
     * lacks, then does not abort the reads after it on PostgreSQL.
     *
     * @param driverName the platform's name in lower case, for example "postgresql"
     */
    public void connect(String driverName, String host, String instanceNameWithSec, String uid, String pwd)
            throws SQLException, ReflectiveOperationException {

        for (DBType t : DBType.values()) {
            if (t.getName().toLowerCase().equals(driverName))
                dbType = t;
        }
        if (dbType == null)
            throw new ClassNotFoundException("No driver for database type: " + driverName);

        Class.forName(dbType.driverClass);
        db.connect(new BasicConnectionFactory(ConnectionDetailsHelper.getConnectionDetails(dbType.platform, host,
                false, instanceNameWithSec, uid, pwd, null, false)));
        db.getDatabase().setAutoCommit(true);
    }

    public boolean isConnected() {
        return db.isConnected();
    }

    public DBType getDBType() {
        return dbType;
    }

    public Connection getDatabase() {
        return db.getDatabase();
    }

    public String getSchema() {
        return db.getSchema();
    }

    public String getTablePrefix() {
        return db.getTablePrefix();
    }

    public String DBTableName(String t) {
        return db.DBTableName(t);
    }

    public Map<String, Object> getUser(int usrID) throws SQLException {
        return db.getUser(usrID);
    }

    public int getTableRowCount(Statement stmt, String table) throws SQLException {
        return db.getTableRowCount(stmt, table);
    }

    /**
     * Counts the rows the query gives, or the table's rows when there is no query.
     */
    public int getTableRowCount(Statement stmt, String table, String query) throws SQLException {
        return db.getTableRowCount(stmt, table, query);
    }
}
