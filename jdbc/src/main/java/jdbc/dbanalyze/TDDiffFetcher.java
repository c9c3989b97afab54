/*
 * Compares each table's definition from the data-dictionary with two other views of the same
 * table, the TableDetails definitions and the definitions read from the live database, and records
 * every difference in a result map per table. startAnalysis makes two passes over the
 * data-dictionary tables, first against TableDetails and then against the database, and flips the
 * isTableDetails flag that the other methods read to pick result keys, sub-task names and name
 * casing. For each table, doTableAnalyze runs the column, FK, PK and index checks on both passes,
 * and the UK, duplicate-row, orphaned-row and corruption checks on the first pass only. All of
 * them write into the shared diffMap field, which startAnalysis then stores in tableDiffMap. The
 * maps passed to the constructor are held by reference, so results and start times land in the
 * caller's maps.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;

/**
 * Holds the state of one analysis run. diffMap and isTableDetails are fields that are rewritten
 * for every table and every pass, so analysis calls on one instance cannot overlap without mixing
 * tables or passes.
 */
class TDDiffFetcher {

    /**
     * Pass selector read by every comparison. It is true while the data-dictionary is compared
     * with TableDetails and false while it is compared with the database. It picks the ...InTD or
     * ...InDB result keys and sub-task names. It also turns on lowercase name mapping, but only on
     * the database pass for Postgres.
     */
    private boolean isTableDetails = true;

