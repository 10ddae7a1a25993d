package com.valdetix.sbconnect;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A saved database connection. The connections of each model version are kept in the user's
 * preferences, one numbered node per connection under the version's node.
 */
public class ConnectionParameters {

    private static final Logger LOGGER = Logger.getLogger(ConnectionParameters.class.getName());

    private final String name;
    private final ModelVersion modelVersion;
    private final DBType driverType;
    private final String hostName;
    private final String instanceName;
    private final String uid;
    private final String pwd;
    private final boolean encrypt;

    public ConnectionParameters(String name, ModelVersion modelVersion, DBType driverType, String hostName,
            String instanceName, String uid, String pwd, boolean encrypt) {
        this.name = name;
        this.modelVersion = modelVersion;
        this.driverType = driverType;
        this.hostName = hostName;
        this.instanceName = instanceName;
        this.uid = uid;
        this.pwd = pwd;
        this.encrypt = encrypt;
    }

    public String getName() {
        return name;
    }

    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    public DBType getDriverType() {
        return driverType;
    }

    /**
     * The platform's name, for example "PostgreSQL".
     */
    public String getDriverName() {
        return driverType.getName();
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * The database name, or for H2 and SQLite the database file.
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * SQL Server signs in with the Windows account when no user is given, so the instance name
     * then carries ";integratedSecurity=true". Other platforms get the instance name alone.
     */
    public String getInstanceNameWithSec() {
        if (driverType == DBType.MSSQLSERVER && (uid == null || uid.isBlank()))
            return instanceName + ";integratedSecurity=true";
        return instanceName;
    }

    public String getUID() {
        return uid;
    }

    public String getPWD() {
        return pwd;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    /**
     * The name is what lists of connections show.
     */
    @Override
    public String toString() {
        return name;
    }

    private static Preferences versionNode(ModelVersion version) {
        return Preferences.userNodeForPackage(ConnectionParameters.class).node(version.name());
    }

    /**
     * The saved connections of one model version, in the order they were saved.
     */
    public static List<ConnectionParameters> getConnections(ModelVersion version) {
        List<ConnectionParameters> connections = new ArrayList<>();
        try {
            Preferences node = versionNode(version);
            for (int i = 0; node.nodeExists(String.valueOf(i)); i++) {
                Preferences p = node.node(String.valueOf(i));
                connections.add(new ConnectionParameters(p.get("name", ""), version,
                        DBType.valueOf(p.get("type", "")), p.get("host", ""), p.get("instance", ""),
                        p.get("uid", ""), p.get("pwd", ""), p.getBoolean("encrypt", false)));
            }
        } catch (BackingStoreException ex) {
            LOGGER.log(Level.SEVERE, "Error reading saved connections", ex);
        }
        return connections;
    }

    /**
     * Replaces the saved connections of one model version with the given list.
     */
    public static void saveConnections(ModelVersion version, List<ConnectionParameters> connections)
            throws BackingStoreException {
        Preferences node = versionNode(version);
        for (String child : node.childrenNames())
            node.node(child).removeNode();

        for (int i = 0; i < connections.size(); i++) {
            ConnectionParameters c = connections.get(i);
            Preferences p = node.node(String.valueOf(i));
            p.put("name", c.name);
            p.put("type", c.driverType.name());
            p.put("host", c.hostName);
            p.put("instance", c.instanceName);
            p.put("uid", c.uid);
            p.put("pwd", c.pwd);
            p.putBoolean("encrypt", c.encrypt);
        }
        node.flush();
    }
}
