/*
 * Reads a schema conf file in which each table's DDL sits between BeginCreateSchema and
 * EndCreateSchema lines, and turns each CREATE TABLE text into a TableDefinition with columns,
 * primary key, unique keys, foreign keys and indexes. getTableDetailsFromDatabaseSchema writes the
 * parsed definitions into the caller's map. If that map already held an entry of the same name,
 * the entry is moved into tableDefinitionsInSchemaAndDD, and its primary-key name is kept.
 * Per-file lists of table names, and per-table lists of TEXT columns, are filled as a side effect
 * of that parse. getSchemaTables, getSchemaDDTables and getTextColumns then read those lists, so
 * the two lists it alone fills come back null until a parse has run. One shared instance is handed
 * out by getInstance.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBSchema2TableDefnConverter {
	
	 private Logger logger;
	 /**
	  * Maps an upper-case type keyword to the type name stored on ColumnDefinition, e.g. VARCHAR
	  * and TEXT both become CHAR. A keyword with no entry is stored as it is (see
	  * setColumnDetails).
	  */
	 private  Properties dataTypeTemplate = new Properties();
	 /**
	  * Chooses the naming style for generated keys: "_pkey" and "_<column>_key" when true, "_PK"
	  * and "_UK<n>" when false. It stays true if reading the DB params throws.
	  */
	 private boolean isPgsql = true;
	 private  DBAnalyzerUtil dbUtil = null;
	 /**
	  * Holds the caller's original definitions for tables found in both the file and the caller's
	  * map, keyed by exact table name.
	  */
	 private Map<String, TableDefinition> tableDefinitionsInSchemaAndDD = null;
	 /**
	  * Schema file path mapped to the lower-cased table names of that file, in file order.
	  */
	 private Map<String, List<String>> schemaTables = null;
	 /**
	  * Schema file path mapped to the lower-cased names of tables that the caller's map already
	  * held before the parse.
	  */
	 private Map<String, List<String>> tablesInSchemaAndDD = null;
	 /**
	  * Lower-cased table name mapped to the upper-cased names of its columns whose type token
	  * contains TEXT.
	  */
	 private Map<String, List<String>> tableVstextColumn = null;
	 private static DBSchema2TableDefnConverter converter = null;
	 
	 /**
	  * Creates the shared instance on first use. The null check is repeated under the class lock
	  * so that a thread which waited on the lock keeps the instance the first thread created.
	  */
	 public static DBSchema2TableDefnConverter getInstance(){
	      if(converter == null){
	          synchronized(DBSchema2TableDefnConverter.class) {
	              converter =   converter == null ? new DBSchema2TableDefnConverter() : converter ;
	          }
	      }      
	      return converter;
	 }
	 
	 protected DBSchema2TableDefnConverter(){
			dbUtil = new DBAnalyzerUtil();		
		    try {
		    	// Any failure here is only printed, leaving isPgsql at its default of true.
		    	isPgsql = "POSTGRESQL".equalsIgnoreCase(dbUtil.getDBParamsProps().getProperty("dbServerName"));
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
			logger = Logger.getLogger("DBAnalyzer");
			dataTypeTemplate.setProperty("VARCHAR", "CHAR");
			dataTypeTemplate.setProperty("TEXT", "CHAR");
			dataTypeTemplate.setProperty("CITEXT", "CHAR");
			dataTypeTemplate.setProperty("BYTEA", "SCHAR");
			dataTypeTemplate.setProperty("IMAGE", "CHAR");
			dataTypeTemplate.setProperty("INT", "INTEGER");
			dataTypeTemplate.setProperty("INTEGER", "INTEGER");
			dataTypeTemplate.setProperty("SERIAL", "INTEGER");
			dataTypeTemplate.setProperty("SMALLINT", "TINYINT");
			dataTypeTemplate.setProperty("BIGINT", "BIGINT");
			dataTypeTemplate.setProperty("BIGSERIAL", "BIGINT");
			dataTypeTemplate.setProperty("DOUBLE", "DOUBLE");
			dataTypeTemplate.setProperty("TIMESTAMP", "TIMESTAMP");
			tableDefinitionsInSchemaAndDD = new HashMap<String, TableDefinition>();
		}
	 
	/**
	 * Parses one schema file into tableDetailsFromConf, replacing entries of the same name. A
	 * missing file is only logged, and the map is left unchanged. Any exception during the parse
	 * is wrapped and rethrown, and entries already written stay in the map.
	 */
	protected void getTableDetailsFromDatabaseSchema(String moduleName,String dbSchemaFilePath, Map<String, TableDefinition> tableDetailsFromConf) throws Exception{
		BufferedReader reader = null;
		try {	
			
			if(!new File(dbSchemaFilePath).exists()){
				logger.log(Level.SEVERE, "DatabaseSchema.conf file does not exist  : "+dbSchemaFilePath);
				return;
			}
			reader = new BufferedReader(new FileReader(dbSchemaFilePath));
			String line = null;
			StringTokenizer token = null;
			List<String> schemaTablesList = new ArrayList<String> ();
			List<String> ddSchemaTablesList = new ArrayList<String> ();
			while((line = reader.readLine()) != null){
				line = line.trim();
				String str = "";
				String tableName = "";
				if(line.equals("BeginCreateSchema")){
					str = str +  line + " ";
					// Joins the block's lines with single spaces and drops lines starting with
					// "#". If the file ends before EndCreateSchema, readLine returns null and trim
					// throws, which ends up in the wrapped exception.
					while(!(line = reader.readLine().trim()).equals("EndCreateSchema")){		
						if(!line.startsWith("#")){
							str = str + line + " ";
						}
					}
					// The table name is the first token after "create table" (12 characters). A
					// name written against its paren is cut there, e.g. "create table Orders(id
					// INT" gives "Orders". A block without "create table" leaves the name empty.
					if(str.toLowerCase().contains("create table")){
						token = new StringTokenizer(str.substring(str.toLowerCase().indexOf("create table")+12));
						tableName = token.nextToken();
						if(tableName.indexOf("(") != -1){
							tableName = tableName.substring(0,tableName.indexOf("("));						
						}
					}
					// The lookup uses the exact case of the name as written in the file.
					if(tableDetailsFromConf.containsKey(tableName)){
						logger.log(Level.FINEST, "DBSchemaReader :: " +"["+tableName+"] exists in data-dictionary as well");
						TableDefinition removedTD = tableDetailsFromConf.remove(tableName);
						tableDefinitionsInSchemaAndDD.put(tableName, removedTD);
						ddSchemaTablesList.add(tableName.toLowerCase());
					}
					schemaTablesList.add(tableName.toLowerCase());
					TableDefinition tableDetails = new TableDefinition();
					logger.log(Level.FINEST, "DBSchemaReader :: " +"["+tableName+"] from DBSchema");
					tableDetails.setTableName(tableName);
					tableDetails.setTemplate(false);
					tableDetails.setCreateTable(true);
					tableDetails.setModuleName(moduleName);
					// Column text is taken between the first "(" and the last ")" of the whole
					// block, with double quotes removed, then split on commas.
					String columnStr = str.substring(str.indexOf("(")+1, str.lastIndexOf(")"));
					columnStr = columnStr.replace("\"","");
					String[] columnsList = columnStr.split(",");
					for(int i=0;i<columnsList.length;i++){
						// A table-level "CONSTRAINT ... UNIQUE" clause may have been split by the
						// comma split. Pieces are re-joined until one holds ")", so "CONSTRAINT U1
						// UNIQUE (A" and " B)" become "CONSTRAINT U1 UNIQUE (A, B)".
						if(columnsList[i].trim().toUpperCase().startsWith("CONSTRAINT") && columnsList[i].toUpperCase().contains("UNIQUE")) {
							while(columnsList[i].indexOf(")") == -1 && i+1 < columnsList.length) {
								columnsList[i+1] = columnsList[i] + "," + columnsList[i+1];
								i++;
							}
							getUniqueKeysFromSchema(columnsList[i],tableDetails,tableName);
							continue;
						} else if(columnsList[i].trim().toUpperCase().startsWith("PRIMARY KEY") || columnsList[i].trim().toUpperCase().startsWith("CONSTRAINT")) {
							break;
						}
						setColumnDetails(tableDetails,columnsList[i]);
						token = new StringTokenizer(columnsList[i]);
						if(token.hasMoreTokens()) {
							String columnName = token.nextToken().trim();
							// An inline UNIQUE gives a one-column key. For table Orders and column
							// code the name is "Orders_code_key" in the PostgreSQL style, or
							// "Orders_UK0" otherwise, where the number is the count of unique keys
							// already on the table.
							if(columnsList[i].toUpperCase().indexOf("UNIQUE") != -1) {
								UniqueKeyDefinition uniqueKey = new UniqueKeyDefinition();
								List<UniqueKeyDefinition> ukList = tableDetails.getUniqueKeys();
								int ukId = ukList == null ? 0 : ukList.size();
								String uk = "_"+columnName+"_key";
								uniqueKey.setName(tableName+(isPgsql ? uk : "_UK"+ukId));
								uniqueKey.addColumn(columnName);
								tableDetails.addUniqueKey(uniqueKey);
							}
							if(columnsList[i].toUpperCase().indexOf("PRIMARY KEY") != -1) {
								PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
								// A name already held by the caller's original definition wins
								// over the generated "_pkey"/"_PK" name.
								String pkName= tableName+(isPgsql ? "_pkey" : "_PK");
								if(tableDefinitionsInSchemaAndDD.containsKey(tableName) && tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey()!=null) {
									pkName = tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey().getName();
								}
								primaryKey.setName(pkName);
								primaryKey.addColumnName(columnName);
								tableDetails.setPrimaryKey(primaryKey);
							}
						}
					}
					// A table-level PRIMARY KEY is used only when no column declared one inline.
					// Its columns come from the first parenthesised list after "PRIMARY KEY", e.g.
					// "PRIMARY KEY (A, B)" gives A and B. Without parentheses no primary key is
					// set.
					if(str.toUpperCase().indexOf("PRIMARY KEY") != -1 && tableDetails.getPrimaryKey() == null) {
						String pkName=tableName+(isPgsql ? "_pkey" : "_PK");
						if(tableDefinitionsInSchemaAndDD.containsKey(tableName) && tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey()!=null) {
							pkName = tableDefinitionsInSchemaAndDD.get(tableName).getPrimaryKey().getName();
						}
						PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
						primaryKey.setName(pkName);
						String primaryKeyStr = str.substring(str.toUpperCase().indexOf("PRIMARY KEY")+11).trim();
						if(primaryKeyStr.indexOf("(") != -1 && primaryKeyStr.indexOf(")") != -1) {
							primaryKeyStr = primaryKeyStr.replace("\"","");
							String columns = primaryKeyStr.substring(primaryKeyStr.indexOf("(")+1, primaryKeyStr.indexOf(")")).trim();
							String[] columnList = columns.split(",");
							for(int i=0;i<columnList.length;i++){
								primaryKey.addColumnName(columnList[i].trim());
							}
							tableDetails.setPrimaryKey(primaryKey);
						}
					}
					// The table is stored before its foreign keys are read, so a key referencing
					// this same table can find its columns. Any other master table must already be
					// in the map, from an earlier block or from the caller.
					tableDetailsFromConf.put(tableName, tableDetails);
					getForeignKeysFromSchema(str,tableDetails,tableName,tableDetailsFromConf);
					// CREATE INDEX statements inside the block are applied only after the table is
					// in the map, since index parsing looks the table up there.
					if(str.toUpperCase().indexOf("CREATE INDEX") != -1){
						getIndexesFromSchema(str,tableDetailsFromConf);
					}
					continue;
				} else if(line.toUpperCase().startsWith("CREATE INDEX")){
					getIndexesFromSchema(line,tableDetailsFromConf);
					continue;
				}else if(line.equals("<STATS>") || line.equals("<STRING>") || line.equals("<CUSTOM_STATS>")){
					break;
				}
			}
			// Lists are recorded only when non-empty, so a file with no blocks leaves no entry for
			// its path.
			if(!schemaTablesList.isEmpty()) {
				if(schemaTables == null){
					schemaTables = new HashMap<String, List<String>>();
				}
				schemaTables.put(dbSchemaFilePath, schemaTablesList);
				logger.log(Level.INFO, "DBSchemaReader :: " +"schemaTables :: "+ schemaTables);
			}
			if(!ddSchemaTablesList.isEmpty()) {
				if(tablesInSchemaAndDD == null) {
					tablesInSchemaAndDD = new HashMap<String, List<String>>();
				}
				tablesInSchemaAndDD.put(dbSchemaFilePath, ddSchemaTablesList);
				logger.log(Level.INFO, "DBSchemaReader :: " +"tablesInSchemaAndDD :: "+ tablesInSchemaAndDD);
			}
		} catch (Exception ex) {
			throw new Exception("Exception occured when getting Table Details from DatabaseSchmema.conf file", ex);
		} finally{
			if(reader != null){
				reader.close();
			}
		}
	}
		
	/**
	 * Returns the cached table names for this path if present. Otherwise it scans the file for
	 * table names only, without building definitions. It returns null for a missing file, for any
	 * read failure, or when the file has no blocks.
	 */
	protected List<String> getSchemaTables(String dbSchemaFilePath) {
		if(schemaTables != null && schemaTables.get(dbSchemaFilePath) != null) {
			return schemaTables.get(dbSchemaFilePath);
		} else {
			BufferedReader reader = null;
			try {	
				if(!new File(dbSchemaFilePath).exists()){
					logger.log(Level.SEVERE, "DatabaseSchema.conf file does not exist : "+dbSchemaFilePath);
					return null;
				} 
				reader = new BufferedReader(new FileReader(dbSchemaFilePath));
				String line = null;
				StringTokenizer token = null;
				// A new map is assigned here, so lists cached earlier for other paths are no
				// longer held, and only this path's list remains.
				schemaTables = new HashMap<String, List<String>> ();
				List<String> tables = new ArrayList<String> ();
				while((line = reader.readLine()) != null){
					line = line.trim();
					String str = "";
					String tableName = "";
					if(line.equals("BeginCreateSchema")){
						str = str +  line + " ";
						while(!(line = reader.readLine().trim()).equals("EndCreateSchema")){
							if(!line.startsWith("#")){
								str = str + line + " ";
							}
						}
						if(str.toLowerCase().contains("create table")){
							token = new StringTokenizer(str.substring(str.toLowerCase().indexOf("create table")+12));
							tableName = token.nextToken();
							if(tableName.indexOf("(") != -1){
								tableName = tableName.substring(0,tableName.indexOf("("));						
							}
						}
						tables.add(tableName.toLowerCase());
						logger.log(Level.FINEST, "DBSchemaReader :: " +"["+tableName+"] from DBSchema");
						continue;
					}else if(line.equals("<STATS>") || line.equals("<STRING>") || line.equals("<CUSTOM_STATS>")){
						break;
					}
				}
				if(!tables.isEmpty()) {
					schemaTables.put(dbSchemaFilePath, tables);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception occured when getting Table Details from DatabaseSchmema.conf file", ex);
				return null;
			} finally{
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						logger.log(Level.SEVERE, "Exception occured when reader close", e);
					}
				}
			} 
			return schemaTables.get(dbSchemaFilePath);
		}
	}
	
	/**
	 * Returns non-null only after getTableDetailsFromDatabaseSchema found, in this file, tables
	 * that the caller's map already held.
	 */
	protected List<String> getSchemaDDTables(String dbSchemaFilePath) {
		if(tablesInSchemaAndDD == null) {
			return null;
		} else if(tablesInSchemaAndDD.containsKey(dbSchemaFilePath)) {
			return tablesInSchemaAndDD.get(dbSchemaFilePath);
		}
		return null;
	}
	
	protected List<String> getTextColumns(String tableName) {
		if(tableVstextColumn == null) {
			return null;
		}
		// The name is lower-cased to match the keys written by setColumnDetails. Tables without
		// TEXT columns return null.
		return tableVstextColumn.get(tableName.toLowerCase());
	}
	
	private void setColumnDetails(TableDefinition tableDetails,String columnData) throws MetaDataException{
		if(tableVstextColumn == null) {
			tableVstextColumn = new HashMap<String, List<String>>();
		}
		// Runs of whitespace are collapsed to one space, and the text is upper-cased, so both the
		// column name and the type are stored in upper case. A column entry with a name but no
		// type makes the second nextToken throw.
		columnData = columnData.trim().replaceAll("\\s+", " "); // to check single space between two values
		String columnInfo = columnData.toUpperCase();
		StringTokenizer token = new StringTokenizer(columnInfo);
		if(token.hasMoreTokens()){
			String columnName = token.nextToken().trim();
			String datatype = token.nextToken().trim();
			String columnLength = null;
			boolean nullable = false;
			// VARCHAR must be tested before CHAR, because "VARCHAR" also contains "CHAR".
			if(datatype.contains("VARCHAR")){
				datatype = "VARCHAR";
				// The length is the first parenthesised group after the type keyword. For "B
				// VARCHAR(50) UNIQUE" the text after VARCHAR is "(50) UNIQUE", which gives 50.
				String lengthStr = columnInfo.split("VARCHAR", -1)[1];
				Matcher m = Pattern.compile("\\((.*?)\\)").matcher(lengthStr);
				if(m.find()) {
					columnLength = m.group(1);
				}
			}else if(datatype.contains("CHAR") ){
				datatype = "CHAR";
				String lengthStr = columnInfo.split("CHAR", -1)[1];
				Matcher m = Pattern.compile("\\((.*?)\\)").matcher(lengthStr);
				if(m.find()) {
					columnLength = m.group(1);
				}
			}else if(datatype.contains("FLOAT")){
				datatype = "FLOAT";
				String lengthStr = columnInfo.split("FLOAT", -1)[1];
				Matcher m = Pattern.compile("\\((.*?)\\)").matcher(lengthStr);
				if(m.find()) {
					columnLength = m.group(1);
				}
			} else if(datatype.contains("TEXT")){
				columnLength =  String.valueOf(Integer.MAX_VALUE);
				List<String> textColumns = tableVstextColumn.get(tableDetails.getTableName().toLowerCase());
				if(textColumns == null) {
					textColumns = new ArrayList<String>();
				}
				textColumns.add(columnName);
				tableVstextColumn.put(tableDetails.getTableName().toLowerCase(), textColumns);
			}else if(datatype.contains("IMAGE")){
				columnLength =  String.valueOf(Integer.MAX_VALUE);
			}
			// A column is nullable unless "NOT NULL" appears anywhere in its text.
			nullable = !columnInfo.contains("NOT NULL");
			if(columnLength != null){
				columnLength = columnLength.trim();
			}
			ColumnDefinition columnDetails = new ColumnDefinition();
			columnDetails.setColumnName(columnName);
			columnDetails.setDataType(dataTypeTemplate.containsKey(datatype)? dataTypeTemplate.getProperty(datatype) : datatype);
			columnDetails.setNullable(nullable);
			if(columnLength != null){
				columnLength = columnLength.trim();
				// A length that is not an integer throws NumberFormatException here.
				columnDetails.setMaxLength(Integer.parseInt(columnLength));
			}			
			tableDetails.addColumnDefinition(columnDetails);
		}
	}
  /**
   * This method will return default value of a column
   * @param columnData
   * @return
   */
  private Object getColDefaultValue(String columnData){
	  // Returns the raw token right after the first DEFAULT keyword, in any case, with quotes
	  // kept. "STATUS INT DEFAULT 0 NOT NULL" gives "0", and a text with no DEFAULT or nothing
	  // after it gives null.
	  StringTokenizer token = new StringTokenizer(columnData);
	  int countTokens = token.countTokens();
	  boolean isDefault = false;
	  Object defaultValue = null;
	  if(countTokens > 0){
		  for(int i=1;i<=countTokens;i++){
			  String nextToken = token.nextToken();
			  if("DEFAULT".equalsIgnoreCase(nextToken)){
				  isDefault = true;
			  }
			  else{
				  if(isDefault){
					  defaultValue = nextToken;
					  return defaultValue;
				  }
			  }
		  }
	  }
	  return defaultValue;
  }
  
  
  private void getUniqueKeysFromSchema(String uniqueKeyStr,TableDefinition tableDetails,String tableName) throws Exception{
		try{
			UniqueKeyDefinition uniqueKey = new UniqueKeyDefinition();
			// The key name is the first token after "CONSTRAINT". It is read before double quotes
			// are removed, so a quoted name keeps its quotes. "CONSTRAINT UK_A UNIQUE (A, B)"
			// gives the key UK_A with columns A and B.
			StringTokenizer token = new StringTokenizer(uniqueKeyStr.substring(uniqueKeyStr.toUpperCase().indexOf("CONSTRAINT")+10));
			String key = token.nextToken();
			uniqueKey.setName(key.trim());
			uniqueKeyStr = uniqueKeyStr.replace("\"","");
			String columns = uniqueKeyStr.substring(uniqueKeyStr.indexOf("(")+1, uniqueKeyStr.indexOf(")")).trim();
			String[] columnList = columns.split(",");
			for(int i=0;i<columnList.length;i++){
				uniqueKey.addColumn(columnList[i].trim());
			}
			tableDetails.addUniqueKey(uniqueKey);
		}catch(Exception ex){
			throw new Exception("Exception occured while getting unique keys from schema",ex);
		}
	}

	
    /**
     * Handles the last FOREIGN KEY in str, then recurses on the text before it. Keys are therefore
     * added last-to-first, and the recursion stops when none remains. For "CONSTRAINT FK1 FOREIGN
     * KEY (CUST_ID) REFERENCES Customer (ID) ON DELETE CASCADE" it gives the key FK1, slave column
     * CUST_ID, master Customer.ID, and constraints 1.
     */
    private void getForeignKeysFromSchema(String str,TableDefinition tableDetails,String tableName, Map<String, TableDefinition> tableDetailsFromConf) throws Exception{
		try{
			if(str.toUpperCase().lastIndexOf("FOREIGN KEY") != -1){
				String foreignKeyStr = str;
				ForeignKeyDefinition foreignKey = new ForeignKeyDefinition();
				String fkStr = foreignKeyStr.substring(0, foreignKeyStr.toUpperCase().lastIndexOf("FOREIGN KEY"));
				// The key name comes from the last CONSTRAINT that precedes this FOREIGN KEY.
				int indexOf = fkStr.toUpperCase().lastIndexOf("CONSTRAINT");
				StringTokenizer token = new StringTokenizer(fkStr.substring(indexOf+10));
				// First is constraint
				String key = token.nextToken();
				foreignKey.setName(key.trim());
				// Cutting the text at that CONSTRAINT makes the following indexOf calls find this
				// key's FOREIGN KEY and REFERENCES, not an earlier key's.
				foreignKeyStr = foreignKeyStr.substring(indexOf);
				String slaveColumns = foreignKeyStr.substring(foreignKeyStr.toUpperCase().indexOf("FOREIGN KEY")+11);
				slaveColumns = slaveColumns.substring(slaveColumns.indexOf("(")+1,slaveColumns.indexOf(")")).trim();
				String fkRefStr = foreignKeyStr.substring(foreignKeyStr.toUpperCase().indexOf("REFERENCES")+10);
				token = new StringTokenizer(fkRefStr);
				String strToken = token.nextToken();
				String masterTable = "";
				if(strToken.indexOf("(") != -1){
					masterTable = strToken.substring(0,strToken.indexOf("("));
				}
				else{
					masterTable = strToken;
					strToken = token.nextToken();
				}
				String masterColumns = fkRefStr.substring(fkRefStr.indexOf("(")+1, fkRefStr.indexOf(")")).trim();
				foreignKey.setMasterTableName(masterTable.trim());
				foreignKey.setSlaveTableName(tableName.trim());
				// CASCADE maps to 1 and NO ACTION to 0. When neither word appears after
				// REFERENCES, constraints is not set.
				if(fkRefStr.toUpperCase().contains("CASCADE")) {
					foreignKey.setConstraints(1);
				} else if(fkRefStr.toUpperCase().contains("NO ACTION")) {
					foreignKey.setConstraints(0);
				}
				if(!slaveColumns.equals("") && !masterColumns.equals("")){
					String[] slaveColumnList = slaveColumns.split("\\s*,\\s*");
					String[] masterColumnList = masterColumns.split("\\s*,\\s*");
					// Columns are paired by position, and only when both lists have the same
					// length. A pair is added only if both column definitions are found, so a key
					// can be added with no columns.
					if(slaveColumnList.length == masterColumnList.length){
						for(int i=0;i<slaveColumnList.length;i++){
							ColumnDefinition slaveColumnDef = tableDetails.getColumnDefinitionByName(slaveColumnList[i]) ;
							TableDefinition masterTableDetails = tableDetailsFromConf.get(masterTable) ;
							ColumnDefinition masterColumnDef = null;
							if(masterTableDetails != null){
								masterColumnDef = masterTableDetails.getColumnDefinitionByName(masterColumnList[i]);
							}
							if(slaveColumnDef != null && masterColumnDef != null){
								ForeignKeyColumnDefinition columnDef = new ForeignKeyColumnDefinition();
								columnDef.setLocalColumnDefinition(slaveColumnDef);
								columnDef.setReferencedColumnDefinition(masterColumnDef);
								foreignKey.addForeignKeyColumns(columnDef);
							}
						}
					}
				}
				tableDetails.addForeignKey(foreignKey);
				getForeignKeysFromSchema(str.substring(0,str.toUpperCase().lastIndexOf("FOREIGN KEY")), tableDetails, tableName,tableDetailsFromConf);
			}
		}catch(Exception ex){
			throw new Exception("Exception occured while reading Foreign keys from schema",ex);
		}
	}
	
	
    /**
     * "CREATE INDEX idx ON T (a, b)" gives the index idx on table T with columns a and b. The
     * token after the name is skipped as ON. Columns come from the first parentheses after CREATE
     * INDEX.
     */
    private void getIndexesFromSchema(String line, Map<String, TableDefinition> tableDetailsFromConf) throws Exception{
		try{
			if(line.toUpperCase().indexOf("CREATE INDEX") == -1){
				return;
			}
			String indexStr = line.substring(line.toUpperCase().indexOf("CREATE INDEX")+12);
			StringTokenizer token = new StringTokenizer(indexStr);
			String indexName = token.nextToken();  // Next to this token will be ON
			token.nextToken();
			String tableToken = token.nextToken();
			String tableName = "";
			if(tableToken.indexOf("(") != -1){
				tableName = tableToken.substring(0,tableToken.indexOf("("));
			}
			else{
				tableName = tableToken;
			}
			TableDefinition tableDetails = tableDetailsFromConf.get(tableName);
			if(tableDetails != null){
				IndexDefinition indexDef = new IndexDefinition();
				indexDef.setName(indexName);
				if(indexStr.indexOf("(") != -1 && indexStr.indexOf(")") != -1){
					indexStr = indexStr.replace("\"","");
					String columns = indexStr.substring(indexStr.indexOf("(")+1, indexStr.indexOf(")")).trim();
					String[] columnList = columns.split(",");
					for(int i=0;i<columnList.length;i++){
						indexDef.addColumn(columnList[i].trim());
					}
				}
				tableDetails.addIndex(indexDef);			
				// Recurses on the text after this CREATE INDEX, to pick up further index
				// statements in the same string.
				getIndexesFromSchema(line.substring(line.toUpperCase().indexOf("CREATE INDEX")+12),tableDetailsFromConf);
			}
			else{
				// An index on a table not in the map is skipped. Because this returns without
				// recursing, later indexes in the same string are not read either.
				logger.info("skipping index defintion for "+tableName);
				return;
			}
	    }catch(Exception ex){
			throw new Exception("Exception occured while reading indexes from schema",ex);
		}
	}

    public static void main(String[] args) {
        try {
        	Map<String, Double> sortedMap = new TreeMap<String, Double>(String.CASE_INSENSITIVE_ORDER);
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
}
