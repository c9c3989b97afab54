/*
 * Holds the string constants the DB analyzer code shares: values for the origin setting, issue
 * codes for each kind of table, column, key, index or row mismatch between TD and DB, two log
 * tags, and task and sub-task names. Every value is a compile-time constant, so callers inline it.
 */
package jdbc.dbanalyze;

public final class DBAnalyzerConstants {

    /**
     * The private constructor blocks instantiation, so members are only reached statically.
     */
    private DBAnalyzerConstants() {
    }
    /**
     * Origin is a non-static inner class, yet its static String fields are legal because they are
     * compile-time constants, so DBAnalyzerConstants.Origin.PPM reads without an outer instance.
     */
    public class Origin {
        public static final String PPM = "ppm";
        public static final String SCHEDULER = "scheduler";
        public static final String BACKUP = "backup";
        public static final String DB_MIGRATION = "dbmigration";
        public static final String STANDALONE = "standalone";
    }

    /**
     * Codes are strings, not ints. Most pair an a variant for the TD side with a b variant for the
     * DB side under one number, e.g. COLUMN_MISSING_IN_TD is 6a and COLUMN_MISSING_IN_DB is 6b.
     */
    public static final String TABLE_MISSING_IN_TD = "1";
    public static final String TABLE_MISSING_IN_DB = "2";
    public static final String STALE_TABLE_ENTRY_TD = "3";
    public static final String STALE_TABLE_ENTRY_DB = "4";
    /**
     * This code is 22, numbered after ORPHANED_ROW's 21 rather than next to 3 and 4, so compare
     * codes by value, never by position or numeric order.
     */
    public static final String STALE_TABLE_ENTRY_DB_FOR_PPM = "22";

    /**
     * Here the a and b suffixes separate the two database products, not the TD and DB sides.
     */
    public static final String PGSQL_CORRUPTION = "5a";
    public static final String MSSQL_CORRUPTION = "5b";

    public static final String COLUMN_MISSING_IN_TD = "6a";
    public static final String COLUMN_MISSING_IN_DB = "6b";

    public static final String EXCESS_COLUMN_IN_TD = "7a";
    public static final String EXCESS_COLUMN_IN_DB = "7b";

    public static final String COLUMN_SIZE_MISMATCH_IN_TD = "8a";
    public static final String COLUMN_SIZE_MISMATCH_IN_DB = "8b";

    public static final String COLUMN_DATA_TYPE_MISMATCH_IN_TD = "9a";
    public static final String COLUMN_DATA_TYPE_MISMATCH_IN_DB = "9b";

    public static final String PRIMARY_KEY_MISSING_IN_TD = "10a";
    public static final String PRIMARY_KEY_MISSING_IN_DB = "10b";

    public static final String PRIMARY_KEY_EXCESS_IN_TD = "11a";
    public static final String PRIMARY_KEY_EXCESS_IN_DB = "11b";

    public static final String PRIMARY_KEY_NAME_MISMATCH_IN_TD = "12a";
    public static final String PRIMARY_KEY_NAME_MISMATCH_IN_DB = "12b";

    public static final String FOREIGN_KEY_MISSING_IN_TD = "13a";
    public static final String FOREIGN_KEY_MISSING_IN_DB = "13b";

    public static final String FOREIGN_KEY_EXCESS_IN_TD = "14a";
    public static final String FOREIGN_KEY_EXCESS_IN_DB = "14b";

    public static final String FOREIGN_KEY_NAME_MISMATCH_IN_TD = "15a";
    public static final String FOREIGN_KEY_NAME_MISMATCH_IN_DB = "15b";

    /**
     * Codes 16, 20 and 21 have no TD or DB split and carry no letter suffix.
     */
    public static final String UNIQUE_KEY_MISSING = "16";

    public static final String UNIQUE_KEY_EXCESS_IN_TD = "17a";
    public static final String UNIQUE_KEY_EXCESS_IN_DB = "17b";

    public static final String UNIQUE_KEY_COLUMN_MISMATCH_IN_TD = "18a";
    public static final String UNIQUE_KEY_COLUMN_MISMATCH_IN_DB = "18b";

    public static final String INDEX_MISSING_IN_TD = "19a";
    public static final String INDEX_MISSING_IN_DB = "19b";

    public static final String DUPLICATE_ROW = "20";

    public static final String ORPHANED_ROW = "21";

    /**
     * Both tags keep a leading and a trailing space, so they can be concatenated straight into log
     * messages.
     */
    public static final String DB_ERROR = " [DB_ERROR] ";
    
    public static final String DB_ACTION = " [DB_ACTION] ";

    /**
     * Task and SubTask are protected inner classes with protected members, and the outer class is
     * final, so their constants are reachable only from package jdbc.dbanalyze.
     */
    protected class Task {

        protected static final String TABLE_ANALYSIS = "TableAnalysis";
        protected static final String COLUMN_ANALYSIS = "ColumnAnalysis";
        protected static final String FK_ANALYSIS = "FKAnalysis";
        protected static final String UK_ANALYSIS = "UKAnalysis";
        protected static final String PK_ANALYSIS = "PKAnalysis";
        protected static final String INDEX_ANALYSIS = "IndexAnalysis";
        protected static final String DUPLICATE_ROW_ANALYSIS = "DuplicateRowAnalysis";
        protected static final String ORPHANED_ROW_ANALYSIS = "OrphanedRowsAnalysis";
        protected static final String TABLE_CORRUPTION = "TableCorruption";
        
    }

    protected class SubTask {

        /**
         * These keys share names with the outer issue codes but hold different strings.
         * TABLE_MISSING_IN_TD here is tableMissingInTD, while the outer one is 1, so always
         * qualify the name to pick the right one.
         */
        protected static final String TABLE_MISSING_IN_TD = "tableMissingInTD";
        protected static final String TABLE_MISSING_IN_DB = "tableMissingInDB";
        protected static final String STALE_TABLE_IN_TD = "staleEntryInTD";
        protected static final String STALE_TABLE_IN_DB = "staleEntryInDB";
        protected static final String STALE_TABLE_IN_MT = "staleEntryInMetaTable";
       
    }
}
