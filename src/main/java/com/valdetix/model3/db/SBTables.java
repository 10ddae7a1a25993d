package com.valdetix.model3.db;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import model3.SBdb;

/**
 * The tables of the v3.0 data model, and the rules for copying them from another database.
 */
public class SBTables {

    /**
     * In copy order: a table comes after every table it references, so copying in this order
     * never inserts a row before the row it points to. The reverse is the drop order.
     */
    private static final List<String> TABLES = List.of(
            "DBVERSION", "USERDEF", "CASDIAM", "DISCS", "CATEGORY", "SMPTYPES", "IGD_DEF", "LITHDESC",
            "SBLTHSCH", "SBLTHMBR", "SBLTHPAT", "SPECIESTYPE", "GROUPSET", "IGD_SCH", "CHTBLOCK",
            "CHTPANLMBR", "TAXONOCC", "TXLOAD", "SBQLITH");

    /**
     * The tables every copied database needs before user data: the version, the users and the
     * reference lists.
     */
    private static final List<String> REFERENCE_TABLES = TABLES.subList(0, TABLES.indexOf("SPECIESTYPE") + 1);

    private SBTables() {
        // Private constructor prevents instantiation.
    }

    /**
     * Sets of tables the copy dialog can pre-select.
     */
    public enum CopyLevel {

        REFERENCE("Reference data", "Users, reference lists and lithologies: an empty database ready for new data"),
        ALL("All data", "Every table of the data model");

        private final String label;
        private final String descr;

        CopyLevel(String label, String descr) {
            this.label = label;
            this.descr = descr;
        }

        public String getDescr() {
            return descr;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static List<String> tableList() {
        return TABLES;
    }

    /**
     * Compares without regard to case, as SQL does for unquoted names.
     */
    public static boolean isValidTableName(String name) {
        return TABLES.contains(name.toUpperCase());
    }

    /**
     * One entry per table, in tableList() order: true when the level includes the table.
     */
    public static List<Boolean> selectList(CopyLevel level) {
        return TABLES.stream()
                .map(t -> level == CopyLevel.ALL || REFERENCE_TABLES.contains(t))
                .collect(Collectors.toList());
    }

    /**
     * The select for a table whose rows a v2.1 or v2.1.1 source gives differently, empty for any
     * other table or version. A v2.x USERDEF holds user 0, which v3.0 has no use for: only users
     * above 0 are copied, the rule the copy applies to CREATOR, MODIFIER and UPDATER too.
     *
     * @param dbTypeName the source platform's name
     * @param schema qualifies the table name when not blank
     */
    public static Optional<String> getSelectQuery(String dbTypeName, ModelVersion version, String schema, String table) {
        if (version == ModelVersion.V3_0_0 || !table.equalsIgnoreCase("USERDEF"))
            return Optional.empty();

        return Optional.of("SELECT * FROM " + qualify(schema, table) + " WHERE USR_ID > 0");
    }

    /**
     * Statements to run on the target after a table is copied, separated by ';', empty when there
     * are none. A DBVERSION copied from a v2.x source still names the source's version, so it is
     * set to the v3.0 model version.
     */
    public static Optional<String> getAdditionalDML(ModelVersion version, String sourcePrefix, String targetPrefix, String table) {
        if (version == ModelVersion.V3_0_0 || !table.equalsIgnoreCase("DBVERSION"))
            return Optional.empty();

        return Optional.of("UPDATE " + qualify(targetPrefix, table) + " SET VERSION = '" + SBdb.MODEL_VERSION + "'");
    }

    private static String qualify(String prefix, String table) {
        return (prefix == null || prefix.isBlank()) ? table : prefix + "." + table;
    }
}
