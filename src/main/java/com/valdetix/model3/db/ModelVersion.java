package com.valdetix.model3.db;

/**
 * The data model versions a database can hold.
 */
public enum ModelVersion {

    V3_0_0("3.0.0"),
    v2_1("2.1"),
    v2_1_1("2.1.1");

    private final String version;

    ModelVersion(String version) {
        this.version = version;
    }

    /**
     * The version as people write it, for example "3.0.0". This is also the value of
     * DBVERSION.VERSION in a database of that version.
     */
    @Override
    public String toString() {
        return version;
    }
}
