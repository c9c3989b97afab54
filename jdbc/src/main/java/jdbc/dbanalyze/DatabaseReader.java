/*
 * Reads table, column, key, index and check-constraint metadata for a set of tables from a live
 * database and merges it into a name-keyed map of TableDefinition objects. The entry method builds
 * one quoted IN list and runs four readers in a fixed order: column definitions first, then
 * primary keys, foreign keys, and indexes with unique keys. The later readers only attach data to
 * tables already in the map. Queries and type names differ between the PostgreSQL path and the
 * other path, which reads SQL Server style catalog views. Text columns and length check
 * constraints are also recorded in static maps on DBAnalyzerUtil.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one connection and one metadata map per instance, and every reader method adds to that
 * same map.
 */
public class DatabaseReader
{
	private Logger logger;	
	private Connection connection	  			     = null;
	private boolean isPostgresDB						 = false;
	/**
	 * The map is case-insensitive, so a table name returned by a catalog in a different case still
	 * finds the entry that holds its columns and keys.
	 */
	private Map<String, TableDefinition> tableDetailsFromDB = null;
	
	/**
	 * The caller's map is not changed because its entries are copied into a new case-insensitive
	 * TreeMap. The TableDefinition objects are the same instances, though, so the readers below
	 * mutate the caller's objects.
	 */
	public DatabaseReader(Connection connection, boolean isPostgresDB, Map<String, TableDefinition> tableDetailsFromDB)
	{
		this.connection  = connection;
		this.isPostgresDB = isPostgresDB;
		this.tableDetailsFromDB = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		this.tableDetailsFromDB.putAll(tableDetailsFromDB);
		this.logger = Logger.getLogger("DBAnalyzer");
	}
	
	/**
	 * Returns the internal map after all four readers have filled it. If any reader throws, the
	 * map may already hold partial data from the earlier steps.
	 */
	public Map getTablesDetailsFromDB(Set<String> tablesList) throws Exception
	{
		try
		{
			String[] tableNames = tablesList.toArray(new String[tablesList.size()]);
			// Escape quotes so each name stays a single SQL string literal
			for(int i = 0; i < tableNames.length; i++)
			{
				if(tableNames[i] != null)
				{
					tableNames[i] = tableNames[i].replace("'", "''");
				}
			}
			// The names are joined and each comma is turned into a quote-comma-quote. For example,
			// {A, O'B} becomes "A,O''B" and then ('A','O''B'). On PostgreSQL the whole list is
			// lowercased to ('a','o''b') to match the LOWER(...) comparisons in the queries.
			String tables = StringUtils.join(tableNames,",");
			tables = "'"+tables.replaceAll(",", "','")+"'";
			tables = isPostgresDB ? "("+tables.toLowerCase()+")" : "("+tables+")";
			
			// The order matters. The primary key, foreign key and index readers skip tables
			// missing from the map, and foreign key columns can only be linked to column
			// definitions created here.
			getTableDefinitionFromDB(tables);
			getPKListFromDB(tables);
			getFKListFromDB(tables);
			getIndexesAndUKListFromDB(tables);
			
			logger.log(Level.FINEST, "Table Details from Database : " + tableDetailsFromDB.values().toString());
			
			return tableDetailsFromDB;
		}
		catch(Exception ex)
		{
			// Every failure is rethrown as a plain Exception with the original as its cause.
			throw new Exception("Exception occured when getting table Details from DB ",ex);
		}

	}
	
