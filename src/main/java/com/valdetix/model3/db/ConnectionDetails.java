package com.valdetix.model3.db;

/**
 * What is needed to open a JDBC connection to one database. Built by ConnectionDetailsHelper.
 */
public class ConnectionDetails {

    private final DBType dbType;
    private final String url;
    private final String user;
    private final String password;
    private final String tablePrefix;

    public ConnectionDetails(DBType dbType, String url, String user, String password, String tablePrefix) {
        this.dbType = dbType;
        this.url = url;
        this.user = user;
        this.password = password;
        this.tablePrefix = tablePrefix;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The schema that qualifies table names, or null when names are not qualified.
     */
    public String getTablePrefix() {
        return tablePrefix;
    }
}
