package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections for one set of connection details. The drivers on the class path
 * register themselves with DriverManager.
 */
public class BasicConnectionFactory {

    private final ConnectionDetails connectionDetails;

    public BasicConnectionFactory(ConnectionDetails connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public ConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(connectionDetails.getUrl(), connectionDetails.getUser(),
                connectionDetails.getPassword());
    }
}
