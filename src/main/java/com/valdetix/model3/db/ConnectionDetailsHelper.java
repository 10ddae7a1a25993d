package com.valdetix.model3.db;

/**
 * Holds the JDBC URL rule of every platform.
 */
public class ConnectionDetailsHelper {

    private ConnectionDetailsHelper() {
        // Private constructor prevents instantiation.
    }

    /**
     * Builds the details for one database. A target may be created by connecting to it, a source
     * must already exist: for H2 this adds IFEXISTS=TRUE, so a mistyped source file is an error
     * rather than a new empty database. For H2 and SQLite the instance is the database file (for
     * H2 without the .mv.db extension) and the host is not used.
     * Example: POSTGRESQL, "localhost:5432", "sbugs" gives "jdbc:postgresql://localhost:5432/sbugs".
     *
     * @param instanceNameWithSec the database name, for SQL Server with its security options
     * @param encrypt SQL Server only: encrypt the connection
     */
    public static ConnectionDetails getConnectionDetails(DBType dbType, String host, boolean target,
            String instanceNameWithSec, String uid, String pwd, String tablePrefix, boolean encrypt) {

        String url;
        switch (dbType) {
            case MYSQL:
                url = "jdbc:mysql://" + host + "/" + instanceNameWithSec;
                break;
            case POSTGRESQL:
                url = "jdbc:postgresql://" + host + "/" + instanceNameWithSec;
                break;
            case MSSQLSERVER:
                url = "jdbc:sqlserver://" + host + ";databaseName=" + instanceNameWithSec + ";encrypt=" + encrypt;
                break;
            case ORACLE:
                url = "jdbc:oracle:thin:@//" + host + "/" + instanceNameWithSec;
                break;
            case H2:
                url = "jdbc:h2:" + instanceNameWithSec + (target ? "" : ";IFEXISTS=TRUE");
                break;
            case SQLITE:
                url = "jdbc:sqlite:" + instanceNameWithSec;
                break;
            default:
                throw new IllegalArgumentException("Unknown database type: " + dbType);
        }
        return new ConnectionDetails(dbType, url, uid, pwd, tablePrefix);
    }
}
