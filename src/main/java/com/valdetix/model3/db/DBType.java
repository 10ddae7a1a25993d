package com.valdetix.model3.db;

/**
 * The database platforms a v3.0 model database can be held on.
 */
public enum DBType {

    MYSQL("MySQL"),
    POSTGRESQL("PostgreSQL"),
    MSSQLSERVER("SQLServer"),
    ORACLE("Oracle"),
    H2("H2"),
    SQLITE("SQLite");

    private final String name;

    DBType(String name) {
        this.name = name;
    }

    /**
     * The display name. It is also the saved driver name of a connection, and code that has only
     * the name tests for "Postgre" in it.
     */
    public String getName() {
        return name;
    }
}
