/*
 * Supports a database health analysis run by loading settings, deciding which tables to examine,
 * recording what was found and fixed, and reporting results. getDBAnalyzerTasks parses the task
 * XML into task details, and getSubTaskDetails later flattens those details so an issue id can be
 * resolved to its subtask settings. Fixes recorded through setIssueFixed are read back by
 * updateTableStatus, which turns each table's issue map into a DBAnalyzerTableStatus row, and
 * sendDBAnalyzerDataToCentral condenses the newest analyzer run into one status sent from a probe.
 * Most lookups load lazily and cache their result; when the source file is absent the cache stays
 * null, so later calls try again.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DBHealthPreCheck;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import jdbc.BackupDBUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-run helper whose instance fields cache configuration and collect state across the analysis.
 * nullableUniqueKeys, textDataTypeColumn and checkConstraintMap are static, so every instance in
 * the JVM shares them.
 */
public class DBAnalyzerUtil {

    private Logger logger;
    /**
     * Filled by getDBAnalyzerTasks; getSubTaskDetails reads its tasks, so that method must run
     * first.
     */
    private DBAnalyzerTaskDetails taskDetails = null;
    /**
     * Lower-cased table names, used for case-insensitive checks; csDdModifiedTablesList keeps the
     * same entries in their original case.
     */
    private List<String> ddModifiedTablesList = null;
    private List<String> csDdModifiedTablesList = null;
    /**
     * Keys are lower-cased table names and values are lower-cased, comma-separated column lists
     * read from the modified-columns properties file.
     */
    private Map<String, String> ddModifiedTableColumns = null;
    private List<String> opmDbSchemaTables = null;
    private List<String> fwaDbSchemaTables = null;
    private List<String> opmDbSchemaModifiedTablesList = null;
    private Properties ignoreTables = null;
    private Properties dbParamsProps = null;
    private boolean isExit = false;
    Map<String, String> issueIdVsTask = null;
    /**
     * Subtask name to subtask, flattened across all tasks on first use and not rebuilt afterwards.
     */
    private Map<String, DBAnalyzerSubTask> subTasksMap = null;
    /**
     * Table name to the issue ids fixed during this run; updateTableStatus uses it to mark those
     * issues with status 2.
     */
    private Map<String, List<String>> fixedIssuesMap = null;
    /**
     * Tables already expanded by getAllParentTables and getAllChildTables. They persist across
     * calls on the same instance, so each table's ancestors or descendants are walked once, and
     * foreign key cycles do not recurse forever.
     */
    private Set<String> parentWalkedTables = new HashSet<String>();
    private Set<String> childWalkedTables = new HashSet<String>();
	static Map<String, List<String>> textDataTypeColumn = new TreeMap<String,List<String>>();
	static Map<String, Properties> checkConstraintMap = new TreeMap<String, Properties>();
    static Set<String> nullableUniqueKeys = new HashSet<String>();
    /**
     * UK names recorded by setAlteredUkConstraint, kept apart for the database side and the
     * table-definition side.
     */
    private List<String> alteredUkConstraintInDB = new ArrayList();
    private List<String> alteredUkConstraintInTD = new ArrayList();
    /**
     * Table name to its named unique keys, each mapped to its column list; filled by
     * addToTableVsNamedUniqueKeys and read by isNamedUK and isUKColExistsNamedUKList.
     */
    Map<String, Map<String, List<String>>> tableVsNamedUniqueKeys = new HashMap(); 

    public DBAnalyzerUtil() {
        this.logger = Logger.getLogger("DBAnalyzer");
    }
    
    /**
     * Reads the database params file once and caches it. A null or empty result is turned into an
     * exception, so callers never receive empty properties, and later calls return the cached
     * object without rereading the file.
     */
    protected Properties getDBParamsProps() throws Exception {
        if (this.dbParamsProps == null) {
            try {
                this.logger.log(Level.INFO, "Reading databaseParams.conf file from : " + FileConstants.DBPARAMS_CONF);
                this.dbParamsProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
                if (this.dbParamsProps == null || this.dbParamsProps.isEmpty()) {
                    throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ");
                }
                this.logger.log(Level.INFO, "DB Server : " + this.dbParamsProps.getProperty("dbServerName"));
            } catch (Exception ex) {
                throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ", ex);
            }
        }
        return this.dbParamsProps;
    }
   