	/**
	 * Runs up to two queries on one statement. The first builds a ColumnDefinition per returned
	 * column. The second, on PostgreSQL only, applies lengths parsed from check constraints and
	 * records those constraints in DBAnalyzerUtil.checkConstraintMap.
	 */
	private void getTableDefinitionFromDB(String tablesList) throws Exception
	{
		Statement stmt  	   = null;
		ResultSet rs 		   = null;
		try
		{
			String tableName   = "";
			String columnName  = "";
			String dataType    = "";
			String isNullable  = "";
			String dataDetails = "";
			int maxLength      = 0;
			TableDefinition tableDetails	 = null;
			
			// The WHERE clause keeps only rows whose TABLE_TYPE contains TABLE. The columns are
			// joined by table name alone.
			String query       = "SELECT it.TABLE_NAME,ic.COLUMN_NAME,ic.DATA_TYPE,ic.IS_NULLABLE,ic.CHARACTER_MAXIMUM_LENGTH"
								 + " FROM INFORMATION_SCHEMA.TABLES it"
								 + " LEFT JOIN INFORMATION_SCHEMA.COLUMNS ic ON ic.TABLE_NAME = it.TABLE_NAME"
								 + " WHERE it.TABLE_TYPE LIKE '%TABLE%'";
			if(isPostgresDB)
			{
				// On PostgreSQL the rows are limited to schemas matching public, and names are
				// compared in lowercase against the lowercased list.
				query += " AND it.TABLE_SCHEMA LIKE '%public%' AND LOWER(it.TABLE_NAME) IN "+tablesList;
			}
			else
			{
				query += " AND it.TABLE_NAME IN "+tablesList;
			}
			stmt  = connection.createStatement();
			rs    = stmt.executeQuery(query);
			
			while(rs.next())
			{
				tableName = rs.getString(1).trim();
				// Tables whose names end in _pidx are ignored in both queries.
				if(!tableName.toLowerCase().endsWith("_pidx"))
				{
					columnName = rs.getString(2).trim();
					// A table that is not yet in the map gets a new TableDefinition, so columns of
					// tables the caller did not supply are still collected.
					tableDetails = tableDetailsFromDB.get(tableName);
					if(tableDetails == null)
					{
						tableDetails = new TableDefinition();
						tableDetails.setTableName(tableName);
						tableDetailsFromDB.put(tableName,tableDetails);
					}
					ColumnDefinition columnDetails = new ColumnDefinition();
					columnDetails.setColumnName(columnName);
												
					dataType = rs.getString(3).trim();
					boolean isTextDataType = false;
					if(dataType != null && !dataType.isEmpty())
					{
						// PostgreSQL type names are mapped onto this code's type vocabulary. For
						// example, "character varying" becomes char, bytea becomes schar and
						// "double precision" becomes double. Unlisted types pass through unchanged
						// before they are uppercased.
						if(isPostgresDB)
						{
							// Only the PostgreSQL "text" type sets this flag, and the flag is
							// captured before the name is rewritten to char.
							isTextDataType = dataType.equalsIgnoreCase("text");
							if(dataType.equalsIgnoreCase("citext") || dataType.equalsIgnoreCase("text") || dataType.equalsIgnoreCase("character varying") || dataType.equalsIgnoreCase("USER-DEFINED") || dataType.equalsIgnoreCase("INET"))
							{
								dataType = "char";
							}
							else if(dataType.equals("bytea"))
							{
								dataType = "schar";
							}
							else if(dataType.equals("timestamp without time zone"))
							{
								dataType = "timestamp";
							}
							else if(dataType.equals("real"))
							{
								dataType = "float";
							}
							else if(dataType.equals("smallint"))
							{
								dataType = "tinyint";
							}
							else if(dataType.equals("double precision"))
							{
								dataType = "double";
							}
							else if(dataType.equals("numeric"))
							{
								dataType = "decimal";
							}
						}
						else
						{
							// Names are matched case-sensitively on this path. For example,
							// varchar becomes CHAR, int becomes INTEGER and float becomes DOUBLE.
							if("bit".equals(dataType))
							{
								dataType = "BOOLEAN";
							}
							else if("float".equals(dataType))
							{
								dataType = "DOUBLE";
							}
							else if("int".equals(dataType))
							{
								dataType = "INTEGER";
							}
							else if("nvarchar".equals(dataType))
							{
								dataType = "NCHAR";
							}
							else if("real".equals(dataType))
							{
								dataType = "FLOAT";
							}
							else if("text".equals(dataType))
							{
								dataType = "char";
							}
							else if("varbinary".equals(dataType))
							{
								dataType = "SCHAR";
							}
							else if("varchar".equals(dataType))
							{
								dataType = "CHAR";
							}
							else if("image".equals(dataType))
							{
								dataType = "CHAR";
							}
						}					
						columnDetails.setDataType(dataType.toUpperCase());
					}
					
					isNullable = rs.getString(4).trim();
					// The column is nullable only when IS_NULLABLE is exactly YES.
					columnDetails.setNullable(isNullable.equals("YES"));
					// A catalog length always wins. Only a PostgreSQL text column without one gets
					// Integer.MAX_VALUE and is added to DBAnalyzerUtil.textDataTypeColumn, keyed
					// by the lowercased table name with lowercased column names.
					if(rs.getString(5)  != null && !rs.getString(5).trim().isEmpty())
					{
						maxLength = Integer.parseInt(rs.getString(5).trim());
						columnDetails.setMaxLength(maxLength);
					}
					else if(isTextDataType)
					{
						columnDetails.setMaxLength(Integer.MAX_VALUE);
						List<String> textColumns = DBAnalyzerUtil.textDataTypeColumn.get(tableName.toLowerCase());
						if(textColumns == null)
						{
							textColumns = new ArrayList<>();
						}
						textColumns.add(columnName.toLowerCase());
						DBAnalyzerUtil.textDataTypeColumn.put(tableName.toLowerCase(), textColumns);
					}
					
					tableDetails.addColumnDefinition(columnDetails);	
				}
		}
		
		if(isPostgresDB)
		{
			query = "SELECT rel.relname, pg_get_expr(con.conbin, con.conrelid),con.conname FROM pg_catalog.pg_constraint con INNER JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid INNER JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace WHERE rel.relname in "+tablesList+" and con.conname like '%_c'";
			// Running a new query on the same Statement implicitly closes the earlier ResultSet,
			// and the finally block closes this latest one.
			rs = stmt.executeQuery(query);
			
			while(rs.next())
			{
				tableName = rs.getString(1).trim();
				String conName = rs.getString(3).trim();
				columnName = null;
				if(!tableName.toLowerCase().endsWith("_pidx"))
				{
					dataDetails = rs.getString(2).trim();
					// Length check constraint source: ((column)::type) ... <= length)
					Pattern pattern = Pattern.compile("\\(\\((.*)\\)::(.*)\\)(.*)<=(.*)\\)");
					Matcher match = pattern.matcher(dataDetails);
					// Only the last match is kept. For the source ((NAME)::text) <= 100), group 1
					// is NAME and group 4 is " 100", which trims to 100.
					while(match.find()) 
					{
						columnName = match.group(1);
						maxLength = Integer.parseInt(match.group(4).trim());
					}
					// The name comes from relname as stored and is not lowercased, but the
					// case-insensitive map still finds the entry created by the first query.
					tableDetails = tableDetailsFromDB.get(tableName);
					if(tableDetails == null)
					{
						tableDetails = new TableDefinition();
						tableDetails.setTableName(tableName);
						tableDetailsFromDB.put(tableName,tableDetails);
					}
					// Double quotes around the captured name are stripped for the lookup only. If
					// no column of that name exists, the length is silently not applied.
					ColumnDefinition columnDetails = columnName == null ? null : tableDetails.getColumnDefinitionByName(columnName.replaceAll("\"",""));
					if(columnDetails != null)
					{					
						columnDetails.setMaxLength(maxLength);
					}	
				}
				// When nothing matched, or the table ends in _pidx, columnName stays null and no
				// constraint is recorded.
				if(columnName == null)
				{
					continue;
				}
				// The constraint name is stored per table under the column name as captured,
				// quotes included, and any earlier entry for that column is replaced.
				Properties checkConstraintProps = DBAnalyzerUtil.checkConstraintMap.get(tableName);
				if(checkConstraintProps == null)
				{
					checkConstraintProps = new Properties();
				}
				checkConstraintProps.put(columnName, conName);
				DBAnalyzerUtil.checkConstraintMap.put(tableName, checkConstraintProps);
			}
		}
		}
		catch(Exception ex)
		{
			throw new Exception("Exception occured while getting table list from DB",ex);
		}
		finally
		{
			// Close failures are printed rather than thrown, so they never hide an exception from
			// the try block.
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
				if (stmt != null)  
				{
					stmt.close();
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds or extends each table's primary key from one row per key column.
	 */
	private void getPKListFromDB(String tablesList) throws Exception
	{
		Statement stmt     = null;
		ResultSet rs	   = null;
		try
		{
			System.out.println("Fetching Primary Keys list from database...");
			
			String tableName   = "";
			String columnName  = "";
			TableDefinition tableDetails = null;
			stmt  = connection.createStatement();
			
			String criteria = isPostgresDB ? " AND LOWER(TC.TABLE_NAME) IN "+tablesList : " AND TC.TABLE_NAME IN "+tablesList;
			
			// Ordering by ORDINAL_POSITION keeps the columns of a composite key in their declared
			// order, because each row appends one column.
			String query = "SELECT TC.CONSTRAINT_NAME,CC.COLUMN_NAME,TC.CONSTRAINT_TYPE,TC.TABLE_NAME"
					+ " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC"
					+ " INNER JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE CC ON TC.CONSTRAINT_NAME = CC.CONSTRAINT_NAME"
					+ " WHERE TC.CONSTRAINT_TYPE = 'PRIMARY KEY'"+criteria+" ORDER BY ORDINAL_POSITION";
			
			rs = stmt.executeQuery(query);
			
			while(rs.next())
			{
				String key = rs.getString(1).trim();
				columnName = rs.getString(2).trim();
				tableName = rs.getString(4).trim();
				tableDetails = tableDetailsFromDB.get(tableName);
				// Rows for tables not in the map are dropped.
				if(tableDetails != null)
				{
					PrimaryKeyDefinition primaryKey = tableDetails.getPrimaryKey();
					// The key name is taken from the first row of a table only. Later rows just
					// append columns to the same PrimaryKeyDefinition.
					if(primaryKey == null)
					{
						primaryKey = new PrimaryKeyDefinition();
						primaryKey.setName(key);
					}			
					primaryKey.addColumnName(columnName);
					tableDetails.setPrimaryKey(primaryKey);
				}
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Exception occured while getting Primary keys list from DB",ex);
		}
		finally
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
				if (stmt != null)  
				{
					stmt.close();
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds foreign keys from one row per referencing column, linking each to the referenced
	 * table and column.
	 */
	private void getFKListFromDB(String tablesList) throws Exception
	{
		ResultSet rs	   = null;
		Statement stmt     = null;
		try
		{
			System.out.println("Fetching Foreign Keys list from database...");
			
			String tableName   = "";
			TableDefinition tableDetails = null;
			stmt  = connection.createStatement();
			
			String criteria = isPostgresDB ? " LOWER(KF.TABLE_NAME) IN "+tablesList : " KF.TABLE_NAME IN "+tablesList;
			
			String query = "SELECT RC.CONSTRAINT_NAME FK_Name, KF.TABLE_NAME FK_Table, KF.COLUMN_NAME FK_Column, RC.UNIQUE_CONSTRAINT_NAME PK_Name, KP.TABLE_NAME PK_Table, KP.COLUMN_NAME PK_Column, RC.DELETE_RULE FK_Delete_Rule"
					+ " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC";
					// KP is joined on the matching ordinal position, so in a two-column key the
					// first local column pairs with the first referenced column, and likewise for
					// the second.
					query += " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KF ON RC.CONSTRAINT_NAME = KF.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KP ON RC.UNIQUE_CONSTRAINT_NAME = KP.CONSTRAINT_NAME AND KP.ORDINAL_POSITION = KF.ORDINAL_POSITION"
					+ " WHERE"+criteria+" ORDER BY  KF.TABLE_NAME , KF.ORDINAL_POSITION";
			
			rs = stmt.executeQuery(query);
			
			while(rs.next())
			{
				tableName = rs.getString("FK_Table").trim();
				String key = rs.getString("FK_Name").trim();
				// PostgreSQL key names are lowercased before lookup and storage, so rows for the
				// same key land in one definition.
				key = isPostgresDB ? key.toLowerCase() : key;
				String masterTable = rs.getString("PK_Table").trim();
				String slaveColumn = rs.getString("FK_Column").trim();
				String masterColumn = rs.getString("PK_Column").trim();
				String constraints = rs.getString("FK_Delete_Rule").trim();
				// The delete rule is encoded as a number. For example, CASCADE gives 1, SET NULL
				// gives 2, SET DEFAULT gives 3, and any other rule, such as NO ACTION, gives 0.
				int constraintValue = constraints.equalsIgnoreCase("CASCADE") ? 1 : constraints.equalsIgnoreCase("SET NULL") ? 2 : constraints.equalsIgnoreCase("SET DEFAULT") ? 3 : 0;
				
				tableDetails = tableDetailsFromDB.get(tableName);
				if(tableDetails != null)
				{
					// Reusing an existing definition by name lets every column row of a composite
					// key add to the same ForeignKeyDefinition. The master table, slave table and
					// rule are rewritten with identical values on each row.
					ForeignKeyDefinition foreignKey = tableDetails.getForeignKeyDefinitionByName(key);
					if(foreignKey == null)
					{
						foreignKey = new ForeignKeyDefinition();
						foreignKey.setName(key);
						tableDetails.addForeignKey(foreignKey);
					}
					foreignKey.setMasterTableName(masterTable);
					foreignKey.setSlaveTableName(tableName);
					foreignKey.setConstraints(constraintValue);
					
					ColumnDefinition slaveColumnDef = tableDetails.getColumnDefinitionByName(slaveColumn);
					TableDefinition masterTableDetails = tableDetailsFromDB.get(masterTable);
					ColumnDefinition masterColumnDef = null;
					if(masterTableDetails != null)
					{
						masterColumnDef = masterTableDetails.getColumnDefinitionByName(masterColumn);
					}
					// A column pair is added only when both column definitions exist. A referenced
					// table outside the map leaves the key without column mappings.
					if(slaveColumnDef != null && masterColumnDef != null)
					{
						ForeignKeyColumnDefinition columnDef = new ForeignKeyColumnDefinition();
						columnDef.setLocalColumnDefinition(slaveColumnDef);
						columnDef.setReferencedColumnDefinition(masterColumnDef);
						
						foreignKey.addForeignKeyColumns(columnDef);
					}
				}
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Exception occured while getting Foreign keys list from DB",ex);
		}
		finally
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
				if (stmt != null) 
				{
					stmt.close();
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Splits non-primary indexes into plain indexes and unique keys, one row per indexed column.
	 */
	private void getIndexesAndUKListFromDB(String tablesList) throws Exception
	{
		ResultSet rs	   = null;
		Statement stmt     = null;
		try
		{
			System.out.println("Fetching Unique Keys and indexes list from database...");
			
			String tableName   = "";
			String columnName  = "";
			String query 	   = "";
			TableDefinition tableDetails = null;
			stmt  = connection.createStatement();
			
			
			if(isPostgresDB)
			{
				// Primary key indexes are excluded by indisprimary. The pg_attribute join on
				// ANY(indkey) yields one row per indexed column, limited to the public schema.
				query = "SELECT Tab.relname AS TableName , pc.relname AS IndexName, at.attname AS ColumnName, Ind.indisunique AS IsUnique"
						+ " FROM pg_index Ind INNER JOIN pg_class pc ON pc.oid  = Ind.indexrelid INNER JOIN pg_namespace ns ON ns.oid = pc.relnamespace";
				query += " INNER JOIN pg_attribute at ON at.attnum = ANY(Ind.indkey) INNER JOIN pg_class Tab ON Tab.oid = at.attrelid AND Tab.oid = Ind.indrelid"
						+ " WHERE ns.nspname = 'public' AND Ind.indisprimary = 'f' AND LOWER(Tab.relname) IN "+tablesList
						+ " ORDER BY Tab.relname , pc.relname";
			}
			else
			{
				// DISTINCT removes duplicate rows that the index_columns join could yield for the
				// same table, index and column.
				query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique"
						+ " FROM sys.indexes Ind INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";
						query += " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name IN "+tablesList
						+ " ORDER BY TableName , Ind.name ";
			}
			rs = stmt.executeQuery(query);
			
			while(rs.next())
			{
				tableName = rs.getString("TableName").trim();
				columnName = rs.getString("ColumnName").trim();
				String indexName = rs.getString("IndexName").trim();
				// Lowercasing on PostgreSQL keeps lookups by index name consistent with the
				// lowercased foreign key names.
				indexName = isPostgresDB ? indexName.toLowerCase() : indexName;
				boolean isUnique = rs.getBoolean("IsUnique");
				
				tableDetails = tableDetailsFromDB.get(tableName);
				if(tableDetails != null)
				{
					// A non-unique index becomes a plain index. On the non-PostgreSQL path,
					// however, an index whose lowercased name is in
					// DBAnalyzerUtil.nullableUniqueKeys is treated as a unique key even though
					// is_unique is false.
					if(!isUnique && (isPostgresDB || !DBAnalyzerUtil.nullableUniqueKeys.contains(indexName.toLowerCase())))
					{
						IndexDefinition indexDef = tableDetails.getIndexDefinitionByName(indexName);
						if(indexDef == null)
						{
							indexDef = new IndexDefinition();
							indexDef.setName(indexName);
							tableDetails.addIndex(indexDef);
						}
						indexDef.addColumn(columnName);
					}
					else
					{
						// Unique indexes, plus the listed non-unique ones, are grouped by name,
						// and each row appends its column.
						UniqueKeyDefinition uniqueKey = tableDetails.getUniqueKeyDefinitionByName(indexName);
						if(uniqueKey == null)
						{
							uniqueKey = new UniqueKeyDefinition();
							uniqueKey.setName(indexName);
							tableDetails.addUniqueKey(uniqueKey);
						}
						uniqueKey.addColumn(columnName);
					}
				}
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Exception occured while getting Unique Keys and index list from DB",ex);
		}
		finally
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
				if (stmt != null) 
				{
					stmt.close();
				}
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}
}