    private Connection connection = null;
    private Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); //Tables from DD.xml.
    /**
     * Definitions from TableDetails, keyed by table name. The constructor replaces this
     * case-insensitive map with the caller's map, so lookups by table name follow the key rules of
     * the map that was passed in.
     */
    private Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Definitions read from the live database. doTableAnalyze uses this map on both passes: on the
     * database pass it is the comparison target, and on the TableDetails pass the UK checks read
     * it directly.
     */
    private Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Final result per table name. Each value is a diffMap whose keys are DBAnalyzerConstants
     * names and whose values are lists, maps, Properties or the string "skipped".
     */
    private Map<String, Map<String, Object>> tableDiffMap = new TreeMap<>();
    /**
     * Time each table was first reached. It is written only when absent, so a time set by the
     * caller or by the first pass is never overwritten by the second pass.
     */
    private Map<String, Timestamp> startTimeMap = new HashMap<>();
    /**
     * Result map of the table being analysed right now. startAnalysis points it at the table's map
     * before each doTableAnalyze call, and every check then writes into it.
     */
    private Map<String, Object> diffMap = new TreeMap<>();

    /**
     * Tables listed here are not compared at all. They still receive an entry in tableDiffMap,
     * holding whatever map they already had or an empty one.
     */
    private Set<String> templateTablesSet = new HashSet<>();
    /**
     * Slave tables whose orphaned rows should also get delete statements. init fills it from the
     * orphaned rows file, and checkForOrphanedRows tests membership with exact case.
     */
    private Set<String> orphanedRowTablesSet = new HashSet<>();

    /**
     * Selects the Postgres type-equivalence rules, lowercase constraint and column names on the
     * database pass, and unbracketed identifiers in the row queries.
     */
    boolean isPostgresDB = false;
    DBAnalyzerUtil dbUtil = null;

    Logger logger = Logger.getLogger("DBAnalyzer");
    /**
     * Only the keys are consulted. PK and index checks are skipped for these tables and are marked
     * "skipped" instead.
     */
    Map<String, String> dynamicTablesMap = new TreeMap<>();

    /**
     * Supplies the text-type columns of a table, which are exempt from length mismatch reports. It
     * is set at the end of init, before any analysis can run.
     */
    private DBSchema2TableDefnConverter schemaConverter = null;

    /**
     * Stores the caller's collections without copying them, then calls init. Every result and
     * start time written later is therefore visible to the caller through its own maps.
     */
    public TDDiffFetcher(boolean isPostgresDB, Connection connection, DBAnalyzerUtil dbUtil, Map<String, TableDefinition> tableDefinitionFromDD, Map<String, TableDefinition> tableDefinitionFromTD, Map<String, TableDefinition> tableDefinitionFromDB,
            Map<String, String> dynamicTablesMap, Map<String, Map<String, Object>> tableDiffMap, Map<String, Timestamp> startTimeMap, Set<String> templateTablesSet) {
        this.isPostgresDB = isPostgresDB;
        this.connection = connection;
        this.dbUtil = dbUtil;
        this.tableDefinitionFromDD = tableDefinitionFromDD;
        this.tableDefinitionFromTD = tableDefinitionFromTD;
        this.tableDefinitionFromDB = tableDefinitionFromDB;
        this.dynamicTablesMap = dynamicTablesMap;
        this.tableDiffMap = tableDiffMap;
        this.startTimeMap = startTimeMap;
        this.templateTablesSet = templateTablesSet;
        // init must run before startAnalysis, because the length check dereferences
        // schemaConverter and the orphaned-row check reads orphanedRowTablesSet.
        init();
    }

    /**
     * Reads the orphaned rows file only when the isPPM system property is exactly "true", as
     * Boolean.getBoolean requires. Any read failure is logged at INFO and not thrown, so the set
     * may end up partly filled or empty.
     */
    public void init() {
        if (Boolean.getBoolean("isPPM")) {
            BufferedReader br = null;
            FileReader fr = null;
            try {
                // The directory is built as server.dir/Patch/patchversion/context/PreInstall/conf
                // from system properties. If one of those properties is unset, the text "null"
                // becomes part of the path and the file check simply finds nothing.
                String patchDir = System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator
                    + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator;
                File orphanedFile = new File(patchDir+"orphanedrows.txt");
                boolean isOrphanedFileExist = orphanedFile.exists();
                logger.log(Level.INFO,"TDDiffFetcher.init() :: isOrphanedFileExist :: {0}", isOrphanedFileExist);
                if (isOrphanedFileExist) {
                    fr = new FileReader(orphanedFile);
                    br = new BufferedReader(fr);
                    String tablename = null;
                    // Each line holds one table name, trimmed of surrounding blanks. A blank line
                    // adds an empty string, which matches no real table.
                    while ((tablename = br.readLine()) != null) {
                        orphanedRowTablesSet.add(tablename.trim());
                    }
                }
                logger.log(Level.INFO,"TDDiffFetcher.init() :: orphanedRowTablesSet :: {0}", orphanedRowTablesSet);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while parsing orphaned rows txt file..", e);
            } finally {
                // Closing the BufferedReader also closes the FileReader under it, so the second
                // close has no further effect. Both are guarded for the case where the file was
                // never opened.
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while closing orphaned rows txt file..", e);
                }
            }
        }
        // Runs whether or not isPPM is set, so the length check can always ask for text columns.
        schemaConverter = DBSchema2TableDefnConverter.getInstance();
    }

    /**
     * This method used to do the difference analyze between <TableDetails and data-dictionary.xml>and <Database and data-dictionary> for each tables.
     */
    public void startAnalysis() {

        // First pass: every comparison below reads this flag, so it must be set before the loop
        // starts.
        isTableDetails = true;

        logger.log(Level.INFO, "Going to compare data-dictionary and table details");
        System.out.println("Going to compare data-dictionary and table details");

        Set<String> ddVsTDSet = new HashSet<>(); //Tables with differences between DD.xml and TableDetails.
        // Reports 40 percent progress. The second pass reports 70.
        dbUtil.showDBAnalyzerProgress("Comparing data-dictionary with TableDetails",40);
        // Only data-dictionary tables are visited. A table present only in TableDetails or only in
        // the database is never examined or reported.
        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet()) {

            String tableName = entry.getKey();
            TableDefinition ddTD = entry.getValue();
            // May be null for a table absent from TableDetails. doTableAnalyze then logs the table
            // and returns without recording anything.
            TableDefinition tdTD = tableDefinitionFromTD.get(tableName);

            if(startTimeMap.get(tableName) == null)
            {
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }

            if (tableDiffMap.get(tableName) != null) {
                diffMap = tableDiffMap.get(tableName);
            } else {
                diffMap = new HashMap<>();
            }

            // Template tables skip every check, but the map lookup and store around this still run
            // for them.
            if (!templateTablesSet.contains(tableName)) {
                doTableAnalyze(ddTD, tdTD);
            }

            // A map that was already non-empty before this pass also counts here, because the test
            // looks at the whole map and not only at what this pass added.
            if (!diffMap.isEmpty()) {
                ddVsTDSet.add(tableName);
            }

            /*
             * For dynamic tables, PK and index results are marked as skipped.
             */
            if (dynamicTablesMap.containsKey(ddTD.getTableName())) {
                // isTableDetails is true on this pass, so every ternary here picks the TD key.
                // These four TD markers are set only here. doTableAnalyze sets the database-pass
                // markers itself, because its dynamic-table branches write only when
                // isTableDetails is false.
                diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB), "skipped");
                diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB), "skipped");
                diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB), "skipped");
                diffMap.put((isTableDetails ? DBAnalyzerConstants.INDEX_MISSING_IN_TD : DBAnalyzerConstants.INDEX_MISSING_IN_DB), "skipped");
            }

            tableDiffMap.put(tableName, diffMap);
        }

        // Second pass: from here on, every check picks the DB sub-tasks and the ...InDB keys.
        isTableDetails = false;

        logger.log(Level.INFO, "Going to compare data-dictionary and database");
        System.out.println("Going to compare data-dictionary and database");
        // Reports 70 percent progress for the database pass.
        dbUtil.showDBAnalyzerProgress("Comparing data-dictionary and database",70);
        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet()) {

            String tableName = entry.getKey();
            TableDefinition ddTD = entry.getValue();
            TableDefinition dbTD = tableDefinitionFromDB.get(tableName);

            if(startTimeMap.get(tableName) == null)
            {
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }

            // Picks up the map filled by the first pass, so one map per table gathers the results
            // of both passes. TD and DB results use different keys and do not overwrite each
            // other.
            if (tableDiffMap.get(tableName) != null) {
                diffMap = tableDiffMap.get(tableName);
            } else {
                diffMap = new HashMap<>();
            }

            if (!templateTablesSet.contains(tableName)) {
                doTableAnalyze(ddTD, dbTD);
            }
            // Stores the table's accumulated results. A table skipped as a template still gets its
            // map stored here.
            tableDiffMap.put(tableName, diffMap);
        }
    }

    /**
     * This method is used to compare both TDs , will basically find out diff and fills the details in HashMap diffMap.
     * @param srcTableDefinition : TableDefn from DD.xml
     * @param destTableDefinition : TableDefn from TD or DB
     */
    private void doTableAnalyze(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
        // Tag added to log lines so that each message shows which pass produced it.
        String tdordb = isTableDetails ? "[TD]" : "[DB]";
        try {
            logger.log(Level.FINER, "-----------------------------------------------------------------------");
            logger.log(Level.FINE, "doTableAnalysis() :: tableName ::[" + srcTableDefinition.getTableName() + "] :: isTableDetails :: [" + isTableDetails + "]");
            // Holds destination-side names that matched. It is filled and then cleared by the
            // column section, and filled again by the FK section, to find excess entries.
            List<String> matchedNames = new ArrayList<>();

            // Without task settings no check can be enabled, so the table is left without new
            // results.
            DBAnalyzerTaskDetails taskDetails = dbUtil.getTaskDetails();
            if (taskDetails == null) {
                logger.log(Level.INFO, "Skipping doTableAnalyze() since taskDetails is null...!");
                return;
            }

            // When the destination has no definition for the table, nothing at all is recorded.
            // The table is only logged, with a message that depends on the isPPM property.
            if (destTableDefinition == null) {
                if(Boolean.getBoolean("isPPM")){
                    logger.log(Level.INFO, "Skipping doTableAnalyze() for table [" + srcTableDefinition.getTableName() + "] as destTableDefinition is null, The table might not exists in [data-dictionary.xml or DBSchemaModifiedTables.txt/DDModifiedTables.conf] modified list");
                } else {
                    logger.log(Level.INFO, "Skipping doTableAnalyze() for table [" + srcTableDefinition.getTableName() + "] as destTableDefinition is null, The table might not exists in data-dictionary.xml");
                }
                return;
            }

            // Schema tables are compared only when they appear in one of the modified lists. The
            // data-dictionary modified set is checked with the table name lowercased.
            if (dbUtil.isOpmDbSchemaTable(srcTableDefinition.getTableName()) && dbUtil.isNotExistsInOpmDbSchemaModifiedList(srcTableDefinition.getTableName()) && (!dbUtil.getDDModifiedTables().contains(srcTableDefinition.getTableName().toLowerCase()))) {
                logger.log(Level.INFO, "doTableAnalyze() schema table :: [" + srcTableDefinition.getTableName() + "] is not in  [DBSchemaModifiedTables.txt/DDModifiedTables.conf] modified list. hence skipping analysis. is TD ? " + isTableDetails);
                return;
            }

            /**
             * Column Analysis
             */
            DBAnalyzerTask columnAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.COLUMN_ANALYSIS);
            // Column checks run only when the task exists and is set to scan. Each of the four
            // sub-tasks below can be turned off on its own, and a null sub-task counts as off.
            if (columnAnalyzeTask != null && columnAnalyzeTask.isScan()) {
                DBAnalyzerSubTask columnMissingTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "columnMissingInTD" : "columnMissingInDB");
                DBAnalyzerSubTask lengthMismatchTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "lengthMismatchInTD" : "lengthMismatchInDB");
                DBAnalyzerSubTask dataTypeMismatchTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "dataTypeMismatchInTD" : "dataTypeMismatchInDB");
                DBAnalyzerSubTask excessColumnTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "excessColumnInTD" : "excessColumnInDB");

                Map<String, String> colDataTypeMismatch = new HashMap<>();
                Map<String, Integer> colSizeMismatch = new HashMap<>();
                List<String> colInExcess = new ArrayList<>();
                List<String> colMissing = new ArrayList<>();

                String colNameDest = null;
                // Each data-dictionary column is looked up in the destination. It is then either
                // matched (and perhaps mismatched) or reported as missing.
                for (Iterator<String> itr = srcTableDefinition.getColumnNames().iterator(); itr.hasNext();) {
                    String colName = itr.next();
                    colNameDest = colName;
                    /**
                     * Excluding USER, ORDER, GROUP which are reserved keywords for Postgres.
                     */
                    if (!isTableDetails && isPostgresDB && !colNameDest.equalsIgnoreCase("USER") && !colNameDest.equalsIgnoreCase("ORDER") && !colNameDest.equalsIgnoreCase("GROUP")) {
                        colNameDest = colNameDest.toLowerCase();
                    }
                    // A match here decides between the modified-column checks and the
                    // missing-column report below.
                    if (destTableDefinition.getColumnDefinitionByName(colNameDest) != null) {

                        if (!srcTableDefinition.getColumnDefinitionByName(colName).equals(destTableDefinition.getColumnDefinitionByName(colNameDest))) {
                            /**
                             * Potential modified columns
                             */
                            String srcColDataType = srcTableDefinition.getColumnDefinitionByName(colName).getDataType();
                            String destColDataType = destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType();

                            boolean isDataTypeMisMatch = false;
                            if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan()) {
                                // Postgres equivalences hold on both passes. For example, DD
                                // "NCHAR" against destination "CHAR", or DD "DATETIME" against
                                // "TIMESTAMP", is not a mismatch. DD "INTEGER" against "BIGINT"
                                // falls through to the plain case-insensitive comparison and is
                                // flagged.
                                if (isPostgresDB) {
                                    if ((srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && destColDataType.equalsIgnoreCase("CHAR")) {
                                        isDataTypeMisMatch = false;
                                    } else if ((srcColDataType.equalsIgnoreCase("SCHAR") || srcColDataType.equalsIgnoreCase("BYTEA") || srcColDataType.equalsIgnoreCase("BLOB") || srcColDataType.equalsIgnoreCase("SBLOB")) && destColDataType.equalsIgnoreCase("SCHAR")) {
                                        isDataTypeMisMatch = false;
                                    } else if ((srcColDataType.equalsIgnoreCase("TINYINT") || srcColDataType.equalsIgnoreCase("SMALLINT")) && destColDataType.equalsIgnoreCase("TINYINT")) {
                                        isDataTypeMisMatch = false;
                                    } else if (srcColDataType.equalsIgnoreCase("DOUBLE") && destColDataType.equalsIgnoreCase("DOUBLE")) {
                                        isDataTypeMisMatch = false;
                                    } else if ((srcColDataType.equalsIgnoreCase("FLOAT") || srcColDataType.equalsIgnoreCase("REAL")) && destColDataType.equalsIgnoreCase("FLOAT")) {
                                        isDataTypeMisMatch = false;
                                    } else if ((srcColDataType.equalsIgnoreCase("TIMESTAMP") || srcColDataType.equalsIgnoreCase("DATETIME")) && destColDataType.equalsIgnoreCase("TIMESTAMP")) {
                                        isDataTypeMisMatch = false;
                                    } else if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
                                        isDataTypeMisMatch = true;
                                    }
                                } else {
                                    // For other databases these equivalences apply only on the
                                    // database pass. DD "BLOB" against DB "SCHAR" is accepted
                                    // there, but the same pair in TableDetails is flagged as a
                                    // mismatch.
                                    if (!isTableDetails && (srcColDataType.equalsIgnoreCase("SBLOB") && destColDataType.equalsIgnoreCase("SCHAR"))) {
                                        isDataTypeMisMatch = false;
                                    } else if (!isTableDetails && (srcColDataType.equalsIgnoreCase("BLOB") && destColDataType.equalsIgnoreCase("SCHAR"))) {
                                        isDataTypeMisMatch = false;
                                    } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("TIMESTAMP") && destColDataType.equalsIgnoreCase("DATETIME")) {
                                        isDataTypeMisMatch = false;
                                    } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("DATE") && destColDataType.equalsIgnoreCase("DATETIME")) {
                                        isDataTypeMisMatch = false;
                                    } else if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
                                        isDataTypeMisMatch = true;
                                    }

                                }

                                // A detected mismatch also blocks the length check below, because
                                // that check requires isDataTypeMisMatch to be false.
                                if (isDataTypeMisMatch) {
                                    logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: DATA TYPE MISMATCH found :: TableName : " + destTableDefinition.getTableName()
                                        + " :: isTableDetails :: " + isTableDetails + " :: colName  :: " + colName + " :: srcColDataType ::  " + srcColDataType
                                        + "  :: destColDataType :: " + destColDataType);
                                    // Stores the destination's type under the data-dictionary
                                    // column name. For example, {"Name" -> "BIGINT"}.
                                    colDataTypeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType());
                                }
                            } else {
                                logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + destTableDefinition.getTableName() + "] Column [" + colName + "] :: DATA TYPE MISMATCH....." + tdordb);
                            }

                            // Length is compared only for CHAR or NCHAR columns whose types
                            // matched. A data-dictionary length of -1 is never compared. For
                            // example, DD 100 against destination 255 records 255 for the column.
                            if (lengthMismatchTask != null && lengthMismatchTask.isScan()) {
                                if (!isDataTypeMisMatch && (srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR"))) {
                                    /**
                                     * Columns whose source max-length is -1 are not compared.
                                     */
                                    if (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != -1
                                        && srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength()) {
                                        /**
                                         * Handling Length Mismatch for MSSQL Database.
                                         */
                                        if (!isPostgresDB && !isTableDetails && (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() > 4000 && destTableDefinition.getColumnDefinitionByName(colName).getMaxLength() == -1)) {
                                            // Destination max length -1 (unbounded text type) is accepted for source lengths above 4000.
                                            logger.log(Level.INFO, tdordb + " ColumnAnalysis :: LENGTH MISMATCH [IGNORING TEXT DataType] For TableName : " + destTableDefinition.getTableName()
                                                + " :: isTableDetails :: " + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  "
                                                + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() + "  :: destColLength :: "
                                                + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                            // This branch covers the non-Postgres database pass
                                            // where the DD length is above 4000 and the
                                            // destination length is -1. In that case only log
                                            // lines are written and nothing is recorded.
                                            logger.log(Level.INFO, "MSSQL Database skipping for table " + srcTableDefinition.getTableName() + " column " + colName);
                                        } else {
                                            // Length mismatch is not reported for text data type columns.
                                            List<String> textColumns = schemaConverter.getTextColumns(srcTableDefinition.getTableName());
                                            // textColumns comes from the schema converter and may
                                            // be null. A null list means the table has no
                                            // text-column exemption.
                                            logger.log(Level.FINER, "TableName :: " + srcTableDefinition.getTableName() + " textColumns :: " + textColumns );
                                            //Column with type as Text and Defined Maximum length. Hence skipping.
                                            List<String> textMaxLenColumns = DBAnalyzerUtil.textDataTypeColumn.get(srcTableDefinition.getTableName().toLowerCase());
                                            // The static textDataTypeColumn map is keyed by the
                                            // lowercase table name and holds lowercase column
                                            // names. A column found there is logged but not
                                            // recorded.
                                            if(textMaxLenColumns != null && textMaxLenColumns.contains(colName.toLowerCase())){
                                                logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : " + destTableDefinition.getTableName()
                                                + " :: isTableDetails :: " + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  "
                                                + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() + "  :: destColLength :: "
                                                + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength() + " Entry is found in Columns with type as text and Maximum Length defined. Hence skipping...");
                                            } else if(textColumns == null || !textColumns.contains(colName)){
                                                // Recorded only when the column is not in the
                                                // converter's text-column list. That list is matched
                                                // with exact case, because List.contains is used.
                                                logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : " + destTableDefinition.getTableName()
                                                    + " :: isTableDetails :: " + isTableDetails + " :: colName  :: " + colName + " :: srcColLength ::  "
                                                    + srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() + "  :: destColLength :: "
                                                    + destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                                // Stores the destination's length under the
                                                // data-dictionary column name. For example, {"Name"
                                                // -> 255}.
                                                colSizeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                            } 
                                        }
                                    }
                                }
                            } else {
                                logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + "] :: LENGTH MISMATCH....." + tdordb);
                            }
                        }
                        // Adds the destination-side spelling, lowercased on the Postgres database
                        // pass. The excess check can then compare destination names directly with
                        // exact case.
                        matchedNames.add(colNameDest);
                    } else {
                        /**
                         * Potential missing columns
                         */
                        if (columnMissingTask != null && columnMissingTask.isScan()) {
                            // Missing columns are reported with their data-dictionary spelling,
                            // not with the lookup form.
                            colMissing.add(colName);
                        } else {
                            logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] Column [" + colName + " :: COLUMN MISSING....." + tdordb);
                        }
                    }
                }

                /**
                 * Potential excess columns
                 */
                if (excessColumnTask != null && excessColumnTask.isScan()) {
                    // Any destination column that no data-dictionary column matched is excess. For
                    // example, on the Postgres database pass a DB column "legacyflag" with no DD
                    // counterpart is reported.
                    for (Iterator<String> itr = destTableDefinition.getColumnNames().iterator(); itr.hasNext();) {
                        String colName = itr.next();
                        if (!matchedNames.contains(colName)) {
                            colInExcess.add(colName);
                        }
                    }
                } else {
                    logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName() + "] :: EXCESS COLUMN....." + tdordb);
                }

                // Each result key is written only when its collection is non-empty. A missing key
                // therefore means either no difference was found or the sub-task was off.
                if (!colDataTypeMismatch.isEmpty()) {
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD : DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_DB), colDataTypeMismatch);
                }

                if (!colSizeMismatch.isEmpty()) {
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD : DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB), colSizeMismatch);
                }

                if (!colInExcess.isEmpty()) {
                    logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: EXCESS COLUMN found for the table : " + destTableDefinition.getTableName() + " :: colInExcess ::" + colInExcess);
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.EXCESS_COLUMN_IN_TD : DBAnalyzerConstants.EXCESS_COLUMN_IN_DB), colInExcess);
                }

                if (!colMissing.isEmpty()) {
                    logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " ColumnAnalysis :: COLUMN MISSING found for the table : " + destTableDefinition.getTableName() + " :: colMissing ::" + colMissing);
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.COLUMN_MISSING_IN_TD : DBAnalyzerConstants.COLUMN_MISSING_IN_DB), colMissing);
                }

                // Emptied so that the FK section can reuse the same list for its own matched
                // names.
                matchedNames.clear();

            } else {
                logger.log(Level.FINE, ".....Skipping ColumnAnalysis tasks since \"scan\" is \"false\".....");
            }

            /**
             * FK Analysis
             */
            DBAnalyzerTask fkAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.FK_ANALYSIS);
            // The FK checks follow the same pattern as the column checks: mismatched, missing and
            // excess, each behind its own sub-task.
            if (fkAnalyzeTask != null && fkAnalyzeTask.isScan()) {
                Map<String, Object> fkModifiedDiffMap = new HashMap<>();
                List<String> fkExcessList = new ArrayList<>();
                List<String> fkMissingList = new ArrayList<>();

                DBAnalyzerSubTask fkMissingTask = fkAnalyzeTask.getSubTasks(isTableDetails ? "fkMissingInTD" : "fkMissingInDB");
                DBAnalyzerSubTask fkMismatchTask = fkAnalyzeTask.getSubTasks(isTableDetails ? "fkMismatchInTD" : "fkMismatchInDB");
                DBAnalyzerSubTask excessFkTask = fkAnalyzeTask.getSubTasks(isTableDetails ? "excessFkInTD" : "excessFkInDB");

                // A null FK list on the data-dictionary side is treated as having no FKs.
                if(srcTableDefinition.getForeignKeyList() != null) {
                    for (Iterator<ForeignKeyDefinition> itr = srcTableDefinition.getForeignKeyList().iterator(); itr.hasNext();) {
                        ForeignKeyDefinition fkDefSrc = itr.next();
                        String fkName = fkDefSrc.getName();
                        // On the Postgres database pass, FK names are looked up in lowercase.
                        // Unlike column names, no reserved-word exception applies here.
                        if (!isTableDetails && isPostgresDB) {
                            fkName = fkName.toLowerCase();
                        }
                        if (destTableDefinition.getForeignKeyDefinitionByName(fkName) != null) {
                            // compareForeignKey writes an entry only when the definitions differ.
                            // Its boolean return value is not needed, because fkModifiedDiffMap is
                            // checked afterwards.
                            if (fkMismatchTask != null && fkMismatchTask.isScan() && !fkDefSrc.equals(destTableDefinition.getForeignKeyDefinitionByName(fkName))) {
                                compareForeignKey(fkDefSrc, destTableDefinition.getForeignKeyDefinitionByName(fkName), fkModifiedDiffMap);
                            } else {
                                logger.log(Level.FINE, ".....Skipping FKAnalysis For " + srcTableDefinition.getTableName() + " :: FK MISMATCH....." + tdordb);
                            }
                            // The name is marked as matched even when the mismatch sub-task is
                            // off, so a matched FK is never also reported as excess.
                            matchedNames.add(fkName);
                        } else {
                            if (fkMissingTask != null && fkMissingTask.isScan()) {
                                fkMissingList.add(fkName);
                            } else {
                                logger.log(Level.FINE, ".....Skipping FKAnalysis For " + srcTableDefinition.getTableName() + " :: FK MISSING....." + tdordb);
                            }
                        }
                    }
                }

                // Excess FKs are checked only when the destination has an FK list. The else branch
                // logs which of the two conditions stopped the check.
                if (excessFkTask != null && excessFkTask.isScan() && destTableDefinition.getForeignKeyList() != null) {
                    for (Iterator<ForeignKeyDefinition> itr = destTableDefinition.getForeignKeyList().iterator(); itr.hasNext();) {
                        String foreignKey = itr.next().getName();
                        if (!matchedNames.contains(foreignKey)) {
                            fkExcessList.add(foreignKey);
                        }
                    }
                } else {
                    if(destTableDefinition.getForeignKeyList() == null){
                      logger.log(Level.FINE, ".....Skipping FKAnalysis :: EXCESS FK....." + tdordb + " since the FK list is null for table [" + srcTableDefinition.getTableName() + "]");
                    } else {
                      logger.log(Level.FINE, ".....Skipping FKAnalysis For " + srcTableDefinition.getTableName() + " :: EXCESS FK....." + tdordb);
                    }
                }

                // The value is a map from FK name to that FK's differing attributes, as built by
                // compareForeignKey.
                if (!fkModifiedDiffMap.isEmpty()) {
                    logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " FKAnalysis :: FK MISMATCH found for the table : [" + srcTableDefinition.getTableName() + "] :: fkModifiedDiffMap :: " + fkModifiedDiffMap);
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB), fkModifiedDiffMap);
                }

                if (!fkExcessList.isEmpty()) {
                    logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " FKAnalysis :: EXCESS FK found for the table : [" + srcTableDefinition.getTableName() + "] :: fkExcessList :: " + fkExcessList);
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD : DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB), fkExcessList);
                }

                if (!fkMissingList.isEmpty()) {
                    logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " FKAnalysis :: FK MISSING found for the table : [" + srcTableDefinition.getTableName() + "] :: fkMissingList :: " + fkMissingList);
                    diffMap.put((isTableDetails ? DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD : DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB), fkMissingList);
                }

                matchedNames.clear();

            } else {
                logger.log(Level.FINE, ".....Skipping FKAnalysis tasks since \"scan\" is \"false\".....");
            }

            /**
             * UK Analysis
             */
            if (isTableDetails) {
                DBAnalyzerTask ukAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.UK_ANALYSIS);

                // Each sub-task lookup tolerates a missing UK task. A null sub-task is treated as
                // off.
                DBAnalyzerSubTask ukMissingTask = ukAnalyzeTask == null ? null : ukAnalyzeTask.getSubTasks("ukMissing");
                DBAnalyzerSubTask excessUkInTdTask = ukAnalyzeTask == null ? null : ukAnalyzeTask.getSubTasks("excessUkInTD");
                DBAnalyzerSubTask excessUkInDbTask = ukAnalyzeTask == null ? null : ukAnalyzeTask.getSubTasks("excessUkInDB");

                // namedUniqueKeysVsCols holds the data-dictionary's named UKs (name to columns).
                // The two maps after it hold the same information for TableDetails and for the
                // database.
                Map<String, List<String>> namedUniqueKeysVsCols = new HashMap<>();
                Map<String, List<String>> allTDUniqueKeysVsCols = new HashMap<>();
                Map<String, List<String>> allDBUniqueKeysVsCols = new HashMap<>();

                List<Properties> ukMissingDiffProps = new ArrayList<>();

                // The database definition is fetched here because this pass's destination is
                // TableDetails. Without a database definition, the whole UK analysis is skipped.
                TableDefinition dbTD = tableDefinitionFromDB.get(srcTableDefinition.getTableName());

                if (ukAnalyzeTask != null && ukAnalyzeTask.isScan() && dbTD != null) {

                    // Schema tables are skipped entirely here, even if they appear in a modified
                    // list.
                    if (!dbUtil.isOpmDbSchemaTable(srcTableDefinition.getTableName())) {

                        List<String> pkNonUniqueCols = new ArrayList<>();
                        List<String> ddUkColumns = new ArrayList<>();
                        List<String> tdUkColumns = new ArrayList<>();
                        List<String> dbUkColumns = new ArrayList<>();

                        // Gathers the columns of every data-dictionary UK into one flat list. A
                        // column shared by two UKs appears twice.
                        List<UniqueKeyDefinition> ddUniqueKeys = srcTableDefinition.getUniqueKeys();
                        if (ddUniqueKeys != null) {
                            for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
                                List<String> columns = uniqueKeyDefinition.getColumns();
                                logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] DD UK Name :: " + uniqueKeyDefinition.getName() + " :: UK columns :: " + columns);
                                ddUkColumns.addAll(columns);
                            }
                        }

                        // A UK column that is not unique at column level marks every
                        // data-dictionary UK containing it as a named UK. For example, UK_A on (A,
                        // B), where A is not column-unique, gives {UK_A -> [A, B]}. A UK on C
                        // alone, where C.isUnique(), is not named.
                        for (String ddUkColumn : ddUkColumns) {

                            ColumnDefinition colDefn = srcTableDefinition.getColumnDefinitionByName(ddUkColumn);

                            if(!colDefn.isUnique()) { // not column level unique, hence part of a named UK.
                                List<UniqueKeyDefinition> uniqueKeys = srcTableDefinition.getUniqueKeys();
                                for (UniqueKeyDefinition uniqueKeyDefinition : uniqueKeys) {
                                    if (uniqueKeyDefinition.getColumns().contains(ddUkColumn)) {
                                        namedUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), uniqueKeyDefinition.getColumns());
                                    }
                                }
                            }
                        }

                        if (!namedUniqueKeysVsCols.isEmpty()) {
                            logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] namedUniqueKeysVsCols :: " + namedUniqueKeysVsCols);
                            // Shares this table's named UKs with dbUtil, so that code elsewhere
                            // can read them.
                            dbUtil.addToTableVsNamedUniqueKeys(srcTableDefinition.getTableName(), namedUniqueKeysVsCols);
                        }

                        // prepare pk cols ( column level unique )
                        for (String pkCol : srcTableDefinition.getPrimaryKey() == null ? new ArrayList<String>() : srcTableDefinition.getPrimaryKey().getColumnList()) {

                            ColumnDefinition pkColDefn = srcTableDefinition.getColumnDefinitionByName(pkCol);
                            logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] pkCol :: " + pkCol + " :: is Unique ::" + pkColDefn.isUnique());
                            /**
                             * PK with a single column and not named UK
                             * PK with multiple columns which is non-unique , not named UK
                             * remove pk col from DD UK columns
                             */
                            if ( srcTableDefinition.getPrimaryKey().getColumnList().size() == 1 && !isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
                                pkNonUniqueCols.add(pkCol);
                            } else if (srcTableDefinition.getPrimaryKey().getColumnList().size() > 1 && pkColDefn != null && !pkColDefn.isUnique() && !isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
                                pkNonUniqueCols.add(pkCol);
                            }
                        }

                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] pkCol(s) to be removed from UK list :: " + pkNonUniqueCols);

                        // TableDetails UK columns are gathered the same way as the data-dictionary
                        // UK columns, duplicates included.
                        List<UniqueKeyDefinition> tdUniqueKeys = destTableDefinition.getUniqueKeys();
                        if (tdUniqueKeys != null) {
                            for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
                                List<String> columns = uniqueKeyDefinition.getColumns();
                                logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] TD UK Name :: " + uniqueKeyDefinition.getName() + " :: UK columns :: " + columns);
                                tdUkColumns.addAll(columns);
                            }
                        }

                        /**
                         * TD Named UK details
                         */
                        getAllNamedUKDetails(srcTableDefinition, destTableDefinition, pkNonUniqueCols, allTDUniqueKeysVsCols);

                        // removeAll drops every occurrence with exact case. This happens after the
                        // TableDetails named-UK map was built, which received the same exclusion
                        // list.
                        ddUkColumns.removeAll(pkNonUniqueCols);
                        tdUkColumns.removeAll(pkNonUniqueCols);

                        // Database UK columns are read from dbTD, not from this pass's
                        // destination.
                        List<UniqueKeyDefinition> dbUniqueKeys = dbTD.getUniqueKeys();
                        if (dbUniqueKeys != null) {
                            for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
                                List<String> columns = uniqueKeyDefinition.getColumns();
                                logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] DB UK Name :: " + uniqueKeyDefinition.getName() + " :: UK columns :: " + columns);
                                dbUkColumns.addAll(columns);
                            }
                            // On Postgres the PK column is removed in lowercase. List.remove drops
                            // only the first occurrence, so a column listed by two database UKs
                            // remains once.
                            for (String pkUniqueCol : pkNonUniqueCols) {
                                dbUkColumns.remove(isPostgresDB ? pkUniqueCol.toLowerCase() : pkUniqueCol);
                            }
                        }

                        /**
                         * DB Named UK details
                         */
                        getAllNamedUKDetails(srcTableDefinition, dbTD, pkNonUniqueCols, allDBUniqueKeysVsCols);

                        // The three lists logged here, after PK exclusion, are what the
                        // excess-column checks below compare.
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] DD UK columns :: " + ddUkColumns);
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] TD UK columns :: " + tdUkColumns);
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] DB UK columns :: " + dbUkColumns);

                        /**
                        * Iterate DD UK list and find out UK missing columns in TD and DB
                        */
                        Map<String, String> nonNamedDdUkMap = new HashMap<>();
                        // Collects the data-dictionary's single-column UKs on a column-unique
                        // column that was not excluded as a PK column, as UK name to column. For
                        // example, {UK_C -> C}.
                        if (ddUniqueKeys != null) {
                            for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
                                List<String> columns = uniqueKeyDefinition.getColumns();
                                if (columns.size() == 1 &&  !pkNonUniqueCols.contains(columns.get(0))) {
                                    ColumnDefinition ukColDefn = srcTableDefinition.getColumnDefinitionByName(columns.get(0));
                                    if (ukColDefn != null && ukColDefn.isUnique()) {
                                        nonNamedDdUkMap.put(uniqueKeyDefinition.getName(), columns.get(0));
                                    }
                                }
                            }
                        }

                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] nonNamedDdUkMap  :: " + nonNamedDdUkMap);

                        // For each such UK, TableDetails and then the database are searched for a
                        // single-column UK on the same column, ignoring case. Multi-column UKs are
                        // passed over.
                        if (!nonNamedDdUkMap.isEmpty()) {
                            Set<Map.Entry<String, String>> entrySet = nonNamedDdUkMap.entrySet();
                            for (Map.Entry<String, String> entry : entrySet) {
                                String ukName = entry.getKey();
                                String ddUkColumn = entry.getValue();

                                boolean ukColExistInTD = false;
                                boolean ukColExistInDB = false;

                                Properties ukDetailsProps = new Properties();
                                ukDetailsProps.setProperty("col-name", ddUkColumn);
                                ukDetailsProps.setProperty("uk-name", ukName);
                                if (tdUniqueKeys != null) {
                                    for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {

                                        List<String> tdNonNamedUkColumns = uniqueKeyDefinition.getColumns();

                                        // if the column count is not 1, then we didn't consider it as unique key , since it might be named unique key.
                                        if (tdNonNamedUkColumns.size() != 1) {
                                            continue;
                                        }

                                        logger.log(Level.INFO, "Compare UK : TD UK name :: " + uniqueKeyDefinition.getName() + " :: tdNonNamedUkColumns :: " + tdNonNamedUkColumns + " :: ddUkColumn :: " + ddUkColumn);

                                        if (tdNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
                                            ukColExistInTD = true;
                                            // Reassigning ukName only affects the later log lines.
                                            // The "uk-name" property keeps the data-dictionary
                                            // name, because it was set before the search.
                                            ukName = uniqueKeyDefinition.getName();
                                            ukDetailsProps.put("exists-in-td", true);
                                            ukDetailsProps.setProperty("uk-name-td", ukName);
                                            break;
                                        }
                                    }
                                    if (!ukColExistInTD) {
                                        ukDetailsProps.put("exists-in-td", false);
                                    }
                                } else {
                                    ukDetailsProps.put("exists-in-td", false);
                                }

                                if (dbUniqueKeys != null) {
                                    for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {

                                        List<String> dbNonNamedUkColumns = uniqueKeyDefinition.getColumns();
                                        if (dbNonNamedUkColumns.size() != 1) {
                                            continue;
                                        }

                                        logger.log(Level.INFO, "Compare UK : DB UK name :: " + uniqueKeyDefinition.getName() + " :: dbNonNamedUkColumns :: " + dbNonNamedUkColumns + " :: ddUkColumn :: " + ddUkColumn);
                                        if (dbNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
                                            ukColExistInDB = true;
                                            ukName = uniqueKeyDefinition.getName();
                                            ukDetailsProps.put("exists-in-db", true);
                                            ukDetailsProps.setProperty("uk-name-db", ukName);
                                            break;
                                        }
                                    }
                                    if (!ukColExistInDB) {
                                        ukDetailsProps.put("exists-in-db", false);
                                    }
                                } else {
                                    ukDetailsProps.put("exists-in-db", false);
                                }

                                logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] ukDetailsProps :: " + ukDetailsProps);

                                // These flags were stored with put as Boolean objects, not as
                                // strings, so they are read back with a cast. getProperty would
                                // return null for them.
                                boolean existsInTD = (Boolean) ukDetailsProps.get("exists-in-td");
                                boolean existsInDB = (Boolean) ukDetailsProps.get("exists-in-db");

                                if (ukMissingTask != null && ukMissingTask.isScan()) {
                                    logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] UK column :: " + ddUkColumn + " :: ukColExistInTD :: " + ukColExistInTD + " :: ukColExistInDB :: " + ukColExistInDB);
                                    // Reported as missing unless the UK exists in both places. For
                                    // example, found in TableDetails but not in the database adds
                                    // the Properties entry with exists-in-db false.
                                    if (!( existsInTD && existsInDB )) {
                                        ukMissingDiffProps.add(ukDetailsProps);
                                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] ukMissingDiffProps :: " + ukMissingDiffProps);
                                    }
                                }
                            }
                        }

                        if (!ukMissingDiffProps.isEmpty()) {
                            logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: <unique> tag UK MISSING found for the table : [" + srcTableDefinition.getTableName() + "] :: ukMissingDiffProps :: " + ukMissingDiffProps);
                            // The value is a list with one Properties object per UK that is absent
                            // from TableDetails, from the database, or from both.
                            diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_MISSING, ukMissingDiffProps);
                        }

                        List<String> excessUkColInTD = new ArrayList<>();
                        List<String> excessUkColInDB = new ArrayList<>();

                        // A TableDetails UK column is excess when dbUtil.existsInList does not
                        // find it among the data-dictionary UK columns. Repeats are collapsed, so
                        // each column is listed once.
                        if (!tdUkColumns.isEmpty()) {
                            for (String tdUkColumn : tdUkColumns) {
                                boolean ukColExistInDD = dbUtil.existsInList(ddUkColumns, tdUkColumn);
                                if (!ukColExistInDD) {
                                    if (!excessUkColInTD.contains(tdUkColumn))
                                        excessUkColInTD.add(tdUkColumn);
                                }
                            }
                        }

                        // Same test for the database UK columns, read from dbTD. A column is
                        // listed once even if several database UKs contain it.
                        if (!dbUkColumns.isEmpty()) {
                            for (String dbUkColumn : dbUkColumns) {
                                boolean ukColExistInDD = dbUtil.existsInList(ddUkColumns, dbUkColumn);
                                if (!ukColExistInDD) {
                                    if (!excessUkColInDB.contains(dbUkColumn))
                                        excessUkColInDB.add(dbUkColumn);
                                }
                            }
                        }

                        List<String> excessNamedUkInTD = new ArrayList<>();
                        List<String> excessNamedUkInDB = new ArrayList<>();

                        // Both names refer to the same key set of namedUniqueKeysVsCols.
                        Set<String> allDdNamedUkNames = namedUniqueKeysVsCols.keySet();
                        Set<String> allTdNamedUkNames = allTDUniqueKeysVsCols.keySet();

                        Set<String> allDDNamedUkNames = namedUniqueKeysVsCols.keySet();

                        // A TableDetails named UK is excess when its name is not a data-dictionary
                        // named UK. Key-set membership is case-sensitive.
                        for (String tdNamedUkName : allTdNamedUkNames) {
                            if (!allDDNamedUkNames.contains(tdNamedUkName)) {
                                excessNamedUkInTD.add(tdNamedUkName);
                            }
                        }

                        /**
                         * Add DD and DB named UK comparision code.
                         * allDBUniqueKeysVsCols - contain all the names and columns of DB
                         * namedUniqueKeysVsCols - contain all the names and columns of DD
                         */

                        Set<String> allDBNamedUkNames = allDBUniqueKeysVsCols.keySet();
                        List<String> allDdNamedUkNameList = new ArrayList<>();

                        for (String ddNamedUkName : allDdNamedUkNames) {
                            allDdNamedUkNameList.add(ddNamedUkName);
                        }

                        // On Postgres the comparison goes through dbUtil.existsInList on a list
                        // copy of the data-dictionary names. Other databases use plain key-set
                        // membership.
                        for (String dBNamedUkName : allDBNamedUkNames) {
                            if (isPostgresDB) {
                                if(!dbUtil.existsInList(allDdNamedUkNameList, dBNamedUkName)){
                                    excessNamedUkInDB.add(dBNamedUkName);
                                }
                            } else{
                                if (!allDDNamedUkNames.contains(dBNamedUkName)) {
                                    excessNamedUkInDB.add(dBNamedUkName);
                                }
                            }
                        }

                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] DD namedUniqueKeysVsCols :: " + namedUniqueKeysVsCols);
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] TD allTDUniqueKeysVsCols :: " + allTDUniqueKeysVsCols);
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] DB allDBUniqueKeysVsCols :: " + allDBUniqueKeysVsCols);
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] excessNamedUkInTD :: " + excessNamedUkInTD );
                        logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] excessNamedUkInDB :: " + excessNamedUkInDB );

                        /**
                         * Iterate namedUniqueKeysVsCols and find out the missing and mismatched columns in both TD and DB
                         */
                        if (!namedUniqueKeysVsCols.isEmpty()) {
                            Set<Map.Entry<String, List<String>>> entrySet = namedUniqueKeysVsCols.entrySet();
                            for (Map.Entry<String, List<String>> entry : entrySet) {
                                String ukName = entry.getKey();
                                List<String> ukDDColumns = entry.getValue();

                                logger.log(Level.INFO, "Named UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] [DD] ukName :: " + ukName + " :: ddUKColumns :: " + ukDDColumns);

                                UniqueKeyDefinition tdUKDef = destTableDefinition.getUniqueKeyDefinitionByName(ukName);
                                if (tdUKDef != null) {

                                    List<String> tdUKCols = tdUKDef.getColumns();

                                    logger.log(Level.INFO, "Named UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] [TD] ukName :: " + ukName + " :: tdUKCols :: " + tdUKCols);

                                    if (ukDDColumns.size() != tdUKCols.size()) {
                                        logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in TD for the table : [" + srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
                                        // Each put replaces the earlier value, so the key ends up
                                        // holding the name of the last UK found to differ.
                                        diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_TD, ukName);
                                    } else {
                                        for (String ukDDColumn : ukDDColumns) {

                                            boolean existsInList = dbUtil.existsInList(tdUKCols, ukDDColumn);

                                            if (!existsInList) {
                                                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in TD for the table : [" + srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
                                                diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_TD, ukName);
                                            }
                                        }
                                    }

                                } else {
                                    logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column missing found in TD for the table : [" + srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
                                    diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_TD, ukName);
                                }

                                // On Postgres the database UK is looked up by its lowercased name,
                                // matching the lowercase names used on that side.
                                UniqueKeyDefinition dbUKDef = dbTD.getUniqueKeyDefinitionByName(isPostgresDB ? ukName.toLowerCase() : ukName);
                                if (dbUKDef != null) {
                                    List<String> dbUKCols = dbUKDef.getColumns();

                                    logger.log(Level.INFO, "Named UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] [DB] ukName :: " + ukName + " :: dbUKCols :: " + dbUKCols);

                                    if (ukDDColumns.size() != dbUKCols.size()) {
                                        logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in DB for the table : [" + srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
                                        // Same replacement rule as for TableDetails: the DB
                                        // mismatch key keeps the last differing UK name.
                                        diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_DB, ukName);
                                    } else {
                                        for (String ukDDColumn : ukDDColumns) {
                                            boolean existsInList = dbUtil.existsInList(dbUKCols, ukDDColumn);

                                            if (!existsInList) {
                                                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in DB for the table : [" + srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
                                                diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_DB, ukName);
                                            }
                                        }
                                    }
                                } else {
                                    logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column missing found in DB for the table : [" + srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
                                    diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_DB, ukName);
                                }
                            }
                        }

                        // Both results share one key. When both the column list and the named list
                        // are non-empty, the Properties value, written second, is what remains.
                        if (excessUkInDbTask != null && excessUkInDbTask.isScan()) {
                            logger.log(Level.INFO, " UKAnalysis :: excessUkColInDB : " + excessUkColInDB);
                            if (!excessUkColInDB.isEmpty()) {
                                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess UK Column found in DB for the table : [" + srcTableDefinition.getTableName() + "] :: excessUkColInDB :: " + excessUkColInDB);
                                diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB, excessUkColInDB);
                            }

                            if (!excessNamedUkInDB.isEmpty()) {
                                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in DB for the table : [" + srcTableDefinition.getTableName() + "] :: excessNamedUkInDB :: " + excessNamedUkInDB);
                                Properties excessNamedUKPropsDB = new Properties();
                                // The isNamed flag lets readers tell this Properties value apart
                                // from the plain column list stored under the same key.
                                excessNamedUKPropsDB.setProperty("isNamed", "true");
                                excessNamedUKPropsDB.put("excessUK", excessNamedUkInDB);
                                diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB, excessNamedUKPropsDB);
                            }
                        }

                        // The TableDetails excess results follow the same rule: a named-UK
                        // Properties value written second replaces the column list.
                        if (excessUkInTdTask != null && excessUkInTdTask.isScan()) {

                            if (!excessUkColInTD.isEmpty()) {
                                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess UK Column found in TD for the table : [" + srcTableDefinition.getTableName() + "] :: excessUkColInTD :: " + excessUkColInTD);
                                diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD, excessUkColInTD);
                            }

                            if (!excessNamedUkInTD.isEmpty()) {
                                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in TD for the table : [" + srcTableDefinition.getTableName() + "] :: excessNamedUkInTD :: " + excessNamedUkInTD);
                                Properties excessNamedUKPropsTD = new Properties();
                                excessNamedUKPropsTD.setProperty("isNamed", "true");
                                excessNamedUKPropsTD.put("excessUK", excessNamedUkInTD);
                                diffMap.put(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD, excessNamedUKPropsTD);
                            }
                        }
                    } else {
                        logger.log(Level.FINE, ".....Skipping UKAnalysis for the table [" + srcTableDefinition.getTableName() + "] since it is in DatabaseSchema.conf.....");
                    }

                } else {
                    if(dbTD == null){
                         logger.log(Level.FINE, ".....Skipping UKAnalysis for the table [" + srcTableDefinition.getTableName() + "], Please check if the table exists in Database.....");
                    } else {
                        logger.log(Level.FINE, ".....Skipping UKAnalysis tasks since \"scan\" is \"false\".....");
                    }
                }
            }

            // The list is no longer needed. The PK and index checks below do not use matched
            // names.
            matchedNames = null;

            /**
             * PK Analysis (skipped for dynamic tables)
             */
            DBAnalyzerTask pkAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.PK_ANALYSIS);
            // PK checks are skipped for dynamic tables. Their "skipped" markers are written in the
            // else branch on the database pass and by startAnalysis on the first pass.
            if (pkAnalyzeTask != null && pkAnalyzeTask.isScan()) {
                if (!dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
                    Map<String, Object> pkModifieddiffMap = new HashMap<>();
                    List<String> pkExcessList = new ArrayList<>();
                    List<String> pkMissingList = new ArrayList<>();

                    DBAnalyzerSubTask pkMissingTask = pkAnalyzeTask.getSubTasks(isTableDetails ? "pkMissingInTD" : "pkMissingInDB");
                    DBAnalyzerSubTask pkMismatchTask = pkAnalyzeTask.getSubTasks(isTableDetails ? "pkColumnMismatchInTD" : "pkColumnMismatchInDB");
                    DBAnalyzerSubTask excessPkTask = pkAnalyzeTask.getSubTasks(isTableDetails ? "excessPkInTD" : "excessPkInDB");

                    // Three cases: both sides have a PK, which is compared; only the
                    // data-dictionary has one, which is reported missing with its name; or only
                    // the destination has one, which is reported excess with its name.
                    if (srcTableDefinition.getPrimaryKey() != null) {

                        if (destTableDefinition.getPrimaryKey() != null) {
                            // comparePrimaryKeyDef fills pkModifieddiffMap only when something
                            // differs. Its return value is not needed here.
                            if (pkMismatchTask != null && pkMismatchTask.isScan() && !srcTableDefinition.getPrimaryKey().equals(destTableDefinition.getPrimaryKey())) {
                                comparePrimaryKeyDef(srcTableDefinition.getPrimaryKey(), destTableDefinition.getPrimaryKey(), pkModifieddiffMap);
                            } else {
                                logger.log(Level.FINE, ".....Skipping PKAnalysis For " + srcTableDefinition.getTableName() + " :: PK MISMATCH....." + tdordb);
                            }
                        } else {
                            if (pkMissingTask != null && pkMissingTask.isScan()) {
                                pkMissingList.add(srcTableDefinition.getPrimaryKey().getName());
                            } else {
                                logger.log(Level.FINE, ".....Skipping PKAnalysis For " + srcTableDefinition.getTableName() + " :: PK MISSING....." + tdordb);
                            }
                        }
                    } else {
                        if (excessPkTask != null && excessPkTask.isScan() && destTableDefinition.getPrimaryKey() != null) {
                            pkExcessList.add(destTableDefinition.getPrimaryKey().getName());
                        } else {
                            if(destTableDefinition.getPrimaryKey() == null){
                                logger.log(Level.FINE, ".....Skipping PKAnalysis :: EXCESS PK....." + tdordb + " since the PK list is null for table [" + srcTableDefinition.getTableName() + "]");
                            } else {
                                logger.log(Level.FINE, ".....Skipping PKAnalysis For " + srcTableDefinition.getTableName() + " :: EXCESS PK....." + tdordb);
                            }
                        }
                    }

                    if (!pkModifieddiffMap.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " PKAnalysis :: PK MISMATCH found for the table : [" + srcTableDefinition.getTableName() + "] :: pkModifieddiffMap :: " + pkModifieddiffMap);
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB), pkModifieddiffMap);
                    }

                    if (!pkExcessList.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " PKAnalysis :: EXCESS PK found for the table : [" + srcTableDefinition.getTableName() + "] :: pkExcessList :: " + pkExcessList);
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB), pkExcessList);
                    }

                    if (!pkMissingList.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " PKAnalysis :: PK MISSING found for the table : [" + srcTableDefinition.getTableName() + "] :: pkMissingList :: " + pkMissingList);
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB), pkMissingList);
                    }

                } else {
                    // Writes markers only on the database pass, so every ternary here picks the DB
                    // key. The TableDetails markers come from startAnalysis.
                    if (!isTableDetails) {
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB), "skipped");
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB), "skipped");
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB), "skipped");
                    }
                }

            } else {
                logger.log(Level.FINE, ".....Skipping PKAnalysis tasks since \"scan\" is \"false\".....");
            }

            /**
             * Index Analysis
             */
            DBAnalyzerTask idxAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.INDEX_ANALYSIS);
            // The index checks only look for data-dictionary indexes absent from the destination.
            // Excess or changed indexes are not examined.
            if (idxAnalyzeTask != null && idxAnalyzeTask.isScan()) {
                if (!dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
                    List<String> indexMissingList = new ArrayList<>();
                    DBAnalyzerSubTask indexMissingTask = idxAnalyzeTask.getSubTasks(isTableDetails ? "idxMissingInTD" : "idxMissingInDB");
                    if (srcTableDefinition.getIndexes() != null) {
                        for (Iterator<IndexDefinition> itr = srcTableDefinition.getIndexes().iterator(); itr.hasNext();) {
                            IndexDefinition indexDefSrc = itr.next();
                            // The name is looked up in lowercase on the Postgres database pass but
                            // reported with its data-dictionary spelling. For example, "IDX_Name"
                            // is looked up as "idx_name".
                            String indexDefSrcStr = new String(indexDefSrc.getName());
                            logger.log(Level.INFO, "IDXAnalysis :: " + tdordb + " table : [" + srcTableDefinition.getTableName() + "] index name :: " + indexDefSrcStr);
                            if (!isTableDetails && isPostgresDB) {
                                indexDefSrcStr = indexDefSrcStr.toLowerCase();
                            }
                            if (destTableDefinition.getIndexDefinitionByName(indexDefSrcStr) == null) {
                                if (indexMissingTask != null && indexMissingTask.isScan()) {
                                    indexMissingList.add(indexDefSrc.getName());
                                } else {
                                    logger.log(Level.INFO, ".....Skipping IDXAnalysis :: INDEX MISSING task since "
                                        + "\"scan\" is \"false\".....");
                                }
                            }
                        }
                    } else {
                        logger.log(Level.FINE, ".....Skipping IDXAnalysis :: INDEX MISSING....." + tdordb + " since srcTableDefn.getIndexes() is null for table : [" + srcTableDefinition.getTableName() + "]");
                    }

                    if (!indexMissingList.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR] " + tdordb + " IDXAnalysis :: INDEX MISSING found for the table : [" + srcTableDefinition.getTableName() + "] :: indexMissingList :: " + indexMissingList);
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.INDEX_MISSING_IN_TD : DBAnalyzerConstants.INDEX_MISSING_IN_DB), indexMissingList);
                    }
                } else {
                    // As with the PK check, only the database pass writes the "skipped" index
                    // marker here.
                    if (!isTableDetails) {
                        diffMap.put((isTableDetails ? DBAnalyzerConstants.INDEX_MISSING_IN_TD : DBAnalyzerConstants.INDEX_MISSING_IN_DB), "skipped");
                    }
                }
            } else {
                logger.log(Level.FINE, ".....Skipping IDXAnalysis tasks since \"scan\" is \"false\".....");
            }

            /**
             * Duplicate Row Analysis
             */
            DBAnalyzerTask duplicateRowAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.DUPLICATE_ROW_ANALYSIS);

            // Runs only on the first pass. It queries the connection using the data-dictionary's
            // PK and UK columns, so it runs once per table, not once per pass.
            if (isTableDetails && duplicateRowAnalyzeTask != null && duplicateRowAnalyzeTask.isScan()) {
                DBAnalyzerSubTask findDuplicateRowsTask = duplicateRowAnalyzeTask.getSubTasks("findDuplicateRows");
                if (findDuplicateRowsTask != null && findDuplicateRowsTask.isScan()) {
                    checkforDuplicateRows(srcTableDefinition, srcTableDefinition.getTableName(), diffMap);
                } else {
                    logger.log(Level.FINE, ".....Skipping DuplicateRowAnalysis For " + srcTableDefinition.getTableName() + " :: DUPLICATE ROWS.....");
                }
            } else {
                if(duplicateRowAnalyzeTask != null && !duplicateRowAnalyzeTask.isScan()) {
                    logger.log(Level.FINE, ".....Skipping DuplicateRowAnalysis tasks since \"scan\" is \"false\".....");
                }
            }

            /**
             * Orphaned Rows Analysis
             */
            DBAnalyzerTask orphanRowAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.ORPHANED_ROW_ANALYSIS);

            // Runs only on the first pass. The joins use the data-dictionary's FK definitions
            // against the live tables.
            if (isTableDetails && orphanRowAnalyzeTask != null && orphanRowAnalyzeTask.isScan()) {
                DBAnalyzerSubTask findOrphanedRowsTask = orphanRowAnalyzeTask.getSubTasks("findOrphanedRows");
                if (findOrphanedRowsTask != null && findOrphanedRowsTask.isScan()) {
                    checkForOrphanedRows(srcTableDefinition, srcTableDefinition.getTableName(), diffMap);
                } else {
                    logger.log(Level.FINE, ".....Skipping OrphanedRowsAnalysis For " + srcTableDefinition.getTableName() + " :: ORPHANED ROWS.....");
                }
            } else {
                if(orphanRowAnalyzeTask != null && !orphanRowAnalyzeTask.isScan() ) {
                    logger.log(Level.FINE, ".....Skipping OrphanedRowsAnalysis tasks since \"scan\" is \"false\".....");
                }
            }

            /**
             * Table Corruption Analysis
             */

            DBAnalyzerTask tableCorruptionTask = taskDetails.getTask(DBAnalyzerConstants.Task.TABLE_CORRUPTION);

            // Runs only on the first pass, using the TableDetails definition's table name as the
            // table to query.
            if (isTableDetails && tableCorruptionTask != null && tableCorruptionTask.isScan()) {
                DBAnalyzerSubTask findTableCorruptionTask = tableCorruptionTask.getSubTasks("findTableCorruption");
                if (findTableCorruptionTask != null && findTableCorruptionTask.isScan()) {
                    checkTableCorruption(destTableDefinition.getTableName(), diffMap);
                } else {
                    logger.log(Level.FINE, ".....Skipping TableCorruption For " + srcTableDefinition.getTableName() + " ::  TABLE CORRUPTION.....");
                }
            } else {
                if(tableCorruptionTask != null && !tableCorruptionTask.isScan() ) {
                    logger.log(Level.FINE, ".....Skipping TableCorruption tasks since \"scan\" is \"false\".....");
                }
            }

        } catch (Exception e) {
            // Any exception ends the checks for this table. Results already written stay in
            // diffMap, and startAnalysis still stores them.
            logger.log(Level.SEVERE, "Exception occured ", e);
        }
    }

    /**
     * To compare PK definitions from DD and TD/DB.
     */
    private boolean comparePrimaryKeyDef(PrimaryKeyDefinition pkDefSrc, PrimaryKeyDefinition pkDefDestination, Map<String, Object> diffMap) {
        // Builds a map that can hold "primary-key-name", "table-name" and "primary-key-columns".
        // It stores that map under the data-dictionary PK name only when at least one entry
        // differs, and returns whether it did.
        try {
            Map<String, Object> pkDiffMap = new HashMap<>();

            logger.info("Compare PK :: sourcePK name :: " + pkDefSrc.getName() + " :: destination PK name :: " + pkDefDestination.getName());
            // PK names are compared only for tables that are neither schema tables nor FWA schema
            // tables. The comparison ignores case, and a null destination name is recorded as
            // "Missing".
            if(!dbUtil.isOpmDbSchemaTable(pkDefSrc.getTableName()) && !dbUtil.isFWADbSchemaTable(!isPostgresDB, pkDefSrc.getTableName())) {
                if (!StringUtils.equalsIgnoreCase(pkDefSrc.getName(), pkDefDestination.getName())) {
                    if (pkDefDestination.getName() == null) {
                        logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name Missing found :: TableName : " + pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails);
                        pkDiffMap.put("primary-key-name", "Missing");
                    } else {
                        logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name MisMatch found :: TableName : " + pkDefDestination.getTableName()
                            + " :: isTableDetails :: " + isTableDetails + " :: srcPKName :: " + pkDefSrc.getName() + " :: destPKName :: " + pkDefDestination.getName());
                        pkDiffMap.put("primary-key-name", pkDefDestination.getName());
                    }
                }
            }

            logger.info("Compare PK :: sourcePK table name :: " + pkDefSrc.getTableName() + " :: destination PK table name :: " + pkDefDestination.getTableName());
            // StringUtils.equalsIgnoreCase treats two null names as equal, so only one-sided nulls
            // or different names count as a difference.
            if (!StringUtils.equalsIgnoreCase(pkDefSrc.getTableName(), pkDefDestination.getTableName())) {
                if(pkDefDestination.getTableName() == null) {
                    logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table Missing found :: TableName : " + pkDefDestination.getTableName()
                        + " :: isTableDetails :: " + isTableDetails);
                    pkDiffMap.put("table-name", "Missing");
                } else {
                    logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table MisMatch found :: PKName : " + pkDefSrc.getName()
                        + " :: isTableDetails :: " + isTableDetails + " :: srcPKTableName :: " + pkDefSrc.getTableName() + " :: destPKTableName :: " + pkDefDestination.getTableName());
                    pkDiffMap.put("table-name", pkDefDestination.getTableName());
                }
            }

            logger.info("Compare PK :: sourcePK columns :: " + pkDefSrc.getColumnList() + " :: destination PK columns :: " + pkDefDestination.getColumnList());
            // With equal counts, each data-dictionary column must appear in the destination list,
            // with the same lowercasing rule as the column check. For example, DD [ID] against DB
            // [id] matches on the Postgres database pass but not on the TableDetails pass. The
            // first column not found records the destination list.
            if(pkDefSrc.getColumnList().size() == pkDefDestination.getColumnList().size()) {
                for (Iterator<String> itr = pkDefSrc.getColumnList().iterator(); itr.hasNext();) {
                    String colName = itr.next();
                    if (!isTableDetails && isPostgresDB && !colName.equalsIgnoreCase("USER") && !colName.equalsIgnoreCase("ORDER") && !colName.equalsIgnoreCase("GROUP")) {
                        colName = colName.toLowerCase();
                    }
                    if (!pkDefDestination.getColumnList().contains(colName)) {
                        logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Column MisMatch found :: PKName : " + pkDefSrc.getName()
                            + " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList() + " :: destPKColumnList :: " + pkDefDestination.getColumnList());
                        pkDiffMap.put("primary-key-columns", pkDefDestination.getColumnList());
                        break;
                    }
                }
            } else {
                // When the column counts differ, the destination list is recorded without
                // comparing the names.
                logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Column(s) count MisMatch found :: PKName : " + pkDefSrc.getName()
                    + " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList() + " :: destPKColumnList :: " + pkDefDestination.getColumnList());
                pkDiffMap.put("primary-key-columns", pkDefDestination.getColumnList());
            }

            // Returns false without touching the map when nothing differed. Otherwise the
            // differences are stored under the data-dictionary PK name.
            if (pkDiffMap.isEmpty() && diffMap != null) {
                return false;
            } else {
                diffMap.put(pkDefSrc.getName(), pkDiffMap);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is logged and reported as "no difference recorded".
            logger.log(Level.SEVERE, "TDDiffFetcher.comparePrimaryKeyDef() ::: Error occurred :: ", e);
            return false;
        }
    }

    /**
     * To compare UK definitions from DD and TD/DB.
     */
    private boolean compareUniqueKey(String tableName, UniqueKeyDefinition ukDefSrc, UniqueKeyDefinition ukDefDestination, Map<String, Object> diffMap) {
        // Checks columns first and then the name, and can record "unique-key-columns" and
        // "unique-key-name". The result is stored under the data-dictionary UK name only when
        // something differs.
        try {
            Map<String, Object> ukDiffMap = new HashMap<>();
            logger.log(Level.INFO, "UK Analysis :: table : [" + tableName + "] UK name :: " + ukDefSrc.getName() + " source UK cols :: " + ukDefSrc.getColumns() + "  destination UK Cols size :: " + ukDefDestination.getColumns());

            // Same rules as the PK column check: equal counts are compared column by column, with
            // Postgres database-pass lowercasing, and different counts record the destination list
            // directly.
            if (ukDefSrc.getColumns().size() == ukDefDestination.getColumns().size()) {
                for (Iterator<String> itr = ukDefSrc.getColumns().iterator(); itr.hasNext();) {
                    String ukDDColName = itr.next();

                    if (!isTableDetails && isPostgresDB && !ukDDColName.equalsIgnoreCase("USER") && !ukDDColName.equalsIgnoreCase("ORDER") && !ukDDColName.equalsIgnoreCase("GROUP")) {
                        ukDDColName = ukDDColName.toLowerCase();
                    }

                    if (!ukDefDestination.getColumns().contains(ukDDColName)) {
                        logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column MisMatch found :: UKName : " + ukDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                            + " :: srcUKColumnList :: " + ukDefSrc.getColumns() + " :: destPKColumnList :: " + ukDefDestination.getColumns());
                        ukDiffMap.put("unique-key-columns", ukDefDestination.getColumns());
                        break;
                    }
                }
            } else {
                logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column(s) count mismatch found :: UKName : " + ukDefSrc.getName()
                    + " :: isTableDetails :: " + isTableDetails + " :: srcUKColumnList :: " + ukDefSrc.getColumns() + " :: destPKColumnList :: " + ukDefDestination.getColumns());
                ukDiffMap.put("unique-key-columns", ukDefDestination.getColumns());
            }

            // UK names are not compared for schema tables. A null destination name is recorded as
            // "Missing".
            if(!dbUtil.isOpmDbSchemaTable(tableName)) {
                if(!StringUtils.equalsIgnoreCase(ukDefSrc.getName(), ukDefDestination.getName())) {
                    if (ukDefDestination.getName() == null) {
                        logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Name Missing :: UKName : " + ukDefSrc.getName() + " :: isTableDetails :: " + isTableDetails);
                        ukDiffMap.put("unique-key-name", "Missing");
                    } else {
                        logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Name MisMatch found :: UKName : " + ukDefSrc.getName()
                                + " :: isTableDetails :: " + isTableDetails + " :: srcUKColumnName :: " + ukDefSrc.getName() + " :: destPKColumnName :: " + ukDefDestination.getName());
                        ukDiffMap.put("unique-key-name", ukDefDestination.getName());
                    }
                }
            }

            if (ukDiffMap.isEmpty() && diffMap != null) {
                return false;
            } else {
                diffMap.put(ukDefSrc.getName(), ukDiffMap);
                return true;
            }
        } catch (Exception e) {
           // A failure is logged at FINE and reported as false, leaving the given map unchanged.
           logger.log(Level.FINE, "Exception occured ", e);
           return false;
        }
    }

    /**
     * To compare FK definitions from DD and TD/DB.
     */
    private boolean compareForeignKey(ForeignKeyDefinition fkDefSrc, ForeignKeyDefinition fkDefDestination, Map<String, Object> diffMap) {
        // Records each differing attribute: "name", "foreign-key-constraint", "master-table-name",
        // "slave-table-name" and "foreign-key-columns". The result is stored under the
        // data-dictionary FK name, or under the destination's name when the data-dictionary name
        // is null.
        try {
            Map<String, Object> fkDiffMap = new HashMap<>();

            // The caller looked up the destination FK by this name, with Postgres lowercasing, so
            // this check normally finds a difference only in case-sensitive lookups.
            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getName(), fkDefDestination.getName())) {
                if (fkDefDestination.getName() == null) {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns());
                    fkDiffMap.put("name", "Missing");
                } else {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns());
                    fkDiffMap.put("name", fkDefDestination.getName());
                }
            }

            // Constraint text is compared only on Postgres, ignoring case. A null destination
            // constraint is recorded as "Missing".
            if (isPostgresDB && !StringUtils.equalsIgnoreCase(fkDefSrc.getConstraintsAsString(), fkDefDestination.getConstraintsAsString())) {
                if (fkDefDestination.getConstraintsAsString() == null) {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcConstraint :: " + fkDefSrc.getConstraintsAsString());
                    fkDiffMap.put("foreign-key-constraint", "Missing");
                } else {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcConstraint :: " + fkDefSrc.getConstraintsAsString() + " :: fkDestConstraint :: " + fkDefDestination.getConstraintsAsString());
                    fkDiffMap.put("foreign-key-constraint", fkDefDestination.getConstraintsAsString());
                }
            }

            // Master and slave table names are compared ignoring case. A null destination name is
            // recorded as "Missing".
            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getMasterTableName(), fkDefDestination.getMasterTableName()) ) {
                if (fkDefDestination.getMasterTableName() == null) {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName());
                    fkDiffMap.put("master-table-name", "Missing");
                } else {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName() + " :: fkDefMasterTable :: " + fkDefDestination.getMasterTableName());
                    fkDiffMap.put("master-table-name", fkDefDestination.getMasterTableName());
                }
            }

            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getSlaveTableName(), fkDefDestination.getSlaveTableName())) {
                if (fkDefDestination.getSlaveTableName() == null) {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName());
                    fkDiffMap.put("slave-table-name", "Missing");
                } else {
                    logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                        + " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName() + " :: fkDestinationSlaveTable :: " + fkDefDestination.getSlaveTableName());
                    fkDiffMap.put("slave-table-name", fkDefDestination.getSlaveTableName());
                }
            }

            // Counts are compared with getForeignKeyColumns, but membership is checked with
            // getFkColumns and getFkRefColumns. Any difference records the destination's
            // getForeignKeyColumns value.
            if (fkDefSrc.getForeignKeyColumns().size() == fkDefDestination.getForeignKeyColumns().size()) {
                Iterator<String> fkColumnItr = fkDefSrc.getFkColumns().iterator();
                while (fkColumnItr.hasNext()) {
                    String fkDDColName = fkColumnItr.next();
                    if (!isTableDetails && isPostgresDB && !fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP")) {
                        fkDDColName = fkDDColName.toLowerCase();
                    }
                    if (!fkDefDestination.getFkColumns().contains(fkDDColName)) {
                        logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                            + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
                        fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
                        break;
                    }
                }

                // The referenced columns are checked only when the FK columns all matched, so
                // "foreign-key-columns" is written at most once.
                if (fkDiffMap.get("foreign-key-columns") == null) {
                    Iterator<String> refColumnItr = fkDefSrc.getFkRefColumns().iterator();
                    while (refColumnItr.hasNext()) {
                        String fkDDColName = refColumnItr.next();
                        if (!isTableDetails && isPostgresDB && !fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP")) {
                            fkDDColName = fkDDColName.toLowerCase();
                        }
                        if (!fkDefDestination.getFkRefColumns().contains(fkDDColName)) {
                            logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                                + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns());
                            fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
                            break;
                        }
                    }
                }
            } else {
                logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
                    + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
                fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
            }

            // An empty map means the definitions differed only in ways this method does not
            // examine, so nothing is stored.
            if (fkDiffMap.isEmpty()) {
                return false;
            } else {
                if (fkDefSrc.getName() != null) {
                    diffMap.put(fkDefSrc.getName(), fkDiffMap);
                } else {
                    diffMap.put(fkDefDestination.getName(), fkDiffMap);
                }
                return true;
            }
        } catch (Exception e) {
           logger.log(Level.FINE, "Exception occured ", e);
           return false;
        }
    }

    /*
     * Checks the PK and UK columns of the table for duplicate rows.
     */
    private void checkforDuplicateRows(TableDefinition tableDefSrc, String tableName, Map<String, Object> diffMap) {
        // Checks the PK and then each data-dictionary UK for duplicate values. Each key's result
        // is stored under that key's name, and all of them go under one DUPLICATE_ROW entry.
        try {
            Map<String, Object> duplicateRowMap = new HashMap<>();
            PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
            List<String> columnList = new ArrayList<>();

            if (pkDef != null) {
                columnList = pkDef.getColumnList();
                // populateDuplicateRows adds an entry only when duplicates exist. A UK with the
                // same name as the PK would replace the PK's entry.
                populateDuplicateRows(columnList, tableName, duplicateRowMap, pkDef.getName());
            }

            List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
            if (ukList != null) {
                for (UniqueKeyDefinition UKDef : ukList) {
                    columnList = UKDef.getColumns();
                    populateDuplicateRows(columnList, tableName, duplicateRowMap, UKDef.getName());
                }
            }

            // DUPLICATE_ROW is written only when at least one key has duplicates.
            if (!(duplicateRowMap.isEmpty())) {
                diffMap.put(DBAnalyzerConstants.DUPLICATE_ROW, duplicateRowMap);
            }
        } catch (Exception e) {
           logger.log(Level.FINE, "Exception occured while checking for duplicate rows in DB for table : {0} | {1}" , new Object[]{tableName , e});
        }
    }

    /**
     * Runs a GROUP BY query that counts value groups that occur more than once for the given
     * columns. If any exist, it maps each column to that group count under objName.
     */
    private void populateDuplicateRows(List<String> columnList, String tableName, Map<String, Object> diffMap, String objName) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count;
        boolean isDuplicate = false;
        try {
            // For example, columns [A, B] become "A,B".
            String columns = StringUtils.join(columnList.toArray(new String[columnList.size()]), ",");
            Map<String, Integer> duplicateRowMap = new HashMap<>();

            if (!isPostgresDB) {
                // For example, "A,B" becomes "[A],[B]", giving identifiers in brackets on the
                // non-Postgres database.
                columns = "[" + columns.replaceAll(",", "],[") + "]"; // Column names are bracketed for MSSQL
            }

            if (columns.length() != 0) {
                String criteria = "";
                // For example, on Postgres with table T and columns [A, B] the final query is
                // "SELECT A,B FROM T WHERE A IS NOT NULL AND B IS NOT NULL GROUP BY A,B HAVING
                // COUNT(*) > 1".
                String query = "SELECT " + columns + " FROM " + tableName;

                for (int i = 0; i < columnList.size(); i++) {
                    // Rows with a null in any key column are left out, because the WHERE clause
                    // requires every key column to be non-null.
                    criteria += (i == 0 ? " WHERE " : " AND ");
                    String columnName = isPostgresDB ? columnList.get(i) : "[" + columnList.get(i) + "]";
                    criteria += columnName + " IS NOT NULL";
                }

                query += criteria + " GROUP BY " + columns + " HAVING COUNT(*) > 1";
                logger.log(Level.FINE, "[" + tableName + "] DuplicateRowAnalysis query :: " + query);

                stmt = connection.prepareStatement(query);
                rs = stmt.executeQuery();

                count = 0;

                // count is the number of duplicated value groups, not the number of rows. For
                // example, three rows sharing (1, 2) and two rows sharing (5, 6) give count 2.
                while (rs.next()) {
                    isDuplicate = true;
                    count++;
                }

                if (isDuplicate) {
                    logger.log(Level.SEVERE, " [DB_ERROR]  DuplicateRowAnalysis :: DUPLICATE ROWS found for the table : [" + tableName + "] :: columnList :: " + columnList + "  :: [PK / UK] Name :: " + objName);

                    // Every column of the key gets the same count. For example, {A -> 2, B -> 2}.
                    for (String col : columnList) {
                        duplicateRowMap.put(col, count);
                    }
                }

            }
            if (!duplicateRowMap.isEmpty()) {
                diffMap.put(objName, duplicateRowMap);
            }
        } catch (Exception e) {
           // Query failures are logged and not rethrown, even though the method declares throws
           // Exception. The caller's map is then left without this key's entry.
           logger.log(Level.SEVERE, "Exception occured ", e);
        } finally {
            // The finally block closes the result set before the statement, and ignores close
            // failures apart from logging them.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.FINE, "Exception occured ", ex);
            }
        }
    }

    /**
     * For each data-dictionary FK, left-joins the table (t1) to its master table (t2) on the
     * paired columns. A t1 row with a non-null FK value and no t2 match is an orphan. The distinct
     * orphan values are counted per FK column.
     */
    private void checkForOrphanedRows(TableDefinition tableDefSrc, String tableName, Map<String, Object> diffMap) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isOrphaned = false;
        try {
            List<ForeignKeyDefinition> srcFKList = tableDefSrc.getForeignKeyList();
            Map<String, Object> orphanedRowMap = new HashMap<>();
            if (srcFKList.size() > 0) {
                for (ForeignKeyDefinition srcFKDef : srcFKList) {
                    // FK columns and referenced columns are paired by position. Column i of this
                    // table joins column i of the master table.
                    List<String> fkColumns = srcFKDef.getFkColumns();
                    List<String> fkRefColumns = srcFKDef.getFkRefColumns();
                    String slaveTable = tableName;
                    String masterTable = srcFKDef.getMasterTableName();
                    String selectColumns = "";
                    String joinQuery = "";
                    String criteria = "";
                    String slaveColumn = "";
                    String masterColumn = "";
                    String sqlSlaveColumn = "";
                    // For example, FK column M_ID referencing ID builds "t1.M_ID", the join " ON
                    // t1.M_ID = t2.ID" and the criteria " WHERE t1.M_ID IS NOT NULL AND t2.ID IS
                    // NULL".
                    for (int i = 0; i < fkColumns.size(); i++) {
                        slaveColumn = "t1." + fkColumns.get(i);
                        sqlSlaveColumn = fkColumns.get(i);
                        masterColumn = "t2." + fkRefColumns.get(i);
                        selectColumns += (i == 0 ? "" : ", ");
                        selectColumns += slaveColumn;
                        joinQuery += (i == 0 ? " ON " : " AND ");
                        joinQuery += slaveColumn + " = " + masterColumn;
                        criteria += (i == 0 ? " WHERE " : " AND ");
                        criteria += slaveColumn + " IS NOT NULL AND " + masterColumn + " IS NULL";
                    }

                    // For example: "SELECT DISTINCT t1.M_ID FROM S AS t1 LEFT JOIN M AS t2 ON
                    // t1.M_ID = t2.ID WHERE t1.M_ID IS NOT NULL AND t2.ID IS NULL".
                    String query = "SELECT DISTINCT " + selectColumns + " FROM " + slaveTable + " AS t1 LEFT JOIN "
                        + masterTable + " AS t2" + joinQuery + criteria;

                    logger.log(Level.FINE, "[" + tableName + "] OrphanedRowsAnalysis query :: " + query);
                    stmt = connection.prepareStatement(query);
                    rs = stmt.executeQuery();

                    int count = 0;
                    // Reset for each FK, so an earlier FK's orphans do not mark this one.
                    isOrphaned = false;
                    while (rs.next()) {
                        isOrphaned = true;
                        count++;
                    }
                    // Closed here because the next FK reassigns stmt and rs. The finally block
                    // closes only the last pair again.
                    rs.close();
                    stmt.close();

                    if (isOrphaned) {
                        List<String> delQueries = new ArrayList<>();

                        // Delete statements are only built for tables listed in the orphaned rows
                        // file, and they are stored rather than run here. The Postgres form
                        // matches the t1-prefixed column tuple against the orphan query. The other
                        // form uses sqlSlaveColumn, which holds the last FK column.
                        if (orphanedRowTablesSet.contains(slaveTable)) {
                            String delSlaveQuery = "";
                            if (isPostgresDB) {
                                delSlaveQuery = "delete from " + slaveTable + " AS t1 where (" + selectColumns + ") in (" + query + ")";
                            } else {
                                delSlaveQuery = "delete from " + slaveTable + " where (" + sqlSlaveColumn + ") in (" + query + ")";
                            }
                            delQueries.add(delSlaveQuery);
                        }

                        // The count is stored per FK column. When two FKs share a column, the
                        // later FK's count replaces the earlier one.
                        for (String col : fkColumns) {
                            orphanedRowMap.put(col, count);
                        }

                        // Each FK builds its own list under the same key, so the list from the
                        // last FK that produced delete statements is what remains.
                        if (!delQueries.isEmpty())
                            orphanedRowMap.put("deleteOrphanRow", delQueries);
                    }
                }
            }

            if (!orphanedRowMap.isEmpty()) {
                logger.log(Level.SEVERE, " [DB_ERROR]  OrphanedRowsAnalysis :: ORPHANED ROWS found for the table : [" + tableName + "] :: orphanedRowMap :: " + orphanedRowMap);
                // ORPHANED_ROW maps FK column names to counts, and may also hold
                // "deleteOrphanRow".
                diffMap.put(DBAnalyzerConstants.ORPHANED_ROW, orphanedRowMap);
            }
        } catch (Exception ex) {
           logger.log(Level.SEVERE, "Exception occured while checking for abandoned rows in DB for table :: {0} | {1}", new Object[]{tableName, ex});
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
               logger.log(Level.SEVERE, "Exception occured ",ex);
            }
        }
    }

    /**
     * The table is treated as corrupt when a plain SELECT COUNT(*) on it fails. A query that
     * succeeds records nothing, and its result is never read.
     */
    private void checkTableCorruption(String tablename, Map<String, Object> diffMap) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String query = "SELECT COUNT(*) FROM " + tablename;
            stmt = connection.prepareStatement(query);
            rs = stmt.executeQuery();
        } catch (PSQLException e) {
            diffMap.put(DBAnalyzerConstants.PGSQL_CORRUPTION, e.getErrorCode());
            logger.log(Level.SEVERE, " [DB_ERROR] TableCorruption :: TABLE CORRUPTION found for the table : [" + tablename + "]");
          logger.log(Level.FINE, "TDDiffFetcher.checkTableCorruption ::: " + tablename + " is corrupted", e);
        } catch (SQLException e) {
            // Any other SQLException is recorded with its error code, whatever the cause of the
            // failure.
            diffMap.put(DBAnalyzerConstants.MSSQL_CORRUPTION, e.getErrorCode());
            logger.log(Level.SEVERE, " [DB_ERROR] TableCorruption :: TABLE CORRUPTION found for the table : [" + tablename + "]");
          logger.log(Level.FINE, "TDDiffFetcher.checkTableCorruption ::: " + tablename + " is corrupted", e);
        } catch (Exception ex) {
          // Failures that are not SQL exceptions are only logged and add no corruption entry.
          logger.log(Level.FINE, "Exception occured ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
              logger.log(Level.FINE, "Exception occured ", ex);
            }
        }
    }

    /**
     * Returns true as soon as any named UK's columns contain the PK column, as judged by
     * dbUtil.existsInList. An empty map gives false.
     */
    private boolean isPkColExistsInNamedUK(Map<String, List<String>> namedUniqueKeysVsCols, String pkColName) {
        if (namedUniqueKeysVsCols.isEmpty()) {
            return false;
        }
        Set<String> namedUkNames = namedUniqueKeysVsCols.keySet();
        for (String namedUkName : namedUkNames) {
            List<String> namedUkCols = namedUniqueKeysVsCols.get(namedUkName);
            if (dbUtil.existsInList(namedUkCols, pkColName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills allUniqueKeysVsCols with destination UKs that count as named. A UK qualifies when one
     * of its columns, outside the PK exclusion list, is defined in the data-dictionary without
     * column-level uniqueness. It is then recorded with its full column list.
     */
    private void getAllNamedUKDetails(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, List<String> pkNonUniqueCols, Map<String, List<String>> allUniqueKeysVsCols) {

        List<UniqueKeyDefinition> destUniqueKeys = destTableDefinition.getUniqueKeys();

        if (destUniqueKeys != null) {
            for (UniqueKeyDefinition uniqueKeyDefinition : destUniqueKeys) {
                List<String> columns = uniqueKeyDefinition.getColumns();
                for (String column : columns) {
                    // Excluded PK columns cannot qualify a UK, but the same UK still qualifies
                    // through any other column that passes the test.
                    if (!dbUtil.existsInList(pkNonUniqueCols, column)) {
                        logger.log(Level.INFO, "getAllNamedUKDetails() UK Analysis :: table : [" + srcTableDefinition.getTableName() + "] UK Name :: " + uniqueKeyDefinition.getName() + " :: UK columns :: " + columns);

                        /**
                        * Only UKs whose column is not unique at column level in data-dictionary are collected as named UKs.
                        */
                        List<ColumnDefinition> columnList = srcTableDefinition.getColumnList();

                        // The column name is matched ignoring case. For example, destination UK_X
                        // on (a, b), where the data-dictionary defines A as not unique, gives
                        // {UK_X -> [a, b]}. A column that the data-dictionary does not define
                        // qualifies nothing.
                        for (ColumnDefinition ddColumnDefn : columnList) {
                            if (ddColumnDefn.getColumnName().equalsIgnoreCase(column) && !ddColumnDefn.isUnique()) {
                                allUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), columns);
                            }
                        }
                    }
                }
            }
        }
    }
}
