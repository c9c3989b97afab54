/*
 * Compares three views of the schema and records every difference per table in tableDiffMap: the
 * definitions in the data-dictionary files (DD), the framework metadata (TD) and the live database
 * (DB). It then applies corrective actions through DBAnalyzerAction and writes logs, a report and
 * an error file. init checks the origin and opens the connection in initializeDBAnalyzerData, then
 * either schedules runs on a single-thread executor or runs one at once. Every run goes through
 * checkDB, which calls fetchTableDefinition, compareSchemas (tableAnalysis, then TDDiffFetcher),
 * doAction, writeIntoLogs and createDiffFile in that order. The definition maps and result
 * collections are instance fields shared by these steps and emptied at the end of each checkDB;
 * with audit on, DBAnalyzerStatus and DBAnalyzerTableStatus rows track each scan so an unfinished
 * one can be resumed.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DBHealthPreCheck;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Per-run state lives in instance fields of the one object from getInstance, so two analyses must
 * not run at the same time; the scheduler thread and the synchronous path in init both use this
 * instance.
 */
public class DBAnalyzer {

	/**
	 * Set to null after each scheduled run and rebuilt at the start of the next one; FileFormatter
	 * also logs through it when printing a stack trace fails.
	 */
	private Logger logger;

	private DBAnalyzerUtil dbUtil = null;
	private DatabaseReader databaseReader = null;
	private Connection connection = null;
	private Properties dbProps = null;

	private boolean isPostgresDB = false;

	/**
	 * Definitions expected by the data dictionaries (DD), archive clones included; keyed
	 * case-insensitively, so a lowercase name from the stale or missing sets finds the same entry.
	 * Tables flagged at table level are taken out of it before TDDiffFetcher runs.
	 */
	private Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Definitions returned by MetaDataUtil.getTableDefinitions (the TD set), filtered with the
	 * same rules as the DD map.
	 */
	private Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Definitions read from the live database; reassigned in fetchTableDefinition to whatever
	 * DatabaseReader returns.
	 */
	private Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Holds the DD definitions that addTableAnalysisIssues took out of tableDefinitionFromDD, so
	 * doAction can still build a table missing in TD; stale names that were never in DD map to
	 * null here.
	 */
	private Map<String, TableDefinition> removedTableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Names of DD tables whose definition is a template; tableAnalysis never reports these as
	 * missing or stale.
	 */
	private Set<String> templateTablesSet = new HashSet<String>();

	/**
	 * Derived archive table name to the base table whose DD definition was cloned for it;
	 * case-sensitive, unlike the definition maps.
	 */
	private Map<String, String> dynamicTablesMap = new TreeMap<String, String>();
	private Properties dynamicTableProps = null;
	/**
	 * Tables removed from the DD map and from the stale sets when the task enables skipping
	 * dynamic tables.
	 */
	private Set<String> skipDynamicTablesSet = new HashSet<String>();

	/**
	 * Lowercase names of DD tables absent from TD or from the database, filled by tableAnalysis
	 * and checked again by doAction.
	 */
	Set<String> tablesMissingInTD = new HashSet<>();
	Set<String> tablesMissingInDB = new HashSet<>();

	/**
	 * Lowercase copy of templateTablesSet used only inside tableAnalysis and replaced by an empty
	 * set at the end of each call.
	 */
	Set<String> tempTemplateTableSet = new HashSet<>();

	/**
	 * Main result: table name to a map of issue constant to remark. The remark's Java type depends
	 * on the issue (String, List, Map or Properties) and doAction casts it accordingly; a remark
	 * of "skipped" is left out of the reports and gets no action.
	 */
	Map<String, Map<String, Object>> tableDiffMap = new TreeMap<String, Map<String, Object>>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Time each table first had an issue recorded, handed with tableDiffMap to
	 * dbUtil.updateTableStatus.
	 */
	Map<String, Timestamp> startTimeMap = new HashMap<String, Timestamp>();

	/**
	 * Report label to affected tables, built by writeIntoLogs and written out by createDiffFile.
	 */
	private Map<String, Set<String>> issueTypeVsTableNames = new HashMap<String, Set<String>>();

	/**
	 * ID of the DBAnalyzerStatus row for this scan: the generated ID of a new row, or the stored
	 * ID when an unfinished scan is resumed.
	 */
	private long analyzerID;
	/**
	 * Folder name for archived logs; starts as a timestamp taken when the class loads and is
	 * replaced by the stored NAME once a status row is inserted or resumed.
	 */
	private static String analyzerName = "DBAnalyzerStatus_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Timestamp(System.currentTimeMillis()));

	/**
	 * Tables a resumed scan already analyzed; loaded by getCompletedTablesList and removed from
	 * the work list in checkDB and tableAnalysis.
	 */
	private Set<String> completedTablesSet = new HashSet<>();
	/**
	 * Stays true unless invokeScheduler finds the newest status row unfinished; false turns
	 * checkDB into a resume of that scan.
	 */
	private boolean isLastScanCompleted = true;
	private boolean isStandalone = false;

	private DBAnalyzerTaskDetails taskDetails = null;
	/**
	 * Every DD table name, _pidx tables included, used by checkStaleEntryInDB to tell which tables
	 * are new.
	 */
	private List<String> allTablesInDD = null;

	private static DBAnalyzer dbAnalyzer = null;

	/**
	 * One worker thread, so scheduled runs never overlap; shared by the class and never recreated.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private DBSchema2TableDefnConverter schemaConverter = null;
	private List<String> opmSchemaDDTables = null;
	/**
	 * Issue constants in the order doAction applies them to one table; filled by
	 * assignDBActionOrder.
	 */
	private List<String> dbActionOrder = new ArrayList<String>();

	/**
	 * Lazily creates the single instance; synchronized so two first callers cannot build two
	 * analyzers with separate loggers and state.
	 */
	public static synchronized DBAnalyzer getInstance() {
		if(dbAnalyzer == null) {
			dbAnalyzer = new DBAnalyzer();
		}
		return dbAnalyzer;
	}

	/**
	 * Creates logs/DBAnalyzer before building the logger, since FileHandler cannot open a file in
	 * a missing directory.
	 */
	private DBAnalyzer() {
		dbUtil = new DBAnalyzerUtil();
		File file = new File(PureUtils.rootDir + "logs"+File.separator+"DBAnalyzer");
		if(!file.exists()) {
			file.mkdirs();
		}
		logger = getLogger("DBAnalyzer", PureUtils.rootDir + "logs"+File.separator+"DBAnalyzer"+File.separator+"DBAnalyzer_%g.txt", true);
	}

