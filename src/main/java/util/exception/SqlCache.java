package util.exception;

/**
 * Remembers the last SQL that the database classes ran, for error reports.
 */
public class SqlCache {

    private static volatile String sql;

    private SqlCache() {
        // Private constructor prevents instantiation.
    }

    public static void setSql(String sql) {
        SqlCache.sql = sql;
    }

    public static String getSql() {
        return sql;
    }
}