    /**
     * Returns null, not an empty object, when the file does not exist, so callers must tell "no
     * file" apart from "file with no entries". Read and parse failures are wrapped in an exception
     * that names the file.
     */
    protected Properties loadProperties(String fileName) throws Exception {
        try {
            Properties dbAnalyzerProps = new Properties();
            if (!new File(fileName).exists()) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(new File(fileName))) {
                dbAnalyzerProps.load(in);
            }
            return dbAnalyzerProps;
        } catch (Exception ex) {
            throw new Exception("Error Occurred while fetching details from :: " + fileName + " ", ex);
        }
    }

    /**
     * Loads the driver class named by driverName and opens a connection from the url, userName and
     * password properties. The caller owns the returned connection and must close it.
     */
    protected Connection getConnection(Properties dbProps) throws Exception {
        Connection conn = null;
        try {
            Class.forName(dbProps.getProperty("driverName"));
            conn = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
            return conn;
        } catch (Exception ex) {
            throw new Exception("Exception occured while trying to get connection from server ", ex);
        }
    }

    /**
     * Compares the build version stored in BuildDetails with the BaseBuildNumber system property,
     * and allows changes only when the two are equal.
     */
    protected boolean canPerformDBChanges() {
        long buildNumberFromDB = 0L;
        int buildNumberFromServer = 0;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("BuildDetails"));
            sq.addSelectColumn(new Column("BuildDetails", "*"));
            DataObject dataObj = DataAccess.get(sq);
            Row row = dataObj.getFirstRow("BuildDetails");
            // If the query fails or the row is missing, the exception is printed and
            // buildNumberFromDB stays 0, so the check below fails unless the server build is also
            // 0.
            buildNumberFromDB = (Long)row.get("CURRENT_BUILD_VERSION");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Integer.parseInt throws NumberFormatException when the property is missing or not
        // numeric; that exception is not caught here and leaves the method.
        buildNumberFromServer = Integer.parseInt(System.getProperty("BaseBuildNumber"));
        this.logger.log(Level.INFO, "DBAnalyzerUtil.canPerformDBChanges() :: Build Number in Database :: " + buildNumberFromDB);
        this.logger.log(Level.INFO, "DBAnalyzerUtil.canPerformDBChanges() :: Build Number in Server :: " + buildNumberFromServer);
        if (buildNumberFromDB != buildNumberFromServer) {
            this.logger.log(Level.INFO, "DBAnalyzerUtil.canPerformDBChanges() :: Build Number in server doesn't match with database");
            return false;
        }
        return true;
    }

    /**
     * Turns each table's issue map (issue id to details) into one DBAnalyzerTableStatus row with a
     * separate status per category. Rows are collected into one DataObject and added in a single
     * call at the end; any failure is logged, and nothing from this call is written.
     */
    protected void updateTableStatus(Map<String, Map<String, Object>> tableDiffMap, Map<String, Timestamp> startTimeMap, long analyzerID, Set<String> templateTablesSet) {
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            for (Map.Entry<String, Map<String, Object>> entry : tableDiffMap.entrySet()) {
                String tableName = entry.getKey();
                List<String> fixedIssues = this.getFixedIssues(tableName);
                Map<String, Object> diffMap = entry.getValue();
                Timestamp startTime = startTimeMap.get(tableName);
                // Status values: 0 = no issue, 1 = issue found, 2 = skipped or fixed
                int tableAnalysisStatus = 0;
                int columnStatus = 0;
                int primaryKeyStatus = 0;
                int foreignKeyStatus = 0;
                int uniqueKeyStatus = 0;
                int indexStatus = 0;
                int duplicateRowStatus = 0;
                int orphanedRowStatus = 0;
                String remarks = "";
                boolean isStaleOrMissingTable = false;
                // Template tables leave the loop at the continue below, so the statuses and
                // remarks set here are never written and no row is produced for them.
                if (templateTablesSet.contains(tableName)) {
                    orphanedRowStatus = 2;
                    duplicateRowStatus = 2;
                    indexStatus = 2;
                    uniqueKeyStatus = 2;
                    foreignKeyStatus = 2;
                    primaryKeyStatus = 2;
                    columnStatus = 2;
                    tableAnalysisStatus = 2;
                    remarks = "template table, hence it is skipped for analysis";
                    continue;
                }
                // A table with an empty issue map gets no row.
                if (!diffMap.isEmpty()) {
                    for (Map.Entry<String, Object> diffEntry : diffMap.entrySet()) {
                        boolean skipped;
                        String issueConstant = diffEntry.getKey();
                        String details = diffEntry.getValue().toString();
                        // The details text "skipped" turns a found issue into status 2 rather than
                        // 1. An id listed in fixedIssues is forced to 2 whatever the details say.
                        skipped = details.equals("skipped");
                        // Ids 1 to 4 go to the table analysis status and set the flag that, after
                        // the loop, forces every column and key category to 2. Unlike the other
                        // categories, their remarks carry only the id and not the details.
                        if (issueConstant.equals("1") || issueConstant.equals("2") || issueConstant.equals("3") || issueConstant.equals("4")) {
                            remarks = remarks + issueConstant + " | ";
                            tableAnalysisStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                tableAnalysisStatus = 2;
                            }
                            isStaleOrMissingTable = true;
                            continue;
                        }
                        if (issueConstant.equals("5a") || issueConstant.equals("5b")) {
                            remarks = remarks + issueConstant + " | ";
                            tableAnalysisStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                tableAnalysisStatus = 2;
                            }
                            continue;
                        }
                        // Each category keeps only the last matching id's outcome. For example,
                        // with "6a" found and then "7b" skipped, columnStatus ends at 2; the final
                        // value depends on the map's iteration order.
                        if (issueConstant.equals("6a") || issueConstant.equals("6b") || issueConstant.equals("6c") || issueConstant.equals("7a") || issueConstant.equals("7b") || issueConstant.equals("7c") || issueConstant.equals("8a") || issueConstant.equals("8b") || issueConstant.equals("8c") || issueConstant.equals("9a") || issueConstant.equals("9b") || issueConstant.equals("9c")) {
                            remarks = remarks + issueConstant + " " + details + " | ";
                            columnStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                columnStatus = 2;
                            }
                            continue;
                        }
                        if (issueConstant.equals("10a") || issueConstant.equals("10b") || issueConstant.equals("10c") || issueConstant.equals("11a") || issueConstant.equals("11b") || issueConstant.equals("11c") || issueConstant.equals("12a") || issueConstant.equals("12b") || issueConstant.equals("12c")) {
                            remarks = remarks + issueConstant + " " + details + " | ";
                            primaryKeyStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                primaryKeyStatus = 2;
                            }
                            continue;
                        }
                        if (issueConstant.equals("13a") || issueConstant.equals("13b") || issueConstant.equals("13c") || issueConstant.equals("14a") || issueConstant.equals("14b") || issueConstant.equals("14c") || issueConstant.equals("15a") || issueConstant.equals("15b") || issueConstant.equals("15c")) {
                            remarks = remarks + issueConstant + " " + details + " | ";
                            foreignKeyStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                foreignKeyStatus = 2;
                            }
                            continue;
                        }
                        if (issueConstant.equals("16a") || issueConstant.equals("16b") || issueConstant.equals("16c") || issueConstant.equals("17a") || issueConstant.equals("17b") || issueConstant.equals("17c") || issueConstant.equals("18a") || issueConstant.equals("18b") || issueConstant.equals("18c")) {
                            remarks = remarks + issueConstant + " " + details + " | ";
                            uniqueKeyStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                uniqueKeyStatus = 2;
                            }
                            continue;
                        }
                        if (issueConstant.equals("19a") || issueConstant.equals("19b") || issueConstant.equals("19c")) {
                            remarks = remarks + issueConstant + " " + details + " | ";
                            indexStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                indexStatus = 2;
                            }
                            continue;
                        }
                        if (issueConstant.equals("20")) {
                            remarks = remarks + issueConstant + " " + details + " | ";
                            duplicateRowStatus = skipped ? 2 : 1;
                            if (fixedIssues != null && fixedIssues.contains(issueConstant)) {
                                duplicateRowStatus = 2;
                            }
                            continue;
                        }
                        // Any id outside the known groups adds nothing to the remarks or statuses.
                        if (!issueConstant.equals("21")) continue;
                        remarks = remarks + issueConstant + " " + details + " | ";
                        orphanedRowStatus = skipped ? 2 : 1;
                        if (fixedIssues == null || !fixedIssues.contains(issueConstant)) continue;
                        orphanedRowStatus = 2;
                    }
                    // Once a table-level issue (ids 1 to 4) is seen, every finer category is
                    // reported as 2, leaving only tableAnalysisStatus to carry a 1.
                    if (isStaleOrMissingTable) {
                        orphanedRowStatus = 2;
                        duplicateRowStatus = 2;
                        indexStatus = 2;
                        uniqueKeyStatus = 2;
                        foreignKeyStatus = 2;
                        primaryKeyStatus = 2;
                        columnStatus = 2;
                    }
                    // A row is written only when at least one category is still 1, so tables whose
                    // issues were all skipped or fixed are left out.
                    if (tableAnalysisStatus != 1 && columnStatus != 1 && primaryKeyStatus != 1 && foreignKeyStatus != 1 && uniqueKeyStatus != 1 && indexStatus != 1 && duplicateRowStatus != 1 && orphanedRowStatus != 1) continue;
                    this.logger.log(Level.INFO, "Going to update the DBAnalyzer status for the table :: {0}", tableName);
                    Row row = new Row("DBAnalyzerTableStatus");
                    row.set("ANALYZERID", analyzerID);
                    row.set("TABLENAME", tableName);
                    row.set("STARTTIME", startTime);
                    row.set("TABLEANALYSISSTATUS", tableAnalysisStatus);
                    row.set("COLUMNSTATUS", columnStatus);
                    row.set("PRIMARYKEYSTATUS", primaryKeyStatus);
                    row.set("FOREIGNKEYSTATUS", foreignKeyStatus);
                    row.set("UNIQUEKEYSTATUS", uniqueKeyStatus);
                    row.set("INDEXSTATUS", indexStatus);
                    row.set("DUPLICATEROWSTATUS", duplicateRowStatus);
                    row.set("ORPHANEDROWSTATUS", orphanedRowStatus);
                    // Long remarks are logged in full and then cut to 1950 characters. The
                    // 36-character suffix brings the stored value to 1986 characters, which stays
                    // under the 1990 threshold.
                    if (remarks.length() > 1990) {
                        this.logger.log(Level.INFO, "Complete remarks for the table ::: {0} | Remarks ::: {1}", new Object[]{tableName, remarks});
                        remarks = remarks.substring(0, 1950) + ".......[Refer logs more information]";
                    }
                    row.set("REMARKS", remarks);
                    dataObj.addRow(row);
                }
            }
            if (!dataObj.isEmpty()) {
                DataAccess.add(dataObj);
            }
        }
        catch (Exception e) {
            this.logger.log(Level.SEVERE, "DBAnalyzerUtil.updateTableStatus() ::: Error occurred while updating the table status :: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Takes the newest DBAnalyzerStatus row (the highest ID, since the sort is descending) and
     * builds an update of DBAnalyzerRegionalStatus for this probe's batch start ID. The update is
     * sent as an object to the central server rather than run locally. Nothing is sent when the
     * status table is empty, yet the success message is still logged.
     */
    protected void sendDBAnalyzerDataToCentral() {
        this.logger.log(Level.INFO, "Going to update the DB Analyzer status in Central from Probe");
        try {
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable("DBAnalyzerStatus"));
            selectQ.addSelectColumn(new Column("DBAnalyzerStatus", "*"));
            Column clm = new Column("DBAnalyzerStatus", "ID");
            selectQ.addSortColumn(new SortColumn(clm, false));
            DataObject dobj = DataAccess.get(selectQ);
            Row rw = dobj.getFirstRow("DBAnalyzerStatus");
            if (rw != null) {
                UpdateQuery updateQuery = new UpdateQueryImpl("DBAnalyzerRegionalStatus");
                // The criteria and the PROBEID update both use the same batch start ID, so only
                // this probe's row is targeted and PROBEID itself is left unchanged.
                updateQuery.setCriteria(new Criteria(new Column("DBAnalyzerRegionalStatus", "PROBEID"), NmsUtil.getBatch_StartID(), QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("PROBEID", NmsUtil.getBatch_StartID());
                updateQuery.setUpdateColumn("PROBENAME", NOCServerCommAPI.getInstance().getRegionID());
                updateQuery.setUpdateColumn("DBTYPE", rw.get("DBTYPE"));
                updateQuery.setUpdateColumn("STATUS", this.getDBAnalyzerProbeStatus((Long)rw.get("ID"), (String)rw.get("DBTYPE")));
                updateQuery.setUpdateColumn("ANALYZERID", rw.get("ID"));
                com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                dataObject.setObjectData(updateQuery);
                dataObject.setOperationType(0);
                NOCServerCommAPI.getInstance().sendData(dataObject, 358, 1);
            }
            this.logger.log(Level.INFO, "DB Analyzer status updated in Central from Probe successfully");
        }
        catch (Exception e) {
            e.printStackTrace();
            this.logger.log(Level.SEVERE, "DBAnalyzerUtil.sendDBAnalyzerDataToCentral() ::: Error occurred :: ", e);
        }
    }

    /**
     * Returns 1 when the given analyzer run has any table whose table analysis, duplicate row or
     * orphaned row status is 1, and 0 otherwise. Column and key statuses play no part. Databases
     * other than POSTGRESQL always get 0, and a null dbType raises an exception that is caught,
     * which also returns 0.
     */
    private int getDBAnalyzerProbeStatus(Long analyzerID, String dbType) {
        try {
            if (!dbType.equals("POSTGRESQL")) {
                return 0;
            }
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable("DBAnalyzerTableStatus"));
            selectQ.addSelectColumn(new Column("DBAnalyzerTableStatus", "*"));
            Criteria tableAnalysisCri = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), 1, QueryConstants.EQUAL);
            Criteria duplicateRowCri = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), 1, QueryConstants.EQUAL);
            Criteria orphanedRowCri = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), 1, QueryConstants.EQUAL);
            Criteria analyzerIdCri = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, QueryConstants.EQUAL);
            Criteria orCri = tableAnalysisCri.or(duplicateRowCri).or(orphanedRowCri);
            // The OR of the three status checks is ANDed with the analyzer id, so rows from older
            // runs cannot raise the status.
            selectQ.setCriteria(orCri.and(analyzerIdCri));
            DataObject dobj = DataAccess.get(selectQ);
            Row rw = dobj.getFirstRow("DBAnalyzerTableStatus");
            if (rw == null) {
                return 0;
            }
            return 1;
        }
        catch (Exception e) {
            this.logger.log(Level.SEVERE, "DBAnalyzerUtil.getDBAnalyzerProbeStatus() ::: Error occurred :: ", e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Parses the task XML and builds task details for the tasks element whose origin attribute
     * equals the argument. If several elements match, the last one wins. If none matches, the
     * previously cached details (possibly null) are returned unchanged.
     */
    protected DBAnalyzerTaskDetails getDBAnalyzerTasks(String origin) throws Exception {
        String sourceFilePath = "";
        // In PPM mode the XML is read from the patch's PreInstall conf folder, built from
        // server.dir, patchversion and context; otherwise it comes from the product conf folder.
        if (Boolean.getBoolean("isPPM")) {
            sourceFilePath = System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator + "DBAnalyzerTasks.xml";
        } else {
        	sourceFilePath = PureUtils.rootDir + File.separator + "conf" + File.separator + "DBAnalyzerTasks.xml";	//No I18N
        }
        this.logger.log(Level.INFO, "DBAnalyzerTasks.xml file path :: " + sourceFilePath);
        Document doc = XmlUtil.createDocument(sourceFilePath);
        NodeList tasksNodeList = doc.getElementsByTagName("tasks");	//No I18N
        int len = tasksNodeList.getLength();
        for (int i = 0; i < len; ++i) {
            Element analyzeNode = (Element)tasksNodeList.item(i);
            NamedNodeMap tasksNodeMap = analyzeNode.getAttributes();
            // Every tasks element must have an origin attribute, or getNamedItem returns null and
            // this line throws.
            String source = tasksNodeMap.getNamedItem("origin").getNodeValue();	//No I18N
            if (!origin.equals(source)) continue;
            this.taskDetails = new DBAnalyzerTaskDetails();
            Node debugNode = tasksNodeMap.getNamedItem("debug");	//No I18N
            Node isScanNode = tasksNodeMap.getNamedItem("scan");	//No I18N
            Node startDelayNode = tasksNodeMap.getNamedItem("startDelay");	//No I18N
            Node frequencyNode = tasksNodeMap.getNamedItem("frequency");	//No I18N
            Node auditNode = tasksNodeMap.getNamedItem("audit");	//No I18N
            Node skipDynamicTablesNode = tasksNodeMap.getNamedItem("skipDynamicTables");	//No I18N
            this.taskDetails.setOrigin(source);
            // Missing attributes default as follows: debug false, scan true, audit false,
            // skipDynamicTables true. Boolean.valueOf treats any text other than a
            // case-insensitive "true" as false.
            this.taskDetails.setDebug(Boolean.valueOf(debugNode == null ? "false" : debugNode.getNodeValue()));	//No I18N
            this.taskDetails.setScan(Boolean.valueOf(isScanNode == null ? "true" : isScanNode.getNodeValue()));	//No I18N
            this.taskDetails.setAudit(Boolean.valueOf(auditNode == null ? "false" : auditNode.getNodeValue()));	//No I18N
            this.taskDetails.setSkipDynamicTables(Boolean.valueOf(skipDynamicTablesNode == null ? "true" : skipDynamicTablesNode.getNodeValue()));	//No I18N
            // An absent or empty startDelay or frequency leaves whatever default the task details
            // object has.
            if (startDelayNode != null && !"".equals(startDelayNode.getNodeValue())) {
                this.taskDetails.setStartDelay(startDelayNode.getNodeValue());
            }
            if (frequencyNode != null && !"".equals(frequencyNode.getNodeValue())) {
                this.taskDetails.setFrequency(frequencyNode.getNodeValue());
            }
            this.logger.log(Level.INFO, "Origin  :: " + source + "   :: isDebug enabled :: " + this.taskDetails.isDebug() + " :: isScan enabled :: " + this.taskDetails.isScan() + " :: isAudit :: " + this.taskDetails.isAudit() + " :: isSkipDynamicTables :: " + this.taskDetails.isSkipDynamicTables());	//No I18N
            NodeList taskNodes = analyzeNode.getElementsByTagName("task");	//No I18N
            Map<String, DBAnalyzerTask> tasks = new HashMap<String, DBAnalyzerTask>();
            int childLen = taskNodes.getLength();
            for (int j = 0; j < childLen; ++j) {
                DBAnalyzerTask dbAnalyzerTask = new DBAnalyzerTask();
                Node taskNode = taskNodes.item(j);
                Element taskNodeElement = (Element)taskNode;
                NamedNodeMap taskNodeMap = taskNode.getAttributes();
                Node scanNode = taskNodeMap.getNamedItem("scan");	//No I18N
                dbAnalyzerTask.setName(taskNodeMap.getNamedItem("name").getNodeValue());	//No I18N
                // Unlike the tasks element, a task or subtask with no scan attribute defaults to
                // not scanned.
                dbAnalyzerTask.setScan(Boolean.valueOf(scanNode == null ? "false" : scanNode.getNodeValue()));	//No I18N
                this.logger.log(Level.INFO, "---------------------------------------------------------------------");
                this.logger.log(Level.INFO, "[Task] name :: " + dbAnalyzerTask.getName() + "  :: isScan enabled :: " + dbAnalyzerTask.isScan() + "\n");	//No I18N
                // getElementsByTagName returns subtask elements at any depth under this task, not
                // only direct children.
                NodeList subTaskNodes = taskNodeElement.getElementsByTagName("subtask");	//No I18N
                Map<String, DBAnalyzerSubTask> subTasks = new HashMap<String, DBAnalyzerSubTask>();
                int nodeLen = subTaskNodes.getLength();
                for (int k = 0; k < nodeLen; ++k) {
                    Node subTaskNode = subTaskNodes.item(k);
                    if (subTaskNode == null) continue;
                    DBAnalyzerSubTask subTask = new DBAnalyzerSubTask();
                    NamedNodeMap subTaskNodeMap = subTaskNode.getAttributes();
                    Node subTaskScanNode = subTaskNodeMap.getNamedItem("scan");	//No I18N
                    Node actionNode = subTaskNodeMap.getNamedItem("action");	//No I18N
                    Node blockNode = subTaskNodeMap.getNamedItem("block");	//No I18N
                    subTask.setName(subTaskNodeMap.getNamedItem("name").getNodeValue());	//No I18N
                    subTask.setScan(Boolean.valueOf(subTaskScanNode == null ? "false" : subTaskScanNode.getNodeValue()));	//No I18N
                    subTask.setAction(Boolean.valueOf(actionNode == null ? "false" : actionNode.getNodeValue()));	//No I18N
                    subTask.setBlock(Boolean.valueOf(blockNode == null ? "false" : blockNode.getNodeValue()));	//No I18N
                    // Subtask names are map keys, so a later subtask with the same name replaces
                    // an earlier one within the task.
                    subTasks.put(subTask.getName(), subTask);
                    this.logger.log(Level.INFO, "[Sub Task] name :: " + subTask.getName() + "  :: isScan enabled :: " + subTask.isScan() + "  :: isAction enabled :: " + subTask.isAction() + "  :: isBlock enabled :: " + subTask.isBlock());
                    // The same map is set on every pass. A task with no subtasks never calls
                    // setSubTasks, leaving that task's subtasks as whatever the task object starts
                    // with.
                    dbAnalyzerTask.setSubTasks(subTasks);
                }
                tasks.put(dbAnalyzerTask.getName(), dbAnalyzerTask);
            }
            this.taskDetails.setTasks(tasks);
        }
        this.logger.log(Level.INFO, "---------------------------------------------------------------------");
        return this.taskDetails;
    }

    protected DBAnalyzerTaskDetails getTaskDetails() {
        return this.taskDetails;
    }

    /**
     * Runs only in PPM mode and only when the patch's modified-tables file exists; otherwise both
     * lists stay null. It reads the listed tables and then adds every table linked to them by
     * foreign keys in either direction, found through the module data dictionaries.
     */
    private void loadDataDictionaryModifiedTables() {
        if (!Boolean.getBoolean("isPPM")) {
            return;
        }
        // Built from server.home, whereas getDBAnalyzerTasks builds its patch path from
        // server.dir.
        String patchDir = System.getProperty("server.home") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator;
        File diffTablesFile = new File(patchDir + "PreInstall" + File.separator + "conf" + File.separator + "DDModifiedTables.conf");
        if (diffTablesFile.exists()) {
            try {
                List<String> tablesList = Files.readAllLines((new File(diffTablesFile.getPath())).toPath(), Charset.defaultCharset());
                this.logger.log(Level.INFO, "tablesList : " + tablesList);
                this.ddModifiedTablesList = new ArrayList<String>();
                this.csDdModifiedTablesList = new ArrayList<String>();
                for (String table : tablesList) {
                    this.logger.log(Level.INFO, "table : " + table);
                    // Blank lines are skipped, but other lines are kept untrimmed, so surrounding
                    // spaces stay part of the table name.
                    if ("".equals(table.trim())) continue;
                    this.csDdModifiedTablesList.add(table);
                    this.ddModifiedTablesList.add(table.toLowerCase());
                }

                this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: Modified tables : " + this.ddModifiedTablesList);
                Map<String, List<String>> tableModuleMap = new HashMap<String, List<String>>();
                Set<String> tableSet = new LinkedHashSet<String>();
                Set<String> allTableSet = new LinkedHashSet<String>();
                // Groups the modified tables by owning module so each module's data-dictionary.xml
                // is parsed once per pass. Tables whose module resolves to null are dropped from
                // the expansion in both passes below.
                for (String tableName : this.csDdModifiedTablesList) {
                	String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
                    List<String> moduleTableList = new ArrayList<String>();
                    if (tableModuleMap.containsKey(moduleName)) {
                        moduleTableList = tableModuleMap.get(moduleName);
                    }
                    moduleTableList.add(tableName);
                    tableModuleMap.put(moduleName, moduleTableList);
                }
                this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: Modified tables Map : " + tableModuleMap);
                List<String> allParentTables = new ArrayList<String>();
                List<String> allChildTables = new ArrayList<String>();
                // First pass: for each modified table that other tables reference, collects all
                // descendant tables through the referring foreign keys, recursively.
                for (String moduleName : tableModuleMap.keySet()) {
                    if (moduleName == null) continue;
                    DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(PureUtils.rootDir + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml").toURL());
                    this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: DD Loaded for : " + moduleName);
                    List<String> moduleTables = tableModuleMap.get(moduleName);
                    for (String moduleTable : moduleTables) {
                        TableDefinition td = dd.getTableDefinitionByName(moduleTable);
                        if (td == null || MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName()) == null) continue;
                        this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: Going to fetch child table for - " + moduleTable);
                        List<String> childTables = this.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName()));
                        allChildTables.addAll(childTables);
                    }
                }
                for (String moduleName : tableModuleMap.keySet()) {
                    if (moduleName == null) continue;
                    DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(PureUtils.rootDir + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml").toURL());
                    this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: DD Loaded for : " + moduleName);
                    List<String> moduleTables = tableModuleMap.get(moduleName);
                    // This mutates the list stored in tableModuleMap, so the child tables found in
                    // the first pass are also searched for parents. Those child names are looked
                    // up in each module's dictionary, and names the dictionary lacks are skipped.
                    moduleTables.addAll(allChildTables);
                    for (String moduleTable : moduleTables) {
                        TableDefinition td = dd.getTableDefinitionByName(moduleTable);
                        if (td == null) continue;
                        List<ForeignKeyDefinition> fkDefs = new ArrayList<ForeignKeyDefinition>();
                        fkDefs = td.getForeignKeyList();
                        if (fkDefs == null || fkDefs.size() <= 0) continue;
                        this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: Going to fetch parent table for - " + moduleTable);
                        List<String> parentTables = this.getAllParentTables(fkDefs);
                        allParentTables.addAll(parentTables);
                    }
                }
                // The LinkedHashSet drops duplicates among parents and children and keeps the
                // order they were found in. It is not checked against the original list, so a
                // table that is both modified and related can appear twice.
                tableSet.addAll(allParentTables);
                tableSet.addAll(allChildTables);
                for (String tableName : tableSet) {
                    allTableSet.add(tableName.toLowerCase());
                }
                this.ddModifiedTablesList.addAll(allTableSet);
                this.csDdModifiedTablesList.addAll(tableSet);
                this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: parent table of modified tables - " + allTableSet);
                this.logger.log(Level.INFO, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() :: modifiedTablesList with parent tables - " + this.ddModifiedTablesList);
            }
            catch (Exception e) {
                this.logger.log(Level.SEVERE, "DBAnalyzerUtil.loadDataDictionaryModifiedTables() ::: Error occurred :: ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads on first call; returns null when not in PPM mode or when the file is missing, and then
     * retries on each later call.
     */
    protected List<String> getDDModifiedTables() {
        if (this.ddModifiedTablesList == null) {
            this.loadDataDictionaryModifiedTables();
        }
        return this.ddModifiedTablesList;
    }

    protected List<String> getDDCSModifiedTables() {
        if (this.csDdModifiedTablesList == null) {
            this.loadDataDictionaryModifiedTables();
        }
        return this.csDdModifiedTablesList;
    }

    /**
     * Unlike the other patch loaders, this does not check PPM mode. The result is cached once the
     * file is found; if the file is missing, null is returned and the file is looked up again next
     * time.
     */
    protected Map<String, String> getDDModifiedTablesAndColumns() {
        if (this.ddModifiedTableColumns != null) {
            return this.ddModifiedTableColumns;
        }
        String patchDir = System.getProperty("server.home") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator;
        File diffColumnsFile = new File(patchDir + "PreInstall" + File.separator + "conf" + File.separator + "DDAllModifiedColumns.properties");
        if (diffColumnsFile.exists()) {
            Properties modifiedColumns = new Properties();
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(diffColumnsFile);
                modifiedColumns.load(fs);
            }
            catch (Exception e) {
                // A failed read is only logged, and the map below is built from whatever entries
                // were loaded, possibly none.
                this.logger.log(Level.SEVERE, "getModifiedTablesAndColumns() :: Error occured.", e);
            }
            finally {
                if (fs != null) {
                    try {
                        fs.close();
                    }
                    catch (Exception e) {
                        this.logger.log(Level.SEVERE, "getModifiedTablesAndColumns() Stream close Error occured.", e);
                    }
                }
            }
            this.ddModifiedTableColumns = new HashMap<String, String>();
            Set keySet = modifiedColumns.keySet();
            for (Object key : keySet) {
                String table = String.valueOf(key);
                String columns = modifiedColumns.getProperty(table);
                // Table names and column lists are both lower-cased, so lookups must use
                // lower-case names.
                this.ddModifiedTableColumns.put(table.toLowerCase(), columns.toLowerCase());
            }
        }
        return this.ddModifiedTableColumns;
    }

    /**
     * Splits the table's column list on commas without trimming; for example "col1,col2" gives
     * [col1, col2], and "col1, col2" keeps the leading space in " col2". The returned list is
     * fixed-size, and null means the table is not listed or no columns file exists.
     */
    protected List<String> getModifiedColumns(String table) {
        table = table.toLowerCase();
        Map<String, String> modifiedTablesAndColumns = this.getDDModifiedTablesAndColumns();
        if (modifiedTablesAndColumns != null && modifiedTablesAndColumns.containsKey(table)) {
            return Arrays.asList(modifiedTablesAndColumns.get(table).split(","));
        }
        return null;
    }

    /**
     * Updates patch progress only in PPM mode. When the mode system property is true the install
     * UI is updated; otherwise the plain progress output is. A null status falls back to a generic
     * message.
     */
    protected void showDBAnalyzerProgress(String currentStatus, int percent) {
        if (!Boolean.getBoolean("isPPM")) {
            return;
        }
        String processMsg = "Validating database health. This may take some time.";
        currentStatus = currentStatus == null ? "Analyzing database health" : currentStatus;
        if (Boolean.getBoolean("mode")) {
            UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, processMsg);
        }
        else {
            UpdateManagerUtil.updateProgress(percent, currentStatus, processMsg);
        }
    }

    /**
     * Reads the patch's schema-modified table list (lower-cased, blank lines skipped) in PPM mode
     * only. If the file is missing or reading fails, the list stays null.
     */
    private void loadOPMDBSchemaModifiedTables() {
        if (!Boolean.getBoolean("isPPM")) {
            return;
        }
        this.logger.log(Level.INFO, "loadOPMDBSchemaModifiedTables()");
        String patchDir = System.getProperty("server.home") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator;
        File diffTablesFile = new File(patchDir + "PreInstall" + File.separator + "conf" + File.separator + "DBSchemaModifiedTables.txt");
        this.logger.log(Level.INFO, "loadOPMDBSchemaModifiedTables() diffTablesFile :: " + diffTablesFile.getAbsolutePath());
        if (diffTablesFile.exists()) {
            try {
                List<String> tablesList = Files.readAllLines(diffTablesFile.toPath(), Charset.defaultCharset());
                this.logger.log(Level.INFO, "loadOPMDBSchemaModifiedTables() tablesList : " + tablesList);
                this.opmDbSchemaModifiedTablesList = new ArrayList<String>();
                for (String table : tablesList) {
                    if ("".equals(table.trim())) continue;
                    this.opmDbSchemaModifiedTablesList.add(table.toLowerCase());
                }
                this.logger.log(Level.INFO, "opmDbSchemaModifiedTablesList : " + this.opmDbSchemaModifiedTablesList);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            this.logger.log(Level.INFO, "loadOPMDBSchemaModifiedTables() diffTablesFile does not exists:: " + diffTablesFile.getAbsolutePath());
        }
    }

    /**
     * The schema table list is loaded once; if loading throws, it stays null and is tried again on
     * the next call. The lower-cased name is matched exactly, so only lower-case entries in the
     * list can match.
     */
    protected boolean isOpmDbSchemaTable(String tableName) {
        if (this.opmDbSchemaTables == null) {
            try {
                this.opmDbSchemaTables = DBSchema2TableDefnConverter.getInstance().getSchemaTables(FileConstants.DATABASE_SCHEMA_CONF);
                this.logger.log(Level.INFO, "isOpmDatabaseSchemaTable(): opmDbSchemaTables : " + this.opmDbSchemaTables);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.opmDbSchemaTables != null && !this.opmDbSchemaTables.isEmpty() && this.opmDbSchemaTables.contains(tableName.toLowerCase());
    }
    
    /**
     * Returns false when the modified list could not be loaded, so this and
     * isExistsInOpmDbSchemaModifiedList are both false in that case rather than being opposites.
     */
    protected boolean isNotExistsInOpmDbSchemaModifiedList(String tableName) {
        if (this.opmDbSchemaModifiedTablesList == null) {
            this.loadOPMDBSchemaModifiedTables();
        }
        return this.opmDbSchemaModifiedTablesList != null && !this.opmDbSchemaModifiedTablesList.contains(tableName.toLowerCase());
    }
    
    protected boolean isExistsInOpmDbSchemaModifiedList(String tableName) {
        if (this.opmDbSchemaModifiedTablesList == null) {
            this.loadOPMDBSchemaModifiedTables();
        }
        return this.opmDbSchemaModifiedTablesList != null && this.opmDbSchemaModifiedTablesList.contains(tableName.toLowerCase());
    }

    /**
     * Chooses the patch copy of the ignore-tables file in PPM mode and the product copy otherwise,
     * and caches it once the file exists. A missing file returns null and is looked for again on
     * the next call. A load error still returns the partly filled properties.
     */
    protected Properties getIgnoreTableList() {
        String sourceFilePath = "";
        if (this.ignoreTables == null) {
        	if (Boolean.getBoolean("isPPM")) {
                String patchDir = System.getProperty("server.home") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator;
                sourceFilePath = patchDir + "PreInstall" + File.separator + "conf" + File.separator + "dbanalyzer_ignore_tables.properties";
         } else {
            sourceFilePath = PureUtils.rootDir + File.separator + "conf" + File.separator + "dbanalyzer_ignore_tables.properties";	//No I18N
         }
            this.logger.log(Level.INFO, "DBAnalyzerUtil.getIgnoreTableList() :: sourceFilePath ::" + sourceFilePath);
            File propsFile = new File(sourceFilePath);
            if (propsFile.exists()) {
                this.ignoreTables = new Properties();
                FileInputStream fs = null;
                try {
                    fs = new FileInputStream(propsFile);
                    this.ignoreTables.load(fs);
                }
                catch (Exception e) {
                    this.logger.log(Level.SEVERE, "DBAnalyzerUtil.getIgnoreTableList() :: Error occured.", e);
                }
                finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        }
                        catch (Exception e) {
                            this.logger.log(Level.SEVERE, "DBAnalyzerUtil.getIgnoreTableList() Stream close Error occured.", e);
                        }
                    }
                }
            }
            this.logger.log(Level.INFO, "DBAnalyzerUtil.getIgnoreTableList() :: ignoreTables :: " + this.ignoreTables);
        }
        return this.ignoreTables;
    }

    protected boolean isExit() {
        return this.isExit;
    }

    protected void setExit(boolean isExit) {
        this.isExit = isExit;
    }

    /**
     * Maps an issue id constant to the subtask name used in the task XML, building the table on
     * first use. STALE_TABLE_ENTRY_DB and its PPM variant share one subtask, as do the two
     * corruption ids. Null or unknown ids return null.
     */
    protected String issueIdVsSubTaskName(String issueId) {
        if (issueId == null) {
            return null;
        }
        if (this.issueIdVsTask == null) {
            this.issueIdVsTask = new HashMap<String, String>();
            this.issueIdVsTask.put(DBAnalyzerConstants.TABLE_MISSING_IN_TD, DBAnalyzerConstants.SubTask.TABLE_MISSING_IN_TD);
            this.issueIdVsTask.put(DBAnalyzerConstants.TABLE_MISSING_IN_DB, DBAnalyzerConstants.SubTask.TABLE_MISSING_IN_DB);
            this.issueIdVsTask.put(DBAnalyzerConstants.STALE_TABLE_ENTRY_TD, DBAnalyzerConstants.SubTask.STALE_TABLE_IN_TD);
            this.issueIdVsTask.put(DBAnalyzerConstants.STALE_TABLE_ENTRY_DB, DBAnalyzerConstants.SubTask.STALE_TABLE_IN_DB);
            this.issueIdVsTask.put(DBAnalyzerConstants.STALE_TABLE_ENTRY_DB_FOR_PPM, DBAnalyzerConstants.SubTask.STALE_TABLE_IN_DB);
            this.issueIdVsTask.put(DBAnalyzerConstants.COLUMN_MISSING_IN_TD, "columnMissingInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.COLUMN_MISSING_IN_DB, "columnMissingInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD, "lengthMismatchInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB, "lengthMismatchInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD, "dataTypeMismatchInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_DB, "dataTypeMismatchInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.EXCESS_COLUMN_IN_TD, "excessColumnInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.EXCESS_COLUMN_IN_DB, "excessColumnInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD, "pkMissingInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB, "pkMissingInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD, "excessPkInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB, "excessPkInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD, "pkColumnMismatchInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB, "pkColumnMismatchInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD, "fkMissingInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB, "fkMissingInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD, "excessFkInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB, "excessFkInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD, "fkMismatchInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB, "fkMismatchInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.UNIQUE_KEY_MISSING, "ukMissing");
            this.issueIdVsTask.put(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD, "excessUkInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB, "excessUkInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_TD, "ukColumnMismatchInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_DB, "ukColumnMismatchInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.INDEX_MISSING_IN_TD, "idxMissingInTD");
            this.issueIdVsTask.put(DBAnalyzerConstants.INDEX_MISSING_IN_DB, "idxMissingInDB");
            this.issueIdVsTask.put(DBAnalyzerConstants.DUPLICATE_ROW, "findDuplicateRows");
            this.issueIdVsTask.put(DBAnalyzerConstants.ORPHANED_ROW, "findOrphanedRows");
            this.issueIdVsTask.put(DBAnalyzerConstants.PGSQL_CORRUPTION, "findTableCorruption");
            this.issueIdVsTask.put(DBAnalyzerConstants.MSSQL_CORRUPTION, "findTableCorruption");
        }
        if (!this.issueIdVsTask.containsKey(issueId)) {
            return null;
        }
        return this.issueIdVsTask.get(issueId);
    }

    /**
     * Resolves an issue id to its subtask settings. The first call flattens every task's subtasks
     * into one map keyed by name, so getDBAnalyzerTasks must have run first. If two tasks share a
     * subtask name, the one kept depends on HashMap iteration order. Tasks loaded after that first
     * call are not reflected.
     */
    protected DBAnalyzerSubTask getSubTaskDetails(String issueId) {
        String subTaskName = this.issueIdVsSubTaskName(issueId);
        if (subTaskName == null) {
            return null;
        }
        if (this.subTasksMap == null) {
            this.subTasksMap = new HashMap<String, DBAnalyzerSubTask>();
            Map<String, DBAnalyzerTask> tasks = this.taskDetails.getTasks();
            for (Map.Entry<String, DBAnalyzerTask> taskEntry : tasks.entrySet()) {
                Map<String, DBAnalyzerSubTask> subTasks = taskEntry.getValue().getSubTasks();
                for (Map.Entry<String, DBAnalyzerSubTask> subTaskEntry : subTasks.entrySet()) {
                    this.subTasksMap.put(subTaskEntry.getKey(), subTaskEntry.getValue());
                }
            }
        }
        this.logger.log(Level.FINEST, "Issue Id :: " + issueId + " :: SubTask name ::  " + subTaskName);
        return this.subTasksMap.get(subTaskName);
    }

    /**
     * The scheduler origin returns without stopping anything, so the caller keeps running. For the
     * PPM origin in UI mode, a warning dialog is shown first. All other paths log the message,
     * stop the database and end the JVM with status -1.
     */
    protected void exit(String origin, String errorMessage) {
        if (DBAnalyzerConstants.Origin.SCHEDULER.equals(origin)) {
            return;
        }
        if (DBAnalyzerConstants.Origin.PPM.equals(origin) && Boolean.getBoolean("mode")) {
            JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
        }
        this.logger.log(Level.INFO, "DBAnalyzerUtil.exit() ::  Error message -> {0}", errorMessage);
        DBHealthPreCheck.getInstance().stopDB();
        System.exit(-1);
    }

    /**
     * Appends the id to the table's fixed list without checking for duplicates, so the same id can
     * be recorded twice.
     */
    protected void setIssueFixed(String tableName, String issueId) {
        if (this.fixedIssuesMap == null) {
            this.fixedIssuesMap = new HashMap<String, List<String>>();
        }
        List<String> fixedIssues = null;
        if (!this.fixedIssuesMap.containsKey(tableName)) {
            fixedIssues = new ArrayList<String>();
        } else {
            fixedIssues = this.fixedIssuesMap.get(tableName);
        }
        fixedIssues.add(issueId);
        this.fixedIssuesMap.put(tableName, fixedIssues);
        this.logger.log(Level.INFO, "DBAnalyzerUtil.setIssueFixed() ::  fixedIssuesMap :: " + this.fixedIssuesMap);
    }

    /**
     * Returns the live list held in the map, so changes made by the caller alter the recorded
     * fixes; null means nothing was fixed for that table.
     */
    protected List<String> getFixedIssues(String tableName) {
        if (this.fixedIssuesMap != null && this.fixedIssuesMap.containsKey(tableName)) {
            return this.fixedIssuesMap.get(tableName);
        }
        return null;
    }

    protected Map<String, List<String>> getFixedIssuesMap() {
        this.logger.log(Level.INFO, "DBAnalyzerUtil.getFixedIssuesMap() ::  issueFixedMap ::" + this.fixedIssuesMap);
        return this.fixedIssuesMap;
    }

    /**
     * Returns the master tables of the given foreign keys, plus their masters recursively. A
     * master is expanded only if it has a definition, has foreign keys of its own, and has not
     * been walked yet on this instance. Its name is still added each time it is met, so the list
     * can hold duplicates. Errors are printed, and the tables gathered so far are returned.
     */
    private List<String> getAllParentTables(List<ForeignKeyDefinition> fkDefs) {
        List<String> parentTables = new ArrayList<String>();
        try {
            for (ForeignKeyDefinition fkDef : fkDefs) {
                parentTables.add(fkDef.getMasterTableName());
                // Set.add returns false for a table already walked, which stops repeated expansion
                // and foreign key cycles.
                if (MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()) != null && MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()).getForeignKeyList().size() > 0 && this.parentWalkedTables.add(fkDef.getMasterTableName())) {
                    List<String> allParentTables = this.getAllParentTables(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()).getForeignKeyList());
                    parentTables.addAll(allParentTables);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.logger.log(Level.INFO, "getAllParentTables() :: Master Table - " + parentTables);
        return parentTables;
    }

    /**
     * The mirror of getAllParentTables, following referring foreign keys down to slave tables. For
     * example, if B references A and C references B, passing A's referring keys yields [B, C]. A
     * later call on the same instance that meets B again adds B but does not walk below it.
     */
    private List<String> getAllChildTables(List<ForeignKeyDefinition> fkDefs) {
        List<String> childTables = new ArrayList<String>();
        try {
            for (ForeignKeyDefinition fkDef : fkDefs) {
                childTables.add(fkDef.getSlaveTableName());
                if (MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()) == null || MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName()) == null || !this.childWalkedTables.add(fkDef.getSlaveTableName())) continue;
                List<String> allChildTables = this.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName()));
                childTables.addAll(allChildTables);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.logger.log(Level.INFO, "getAllChildTables() :: Child Table - " + childTables);
        return childTables;
    }

    /**
     * The schema file path depends on isMSSQL only on the first successful load. After that the
     * cached list is reused even if a later call passes the other value.
     */
    protected boolean isFWADbSchemaTable(boolean isMSSQL, String tableName) {
        if (this.fwaDbSchemaTables == null) {
            try {
                String fwaDBSchemaConfPath = PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + (isMSSQL ? "mssql" : "postgres") + File.separator + "DatabaseSchema.conf";
                this.logger.log(Level.INFO, "isFWADbSchemaTable(): isMSSQL :: " + isMSSQL + ", fwaDBSchemaConfPath : " + fwaDBSchemaConfPath);
                this.fwaDbSchemaTables = DBSchema2TableDefnConverter.getInstance().getSchemaTables(fwaDBSchemaConfPath);
                this.logger.log(Level.INFO, "isFWADbSchemaTable(): fwaDbSchemaTables : " + this.fwaDbSchemaTables);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.fwaDbSchemaTables != null && !this.fwaDbSchemaTables.isEmpty() && this.fwaDbSchemaTables.contains(tableName.toLowerCase());
    }


    /**
     * Collects into the shared static set the lower-cased names of unique keys that have exactly
     * one column, where that column is nullable. For example, a key on nullable column A is added,
     * while a key on (A, B) or on a NOT NULL column is not. Every UK column must have a definition
     * in its table, or getColumnDefinitionByName returns null and this throws.
     */
    protected void setNullableUniqueKeys(Map<String, TableDefinition> tableDefinitionFromDD) {
        for (String table : tableDefinitionFromDD.keySet()) {
            List<UniqueKeyDefinition> uniqueKeys = tableDefinitionFromDD.get(table).getUniqueKeys();
            if (uniqueKeys != null) {
                for (UniqueKeyDefinition ukDef : uniqueKeys) {
                    boolean addUk = false;
                    for (String columnName : ukDef.getColumns()) {
                        ColumnDefinition cd = tableDefinitionFromDD.get(table).getColumnDefinitionByName(columnName);
                        // For multi-column keys the size check fails at the first column, so the
                        // loop breaks before addUk can become true.
                        if (!cd.isNullable() || ukDef.getColumns().size() != 1) {
                            addUk = false;
                            break;
                        }
                        addUk = true;
                    }
                    if (!addUk) continue;
                    DBAnalyzerUtil.nullableUniqueKeys.add(ukDef.getName().toLowerCase());
                }
            }
        }
        this.logger.log(Level.INFO, "DBAnalyzerUtil.getNullableUniqueKeys() :: Unique Keys with nullable columns :: " + DBAnalyzerUtil.nullableUniqueKeys);
    }

    /**
     * Adds a single name, lower-cased, to the same static set used by the bulk setter.
     */
    protected void setNullableUniqueKeys(String constraintName) {
        this.logger.log(Level.INFO, "DBAnalyzerUtil.setNullableUniqueKeys(constraintName) adding newly generated UK name [" + constraintName + "] to nullableUniqueKeys");
        DBAnalyzerUtil.nullableUniqueKeys.add(constraintName.toLowerCase());
        this.logger.log(Level.INFO, "DBAnalyzerUtil.setNullableUniqueKeys(constraintName) :: nullableUniqueKeys :: " + DBAnalyzerUtil.nullableUniqueKeys);
    }

    /**
     * The lookup is case-sensitive while stored names are lower-case, so callers must pass a
     * lower-case name.
     */
    protected boolean isNullableUniqueKey(String uniqueKeyName) {
    	if(DBAnalyzerUtil.nullableUniqueKeys.contains(uniqueKeyName)) {
    		return true;
    	}
        return false;
    }
    
    /**
     * Adds are de-duplicated case-sensitively, but isUkAlteredAlready compares case-insensitively,
     * so names differing only in case may both be stored yet still match.
     */
    protected void setAlteredUkConstraint(String ukName, boolean isTD) {
        if(isTD) {
            if(!this.alteredUkConstraintInTD.contains(ukName)) {
                this.alteredUkConstraintInTD.add(ukName);
            }
            this.logger.log(Level.INFO, "DBAnalyzerUtil.setAlteredUkConstraint() :: alteredUkConstraintInTD :: " + this.alteredUkConstraintInTD);
        }
        else {
            if(!this.alteredUkConstraintInDB.contains(ukName)) {
                this.alteredUkConstraintInDB.add(ukName);
            }
            this.logger.log(Level.INFO, "DBAnalyzerUtil.setAlteredUkConstraint() :: alteredUkConstraintInDB :: " + this.alteredUkConstraintInDB);
        }
    }
    
    protected boolean isUkAlteredAlready(String ukName, boolean isTD) {
        boolean alteredAlready = false;
        if(isTD) {
            alteredAlready = existsInList(this.alteredUkConstraintInTD, ukName);
            this.logger.log(Level.INFO, "DBAnalyzerUtil.isUkAlteredAlready() [TD] :: ukName :: "+ukName+" alteredAlready :: "+alteredAlready);
        }
        else {
            alteredAlready = existsInList(this.alteredUkConstraintInDB, ukName);
            this.logger.log(Level.INFO, "DBAnalyzerUtil.isUkAlteredAlready() [DB] :: ukName :: "+ukName+" alteredAlready :: "+alteredAlready);
        }
        return alteredAlready;
    }
    
    /**
     * Case-insensitive linear search that returns on the first match; a null list throws.
     */
    protected boolean existsInList(List<String> items, String searchItem) {
        for (String item : items) {
            if (item.equalsIgnoreCase(searchItem)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Replaces any earlier entry for the table; the map passed in is stored, not copied.
     */
    protected void addToTableVsNamedUniqueKeys(String tableName, Map<String, List<String>> namedUniqueKeysVsCols) {
        this.tableVsNamedUniqueKeys.put(tableName, namedUniqueKeysVsCols);
    }
    /**
     * Looks up by exact table name. On the table-definition side the UK name must match exactly;
     * on the database side it is compared case-insensitively. A table with no entry returns false.
     */
    protected boolean isNamedUK(String tableName, String ukName, boolean isTD) {
        if(this.tableVsNamedUniqueKeys.containsKey(tableName)) {
            Map<String, List<String>> namedUniqueKeysVsCols = this.tableVsNamedUniqueKeys.get(tableName);
            Set<String> keySet = namedUniqueKeysVsCols.keySet();
            if(isTD) {
                if (keySet.contains(ukName)) {
                    this.logger.log(Level.INFO, "DBAnalyzerUtil.isNamedUK() isTD ["+isTD+"], ukName :: " + ukName + " isNamedUK : true");
                    return true;
                }
            }
            else {
                for (String uk : keySet) {
                    if (uk.equalsIgnoreCase(ukName)) {
                        this.logger.log(Level.INFO, "DBAnalyzerUtil.isNamedUK() isTD ["+isTD+"], ukName :: " + ukName + " isNamedUK : true");
                        return true;
                    }
                }
            }
        }
        this.logger.log(Level.INFO, "DBAnalyzerUtil.isNamedUK() isTD ["+isTD+"], ukName :: " + ukName + " isNamedUK : false");
        return false;
    }
    /**
     * True when any named unique key recorded for the table includes the column, compared
     * case-insensitively; the table name itself must match exactly.
     */
    protected boolean isUKColExistsNamedUKList(String tableName, String ukColName) {
        this.logger.log(Level.INFO, "DBAnalyzerUtil.isUKColExistsNamedUKList() ukName :: " + ukColName +" tableName :"+tableName );
        if(this.tableVsNamedUniqueKeys.containsKey(tableName)) {
            Map<String, List<String>> namedUniqueKeysVsCols = this.tableVsNamedUniqueKeys.get(tableName);
            Set<String> namedUniqueKeySet = namedUniqueKeysVsCols.keySet();
            for(String namedUniqueKey : namedUniqueKeySet) {
                List<String> ukColsList = namedUniqueKeysVsCols.get(namedUniqueKey);
                this.logger.log(Level.INFO, "DBAnalyzerUtil.isUKColExistsNamedUKList() namedUniqueKey :: " + namedUniqueKey +" COls list :: "+ukColsList);
                if(this.existsInList(ukColsList, ukColName)) {
                    this.logger.log(Level.INFO, "DBAnalyzerUtil.isUKColExistsNamedUKList() ukColName :: " + ukColName + " isNamedUKCol : true");
                    return true;
                }
            }
        }
        this.logger.log(Level.INFO, "DBAnalyzerUtil.isUKColExistsNamedUKList() ukColName :: " + ukColName + " isNamedUKCol : false");
        return false;
    }
    
 }