	/**
	 * Adds to skipDynamicTablesSet the table names stored in the tables listed in
	 * DynamicTables.properties. Each key is a table name and each value a comma list whose first
	 * item is the column holding names; a value with fewer than two items makes the indexing
	 * throw, which surfaces as the wrapped exception. For an entry SomeTable=NAME,KIND the query
	 * is SELECT NAME FROM SomeTable and every row's trimmed NAME is skipped. Called only when
	 * skipping is enabled, after fetchTableDefinition.
	 */
	private void loadModDynamicTablesListUsingQuery() throws Exception {

		dynamicTableProps = dbUtil.loadProperties(PureUtils.rootDir + "conf" + File.separator + "DynamicTables.properties");
		logger.log(Level.INFO, "dynamicTableProps : " + dynamicTableProps);
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();

			// One Statement serves every query; re-executing it closes its previous ResultSet
			// under JDBC rules, so only the last one is left for the finally block.
			for(String tableName : dynamicTableProps.stringPropertyNames()){
				String[] columnNames = dynamicTableProps.getProperty(tableName).split(",");
				String colName = columnNames[0];
				String criteriaCol = columnNames[1];

				String query = "SELECT " + colName + " FROM " + tableName;

				rs = stmt.executeQuery(query);
				while (rs.next()) {
					skipDynamicTablesSet.add(rs.getString(1).trim());
				}
			}

			// These three names are skipped on every run that skips dynamic tables, whatever the
			// property file holds.
			skipDynamicTablesSet.add("VACMVIEWTREEFAMILYTABLE");
			skipDynamicTablesSet.add("Views");
			skipDynamicTablesSet.add("WAAS_MetaTable");

		} catch(Exception ex) {
			throw new Exception("Exception occured while loading dynamic tables list ", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads MetaTable rows and, for each, clones the DD definition of the base table under the
	 * archive table's derived name, so archived copies are analyzed against the same schema. It
	 * must run after the DD definitions are loaded, since it looks base tables up in
	 * tableDefinitionFromDD, and needs taskDetails set. A row whose base table has no DD
	 * definition still enters dynamicTablesMap but gets no definition and is never skipped.
	 */
	private void loadDynamicTablesListUsingQuery() throws Exception {

		ResultSet rs = null;
		Statement stmt = null;
		TableDefinition archiveTableDefinition = new TableDefinition();

		try {
			String query = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable";
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);

			while (rs.next()) {
				String archiveTableName = rs.getString(1).trim();
				String lookupTableName = rs.getString(2).trim();
				String endTime = rs.getString(3).trim();

				// Interface rate lookups produce two tables. With lookup IfHourly and archive name
				// X, IfHourlyRATE_X is cloned from IfHourlyRATE, and IfHourlySUM_X is cloned from
				// IFRAW, or from IFHCRAW for the HC variants.
				if(lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily")){

					String dynamicTableName = lookupTableName + "RATE_" + archiveTableName;
					dynamicTablesMap.put(dynamicTableName, lookupTableName + "RATE");
					TableDefinition tableDefinition = tableDefinitionFromDD.get(lookupTableName + "RATE");
					if (tableDefinition != null) {
						archiveTableDefinition = (TableDefinition) tableDefinition.clone();
						archiveTableDefinition.setTableName(dynamicTableName);
						tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
						// With skipping enabled, a table whose ENDTIME is anything other than "-1"
						// joins the skip set and is dropped from the DD map later in checkDB.
						if(taskDetails.isSkipDynamicTables()) {
							if(!endTime.equals("-1")) {
								skipDynamicTablesSet.add(dynamicTableName);
							}
						}
					}

					dynamicTableName = lookupTableName + "SUM_" + archiveTableName;
					// lookupTableName is reassigned here, so the SUM table's base comes from the
					// HC check rather than from the lookup name itself.
					lookupTableName = lookupTableName.matches("(?i)IfHCHourly|IfHCDaily") ? "IFHCRAW" : "IFRAW";
					dynamicTablesMap.put(dynamicTableName, lookupTableName);
					tableDefinition = tableDefinitionFromDD.get(lookupTableName);
					if (tableDefinition != null) {
						archiveTableDefinition = (TableDefinition) tableDefinition.clone();
						archiveTableDefinition.setTableName(dynamicTableName);
						tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
						if(taskDetails.isSkipDynamicTables()) {
							if(!endTime.equals("-1")) {
								skipDynamicTablesSet.add(dynamicTableName);
							}
						}
					}
				} else {
					// Name derivation for other tables: lookup IfRaw with archive X gives IfRaw_X;
					// lookup Event with archive X gives EventX; an archive name that starts with
					// Audit_ or already contains the lookup name is used unchanged.
					if (lookupTableName.matches("(?i)IfRaw|IfHCRaw")) {
						archiveTableName = lookupTableName + "_" + archiveTableName;
					} else if (!(archiveTableName.startsWith("Audit_")) && (archiveTableName.indexOf(lookupTableName) == -1)) {
						archiveTableName = lookupTableName + archiveTableName;
					}
					
					dynamicTablesMap.put(archiveTableName, lookupTableName);
					TableDefinition tableDefinition = tableDefinitionFromDD.get(lookupTableName);
					if (tableDefinition != null) {
						archiveTableDefinition = (TableDefinition) tableDefinition.clone();
						archiveTableDefinition.setTableName(archiveTableName);
						tableDefinitionFromDD.put(archiveTableName, archiveTableDefinition);

						if(taskDetails.isSkipDynamicTables()) {
							// Event archives are skipped even when their ENDTIME is "-1".
							if(!endTime.equals("-1") || lookupTableName.equals("Event")) {
								skipDynamicTablesSet.add(archiveTableName);
							}
						}
					}
				}
			}
			logger.log(Level.INFO, "Dynamic Tables Map :: " + dynamicTablesMap);

		} catch (Exception ex) {
			throw new Exception("Exception occured while loading dynamic tables list ", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes a report named with the current month, day and time: one starred block per label in
	 * issueTypeVsTableNames with its tables and count, then a section of resolved issues per table
	 * when dbUtil returns any. Write errors are logged, not thrown; only close can raise the
	 * declared exception. checkDB calls this only when at least one label exists.
	 */
	private void createDiffFile() throws Exception {
		BufferedWriter bufferedWriter = null;
		try {

			String fileName = PureUtils.rootDir + File.separator + "logs"+File.separator+"DBAnalyzer"+File.separator+"DBAnalyzer_Report_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + ".txt";
			File diffFile = new File(fileName);
			diffFile.createNewFile();

			bufferedWriter = new BufferedWriter(new FileWriter(diffFile));

			for (Map.Entry<String, Set<String>> entry : issueTypeVsTableNames.entrySet()) {
				bufferedWriter.write("***************************************************************************************************");
				bufferedWriter.newLine();
				bufferedWriter.write(entry.getKey());
				bufferedWriter.newLine();
				bufferedWriter.write("Table List - " + entry.getValue());
				bufferedWriter.newLine();
				bufferedWriter.write("Affected Table Count - " + entry.getValue().size());
				bufferedWriter.newLine();
				bufferedWriter.write("***************************************************************************************************");
				bufferedWriter.newLine();
			}

			Map<String, List<String>> fixedIssuesMap = dbUtil.getFixedIssuesMap();

			if (fixedIssuesMap != null) {
				bufferedWriter.newLine();
				bufferedWriter.write("***************************** DBAnalyzerAction :: Fixed Issues ************************************");
				bufferedWriter.newLine();
				Set<Map.Entry<String, List<String>>> fixedIssuesEntry = fixedIssuesMap.entrySet();

				for (Map.Entry<String, List<String>> fixedIssueEntry : fixedIssuesEntry) {
					bufferedWriter.write("Tablename - [" + fixedIssueEntry.getKey() + "] Issues fixed - " + fixedIssueEntry.getValue());
					bufferedWriter.newLine();
				}
				bufferedWriter.write("***************************************************************************************************");
			}

			bufferedWriter.flush();

			logger.log(Level.INFO, "Diff exists. Diff report is created and placed in {0}", diffFile.getAbsolutePath());
			System.out.println("Diff exists. Diff report is created and placed in "+ diffFile.getAbsolutePath());
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured while writing diff to file", ex);
		} finally {
			if (bufferedWriter != null) {
				bufferedWriter.close();
			}
		}
	}

	/**
	 * Moves every regular file in logs/DBAnalyzer into a subfolder named after analyzerName,
	 * replacing files with the same name, then copies that subfolder to conf/DBAnalyzer. Folders
	 * from earlier runs stay where they are. checkDB closes the logger's handlers in its finally
	 * block before startDBAnalyzer calls this, so the log files are no longer held open for
	 * writing.
	 */
	private void moveAndCopyLogs() {
		File srcDir = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer");
		if (srcDir.isDirectory()) {
			File destDir = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File[] fileList = srcDir.listFiles();

			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isFile()) {
					try {
						Files.move(Paths.get(fileList[i].getPath()), Paths.get(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName + File.separator + fileList[i].getName()),
								StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						logger.log(Level.INFO, "Exception occured while trying to move the DBAnalyzer logs file ", e);
					}
				}
			}
			logger.info("DBAnalyzer report exists in [" + destDir.toPath() + "]");

			try {
				FileUtils.copyDirectory(destDir, new File(PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer" + File.separator + analyzerName));
			} catch (IOException e) {
				logger.log(Level.INFO, "Exception occured while trying to copy the DBAnalyzer logs file ", e);
			}
		}
	}

	/**
	 * Folder names end in yyyyMMdd_HHmmss after a fixed prefix, so a reverse name sort puts the
	 * newest first. With twelve folders, indexes 9 to 11, the three oldest, are deleted in each of
	 * logs/DBAnalyzer and conf/DBAnalyzer; plain files are not touched.
	 */
	private void removeOldLogs() {

		logger.log(Level.FINE, "Going to remove old logs under logs/DBAnalyzer & conf/DBAnalyzer");
		String[] srcPath = { PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer", PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer" };

		for (int i = 0; i < srcPath.length; i++) {
			File srcDir = new File(srcPath[i]);
			if (srcDir.isDirectory()) {
				File[] fileList = srcDir.listFiles(new FileFilter() {
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});

				Arrays.sort(fileList, Collections.reverseOrder());

				/**
				 * Going to remove if there are more than 9 folders hence starting index from 9
				 **/
				for (int index = 9; index < fileList.length; index++) {
					try {
						File fileToDelete = fileList[index];
						FileUtils.deleteDirectory(fileToDelete);
						logger.log(Level.FINE, "removeOldLogs() :: Deleted :: " + fileToDelete);
					} catch (IOException e) {
						logger.log(Level.SEVERE, "removeOldLogs() :: Exception occured while deleting the folder ", e);
					}
				}
			}

		}

	}

	/**
	 * Returns the table names already recorded in DBAnalyzerTableStatus for the current
	 * analyzerID; on any failure it logs and returns an empty set, which makes dumpTableNames try
	 * to insert every name again.
	 */
	private Set<String> getDumpTableSet() {
		logger.log(Level.INFO, "DBAnalyzer.getDumpTableSet() :: Going to fetch the table list from the previous dump");
		Set<String> dumpTableSet = new HashSet<String>();
		try {
			Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), Long.valueOf(analyzerID), QueryConstants.EQUAL);
			DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", idCrit);
			Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");

			while (itr.hasNext()) {
				Row r = itr.next();
				dumpTableSet.add((String) r.get("TABLENAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured while trying to fetch the dumped table list ", e);
		}
		return dumpTableSet;
	}

	/**
	 * Inserts one DBAnalyzerTableStatus row per table for the current analyzerID in a single
	 * DataAccess.add. On a resumed scan names already recorded are left out, so each table keeps
	 * one row per scan; a fresh scan skips that lookup. Failures are logged and the scan goes on.
	 */
	private void dumpTableNames(Set<String> tableNameSet) {

		Set<String> dumpTableSet = new HashSet<String>();
		if (!isLastScanCompleted) {
			dumpTableSet = getDumpTableSet();
		}
		try {

			DataObject dataObj = DataAccess.constructDataObject();

			for (String tableName : tableNameSet) {
				if (!dumpTableSet.contains(tableName)) {
					Row row = new Row("DBAnalyzerTableStatus");

					row.set("TABLENAME", tableName);
					row.set("ANALYZERID", analyzerID);
					dataObj.addRow(row);
				}
			}
			DataAccess.add(dataObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while dumping tables in DBAnalyzerTableStatus ", e);
		} finally {
			if (!dumpTableSet.isEmpty()) {
				dumpTableSet.clear();
				dumpTableSet = null;
			}
		}

	}

	/**
	 * Returns BUILD_NUMBER from the given properties file, or null when the file cannot be read or
	 * lacks the key; updateDBAnalyzerStatus then fails in Long.parseLong and inserts no status
	 * row.
	 */
	private String getBuildNumber(String fileName) {
		String buildNumber = null;
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(fileName);
			Properties prop = new Properties();
			prop.load(fis);
			buildNumber = prop.getProperty("BUILD_NUMBER");

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Unable to get OpManager Version.");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return buildNumber;
	}

	/**
	 * Trims history, then inserts the status row for a new scan. The delete removes only the
	 * lowest ID and only when more than nine rows exist, so with ten rows one goes and the insert
	 * brings the count back to ten. After DataAccess.add the generated ID is read back from the
	 * same DataObject and becomes analyzerID, and analyzerName takes the stored NAME carrying this
	 * run's start time. Any failure is logged and leaves both fields unchanged.
	 */
	private void updateDBAnalyzerStatus(Timestamp dateTime) {
		try {
			logger.log(Level.INFO, "Entered into DBAnalyzer.updateDBAnalyzerStatus()");
			Statement stmt = null;
			try {
				String query = "Delete from DBAnalyzerStatus where ID = (Select min(ID) from DBAnalyzerStatus) and (Select count(ID) from DBAnalyzerStatus) > 9";
				stmt = connection.createStatement();
				stmt.executeUpdate(query);

				logger.log(Level.FINE, "DBAnalyzer.updateDBAnalyzerStatus() :: Deleted very first entry from DBAnalyzerStatus if there is more than 9 entries.");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "DBAnalyzer.updateDBAnalyzerStatus() :: Exception occured while trying to remove the old entries ", e);
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "updateDBAnalyzerStatus() Exception occured while closing stmt.", e);
				}
			}
			DataObject dataObj = DataAccess.constructDataObject();
			Row row = new Row("DBAnalyzerStatus");

			row.set("NAME", "DBAnalyzerStatus_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(dateTime));
			Long buildNumber = Long.parseLong(getBuildNumber(FileConstants.ABOUT_PROPERTIES));
			row.set("BUILDNUMBER", buildNumber);
			String dbType =  isPostgresDB ? "POSTGRESQL" : "MSSQL";
			row.set("DBTYPE", dbType);
			row.set("DBSIZE", -1);
			row.set("STARTTIME", dateTime);

			dataObj.addRow(row);

			DataAccess.add(dataObj);

			Row dbAnalyzerRow = dataObj.getFirstRow("DBAnalyzerStatus");
			analyzerID = Long.valueOf(dbAnalyzerRow.get("ID").toString());
			analyzerName = (dbAnalyzerRow.get("NAME").toString());
			logger.log(Level.INFO, "updateDBAnalyzerStatus() :: analyzerName :: " + analyzerName + "  :: analyzerID :: " + analyzerID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while updating DBAnalyzerStatus table ", e);
			e.printStackTrace();
		}

	}

	/**
	 * Closes the scan record: ENDTIME becomes now and STATUS is "0" when no DBAnalyzerTableStatus
	 * row of this analyzerID has "1" in any of its eight status columns, otherwise "1". If the
	 * lookup throws, nothing is updated and the error is logged.
	 */
	private void updateDBAnalyzerEndStatus() {
		try {
			logger.log(Level.INFO, "Entered into DBAnalyzer.updateDBAnalyzerEndStatus()");
			boolean isSuccess = false;

			Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), Long.valueOf(analyzerID), QueryConstants.EQUAL);
			Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), "1", QueryConstants.EQUAL);
			Criteria colStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "COLUMNSTATUS"), "1", QueryConstants.EQUAL);
			Criteria pkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "PRIMARYKEYSTATUS"), "1", QueryConstants.EQUAL);
			Criteria fkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "FOREIGNKEYSTATUS"), "1", QueryConstants.EQUAL);
			Criteria ukStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "UNIQUEKEYSTATUS"), "1", QueryConstants.EQUAL);
			Criteria indStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "INDEXSTATUS"), "1", QueryConstants.EQUAL);
			Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), "1", QueryConstants.EQUAL);
			Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), "1", QueryConstants.EQUAL);

			Criteria orCrit = tableStatCrit.or(colStatCrit).or(pkStatCrit).or(fkStatCrit).or(ukStatCrit).or(indStatCrit).or(dupStatCrit).or(orpStatCrit);

			Criteria andCrit = idCrit.and(orCrit);
			DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", andCrit);
			Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
			if (!itr.hasNext()) {
				isSuccess = true;
			}

			UpdateQuery updateQuery = new UpdateQueryImpl("DBAnalyzerStatus");
			updateQuery.setUpdateColumn("ENDTIME", new Timestamp(System.currentTimeMillis()));
			updateQuery.setUpdateColumn("STATUS", isSuccess ? "0" : "1");
			Criteria updateCriteria = new Criteria(new Column("DBAnalyzerStatus", "ID"), Long.valueOf(analyzerID), QueryConstants.EQUAL);
			updateQuery.setCriteria(updateCriteria);
			DataAccess.update(updateQuery);
			logger.log(Level.INFO, "Overrall status for the Analyzer :: {0} | AnalyzerID :: {1} | Status - isSuccess :: {2}", new Object[] { analyzerName, analyzerID, isSuccess });

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while updating the completion status in DBAnalyzerStatus table ", e);
		}
	}

	/**
	 * Fills the three definition maps in a fixed order. DD comes from the base data-dictionary.xml
	 * and meta-dd.xml resources beside DataDictionary, then from conf/<module>/data-dictionary.xml
	 * for each module whose file exists; _pidx tables enter allTablesInDD but not the DD map, and
	 * templates are noted. Archive clones follow, then the schema converter receives the DD map;
	 * TD is filtered the same way; on MSSQL unique keys in DD are adjusted; last, the database is
	 * read for the DD tables known at that point.
	 */
	private void fetchTableDefinition() throws Exception {

		// Read here only for logging; addToTableDefinitionListForAnalysis fetches the same list
		// again for each table.
		List<String> ddModifiedTables = dbUtil.getDDModifiedTables();
		Map<String, String> ddModifiedTablesAndColumns = dbUtil.getDDModifiedTablesAndColumns();

		logger.log(Level.INFO, "ddModifiedTables :: " + ddModifiedTables);
		logger.log(Level.INFO, "ddModifiedTablesAndColumns :: " + ddModifiedTablesAndColumns);

		logger.log(Level.INFO, "Fetching table definition from data-dictionary...");
		System.out.println("Fetching table definition from data-dictionary...");

		dbUtil.showDBAnalyzerProgress("Fetching table definition from data-dictionary", 5);

		List<TableDefinition> tableDefinitionDDList = new ArrayList<TableDefinition>();
		URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
		DataDictionary persDD = DataDictionaryParser.getDataDictionary(persDDURL);

		tableDefinitionDDList.addAll(persDD.getTableDefinitions());

		URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
		DataDictionary metaDD = DataDictionaryParser.getDataDictionary(metaDDURL);

		tableDefinitionDDList.addAll(metaDD.getTableDefinitions());

		Set<String> moduleSet = MetaDataUtil.getAllModuleNames();
		logger.log(Level.INFO, "Fetching table definition from moduleSet..." + moduleSet);
		Iterator moduleNames = moduleSet.iterator();
		logger.log(Level.INFO, "Fetching table definition from data-dictionary...");

		while (moduleNames.hasNext()) {
			String moduleName = moduleNames.next().toString();
			File dataDictionary = new File(PureUtils.rootDir + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
			if (dataDictionary.exists()) {
				DataDictionary dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
				tableDefinitionDDList.addAll(dd.getTableDefinitions());
			}
		}
		
		allTablesInDD = new ArrayList<>();

		for(TableDefinition tableDefinition : tableDefinitionDDList) {
			String tableName = tableDefinition.getTableName();
			allTablesInDD.add(tableName);
			if(!tableName.toLowerCase().endsWith("_pidx")) {
				addToTableDefinitionListForAnalysis(tableDefinition, tableDefinitionFromDD, false);
			}
			if (tableDefinition.isTemplate()) {
				templateTablesSet.add(tableName);
			}
		}

		if (ddModifiedTables != null) {
			logger.log(Level.INFO, "Fetching table definition from ddModifiedTables..." + ddModifiedTables.size());
		}

		// These tables are dropped from both DD and TD before any comparison.
		tableDefinitionFromDD.remove("AdventNetErrorCode");
		tableDefinitionFromDD.remove("MySQLErrorCode");
		tableDefinitionFromDD.remove("OracleErrorCode");
		tableDefinitionFromDD.remove("MsSQLErrorCode");
		tableDefinitionFromDD.remove("PgSQLErrorCode");
		tableDefinitionFromDD.remove("ModuleStartStopProcessor");

		// Must follow the DD load above, since archive definitions are cloned from entries already
		// in tableDefinitionFromDD.
		loadDynamicTablesListUsingQuery();
		
		logger.log(Level.INFO, "Fetching table definition from DatabaseSchema...");
		// Hands the DD map to the schema converter along with the database-schema configuration,
		// then keeps the schema DD table list that addTableAnalysisIssues and
		// removeTableMissingInTDForDBSchemaTables use to decide which schema tables may be
		// reported.
		schemaConverter.getTableDetailsFromDatabaseSchema("OpManager", FileConstants.DATABASE_SCHEMA_CONF, tableDefinitionFromDD);
		opmSchemaDDTables = schemaConverter.getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);

		logger.log(Level.INFO, "Fetching table definition from table details...");
		System.out.println("Fetching table definition from table details...");

		dbUtil.showDBAnalyzerProgress("Fetching table definition from table details", 10);

		List<TableDefinition> tableDefinitionTDList = new ArrayList<TableDefinition>();

		tableDefinitionTDList = MetaDataUtil.getTableDefinitions();

		for(TableDefinition tableDefinition : tableDefinitionTDList) {
			String tableName = tableDefinition.getTableName();
			if(!tableName.toLowerCase().endsWith("_pidx")) {
				addToTableDefinitionListForAnalysis(tableDefinition, tableDefinitionFromTD, true);
			}
		}
		
		tableDefinitionFromTD.remove("AdventNetErrorCode");
		tableDefinitionFromTD.remove("MySQLErrorCode");
		tableDefinitionFromTD.remove("OracleErrorCode");
		tableDefinitionFromTD.remove("MsSQLErrorCode");
		tableDefinitionFromTD.remove("PgSQLErrorCode");
		tableDefinitionFromTD.remove("ModuleStartStopProcessor");

		// Setting null value for unique columns in MsSQL
		if(!isPostgresDB) {
			dbUtil.setNullableUniqueKeys(tableDefinitionFromDD);
		}

		logger.log(Level.INFO, "Fetching table definition from database...");
		System.out.println("Fetching table definition from database...");

		dbUtil.showDBAnalyzerProgress("Fetching table definition from database", 15);

		// The reader gets the DD key set as it stands now, archive clones included, so only those
		// names are looked up in the database.
		databaseReader = new DatabaseReader(connection, isPostgresDB, tableDefinitionFromDB);
		tableDefinitionFromDB = databaseReader.getTablesDetailsFromDB(tableDefinitionFromDD.keySet());

		logger.log(Level.INFO, "opmSchemaDDTables..." + opmSchemaDDTables);

		logger.log(Level.INFO, "No. of tableDefinitionFromDD : Primary fetching -> {0}", tableDefinitionFromDD.size());
		logger.log(Level.INFO, "No. of tableDefinitionFromTD : Primary fetching -> {0}", tableDefinitionFromTD.size());
		logger.log(Level.INFO, "No. of tableDefinitionFromDB : Primary fetching -> {0}", tableDefinitionFromDB.size());
		logger.log(Level.INFO, "templateTablesSet from data-dictionary -> {0}", templateTablesSet);
	}

	/**
	 * Puts a definition into the given map when one of three rules holds. A database-schema table
	 * is taken unless the isPPM system property is true and the table is absent from the schema
	 * modified list. Otherwise a table is taken when dbUtil has no DD-modified list, or when that
	 * list holds its lowercase name. Last, in a PPM run the TD pass also takes dynamic tables
	 * already in the DD map; dynamicTablesMap is filled by then. With isPPM false and no list,
	 * every table is added.
	 */
	private void addToTableDefinitionListForAnalysis(TableDefinition tableDefinition, Map<String, TableDefinition> tableDefinitionMap, boolean isTD) {
		String tableName = tableDefinition.getTableName();
		List<String> ddModifiedTables = dbUtil.getDDModifiedTables(); // Get the table which were modified in DD.
		if(dbUtil.isOpmDbSchemaTable(tableName) &&
		 (!Boolean.getBoolean("isPPM") || dbUtil.isExistsInOpmDbSchemaModifiedList(tableName))){

			tableDefinitionMap.put(tableName, tableDefinition);

		} else if(ddModifiedTables == null || ddModifiedTables.contains(tableName.toLowerCase())){

			tableDefinitionMap.put(tableName, tableDefinition);

		} else if(Boolean.getBoolean("isPPM") && isTD && dynamicTablesMap.containsKey(tableName) && tableDefinitionFromDD.containsKey(tableName)) {
			
				tableDefinitionMap.put(tableName, tableDefinition);
				logger.log(Level.INFO, "addToTableDefinitionListForAnalysis : adding current dynamic table {0} to tableDefinitionFromDD", tableName);
		}
	}


	/**
	 * Records one table-level issue for each name in issueSet unless the sub-task is absent or not
	 * set to scan, in which case nothing is recorded and the DD map is left as is. When
	 * tableNameMapFromDD is given, lowercase names are turned back into their DD spelling.
	 * Database-schema tables outside the schema DD list are not recorded. Each issue is merged
	 * into the table's existing issue map and the first recording time is kept.
	 */
	private void addTableAnalysisIssues(DBAnalyzerSubTask subTask, Set<String> issueSet, Map<String, String> tableNameMapFromDD, String issueType, String issueStr){

		if(subTask == null) {
			logger.log(Level.INFO, " Skipping TableAnalysis ["+ issueStr +"] sub task since subTask is null");
			return;
		}

		if(!subTask.isScan()) {
			logger.log(Level.INFO, " Skipping TableAnalysis ["+ issueStr +"] sub task since \"scan\" is \"false\"");
			return;
		}

		Iterator<String> tableNameItr = issueSet.iterator();
		while(tableNameItr.hasNext()) {

			String tableName = tableNameItr.next();

			// Names in the missing sets come from this map's keys during the same run, so the
			// lookup finds the DD spelling.
			if(tableNameMapFromDD != null) {
				tableName = tableNameMapFromDD.get(tableName);
			}

			logger.log(Level.FINE, "DBAnalyzer.addTableAnalysisIssues() :: subTask ["+ issueStr +"] tableName :: " + tableName);

			if(dbUtil.isOpmDbSchemaTable(tableName) && (opmSchemaDDTables == null || !opmSchemaDDTables.contains(tableName.toLowerCase()))){

				logger.log(Level.INFO, "DBAnalyzer.addTableAnalysisIssues() :schemaTable: tableName :: "+ tableName +" is not in [DBSchemaModifiedTables.txt/DDModifiedTables.conf] modified list. hence skipping it.");
				continue;
			} 

			Map<String, Object> diffMap = new TreeMap<>();
			if (tableDiffMap.get(tableName) != null) {
				diffMap = tableDiffMap.get(tableName);
			}

			diffMap.put(issueType, issueStr);

			logger.log(Level.SEVERE, " [DB_ERROR]  addTableAnalysisIssues() :: ["+ issueStr +"] tableName :: " + tableName);

			tableDiffMap.put(tableName, diffMap);

			if (startTimeMap.get(tableName) == null) {
				startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
			}
		}

		// Every name in issueSet, recorded or not, leaves the DD map and its definition moves to
		// removedTableDefinitionFromDD; TDDiffFetcher, which shares the DD map, then no longer
		// receives these tables. The case-insensitive map matches the lowercase names.
		for (String tableName : issueSet) {
			removedTableDefinitionFromDD.put(tableName, tableDefinitionFromDD.get(tableName));
		}
		tableDefinitionFromDD.keySet().removeAll(issueSet);
	}

	/**
	 * Finds tables present in only some of the three sources, comparing names in lowercase. Each
	 * DD table is classified against TD and the database, and whatever remains in the TD and
	 * database sets afterwards is stale, meaning not defined in DD. Skipped dynamic tables and, on
	 * a resumed scan, tables already analyzed leave the stale sets, and stale TD entries that
	 * still exist as database tables are dropped. The four results are then recorded through
	 * addTableAnalysisIssues.
	 */
	private void tableAnalysis() {

		logger.log(Level.FINE, "Entering into tableAnalysis()");

		DBAnalyzerTask tableAnalysisTask  = taskDetails.getTask(DBAnalyzerConstants.Task.TABLE_ANALYSIS);
		logger.log(Level.FINEST, "TABLE_ANALYSIS taskDetails :: " + tableAnalysisTask);
		logger.log(Level.INFO, "TABLE_ANALYSIS isScan enabled :: "  + tableAnalysisTask.isScan() );

		if(!tableAnalysisTask.isScan()) {
			logger.log(Level.INFO, "=============== Skippping TABLE_ANALYSIS Task ==================");
			return;
		}

		dbUtil.showDBAnalyzerProgress("Analyzing tables", 30);
		// Lowercase name to DD spelling, used later to restore the spelling of missing tables.
		Map<String, String> tableNameMapFromDD = new HashMap<String, String>();

		logger.log(Level.INFO, "-----------------------------------------------------");
		logger.info("tableDefinitionFromDD Tables :: count :: [" + tableDefinitionFromDD.size() + "], :: " + tableDefinitionFromDD.keySet());
		logger.log(Level.INFO, "-----------------------------------------------------");
		logger.info("tableDefinitionFromTD Tables :: count :: [" + tableDefinitionFromTD.size() + "], :: " + tableDefinitionFromTD.keySet());
		logger.log(Level.INFO, "-----------------------------------------------------");
		for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet()) {
			tableNameMapFromDD.put(entry.getKey().toLowerCase(), entry.getKey());
		}

		Set<String> staleTablesInTD = new HashSet<>();
		for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromTD.entrySet()) {
			staleTablesInTD.add(entry.getKey().toLowerCase());
		}

		Set<String> staleTablesInDB = new HashSet<>();
		for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDB.entrySet()) {
			staleTablesInDB.add(entry.getKey().toLowerCase());
		}

		Iterator<String> templateTableItr = templateTablesSet.iterator();
		while(templateTableItr.hasNext()) {
			tempTemplateTableSet.add(templateTableItr.next().toLowerCase());
		}

		Set<String> tempDynamicTableSet = new HashSet<>();
		Iterator<String> dynamicTableItr = skipDynamicTablesSet.iterator();
		while(dynamicTableItr.hasNext()) {
			tempDynamicTableSet.add(dynamicTableItr.next().toLowerCase());
		}

		// Example: DD {A,B,C,D}, TD {a,b,x}, DB {a,c,y}. A is in both and drops out; B is only in
		// TD, so it is missing in DB; C is only in DB, so missing in TD; D is in neither, so
		// missing in both. Stale TD ends as {x} and stale DB as {y}.
		for (Map.Entry<String, String> entry : tableNameMapFromDD.entrySet()) {

			String tableName = entry.getKey();

			/*
			 * A DD table that is a template table or is present in both TD and DB is not stale.
			 * Otherwise it is recorded as missing in TD and/or DB.
			 */
			if ((tempTemplateTableSet.contains(tableName) || (staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)))) {
				staleTablesInTD.remove(tableName);
				staleTablesInDB.remove(tableName);
			} else if (!staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)) {
				tablesMissingInTD.add(tableName);
				staleTablesInDB.remove(tableName);
			} else if (staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
				tablesMissingInDB.add(tableName);
				staleTablesInTD.remove(tableName);
			} else if (!staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
				tablesMissingInTD.add(tableName);
				tablesMissingInDB.add(tableName);
			}

		}

		// Skipped dynamic tables are never reported as stale; their names were lowercased above to
		// match these sets.
		staleTablesInTD.removeAll(tempDynamicTableSet);
		staleTablesInDB.removeAll(tempDynamicTableSet);

		if (!tempTemplateTableSet.isEmpty()) {
			tempTemplateTableSet.clear();
		}
		if (!tempDynamicTableSet.isEmpty()) {
			tempDynamicTableSet.clear();
		}
		// Reset so the next call fills it again from templateTablesSet.
		tempTemplateTableSet = new HashSet<>();
		tempDynamicTableSet = null;

		// After a scheduled resume completes, isLastScanCompleted becomes true and
		// completedTablesSet is set to null, so this block never reads the set again.
		if(!isLastScanCompleted) {
			// Already analyzed table which was already added into the temporary table can be skipped from staleTablesInTD & staleTablesInDB
			logger.log(Level.INFO, "TableAnalysis : Going to remove the entries that are marked as stale which was actually analyzed earlier");

			Set<String> tempCompletedTableSet = new HashSet<>();
			Iterator<String> completedTableItr = completedTablesSet.iterator();
			while(completedTableItr.hasNext()) {
				tempCompletedTableSet.add(completedTableItr.next().toLowerCase());
			}
			if (!tempCompletedTableSet.isEmpty()) {
				staleTablesInTD.removeAll(tempCompletedTableSet);
				staleTablesInDB.removeAll(tempCompletedTableSet);
				tempCompletedTableSet.clear();
			}
			if(tempCompletedTableSet != null) {
				tempCompletedTableSet = null;
			}
		}

		// A TD entry missing from DD is only reported as stale when INFORMATION_SCHEMA has no
		// table of that name; if the query fails the stale set is kept whole.
		String query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME in ('" + String.join("','", staleTablesInTD) + "');";
		logger.log(Level.INFO, "Query to be executed :: " + query);
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			while (resultSet.next()) {
				// Result names are lowercased to match the set.
				if(staleTablesInTD.contains(resultSet.getString(1).toLowerCase())) {
					staleTablesInTD.remove(resultSet.getString(1).toLowerCase());
					logger.log(Level.INFO, "DBAnalyzer.tableAnalysis() :: Table Removed from staleTablesInTD " + resultSet.getString(1)+" since it is present in database.");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Runs before the issues are recorded, so schema tables outside the schema DD list are not
		// reported as missing in TD.
		removeTableMissingInTDForDBSchemaTables();

		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis : tableMissing in TD -> {0}", tablesMissingInTD);
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis : tableMissing in DB -> {0}", tablesMissingInDB);
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis : StaleTableEntries in TD -> {0}", staleTablesInTD);
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis : StaleTableEntries in DB -> {0}", staleTablesInDB);
		logger.log(Level.INFO, "----------------------------------------------------------------");

		DBAnalyzerSubTask tableMissingInTDTask  = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.TABLE_MISSING_IN_TD);
		DBAnalyzerSubTask tableMissingInDBTask =  tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.TABLE_MISSING_IN_DB);

		DBAnalyzerSubTask staleEntryInTDTask  = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.STALE_TABLE_IN_TD);
		DBAnalyzerSubTask staleEntryInDBTask = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.STALE_TABLE_IN_DB);

		Set<String> staletableNameSet = new HashSet<>();
		if(staleEntryInTDTask != null && staleEntryInTDTask.isScan()) {
			staletableNameSet.addAll(staleTablesInTD);
		}
		if(staleEntryInDBTask != null && staleEntryInDBTask.isScan()) {
			staletableNameSet.addAll(staleTablesInDB);
		}

		// Missing sets pass the name map to restore DD spelling; stale sets pass null, since stale
		// names are not DD keys and stay lowercase.
		addTableAnalysisIssues(tableMissingInTDTask, tablesMissingInTD, tableNameMapFromDD, DBAnalyzerConstants.TABLE_MISSING_IN_TD, "TABLE_MISSING_IN_TD");
		addTableAnalysisIssues(tableMissingInDBTask, tablesMissingInDB, tableNameMapFromDD, DBAnalyzerConstants.TABLE_MISSING_IN_DB, "TABLE_MISSING_IN_DB");
		addTableAnalysisIssues(staleEntryInTDTask, staleTablesInTD, null, DBAnalyzerConstants.STALE_TABLE_ENTRY_TD, "STALE_TABLE_ENTRY_TD");
		addTableAnalysisIssues(staleEntryInDBTask, staleTablesInDB, null, DBAnalyzerConstants.STALE_TABLE_ENTRY_DB, "STALE_TABLE_ENTRY_DB");

		logger.log(Level.FINE, "Returning from tableAnalysis()");
	}

	/**
	 * Drops from tablesMissingInTD every database-schema table not in opmSchemaDDTables, or every
	 * schema table when that list is null. Names are gathered first and removed afterwards,
	 * because removing while iterating the set would throw ConcurrentModificationException.
	 */
	private void removeTableMissingInTDForDBSchemaTables() {
		logger.log(Level.INFO, "DBAnalyzer.removeTableMissingInTDForDBSchemaTables() :: opmSchemaDDTables :: " + opmSchemaDDTables );

		List<String> tablesToRemove = new ArrayList<String>();
		if(!tablesMissingInTD.isEmpty()) {
			for (String tableMissingInTD : tablesMissingInTD) {
				if(dbUtil.isOpmDbSchemaTable(tableMissingInTD) && (opmSchemaDDTables == null || !opmSchemaDDTables.contains(tableMissingInTD.toLowerCase()))) {
					tablesToRemove.add(tableMissingInTD);
				}
			}
		}

		logger.log(Level.INFO, "DBAnalyzer.removeTableMissingInTDForDBSchemaTables() :: tablesToRemove from tablesMissingInTD:: " + tablesToRemove );
		for (String tableToRemove : tablesToRemove) {
			tablesMissingInTD.remove(tableToRemove);
		}
	}

	/**
	 * Acts only when the isPPM system property is true. Takes the CS-modified DD tables from
	 * dbUtil, drops four fixed names and _pidx tables, and keeps those not in allTablesInDD. It
	 * then asks information_schema which of them exist as tables in the configured catalog (the
	 * public schema on Postgres) and records each match under STALE_TABLE_ENTRY_DB_FOR_PPM. Relies
	 * on allTablesInDD, so fetchTableDefinition must run first.
	 */
	private void checkStaleEntryInDB() {
	
		if(!Boolean.getBoolean("isPPM")) {
			logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: skipping as not ppm");
			return;
		}
			logger.log(Level.FINE, "--------------------------------------------------------");
			logger.log(Level.FINE, "Entering into checkStaleEntryInDB()");
			List<String> ddCsModifiedTables = dbUtil.getDDCSModifiedTables();
			if(ddCsModifiedTables == null || ddCsModifiedTables.isEmpty()) {
				logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: skipping as csModifiedTables is null or empty");
				return;
			}
			logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: DD Modified Tables :: " + ddCsModifiedTables);
			List<String> newTables = new ArrayList<>();

			// Tables skipped for migrating from DatabaseSchema to DD
			List<String> skipDDMigrationTables = new ArrayList<>();
			skipDDMigrationTables.add("SharedStateFolderDetails");
			skipDDMigrationTables.add("BatchStartID");
			skipDDMigrationTables.add("RegionalServerInfo");
			skipDDMigrationTables.add("CentralDetails");
			
			ddCsModifiedTables.removeAll(skipDDMigrationTables);

			logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: Tables skipped for migrating from DatabaseSchema to DD :: " + skipDDMigrationTables );

			for (String tableName : ddCsModifiedTables) {

				if(tableName.toLowerCase().endsWith("_pidx")) {
					logger.log(Level.FINE, "DBAnalyzer.checkStaleEntryInDB() ::: ignoring the table [" +tableName+"].");
				} else if(!allTablesInDD.contains(tableName)) {
					newTables.add(isPostgresDB ? tableName.toLowerCase() : tableName );
				} else {
					logger.log(Level.FINE, "DBAnalyzer.checkStaleEntryInDB() ::: table [" + tableName + "] already exists in existing DD hence ignoring this table.");
				}
			}

			logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: newTables :: " +newTables);
			if(newTables.size() == 0) {
				logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: Skipping this as there is no new Tables");
				return;
			}
			Statement stmt = null;
			ResultSet rs = null;
		try {
			// New tables to be changed to lower case before query
			String tables = String.join("', '", newTables);

			String query = "select table_name from information_schema.tables where table_name in ('" + tables.toLowerCase() + "') and table_catalog = '" + dbProps.getProperty("dbName") + "' and table_type like '%TABLE%'";
			
			if(isPostgresDB) {
				query += " and table_schema like '%public%';";
			} else {
				query += ";";
			}

			logger.log(Level.INFO, "DBAnalyzer.checkStaleEntryInDB() ::: query :: " +query);

			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			// One map instance is stored for every table found, so all of them share the same
			// single-entry map.
			Map<String, Object> diffMap = new TreeMap<>();
			while (rs.next()) {
				String staleTable =  rs.getString(1);
				diffMap.put(DBAnalyzerConstants.STALE_TABLE_ENTRY_DB_FOR_PPM, "STALE_TABLE_ENTRY_DB_FOR_PPM");
				logger.log(Level.SEVERE, " [DB_ERROR]  checkStaleEntryInDB() ::[" + staleTable + "] table present in DB but not in base DD");
				tableDiffMap.put(staleTable, diffMap);
			}
			logger.log(Level.FINE, "DBAnalyzer.checkStaleEntryInDB() ::: diffMap "+diffMap);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "DBAnalyzer.checkStaleEntryInDB() :: Eception occured ", ex);
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			logger.log(Level.FINE, "Retruning from checkStaleEntryInDB()");
			logger.log(Level.FINE, "--------------------------------------------------------");
		}

	}

	/**
	 * Adds each non-blank line of the file to tableList as read, without trimming; a missing file
	 * leaves the set untouched and read errors are only logged.
	 */
	private void readTablesFromFile(File file, HashSet<String> tableList) {
		BufferedReader br = null;

		try {
			if (file.exists()) {
				br = new BufferedReader(new FileReader(file));
				String tblName;
				while ((tblName = br.readLine()) != null) {
					if (!"".equals(tblName.trim())) {
						tableList.add(tblName);
					}
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while parsing "+file.getName()+" txt file..", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing DDModifiedTables txt file..", e);
			}
		}
	}

	/**
	 * Turns tableDiffMap into report labels and an error file of unresolved issues. Each issue
	 * whose remark is not "skipped" is grouped by its constant into a task name and added under
	 * the label "Task Name - <task> | SubTask ID - <id>". Which issues reach the error file
	 * depends on the isPPM property. Must run after doAction, because it reads which issues dbUtil
	 * records as resolved.
	 */
	private void writeIntoLogs() {
		String errorTableNames = "";
		HashSet<String> errorListSet = new HashSet<>();
		Map<String, HashSet<String>> errorColMap = new HashMap<String,HashSet<String>>();
		HashSet<String> errorTableList = new HashSet<String>();
		HashSet<String> skipTableList = new HashSet<String>();
		// PPM runs count only the listed issue constants and read three patch files from a folder
		// built from the server.dir, patchversion and context system properties: table to modified
		// columns, modified tables, and tables to skip.
		if(Boolean.getBoolean("isPPM")){
			errorListSet.add("1");
			errorListSet.add("2");
			errorListSet.add("5a");
			errorListSet.add("5b");
			errorListSet.add("8a");
			errorListSet.add("8b");
			errorListSet.add("8c");
			errorListSet.add("21");

			String patchDir = System.getProperty("server.dir")+File.separator+ "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context")+ File.separator + "PreInstall" + File.separator + "conf"+ File.separator;

			File colDiffFile = new File(patchDir+ "DDModifiedColumns.properties");
			FileInputStream fis = null;
			Properties prop = null;
			try {
				if(colDiffFile.exists()) {
					prop = new Properties();
					fis = new FileInputStream(colDiffFile);
					prop.load(fis);
					// Each property maps a table name to a comma list of column names.
					for(String key:prop.stringPropertyNames()){
						String[] cols = prop.getProperty(key).split(",");
						HashSet<String> colSet = new HashSet<String>();
						for(String col:cols){
							colSet.add(col);
						}
						errorColMap.put(key, colSet);
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while parsing DDModifiedColumns txt file..", e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while closing DDModifiedColumns txt file..", e);
				}
			}

			File tableDiffFile = new File(patchDir + "DDModifiedTables.conf");
			readTablesFromFile(tableDiffFile, errorTableList);

			File skiptablesFile = new File(patchDir + "dbanalyzer_skiptables.conf");
			readTablesFromFile(skiptablesFile, skipTableList);
		}

		for (Map.Entry<String, Map<String, Object>> entry : tableDiffMap.entrySet()) {
			String tableName = entry.getKey();

			List<String> fixedIssues = dbUtil.getFixedIssues(tableName);

			// Skip-file lines are compared with the lowercase table name, so only lowercase lines
			// match.
			if(skipTableList.contains(tableName.toLowerCase())) {
				logger.log(Level.INFO, "Table Entry present in dbanalyzer_skiptables.conf for table : {0}. Hence skipping...",tableName);
				continue;	
			} 

			Map<String, Object> diffMap = entry.getValue();
			if (!diffMap.isEmpty()) {
				boolean logTableDetails = false;
				for (Map.Entry<String, Object> diffEntry : diffMap.entrySet()) {
					String issueConstant = diffEntry.getKey();
					String remarks = diffEntry.getValue().toString();

					if(!remarks.equals("skipped")) {

						logTableDetails = true;

						boolean issueFixed = fixedIssues != null && fixedIssues.contains(issueConstant);

						String issueType = "";
						// A constant outside every group below leaves issueType empty, giving a
						// label of the form "Task Name -  | SubTask ID - <id>".
						if (issueConstant.equals("1") || issueConstant.equals("2") || issueConstant.equals("3") || issueConstant.equals("4") || issueConstant.equals("22")) {
							issueType = "TableAnalysis";
						} else if ( issueConstant.equals("5a") || issueConstant.equals("5b") ) {
							issueType = "TableCorruption";
						} else if (         issueConstant.equals("6a")  ||   issueConstant.equals("6b") ||
								            issueConstant.equals("6c") ||   issueConstant.equals("7a") ||
								            issueConstant.equals("7b") ||   issueConstant.equals("7c") ||
								            issueConstant.equals("8a") ||   issueConstant.equals("8b") ||
								            issueConstant.equals("8c")   ||   issueConstant.equals("9a") ||
								            issueConstant.equals("9b")   ||   issueConstant.equals("9c")) {
							issueType = "ColumnAnalysis";
						} else if (         issueConstant.equals("10a") ||   issueConstant.equals("10b") ||
								            issueConstant.equals("10c") ||   issueConstant.equals("11a") ||
								            issueConstant.equals("11b") ||   issueConstant.equals("11c") ||
								            issueConstant.equals("12a") ||   issueConstant.equals("12b") ||
								            issueConstant.equals("12c")) {
							issueType = "PKAnalysis";
						}else if (          issueConstant.equals("13a") ||   issueConstant.equals("13b") ||
								            issueConstant.equals("13c") ||   issueConstant.equals("14a") ||
								            issueConstant.equals("14b") ||   issueConstant.equals("14c") ||
								            issueConstant.equals("15a") ||   issueConstant.equals("15b") ||
								            issueConstant.equals("15c")) {
							issueType = "FKAnalysis";
						}else if (         issueConstant.equals("16") ||   issueConstant.equals("16a") ||
								          issueConstant.equals("16b") ||   issueConstant.equals("16c") ||
								          issueConstant.equals("17a") ||   issueConstant.equals("17b") ||
								          issueConstant.equals("17c") ||   issueConstant.equals("18a") ||
								          issueConstant.equals("18b") ||   issueConstant.equals("18c")) {
							issueType = "UKAnalysis";
						} else if (        issueConstant.equals("19a") ||   issueConstant.equals("19b") ||
								          issueConstant.equals("19c")) {
							issueType = "IndexAnalysis";
						} else if (issueConstant.equals("20")) {
							issueType = "DuplicateRowAnalysis";
						} else if (issueConstant.equals("21")) {
							issueType = "OrphanedRowsAnalysis";
						}

						issueType = "Task Name - " + issueType +" |  SubTask ID - " + issueConstant;
						Set<String> tableNameSet = new HashSet<>();
						if (issueTypeVsTableNames.get(issueType) != null) {
							tableNameSet = issueTypeVsTableNames.get(issueType);
						}
						tableNameSet.add(tableName);
						issueTypeVsTableNames.put(issueType, tableNameSet);

						// In PPM runs an unresolved issue reaches the error file only when it is
						// column issue 8a, 8b or 8c on a column listed for that table in
						// DDModifiedColumns.properties, or table issue 1 or 2 on a table listed in
						// DDModifiedTables.conf that is not an event_, audit_ or dynamic table, or
						// any other constant in errorListSet. Outside PPM every unresolved issue
						// is written.
						if(Boolean.getBoolean("isPPM") && !issueFixed) {
							String errColumn = null;
							if(issueConstant.equals("8a") || issueConstant.equals("8b") || issueConstant.equals("8c")) {
								// The column is the text before the first '=' after dropping the
								// first and last characters; a remark "{NAME=50}" gives NAME.
								errColumn = remarks.substring(1,remarks.length()-1).split("=")[0];
								if(errColumn != null && errorColMap.get(tableName)!=null && errorColMap.get(tableName).contains(errColumn)){
									errorTableNames += tableName+"="+issueType+"\n";
								}
							} else if(errorListSet.contains(issueConstant)) {
								if((!issueConstant.equals("1") && !issueConstant.equals("2")) || (!tableName.toLowerCase().startsWith("event_") && !tableName.toLowerCase().startsWith("audit_") && !dynamicTablesMap.containsKey(tableName) && errorTableList.contains(tableName))) {
									errorTableNames += tableName+"="+issueType+"\n";
								} else {
									logger.log(Level.INFO, "Table Details missing for Event table : {0}. Hence skipping...",tableName);	
								}
							} 
						} else if (!issueFixed){
							errorTableNames += tableName+"="+issueType+"\n";
						}
					}
				}
				if(logTableDetails) {
					logger.log(Level.INFO, "TableName : {0} | Issue Detail : {1}", new Object[] { tableName, diffMap });
				}
			}
		}

		// Each entry is a table=label line; the file is overwritten on runs that have entries and
		// left as it was otherwise. PPM runs write it under the patch folder, others under
		// logs/DBAnalyzer.
		if(errorTableNames != null && !errorTableNames.equalsIgnoreCase("")) {
			try {
				File tableErrFile = null;
				if(Boolean.getBoolean("isPPM")){
					tableErrFile = new File(PureUtils.rootDir+"Patch" + File.separator + System.getProperty("patchversion") + File.separator+ "dbhealthtables.err");
				} else {
					tableErrFile = new File(FileConstants.LOGS_DIR + "DBAnalyzer" + File.separator + "dbhealthtables.err");
				}
				if(!tableErrFile.exists()){
					tableErrFile.createNewFile();	
				}
				FileWriter fw = new FileWriter(tableErrFile.getAbsolutePath());
				fw.write(errorTableNames);
				fw.close();	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Runs tableAnalysis before TDDiffFetcher because tableAnalysis takes tables with table-level
	 * issues out of the shared DD map. TDDiffFetcher gets the same map objects, tableDiffMap and
	 * startTimeMap included, and adds its findings to them. Any failure is rethrown wrapped, which
	 * ends checkDB's try block.
	 */
	private void compareSchemas() throws Exception {
		try {
			logger.log(Level.FINE, "Entering into compareSchemas()");
			tableAnalysis();
		
			TDDiffFetcher tdDiffFetcher = new TDDiffFetcher(isPostgresDB, connection, dbUtil, tableDefinitionFromDD, tableDefinitionFromTD, tableDefinitionFromDB, dynamicTablesMap, tableDiffMap, startTimeMap, templateTablesSet);
			tdDiffFetcher.startAnalysis();

		} catch (Exception ex) {
			throw new Exception("Exception occured while comparing schemas ", ex);
		}
		logger.log(Level.FINE, "Returning from compareSchemas()");
	}

	/**
	 * Runs one full analysis. Fresh scans insert a status row when auditing and prune old log
	 * folders; resumed scans keep the stored analyzerID. It then loads definitions and drops
	 * skipped dynamic tables and completed ones from DD. With audit on it records the work list,
	 * then compares, acts when issues exist, stores table status, writes logs and the report, and
	 * calls dbUtil.exit when dbUtil.isExit is true. The finally block publishes progress 100,
	 * closes the audit record, clears the shared collections and closes the log handlers.
	 */
	public void checkDB() {

		Timestamp startDateTime;
		long startTime = 0;
		try {
			logger.log(Level.FINE, "Entering :: checkDB()");
			logger.log(Level.INFO, "!!!==================== DB Analysis has been started ====================!!!");

			startTime = System.currentTimeMillis();
			startDateTime = new Timestamp(startTime);
			
			logger.log(Level.INFO, "isLastScanCompleted :: " + isLastScanCompleted);
			// Creating a new entry in DBAnalyzerStatus table
			if (isLastScanCompleted) {
				logger.log(Level.INFO, "DBAnalyzer Start Time :: " + startDateTime);
				System.out.println("DBAnalyzer Start Time :: " + startDateTime);
				// Without audit no status row is inserted, so analyzerID keeps its earlier value.
				if (taskDetails.isAudit()) {
					logger.log(Level.FINE, "checkDB() :: audit is true :: hence entering to updateDBAnalyzerStatus()");
					updateDBAnalyzerStatus(startDateTime);
				}
				removeOldLogs();
			} else {
				logger.log(Level.INFO, "DBAnalyzer Start Time(Resumed) :: " + startDateTime);
				System.out.println("DBAnalyzer Start Time(Resumed) :: " + startDateTime);
			}

			logger.log(Level.INFO, "Going to fetch table definitions");
			System.out.println("Going to fetch table definitions");

			fetchTableDefinition();

			logger.log(Level.INFO, "analyzerID :: {0} | analyzerName :: {1} | isPostgresDB :: {2} |", new Object[] { analyzerID, analyzerName, isPostgresDB });
			logger.log(Level.INFO, "isSkipDynamicTables :: ", taskDetails.isSkipDynamicTables());
			// Names read from the database are merged with archive tables that
			// loadDynamicTablesListUsingQuery already marked, and all of them leave the DD map
			// here.
			if(taskDetails.isSkipDynamicTables()) {
				loadModDynamicTablesListUsingQuery();
				logger.log(Level.INFO, "Dynamic Tables List Count :: {0}", skipDynamicTablesSet.size());
				logger.log(Level.INFO, "Dynamic Tables List :: {0}", skipDynamicTablesSet);
				tableDefinitionFromDD.keySet().removeAll(skipDynamicTablesSet);
				logger.log(Level.INFO, "Table count after skipping :: {0}", tableDefinitionFromDD.size());
			}

			if (!isLastScanCompleted) {
				tableDefinitionFromDD.keySet().removeAll(completedTablesSet);
				logger.log(Level.INFO, "Completed tables count in previous analysis :: {0}", completedTablesSet.size());
				logger.log(Level.INFO, "Tables to be analyse :: {0}", tableDefinitionFromDD.size());
			}

			if (taskDetails.isAudit()) {
				logger.log(Level.INFO, "DBAnalyzer.dumpTableNames() :: Going to dump the table list into DBAnalyzerTableStatus");
				// Dumped after the DD map is trimmed, so only tables this run will analyze get
				// status rows.
				dumpTableNames(tableDefinitionFromDD.keySet());
			}

			logger.log(Level.INFO, "Final table count in tableDefinitionFromDD :: {0}", tableDefinitionFromDD.size());
			logger.log(Level.INFO, "Final table count in tableDefinitionFromTD :: {0}", tableDefinitionFromTD.size());
			logger.log(Level.INFO, "Final table count in tableDefinitionFromDB :: {0}", tableDefinitionFromDB.size());

			compareSchemas();

			// doAction runs before writeIntoLogs, so the error file and report labels reflect
			// which issues were resolved.
			if(!tableDiffMap.isEmpty()) {
				doAction();
			}

			if (taskDetails.isAudit()) {
				dbUtil.updateTableStatus(tableDiffMap, startTimeMap, analyzerID, templateTablesSet);
			}

			writeIntoLogs();

			if (!issueTypeVsTableNames.isEmpty()) {
				createDiffFile();
			}
			
			logger.log(Level.INFO, "!!!!============ DBAnayzer actions has been completed. Is exit ["+ dbUtil.isExit() +"] ============!!!!");

			if(dbUtil.isExit()) {
				String errorMessage = "Upgrade has stopped due to error in database. Please contact support@helpdesk.example with zip of logs folder.";
				dbUtil.exit(taskDetails.getOrigin(), errorMessage);
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurred ", ex);
		} finally {
			try {
				dbUtil.showDBAnalyzerProgress(null, 100);
				if (taskDetails.isAudit()) {
					updateDBAnalyzerEndStatus();
					if (!isStandalone) {
						// Audit data is passed on through dbUtil only for non-standalone runs
						// where NmsUtil.getServerRole() returns 2.
						if(NmsUtil.getServerRole() == 2) {
							dbUtil.sendDBAnalyzerDataToCentral();
						}
					}
				}
				// Cleared so the next scheduled run starts from empty maps and sets.
				tableDefinitionFromDD.clear();
				tableDefinitionFromTD.clear();
				tableDefinitionFromDB.clear();
				templateTablesSet.clear();
				tablesMissingInTD.clear();
				tablesMissingInDB.clear();
				dynamicTablesMap.clear();
				skipDynamicTablesSet.clear();
				startTimeMap.clear();
				issueTypeVsTableNames.clear();
				tableDiffMap.clear();
				
				long endTime = System.currentTimeMillis();
				Timestamp endDateTime = new Timestamp(endTime);
				logger.log(Level.INFO, "End Time of the DBAnalyzer :: " + endDateTime);
				System.out.println("End Time of the DBAnalyzer :: " + endDateTime);

				// Elapsed minutes as a fraction; 90000 ms gives 1.5.
				float diffMins = ((float) (endTime - startTime)) / 60000;
				System.out.println("Time taken to complete DB Analysis in Minutes :: " + diffMins);
				logger.log(Level.INFO, "Time taken to complete DB Analysis in Minutes :: " + diffMins);
				logger.log(Level.INFO, "!!!==================== DB Analysis has been Completed ====================!!!");

				// Closing the handlers releases the log files so moveAndCopyLogs can move them.
				for (Handler handler : logger.getHandlers()) {
					handler.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops the shared scheduler; periodic runs do not continue after shutdown under the
	 * executor's default policy, and because the executor is static, scheduling on it again later
	 * is rejected.
	 */
	public void shutdownDBAnalyzerThread() {
		scheduler.shutdown();
	}

	/**
	 * Returns status, starttime, id, name and buildnumber of the DBAnalyzerStatus row with the
	 * highest ID, or an empty map when there is none or the query fails. Values are returned as
	 * stored and cast by invokeScheduler.
	 */
	private Map<String, Object> checkPreviousStatus(){
		Map<String, Object> prevStats = new HashMap<String, Object>();
		try {
			logger.log(Level.INFO, "Entered into DBAnalyzer.checkPreviousStatus()");
			SelectQueryImpl sq = new SelectQueryImpl(new Table("DBAnalyzerStatus"));
			sq.addSelectColumn(new Column("DBAnalyzerStatus", "*"));
			sq.addSortColumn(new SortColumn(new Column("DBAnalyzerStatus", "ID"), false));
			DataObject dataObj = DataAccess.get(sq);
			Iterator<Row> itr = dataObj.getRows("DBAnalyzerStatus");
			if (itr.hasNext()) {
				Row r = itr.next();
				prevStats.put("status", r.get("STATUS"));
				prevStats.put("starttime", r.get("STARTTIME"));
				prevStats.put("id", r.get("ID"));
				prevStats.put("name", r.get("NAME"));
				prevStats.put("buildnumber", r.get("BUILDNUMBER"));
			}
		} catch(DataAccessException e) {
			e.printStackTrace();
		}
		return prevStats;
	}

	/**
	 * Deletes the DBAnalyzerStatus row with this ID so the unfinished scan is not resumed; errors
	 * are printed and ignored.
	 */
	private void removePreviousAuditInDB(long analyzerID) {
		logger.log(Level.INFO, "********************************************************************************************************************************************");
		logger.log(Level.INFO, "************* Going to delete the last incomplete scan, since the analyzer has got some major changes ::: analyzerid -> {0} *************",analyzerID);
		logger.log(Level.INFO, "********************************************************************************************************************************************");
		DeleteQuery delQuery;
		try {
			delQuery = new DeleteQueryImpl("DBAnalyzerStatus");
			delQuery.setCriteria(new Criteria(new Column("DBAnalyzerStatus", "ID"), analyzerID, QueryConstants.EQUAL));
			DataAccess.delete(delQuery);
			logger.log(Level.INFO, "Previously details from DB removed successfully");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads into completedTablesSet each table of the current analyzerID whose row has at least
	 * one of the eight status columns different from "3"; a table with "3" in all eight is
	 * analyzed again on resume. analyzerID must already hold the resumed ID.
	 */
	private void getCompletedTablesList() {
		logger.log(Level.INFO, "Going to fetch the completed table list from the previous scan");

		try {

			Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), Long.valueOf(analyzerID), QueryConstants.EQUAL);
			Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria colStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "COLUMNSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria pkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "PRIMARYKEYSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria fkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "FOREIGNKEYSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria ukStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "UNIQUEKEYSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria indStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "INDEXSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), "3", QueryConstants.NOT_EQUAL);
			Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), "3", QueryConstants.NOT_EQUAL);

			Criteria orCrit = tableStatCrit.or(colStatCrit).or(pkStatCrit).or(fkStatCrit).or(ukStatCrit).or(indStatCrit).or(dupStatCrit).or(orpStatCrit);

			Criteria andCrit = idCrit.and(orCrit);

			DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", andCrit);

			Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
			while (itr.hasNext()) {
				Row r = itr.next();
				completedTablesSet.add((String) r.get("TABLENAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Entry point for every origin. Nothing runs during a PPM run that dbUtil forbids from
	 * changing the database, or when initialization fails; the scheduler origin only schedules
	 * runs and returns, while other origins analyze on the calling thread.
	 */
	public void init(String origin) {

		logger.log(Level.INFO, "******************** DBAnalyzer has been invoked **********************");
		logger.log(Level.INFO, "Origin :: " + origin );
		if(DBAnalyzerConstants.Origin.PPM.equalsIgnoreCase(origin) && System.getProperty("ConfigBkpFileName") != null ) {
			logger.log(Level.INFO, "DBAnalyzer.init() :: Latest Configuration Database Backup File Before DBAnalyzer :: " + System.getProperty("ConfigBkpFileName"));
		}

		if(Boolean.getBoolean("isPPM") && !dbUtil.canPerformDBChanges()) {
			logger.log(Level.INFO, "DBAnalyzer.init() :: Skipping DBAnalyzer");
		} else if(initializeDBAnalyzerData(origin)) {

			if(DBAnalyzerConstants.Origin.SCHEDULER.equals(origin)){
				invokeScheduler();
			} else {
				startDBAnalyzer();
				logger.log(Level.INFO, "******************** DBAnalyzer has been completed **********************");
			}
		}
		
	}

	/**
	 * Loads task settings for the origin, raises the logger to ALL in debug mode, detects Postgres
	 * from dbServerName in the DB params and opens the connection every later query uses. Returns
	 * false, so nothing runs, when there are no task details, scan is off, or any step throws.
	 */
	private boolean initializeDBAnalyzerData(String origin) {
		try {
			logger.log(Level.INFO, "Entering into DBAnalyzer.initializeDBAnalyzerData().");

			isStandalone = DBAnalyzerConstants.Origin.STANDALONE.equals(origin);

			logger.log(Level.INFO, "isStandalone :: " + isStandalone);
			logger.log(Level.INFO, "isPPM :: " + Boolean.getBoolean("isPPM"));

			taskDetails = dbUtil.getDBAnalyzerTasks(origin);
			
			logger.log(Level.FINEST, "taskDetails :: " + taskDetails);

			if(taskDetails == null) {
				logger.log(Level.SEVERE, "DBAnalyzer Scheduler task details is null and hence skipping.");
				logger.log(Level.SEVERE, "Please verify DBAnalyzer.xmlTasks...!!");
				return false;
			}

			if(!taskDetails.isScan()){
				logger.log(Level.INFO, "Skipping DB Analyzer for : ["+ origin +"] since \"scan\" is marked as \"false\" in DBAnalyzerTasks.xml.");
				return false;
			} 
			if(taskDetails.isDebug()){
				logger.log(Level.INFO, "Enabling debug mode for : ["+ origin +"] since \"debug\" is marked as \"true\" in DBAnalyzerTasks.xml.");
				logger.setLevel(Level.ALL); 
			}

			dbProps = dbUtil.getDBParamsProps();// getting DB Params Properties object
			isPostgresDB = "POSTGRESQL".equalsIgnoreCase(dbProps.getProperty("dbServerName"));

			connection = dbUtil.getConnection(dbProps);
			schemaConverter = DBSchema2TableDefnConverter.getInstance();
			
			logger.log(Level.FINE, "DBAnalyzer.initializeDBAnalyzerData() :: connection :: {0}", connection);

		} catch(Exception e) {
			logger.log(Level.SEVERE, "DBAnalyzer.initializeDBAnalyzerData() ::: Error occurred :: ", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Analyzes, then archives this run's log files.
	 */
	private void startDBAnalyzer() {
		logger.log(Level.FINE, "Entering :: startDBAnalyzer()");
		checkDB();
		moveAndCopyLogs();
	}

	/**
	 * Schedules periodic analysis, but only when taskDetails carries the scheduler origin.
	 * startDelay is in seconds (1800 when missing or not positive); frequency is in days, 7 by
	 * default on Postgres and 30 otherwise, and becomes seconds: 7 days gives 604800. With audit
	 * on, the newest status row decides whether to resume an unfinished scan or wait out the rest
	 * of the interval.
	 */
	private void invokeScheduler() {
		
		if(!DBAnalyzerConstants.Origin.SCHEDULER.equals(taskDetails.getOrigin()))
			return;

		logger.log(Level.INFO, "DBAnalyzer isStandalone :: {0}", isStandalone);

		double startDelay = Double.parseDouble(taskDetails.getStartDelay() == null ? "1800" : taskDetails.getStartDelay());
		if (startDelay <= 0) {
			startDelay = 1800; // 30 mins
		}
		String defaultDelay = isPostgresDB ? "7" : "30";

		double periodicDelay = Double.parseDouble(taskDetails.getFrequency() == null ? defaultDelay : taskDetails.getFrequency());
		if (periodicDelay <= 0) {
			periodicDelay = Integer.parseInt(defaultDelay);  //(7/30)Days
		}
		periodicDelay = periodicDelay * 24 * 60 * 60;   // days to seconds
		double initialDelay = 0;

		if(taskDetails.isAudit()) {
			Map<String, Object> prevStats = checkPreviousStatus();
			if(!prevStats.isEmpty()){
				int prevStat = ((int) prevStats.get("status"));
				Timestamp lastScan = ((Timestamp) prevStats.get("starttime"));
				long id = ((long) prevStats.get("id"));
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				long lastScanTime = lastScan.getTime();
				long currentTime = curTime.getTime();
				// Whole days since the last start, truncated toward zero; 2.9 days counts as 2.
				long dayDiff = (currentTime - lastScanTime) / (1000 * 60 * 60 * 24);
				// A stored status of 2 marks the newest scan as not completed.
				isLastScanCompleted = prevStat!=2;

				Long buildNumber = ((long) prevStats.get("buildnumber"));

				// An unfinished scan is discarded rather than resumed when the run is not
				// standalone and the stored build number is below 124085; isLastScanCompleted then
				// returns to true and the scan starts fresh.
				if(!isLastScanCompleted && !isStandalone && buildNumber < 124085) {
					removePreviousAuditInDB(id);
					isLastScanCompleted = !isLastScanCompleted; // Once removed we make it as completed
				} else if (!isLastScanCompleted) {
					analyzerID = id;
					analyzerName = ((String) prevStats.get("name"));
					getCompletedTablesList();
				} else if(dayDiff >= 0L && dayDiff < Double.parseDouble(taskDetails.getFrequency() == null ? defaultDelay : taskDetails.getFrequency())){
					initialDelay = (Double.parseDouble(taskDetails.getFrequency() == null ? defaultDelay : taskDetails.getFrequency()) - dayDiff) * 24 * 60 * 60; // eg : 7Days - 2days(dayDiff)
				}
			}
		}
		
		logger.log(Level.INFO, "******************************************************************  DBAnalyzer Previous Scan/Scheduler details  *******************************************************************");
		logger.log(Level.INFO, "| isLastScanCompleted : {0} | startDelay : {1}(in secs) | initialDelay : {2}(in secs) | periodicDelay : {3}(in secs) |", new Object[] { isLastScanCompleted, startDelay, initialDelay, periodicDelay });
		logger.log(Level.INFO, "***********************************************************************************************************************************************************************************\n");
	
		// Runs on the scheduler thread; logger is null from the second run on, because each run
		// sets it to null at the end, so it is rebuilt first.
		Runnable dbAnalyzerTask = new Runnable() {
			public void run() {
				if(logger == null) {
					logger = getLogger("DBAnalyzer", PureUtils.rootDir + "logs"+File.separator+"DBAnalyzer"+File.separator+"DBAnalyzer_%g.txt", true);
				}
				logger.log(Level.INFO, "---------------- DBAnalyzer Scheduler invoked ----------------------------");
				startDBAnalyzer();
				// A resumed scan has now finished, so later runs start a fresh scan
				if(!isLastScanCompleted) {
					isLastScanCompleted = !isLastScanCompleted;
					// Later runs never read completedTablesSet, because isLastScanCompleted is now
					// true.
					completedTablesSet.clear();
					completedTablesSet = null;
				}
				logger = null;
			}
		};
		// Delays are truncated to whole seconds. With one worker thread a late run pushes back the
		// next instead of overlapping it, and an exception escaping a run cancels later runs under
		// scheduleAtFixedRate.
		scheduler.scheduleAtFixedRate(dbAnalyzerTask, (long) (startDelay + initialDelay), (long) periodicDelay, TimeUnit.SECONDS);
	}

	/**
	 * Standalone tool: exits with -1 when the web server port answers or the database cannot be
	 * started; otherwise it runs one synchronous analysis, stops the database and exits with 0.
	 * The printed folder uses analyzerName, which holds the stored scan name when a status row was
	 * written.
	 */
	public static void main(String[] args) {

		ConsoleOut.println("!!!!************** DBAnalyzer standalone tool **************!!!!");

		serviceStatusCheck();

		DBHealthPreCheck dbHealthUtil = DBHealthPreCheck.getInstance();

		try {
			ConsoleOut.println("Going to initialize persistance.");
			dbHealthUtil.startDB();
		} catch(Exception e) {
			ConsoleOut.println("Failed to initialize database.");
			e.printStackTrace();
			System.exit(-1);
		}

		DBAnalyzer.getInstance().init(DBAnalyzerConstants.Origin.STANDALONE);

		try {
			dbHealthUtil.stopDB();
			ConsoleOut.println("Persistance deinitiailization has been done successfully..!");
		} catch(Exception e) {
			e.printStackTrace();
		}

		ConsoleOut.println("******************DB Analysis Completed*******************");
		ConsoleOut.println("To know more about the analyzsis results, Please check the log files under " + Paths.get(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName + File.separator));
		System.exit(0);

	}

	/**
	 * Reads WEBSERVER_PORT from the port properties file and tries a TCP connection to localhost
	 * on it. A connection that succeeds means the service is up, so the process exits with -1; a
	 * missing file or port, a read error or a refused connection lets the tool continue.
	 */
	private static void serviceStatusCheck() {
		Socket socket = null;
		String portNumber = null;
		try {
			Properties portProps = new Properties();
			File portFile = new File(FileConstants.PORT_PROPERTIES);
			if(!portFile.exists()) {
				ConsoleOut.println("Port.properties file does not exists. Skipping service status check.");
				return;
			}
			try (FileInputStream in = new FileInputStream(portFile)) {
				portProps.load(in);
			}
			portNumber = portProps.getProperty("WEBSERVER_PORT");
		} catch(Exception e){
			ConsoleOut.println("Unable to get the port number. Skipping service status check.");
			e.printStackTrace();
			return;
		}

		if (portNumber == null) {
			ConsoleOut.println("Skippping service alive check since the port is null");
			return;
		}

		try {
			ConsoleOut.println("Going to check if service running at :: " + portNumber);
			// A non-numeric port also lands in the catch and is treated as a stopped service.
			socket = new Socket("localhost", new Integer(portNumber));
		} catch (Exception e) {
			ConsoleOut.println("Service is not running..Proceed to DBAnalyzer");
			return;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {

				}
			}
		}

		ConsoleOut.println("");
		ConsoleOut.println("===================== ATTENTION ===========================");
		ConsoleOut.println("DB Analyzer cannot be executed while service is running.");
		ConsoleOut.println("Please stop the service and try again later.");
		ConsoleOut.println("============================================================");
		ConsoleOut.println("");

		System.exit(-1);
	}

	/**
	 * Formats each record as [MM-dd-yyyy]|[HH:mm:ss:SSS]|[LEVEL] : message, then any stack trace
	 * and a line separator. The time comes from the clock when formatting, not from the record; it
	 * is an inner class so it can log through the outer logger.
	 */
	private class FileFormatter extends Formatter {
		public String format(LogRecord rec) {
			StringBuffer message = new StringBuffer();
			message.append("[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]|[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]|[" + rec.getLevel().toString() + "] : ");
			message.append(formatMessage(rec));
			if (rec.getThrown() != null) {
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					rec.getThrown().printStackTrace(pw);
					pw.close();
					message.append(sw.toString());
					sw.close();
				} catch (Exception ex) {
					logger.log(Level.FINE, "Exception writing log to file.", ex);
				}
			}
			message.append(System.getProperty("line.separator"));
			return message.toString();
		}
	}

	/**
	 * Returns the named JDK logger with a file handler added and level FINE. Logger.getLogger
	 * hands back the same logger for the same name, so each call adds one more handler. With
	 * append true the handler rotates across ten files of up to 10000000 bytes, %g becoming the
	 * generation, e.g. DBAnalyzer_0.txt to DBAnalyzer_9.txt. Parent handlers are turned off so
	 * records stay out of the root logger. Failures are printed and the logger is returned as far
	 * as it was set up.
	 */
	Logger getLogger(String loggerName, String fileName, boolean append) {
		Logger logger = null;
		try {
			logger = Logger.getLogger(loggerName);
			logger.setUseParentHandlers(false);
			if (fileName != null) {
				FileHandler fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
				fileHandler.setFormatter(new FileFormatter());
				logger.addHandler(fileHandler);
			}
			logger.setLevel(Level.FINE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return logger;
	}

	/**
	 * Applies actions table by table in the order getTablesInHierarchy returns, and within a table
	 * in dbActionOrder order; issues whose remark is "skipped" get no action.
	 */
	private void doAction() {

		dbUtil.showDBAnalyzerProgress("Performing DB actions", 80);

		LinkedHashMap<String, LinkedHashMap<String, Object>> tableActionMap = getTablesInHierarchy();

		if(tableActionMap == null || tableActionMap.isEmpty()) {
			logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
			return;
		}

		for (Map.Entry<String, LinkedHashMap<String, Object>> dbActionEntry : tableActionMap.entrySet()) {
			String tableName = dbActionEntry.getKey();
			for (Map.Entry<String, Object> diffEntry : dbActionEntry.getValue().entrySet()) {
				String remarks = diffEntry.getValue().toString();
				if(remarks.equals("skipped")) {
					continue;
				}
				doAction(tableName, diffEntry); 
			}
		}

	}

	/**
	 * Carries out one issue on one table with a new DBAnalyzerAction. The issue is passed over
	 * when the ignore list names the table for it or canDoAction refuses it. Each case casts the
	 * remark to the type used for that issue, and a successful action is reported to
	 * dbUtil.setIssueFixed, which createDiffFile and writeIntoLogs later read.
	 */
	private void doAction(String tableName, Map.Entry<String, Object> diffEntry) {

		DBAnalyzerAction dbanalyzeraction = new DBAnalyzerAction(taskDetails, dbUtil);

		String issueConstant = diffEntry.getKey();
		String remarks = diffEntry.getValue().toString();

		logger.log(Level.INFO, "-------------------------------- [DB_ACTION] --------------------------------");
		logger.log(Level.INFO, " [DB_ACTION]  tableName :: " + tableName + " :: issueConstant :: " + issueConstant + "   :: remarks :: " + remarks);

		if (isIgnore(issueConstant, tableName)) {
			return;
		}

		if (!dbanalyzeraction.canDoAction(issueConstant, tableName, diffEntry)) {
			return;
		}

		boolean issueFixed = false;

		switch (issueConstant) {

		case DBAnalyzerConstants.TABLE_MISSING_IN_TD:
			// A table also missing in the database is not added to TD. Its definition comes from
			// removedTableDefinitionFromDD, since tableAnalysis already took it out of the DD map;
			// tablesMissingInDB holds lowercase names, hence the lowercase check.
			if (!tablesMissingInDB.contains(tableName.toLowerCase())) {
				TableDefinition tableDefinition = removedTableDefinitionFromDD.get(tableName);
				issueFixed = dbanalyzeraction.addMissingTableinTD(tableDefinition, tableName, issueConstant);
			}
			break;
		case DBAnalyzerConstants.STALE_TABLE_ENTRY_TD:
			// Stale names are lowercase keys; the case-insensitive TD map finds the entry and
			// supplies the name in its TD spelling.
			issueFixed = dbanalyzeraction.removeStaleTablesinTD(tableDefinitionFromTD.get(tableName).getTableName(), issueConstant);
			break;
		case DBAnalyzerConstants.COLUMN_MISSING_IN_TD:
			Set<String> columnMissingSet = new HashSet<String>();
			// The remark is an ArrayList of column names.
			columnMissingSet.addAll((ArrayList<String>) diffEntry.getValue());
			issueFixed = dbanalyzeraction.addMissingColumnTD(tableDefinitionFromDD, tableName, columnMissingSet, issueConstant);
			break;
		case DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB:
			// The remark maps column names to sizes and only the names are passed; true is passed
			// for the database issue and false for the TD issue below.
			Map<String, Integer> columnMisMatchMap = (HashMap<String, Integer>) diffEntry.getValue();
			issueFixed = dbanalyzeraction.modifyColumnMisMatch(connection, tableDefinitionFromDD, tableName, columnMisMatchMap.keySet(), true, isPostgresDB, issueConstant);
			break;
		case DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD:
			Map<String, Integer> columnMisMatchMapTD = (HashMap<String, Integer>) diffEntry.getValue();
			issueFixed = dbanalyzeraction.modifyColumnMisMatch(connection, tableDefinitionFromDD, tableName, columnMisMatchMapTD.keySet(), false, isPostgresDB, issueConstant);
			break;
		case DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB:
			issueFixed = dbanalyzeraction.addMissingPKinDB(connection, tableDefinitionFromDD, tableName, issueConstant);
			break;
		case DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD:
			issueFixed = dbanalyzeraction.addMissingPKinTD(tableDefinitionFromDD, tableName, issueConstant);
			break;
		case DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD:
			// PK Actions
			String[] remark = remarks.split("=");
			// Remarks are split on '='. For a remark such as {P1={primary-key-name=P2}} the parts
			// are "{P1", "{primary-key-name" and "P2}}": the action is the second part without its
			// first character, the new key name is the third without its last two, and the
			// existing name is the first without its first. The database case below parses the
			// same way.
			String action = remark[1].substring(1);
			if(action.equalsIgnoreCase("primary-key-name")) {
				String keyName = remark[2];
				keyName = keyName.substring(0, keyName.length() - 2);
				issueFixed = dbanalyzeraction.renamePKMisMatchinTD(tableDefinitionFromDD, tableName, keyName, issueConstant);

			} else if(action.equalsIgnoreCase("primary-key-columns")) {
				String pkName = remark[0].substring(1);
				issueFixed = dbanalyzeraction.alterPKColumnMisMatchinDBTD(connection, tableDefinitionFromDD, tableName, pkName, false, issueConstant);
			}
			break;
		case DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB:
			String[] remarkDB = remarks.split("=");
			String actionDB = remarkDB[1].substring(1);
			if(actionDB.equalsIgnoreCase("primary-key-name")) {
				String keyName = remarkDB[2];
				keyName = keyName.substring(0, keyName.length() - 2);
				issueFixed = dbanalyzeraction.renamePKMisMatchinDB(connection, tableDefinitionFromDD, tableName, keyName, isPostgresDB, issueConstant);

			} else if(actionDB.equalsIgnoreCase("primary-key-columns")) {
				String pkName = remarkDB[0].substring(1);
				issueFixed = dbanalyzeraction.alterPKColumnMisMatchinDBTD(connection, tableDefinitionFromDD, tableName, pkName, true, issueConstant);
			}
			break;
		case DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB:
			// The remark is a bracketed comma list; [FK1,FK2] yields FK1 and FK2.
			String[] fKeys = remarks.substring(1, remarks.length() - 1).split(",");
			issueFixed = dbanalyzeraction.addMissingFKinDBTD(connection, tableDefinitionFromDD, tableName, fKeys, true, isPostgresDB, issueConstant);
			break;
		case DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD:
			String[] fKeysTD = remarks.substring(1, remarks.length() - 1).split(",");
			issueFixed = dbanalyzeraction.addMissingFKinDBTD(connection, tableDefinitionFromDD, tableName, fKeysTD, false, isPostgresDB, issueConstant);
			break;
		case DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD:
			String[] excessFkeys = remarks.substring(1, remarks.length() - 1).split(",");
			issueFixed = dbanalyzeraction.removeExcessFKUKinTD(connection, tableName, excessFkeys, true, issueConstant);
			break;
		case DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB:
			String[] excessFkeysDB = remarks.substring(1, remarks.length() - 1).split(",");
			issueFixed = dbanalyzeraction.removeExcessFKUKinDB(connection, tableName, excessFkeysDB, true, issueConstant);
			break;
		case DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB:
			issueFixed = dbanalyzeraction.alterFKColumnMisMatchinDBTD(tableDefinitionFromDD, tableName, true, issueConstant);
			break;
		case DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD:
			issueFixed = dbanalyzeraction.alterFKColumnMisMatchinDBTD(tableDefinitionFromDD, tableName, false, issueConstant);
			break;
		case DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD:
			// Named unique keys arrive as Properties holding their list under "excessUK";
			// otherwise the remark is a list of columns.
			if (diffEntry.getValue() instanceof Properties) {
				Properties excessNamedUKProps = (Properties) diffEntry.getValue();
				List<String> excessNamedUkinTD = (ArrayList<String>) excessNamedUKProps.get("excessUK");
				logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessNamedUkinTD " + excessNamedUkinTD);

				issueFixed = dbanalyzeraction.handleExcessNamedUKinTD(tableName, excessNamedUkinTD, issueConstant);
			} else {
				List<String> excessUKColsInTD = (ArrayList<String>) diffEntry.getValue();
				logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessUKColsInTD " + excessUKColsInTD);

				issueFixed = dbanalyzeraction.handleExcessUK(connection, tableDefinitionFromTD, tableDefinitionFromDD, tableName, excessUKColsInTD, isPostgresDB, true, issueConstant);
			}
			break;
		case DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB:
			if (diffEntry.getValue() instanceof Properties) {
				Properties excessNamedUKProps = (Properties) diffEntry.getValue();
				List<String> excessNamedUkinDB = (ArrayList<String>) excessNamedUKProps.get("excessUK");
				logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessNamedUkinDB " + excessNamedUkinDB);

				issueFixed = dbanalyzeraction.handleExcessNamedUKinDB(connection, tableName, excessNamedUkinDB, isPostgresDB, issueConstant);
			} else {
				List<String> excessUKColsInDB = (ArrayList<String>) diffEntry.getValue();
				logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessUKColsInDB " + excessUKColsInDB);

				issueFixed = dbanalyzeraction.handleExcessUK(connection, tableDefinitionFromDB, tableDefinitionFromDD, tableName, excessUKColsInDB, isPostgresDB, false, issueConstant);
			}
			break;
		case DBAnalyzerConstants.UNIQUE_KEY_MISSING:
			List<Properties> diffProps = (ArrayList<Properties>) diffEntry.getValue();

			logger.log(Level.INFO, " [DB_ACTION]  diffProps :" + diffProps);

			// Each Properties entry describes one unique key: col-name, whether it exists in TD
			// and in the database, and its name on each side. issueFixed holds only the result of
			// the last entry handled.
			if (!diffProps.isEmpty()) {
				for (Properties diffProp : diffProps) {

					String ukColumn = diffProp.getProperty("col-name");

					boolean existsInTD = (boolean) diffProp.get("exists-in-td");
					boolean existsInDB = (boolean) diffProp.get("exists-in-db");

					logger.log(Level.INFO, " [DB_ACTION]  :: ukColumn :" + ukColumn + "  :: existsInTD :: " + existsInTD + " existsInDB :: " + existsInDB);

					if (existsInTD && !existsInDB) {
						String ukName = diffProp.getProperty("uk-name-td");
						UniqueKeyDefinition uniqueKeyDefinition = tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-td"));
						logger.log(Level.INFO, " [DB_ACTION]  existsInTD && !existsInDB :: ukName :: " + ukName + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition); 
						issueFixed = dbanalyzeraction.alterDropAddUKConstraintInDB(connection, uniqueKeyDefinition, tableName, isPostgresDB, issueConstant);
					} else if (existsInDB && !existsInTD) {
						String ukName = diffProp.getProperty("uk-name-db");
						UniqueKeyDefinition uniqueKeyDefinition = tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-db"));
						logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + ukName + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
						// On Postgres a copy with the same name and upper-cased column names is
						// what gets written to TD.
						if (isPostgresDB) {
							UniqueKeyDefinition newUKDef = new UniqueKeyDefinition();
							newUKDef.setName(uniqueKeyDefinition.getName());
							for (String ukCol : uniqueKeyDefinition.getColumns()) {
								newUKDef.addColumn(ukCol.toUpperCase());
							}
							logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + uniqueKeyDefinition.getName() + " :: newUKDef :: " + newUKDef);
							issueFixed = dbanalyzeraction.alterDropAddUKConstraintInTD(connection, newUKDef, tableName, isPostgresDB, issueConstant);
						} else {
							issueFixed = dbanalyzeraction.alterDropAddUKConstraintInTD(connection, uniqueKeyDefinition, tableName, isPostgresDB, issueConstant);
						}
					} else {
						// Neither side has the key: the DD definition object itself is renamed
						// with a freshly generated name and then added; no action runs when no
						// name can be generated.
						UniqueKeyDefinition uniqueKeyDefinition = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name"));

						String ukName = diffProp.getProperty("uk-name");
						logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: " + ukName + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);

						ukName = autoGenerateUKName(tableName);
						if (ukName != null) {

								// Set null value for unique constraint in MsSQl if unique column doesn't have not null value
								uniqueKeyDefinition.setName(ukName);
								if(!isPostgresDB && uniqueKeyDefinition.getColumns().size() == 1 ) {

									ColumnDefinition colDefn = tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(uniqueKeyDefinition.getColumns().get(0));
									logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: colDefn :: " + colDefn);
	
									if(colDefn != null && colDefn.isNullable()) {
										dbUtil.setNullableUniqueKeys(ukName);
									}
								}
		
							logger.log(Level.INFO, " [DB_ACTION]  ukColumn :" + ukColumn + "  :: Setting Auto generated UK name :: " + uniqueKeyDefinition.getName());
							logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: " + ukName + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
							issueFixed = dbanalyzeraction.addMissingUK(connection, uniqueKeyDefinition, tableName, isPostgresDB, issueConstant);
						}
					}
				}
			}
			break;
		case DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_TD:
			// The remark is the unique key name; a key that dbUtil.isUkAlteredAlready reports as
			// already altered counts as resolved without any action.
			if (dbUtil.isUkAlteredAlready(remarks, true)) {
				issueFixed = true;
				logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_TD : UK Name :: " + remarks + "  :: Ignoring this action as it has been already altered.");
			} else {
				UniqueKeyDefinition mismatchUKDefn = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(remarks);
				issueFixed = dbanalyzeraction.alterDropAddUKConstraintInTD(connection, mismatchUKDefn, tableName, isPostgresDB, issueConstant);
			}
			break;
		case DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_DB:
			if (dbUtil.isUkAlteredAlready(remarks, false)) {
				issueFixed = true;
				logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_DB : UK Name :: " + remarks + "  :: Ignoring this action as it has been already altered.");
			} else {
				UniqueKeyDefinition mismatchUKDefn = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(remarks);
				issueFixed = dbanalyzeraction.alterDropAddUKConstraintInDB(connection, mismatchUKDefn, tableName, isPostgresDB, issueConstant);
			}
			break;
		case DBAnalyzerConstants.ORPHANED_ROW:
			// The remark is a map handed whole to deleteOrphanedRows.
			Map<String, Integer> orphanRowMap = (HashMap<String, Integer>) diffEntry.getValue();
			issueFixed = dbanalyzeraction.deleteOrphanedRows(connection, tableName, orphanRowMap, issueConstant);
			break;
		default:
			// Issue constants without a case reach here, PRIMARY_KEY_EXCESS_IN_DB among them;
			// isBlock is told about the issue and it stays unresolved.
			logger.log(Level.INFO, " [DB_ACTION] Action is not specified for issue :" + issueConstant + "  :: tableName :: " + tableName);
			dbanalyzeraction.isBlock(issueConstant);
			issueFixed = false;
			break;
		}

		if (issueFixed) {
			logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + issueConstant + "]");
			dbUtil.setIssueFixed(tableName, issueConstant);
		}
	}

	/**
	 * Finds an unused unique key name of the form <table>_UK<n>, starting n at the number of DD
	 * unique keys and counting up until DD, TD and the database all lack that name, checked in
	 * lowercase on Postgres. A table T with two DD keys tries T_UK2, then T_UK3, and so on.
	 * Returns null when the DD definition has no unique key list; the table must be present in all
	 * three maps.
	 */
	private String autoGenerateUKName(String tableName) {

		List<UniqueKeyDefinition> ukDefList = tableDefinitionFromDD.get(tableName).getUniqueKeys();
		if (ukDefList != null) {
			String ukName = tableName + "_UK";

			int uks = ukDefList.size();

			logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], ukDefList.size() :: [" + ukDefList.size() + "], uks :: " + uks);

			logger.log(Level.INFO," [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Base ukName :: [" + ukName + "]");
			while (true) {
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Find ukName :: [" + ukName + uks + "]");
				UniqueKeyDefinition ddUK = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName + uks);
				UniqueKeyDefinition tdUK = tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(ukName + uks);
				UniqueKeyDefinition dbUK = tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(isPostgresDB ? (ukName + uks).toLowerCase() : ukName + uks);

				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() ddUK is null :: " + (ddUK == null));
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tdUK is null :: " + (tdUK == null));
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() dbUK is null :: " + (dbUK == null));

				if (ddUK == null && tdUK == null && dbUK == null) {
					ukName = ukName + uks;
					logger.log(Level.INFO, " [DB_ACTION] getUKNameForUKCol() tableName :: [" + tableName + "], Available ukName :: [" + ukName + "]");
					return ukName;
				}
				uks++;
			}
		}
		return null;
	}

	/**
	 * Builds the key pgsql_<issue> or mssql_<issue> and checks the lowercase table name against
	 * that key's lowercased comma list; items are not trimmed, so an entry with surrounding spaces
	 * does not match. Returns false when dbUtil has no ignore properties or the key is absent.
	 */
	private boolean isIgnore(String issue, String tableName) {

		// put table names with comma for each issue in the dbanalyzer_ignore_tables.properties 
		// eg: pgsql_2=table1,table2,table3

		Properties ignoreTableList = dbUtil.getIgnoreTableList();

		if(ignoreTableList == null) {
			return false;
		}
		String issueKey = (isPostgresDB ? "pgsql" : "mssql") +"_"+ issue;

		if(!ignoreTableList.containsKey(issueKey)) {
			return false;
		}

		List<String> ignoreTables = Arrays.asList(ignoreTableList.getProperty(issueKey).toLowerCase().split(","));

		boolean ignore = ignoreTables.contains(tableName.toLowerCase());

		logger.log(Level.INFO, " [DB_ACTION] isIgnore() tableName :: [" + tableName + "], Issue id :: ["+ issue +"], Issue key :: ["+ issueKey +"]  :: ignore tables :: " + ignoreTables);

		if(ignore) {
			logger.log(Level.INFO, " [DB_ACTION] isIgnore() Ignoring action for table :: [" + tableName + "] for issue :: ["+ issue +"] as this is in ignore list in dbanalyzer_ignore_tables.properties.");
		}

		return ignore;
	}

	/**
	 * Orders tableDiffMap for doAction. Tables absent from TD come first in tableDiffMap's
	 * case-insensitive name order, followed by the TD tables as PersistenceUtil.sortTables orders
	 * them. Within a table, issues follow dbActionOrder and any others follow in the table's own
	 * map order, since putAll on a LinkedHashMap keeps the position of keys already present. An
	 * exception is printed and the map built so far is returned.
	 */
	private LinkedHashMap getTablesInHierarchy() {

		LinkedHashMap<String, LinkedHashMap<String, Object>> dbTableActionMap = new LinkedHashMap<>();

		try {
			assignDBActionOrder();

			List<String> tablesList = new ArrayList<>();
			tablesList.addAll(tableDiffMap.keySet());
			tablesList.retainAll(tableDefinitionFromTD.keySet());

			logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList before PersistenceUtil.sortTables - " + tablesList);
			tablesList = PersistenceUtil.sortTables(tablesList);
			logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList after sort - " + tablesList);
			
			Set<String> tableActionSet = new LinkedHashSet<>();
			tableActionSet.addAll(tableDiffMap.keySet());
			tableActionSet.removeAll(tableDefinitionFromTD.keySet()); // Tables not in TD come first
			tableActionSet.addAll(tablesList); // followed by the TD tables in dependency order
			
			logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: PersistenceUtil.sortTables - " + tableActionSet);

			for (String table : tableActionSet) {

				Map<String, Object> tableDiff = tableDiffMap.get(table);
				if (!tableDiff.isEmpty()) {
					LinkedHashMap<String, Object> dbActionMap = new LinkedHashMap<>();
					for (String key : dbActionOrder) {
						if (tableDiff.keySet().contains(key)) {
							dbActionMap.put(key, tableDiff.get(key));
						}
					}
					dbActionMap.putAll(tableDiff);
					
					dbTableActionMap.put(table, dbActionMap);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: dbTableActionMap - " + dbTableActionMap);
		return dbTableActionMap;
	}

	/**
	 * Missing tables and columns come before key changes, primary keys before foreign keys that
	 * refer to them, missing keys before size and name changes, and removal of excess keys, stale
	 * TD tables and orphaned rows comes last.
	 */
	private void assignDBActionOrder() {

		// Creating table action order based on the dependency of the issues
		// Please verify before modifying the order
		
		dbActionOrder.add(DBAnalyzerConstants.TABLE_MISSING_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.COLUMN_MISSING_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.UNIQUE_KEY_MISSING);
		dbActionOrder.add(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.UNIQUE_KEY_COLUMN_MISMATCH_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD);
		dbActionOrder.add(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB);
		dbActionOrder.add(DBAnalyzerConstants.STALE_TABLE_ENTRY_TD);
		dbActionOrder.add(DBAnalyzerConstants.ORPHANED_ROW);
	}
}
