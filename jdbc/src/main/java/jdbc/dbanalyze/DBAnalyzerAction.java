/*
 * Applies corrective actions for schema differences found between the live database and the table
 * meta-data, with each protected method handling one kind of difference and returning true only
 * when its fix went through. Database-side fixes build SQL by hand and run it on a Connection the
 * caller supplies. TD-side fixes go through DataAccess, AlterTableQuery and MetaDataUtil instead.
 * Several methods serve both sides and differ only in whether the AlterTableQuery is marked
 * non-executable. Failures are caught inside each method, logged, and passed to isBlock, which may
 * raise the exit flag held by the shared DBAnalyzerUtil, while canDoAction reads the same sub-task
 * settings to say whether a fix may run for a given issue and table.
 */
package jdbc.dbanalyze;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-table state of its own. Everything that spans calls, such as the exit flag, the
 * sub-task settings, the record of unique keys already rebuilt and the check-constraint names,
 * lives in the DBAnalyzerUtil passed to the constructor or in its static map.
 */
public class DBAnalyzerAction {

	/**
	 * Obtained by the name "DBAnalyzer", so these messages go through the same named
	 * java.util.logging logger as any other class that asks for that name.
	 */
	private Logger logger;
	private DBAnalyzerTaskDetails taskDetails = null;
	/**
	 * Shared helper that supplies the sub-task lookup used by canDoAction and isBlock, the exit
	 * flag, and the unique-key bookkeeping (setAlteredUkConstraint, isUkAlteredAlready, isNamedUK,
	 * isNullableUniqueKey).
	 */
	private DBAnalyzerUtil dbaUtil = null;
	/**
	 * Used only by modifyColumnMisMatch, to produce the check-constraint clause appended to an
	 * ALTER TABLE ... ADD on Postgres.
	 */
	private ITOMPostgresSQLGenerator itompgSQLGenerator = null;

	protected DBAnalyzerAction(DBAnalyzerTaskDetails taskDetails, DBAnalyzerUtil dbaUtil) {
		this.logger = Logger.getLogger("DBAnalyzer");
		this.taskDetails = taskDetails;
		this.dbaUtil = dbaUtil;
		this.itompgSQLGenerator = new ITOMPostgresSQLGenerator();
	}
	
	/**
	 * Registers a table definition in the meta-data: it fills in a missing table ID and module
	 * name, adds the definition to MetaDataUtil, copies it into a DataObject with
	 * SchemaBrowserUtil, and persists that object with DataAccess.add. Unlike the other methods it
	 * opens its own connection, and it closes that connection in the finally block. On any failure
	 * the in-memory definition is removed again by table name, so MetaDataUtil is not left holding
	 * a table that never reached the stored meta-data.
	 */
	protected boolean addMissingTableinTD(TableDefinition tableDefinition, String tableName, String issueConstant) {
		Connection conn = null;
		DataSet ds = null;
		try {
			logger.log(Level.FINE, "-------------------------------------------------------------");
			logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: tableName :: " + tableName);
			DataObject dataObj = DataAccess.constructDataObject();
			String moduleName = "";
			// A new ID is derived only when the definition has none. The ID is one more than the
			// current maximum TABLE_ID in TableDetails. If the aggregate query returns no row, the
			// ID stays null.
			if (tableDefinition.getTableID() == null) {
				SelectQueryImpl sq = new SelectQueryImpl(new Table("TableDetails"));
				Column clmn = new Column("TableDetails", "TABLE_ID").maximum();
				clmn.setColumnAlias("MAXID");
				sq.addSelectColumn(clmn);
				RelationalAPI relapi = RelationalAPI.getInstance();
				conn = relapi.getConnection();
				ds = relapi.executeQuery(sq, conn);
				if (ds.next()) {
					// Worked example: if the largest TABLE_ID is 57, the MAXID alias yields 57 and
					// the definition gets 58. The value is parsed through its string form, so any
					// numeric type the driver returns works.
					tableDefinition.setTableID((Long.parseLong(ds.getValue("MAXID").toString())) + 1);
				}
			}
			// A definition without a module name is assigned a fixed default module. That same
			// name is used both for MetaDataUtil and for the DataObject, so the two registrations
			// agree.
			if (tableDefinition.getModuleName() == null) {
				moduleName = "OpManager";
				tableDefinition.setModuleName("OpManager");
			} else {
				moduleName = tableDefinition.getModuleName();
			}
			MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
			SchemaBrowserUtil.addTableDefinitionInDO(moduleName, tableDefinition, dataObj);
			// fillTableOrderInDO runs after the definition has been added to the DataObject, so
			// the table-order data it fills in can include the new table before DataAccess.add
			// persists everything in one call.
			SchemaBrowserUtil.fillTableOrderInDO(dataObj);
			logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: dataObj :: " + dataObj);
			DataAccess.add(dataObj);
			logger.log(Level.INFO, " [DB_ACTION] Successfully added missing TD for the table " + tableName);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingTableinTD() ::: Error occurred :: ", ex);
			// isBlock comes before the rollback, so the exit flag is raised even when
			// removeTableDefinition itself fails; that second failure is only logged.
			isBlock(issueConstant);
			try {
				MetaDataUtil.removeTableDefinition(tableName);
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "DBAnalyzerAction.addMissingTableinTD() ::: Error occurred :: ", e);
			}
			return false;
		}finally {
			logger.log(Level.FINE, "-------------------------------------------------------------");
			try {
				if (conn != null) {
					conn.close();
				}
				if( ds != null ) {
					ds.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Adds the named columns to the TD meta-data of a table, using their definitions from the DD
     * map. All columns go into one AlterTableQuery, so they are applied together in a single
     * DataAccess.alterTable call. Names are trimmed before lookup, which means " NAME" and "NAME"
     * find the same column definition.
     */
    protected boolean addMissingColumnTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, Set<String> columnSet, String issueConstant) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] Entering addMissingColumnTD() " + tableName);
        try {
        	TableDefinition td = tableDefinitionFromDD.get(tableName);
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            List<UniqueKeyDefinition> ukdList = td.getUniqueKeys();
            for (String column : columnSet) {
            	column = column.trim();
            	boolean isUnique = false;
            	ColumnDefinition cd = td.getColumnDefinitionByName(column);
            	// A column that belongs to a unique key is added together with that key's name. If
            	// it belongs to two unique keys, addColumn is called once for each key. A column
            	// in no unique key is added on its own.
            	if (ukdList != null) {
	            	for (UniqueKeyDefinition ukd : ukdList) {
	            		if (ukd.getColumns().contains(cd.getColumnName())) {
	            			atq.addColumn(cd, ukd.getName());
	            			isUnique = true;
	            		}
	            	}
            	}
            	if (!isUnique) {
            		atq.addColumn(cd);
            	}
			}
            
            // The query is marked non-executable, unlike the dual-purpose methods below that
            // decide this from an isDatabase flag.
            atq.setIsExecutable(false);
            logger.log(Level.FINE, " [DB_ACTION] addMissingColumnTD() - AlterTableQuery object  ::: " + atq);
            logger.log(Level.FINE, " [DB_ACTION] addMissingColumnTD() - AlterTable Query ::: " + getSQLQueryForAlterTableObject(atq));
            DataAccess.alterTable(atq);
            logger.log(Level.INFO, " [DB_ACTION] addMissingColumnTD() " + columnSet + " in table " + tableName + " has been added in ColumnDetails....");
            logger.log(Level.FINE, "------------------------------------------------------");
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] addMissingColumnTD() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(issueConstant);
            logger.log(Level.FINE, "------------------------------------------------------");
            return false;
        } 
    }
	
	/**
	 * Corrects column definitions that differ from the DD map, one column at a time. Each column
	 * gets its own AlterTableQuery, which is executable only when isDatabase is true. Because the
	 * loop stops at the first exception, columns handled before a failure keep their change while
	 * the method still returns false.
	 */
	protected boolean modifyColumnMisMatch(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD,
			String tableName, Set<String> columnSet, boolean isDatabase, boolean isPostgresDB, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() " + tableName);
		boolean action = false;
		PreparedStatement stmt = null;
		try {
			for (String column : columnSet) {
				column = column.trim();
				ColumnDefinition columnDefinition = tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(column);
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				atq.modifyColumn(column, columnDefinition);
				if( ! isDatabase) {
					atq.setIsExecutable(false);
				}
				String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
				logger.log(Level.FINE, " [DB_ACTION] modifyColumnMisMatch() - AlterTableQuery object for column " + column  + " :: " + atq);
				logger.log(Level.FINE, " [DB_ACTION] modifyColumnMisMatch() - sqlForAlterTable for column " + column + " :: " + sqlForAlterTable);
				DataAccess.alterTable(atq);

				// On Postgres, for database-side calls only, the length rule is also enforced with
				// a CHECK constraint. DBAnalyzerUtil.checkConstraintMap is keyed by the
				// lower-cased table name and then the lower-cased column name, and its value is
				// the existing constraint name.
				if (isPostgresDB && isDatabase) {
					if (  DBAnalyzerUtil.checkConstraintMap.containsKey(tableName.toLowerCase()) &&  DBAnalyzerUtil.checkConstraintMap.get(tableName.toLowerCase()).containsKey(column.toLowerCase()) ) {
						String constraintName =  DBAnalyzerUtil.checkConstraintMap.get(tableName.toLowerCase()).getProperty(column.toLowerCase());
						// An existing constraint is dropped and re-added under the same name
						// within one statement. For table Foo, column Name, constraint c and
						// maxLength 100 this gives: ALTER TABLE Foo DROP CONSTRAINT c, ADD
						// CONSTRAINT c CHECK(length(name::text)<=100);
						String modifyLengthQuery = "ALTER TABLE " +tableName+ " DROP CONSTRAINT "+constraintName+", ADD CONSTRAINT "+constraintName+" CHECK(length("+ column.toLowerCase() +"::text)<="+columnDefinition.getMaxLength()+");" ;
						stmt = connection.prepareStatement(modifyLengthQuery);
						logger.log(Level.INFO," [DB_ACTION] modifyColumnMisMatch() - Alter Query Mismatch for check constraint column " + column + " :: " + stmt);
						stmt.execute();
					}else {
						// When no constraint is recorded for the column, a fresh one is added. Its
						// clause text comes from the Postgres SQL generator, which is given the
						// table, the column and the new maximum length.
						String maxSizeConstraint = "ALTER TABLE "+tableName+" ADD "+ itompgSQLGenerator.getSQLForMaxSizeCheckConstraint(tableName, column, columnDefinition.getMaxLength());
						stmt = connection.prepareStatement(maxSizeConstraint);
						logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - Missing Check Constraint :: Alter Query to add check constraint column " + column + " :: "+stmt);
						stmt.execute();
					}
					// The statement is closed inside the loop because the variable is reused for
					// the next column. The finally block then closes only the last one, and
					// closing a statement that is already closed has no effect under JDBC.
					stmt.close();
					
				}
				
				logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - has been altered for " + column);
				action = true;
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "DBAnalyzerAction.modifyColumnMisMatch() ::: Error occurred :: ", ex);
			// An exception whose message starts with "MaxLength of the column" is treated as a
			// deliberate skip: the method still returns false, but isBlock is not called. Any
			// other failure also raises the block flag.
			if( ex.getMessage() != null && ex.getMessage().startsWith("MaxLength of the column")) {
				logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - Trying to reduce the length of the column while having data in it is not recommended.. Hence skipping the action.");
				logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - " + ex.getMessage());
				action = false;
			}else {
				ex.printStackTrace();
				isBlock(issueConstant);
				action = false;
			}
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Builds the SQL text of an AlterTableQuery with the SQL generator of the active database
	 * adapter. It is used only for log messages, so the text can differ from whatever
	 * DataAccess.alterTable runs. Because it is evaluated inside the repair methods' try blocks, a
	 * QueryConstructionException here aborts the repair even though the output is only logged.
	 */
	private String getSQLQueryForAlterTableObject(AlterTableQuery atq) throws QueryConstructionException {
		return RelationalAPI.getInstance().getDBAdapter(). getSQLGenerator().getSQLForAlterTable(atq);
	}

	/**
	 * Adds the DD primary key to the live table with plain SQL on the given connection. The
	 * primary key in the DD map must have at least one column, because the code removes a trailing
	 * comma after listing the columns.
	 */
	protected boolean addMissingPKinDB(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD,
			String tableName, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			PrimaryKeyDefinition pkDef = tableDefinitionFromDD.get(tableName).getPrimaryKey();
			StringBuilder addPKConstraintQuery = new StringBuilder(
					"ALTER TABLE " + tableName + " ADD CONSTRAINT " + pkDef.getName() + " PRIMARY KEY (");
			for (String column : pkDef.getColumnList()) {
				addPKConstraintQuery.append(column).append(",");
			}
			// Removes the comma left after the last column. For columns [ID, NAME] and key PK1 the
			// final statement is: ALTER TABLE T ADD CONSTRAINT PK1 PRIMARY KEY (ID,NAME);
			addPKConstraintQuery.deleteCharAt(addPKConstraintQuery.length() - 1);
			addPKConstraintQuery.append(");");
			stmt = connection.prepareStatement(addPKConstraintQuery.toString());
			logger.log(Level.FINE,
					" [DB_ACTION] addMissingPKinDB() - pkconstraintquery for table " + tableName + " ::: " + addPKConstraintQuery);
			stmt.execute();
			logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() primary key added in db for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingPKinDB() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Records the DD primary key in the TD meta-data only. The ADD_PRIMARY_KEY query carries the
	 * constraint name and column list, and is marked non-executable before DataAccess.alterTable
	 * is called.
	 */
	protected boolean addMissingPKinTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: " + tableName);
		boolean action = false;
		try {
			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
			AlterTableQuery atq = new AlterTableQueryImpl(tableName, AlterTableQuery.ADD_PRIMARY_KEY);
			atq.setConstraintName(pkDef.getName());
			atq.setPKColumns(pkDef.getColumnList());
			atq.setIsExecutable(false);
			logger.log(Level.FINE, " [DB_ACTION] addMissingPKinTD() - AlterTableQuery object for table ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] addMissingPKinTD() - AlterTable Query ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: completed successfully for table : " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingPKinTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		return action;
	}

	/**
	 * Renames a primary-key constraint in the database from pkName, the name found there, to the
	 * name in the DD map.
	 */
	protected boolean renamePKMisMatchinDB(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD,
			String tableName, String pkName, boolean isPGSQL, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			String newPKName = tableDefinitionFromDD.get(tableName).getPrimaryKey().getName();
			String query = "";
			// On Postgres the names are concatenated into an ALTER TABLE ... RENAME CONSTRAINT
			// statement. On any other database the two names are bound as the parameters of the
			// stored procedure sp_rename.
			if (isPGSQL) {
				query = "ALTER TABLE " + tableName + " RENAME CONSTRAINT " + pkName + " TO " + newPKName;
			} else {
				query = "sp_rename ?,?";
			}
			stmt = connection.prepareStatement(query);
			if (!isPGSQL) {
				stmt.setString(1, pkName);
				stmt.setString(2, newPKName);
			}
			logger.log(Level.FINE,
					" [DB_ACTION] renamePKMisMatchinDB() - query to rename PK Name MisMatch ::: " + stmt + "query ::: " + query);
			stmt.execute();
			logger.log(Level.INFO,
					" [DB_ACTION] renamePKMisMatchinDB() primary key mismatch in db corrected for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] renamePKMisMatchinDB() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Renames the primary-key record in the TD meta-data from pkName to the DD name. The update
	 * criterion matches on CONSTRAINT_NAME alone, so every ConstraintDefinition row carrying the
	 * old name gets the new one, whichever table it belongs to.
	 */
	protected boolean renamePKMisMatchinTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName,
			String pkName, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() :: " + tableName);
		boolean action = false;
		try {
			String newPKName = tableDefinitionFromDD.get(tableName).getPrimaryKey().getName();
			UpdateQuery updQuery = new UpdateQueryImpl("ConstraintDefinition");
			Criteria crit = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), pkName,
					QueryConstants.EQUAL);
			updQuery.setCriteria(crit);
			updQuery.setUpdateColumn("CONSTRAINT_NAME", newPKName);
			logger.log(Level.FINE,
					" [DB_ACTION] renamePKMisMatchinTD() - query for renaming pk mistmach in td ::: " + updQuery);
			DataAccess.update(updQuery);
			logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() primary key mismatch in db updated for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] renamePKMisMatchinTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		return action;
	}

	/**
	 * Replaces the primary key named pkName with the DD primary-key definition through
	 * modifyPrimaryKey. When isDatabase is false the query is marked non-executable, so the same
	 * code serves both the database path and the TD path. The connection parameter is not read
	 * here.
	 */
	protected boolean alterPKColumnMisMatchinDBTD(Connection connection,
			Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String pkName, boolean isDatabase, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() :: " + tableName);
		boolean action = false;
		try {
			PrimaryKeyDefinition pkDefinition = tableDefinitionFromDD.get(tableName).getPrimaryKey();
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.modifyPrimaryKey(pkName, pkDefinition);
			if( ! isDatabase) {
				atq.setIsExecutable(false);
			}
			logger.log(Level.FINE, " [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTableQuery object used ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTable Query used ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() ::: Primary Key Column mismatch has been corrected for " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "DBAnalyzerAction.alterPKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Adds each named foreign key, looked up case-insensitively and after trimming in the DD
	 * definition of the table. Names with no matching DD key are skipped without error. The method
	 * returns true if at least one key was added and no exception occurred. The loop stops at the
	 * first failure, so keys added before it remain in place.
	 */
	protected boolean addMissingFKinDBTD(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD,
			String tableName, String[] fkNames, boolean isDatabase, boolean isPGSQL, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingFKinDBTD() :: " + tableName + "  isDB :: " + isDatabase );
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			for (String fkName : fkNames) {
				ForeignKeyDefinition fkDefUsed = null;
				fkName = fkName.trim();
				List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
				for (ForeignKeyDefinition fkDef : fkDefList) {
					if (fkName.equalsIgnoreCase(fkDef.getName())) {
						fkDefUsed = fkDef;
						break;
					}
				}
				if (fkDefUsed != null) {
					if (isDatabase) {
						// Builds the full constraint SQL. Example: key F1 on local column A
						// referencing column ID of table M gives ALTER TABLE T ADD CONSTRAINT F1
						// FOREIGN KEY (A) REFERENCES M (ID ) and, on Postgres only, the key's
						// constraint string follows with its hyphens replaced by spaces.
						StringBuilder fkConstraintQuery = new StringBuilder(
								"ALTER TABLE " + tableName + " ADD CONSTRAINT " + fkDefUsed.getName() + " FOREIGN KEY (");
						for (String localColumn : fkDefUsed.getFkColumns()) {
							fkConstraintQuery.append(localColumn + ",");
						}
						fkConstraintQuery.deleteCharAt(fkConstraintQuery.length() - 1);
						fkConstraintQuery.append(") REFERENCES ").append(fkDefUsed.getMasterTableName()).append(" (");
						for (String refColumn : fkDefUsed.getFkRefColumns()) {
							fkConstraintQuery.append(refColumn + ",");
						}
						fkConstraintQuery.deleteCharAt(fkConstraintQuery.length() - 1);
						fkConstraintQuery.append(" ) ");
						if( isPGSQL ) {
							fkConstraintQuery.append(fkDefUsed.getConstraintsAsString().replaceAll("-", " "));
						}
						stmt = connection.prepareStatement(fkConstraintQuery.toString());
						logger.log(Level.FINE,
								" [DB_ACTION] addMissingFKinDB - Query to add FK in DB for Table " + tableName + " ::: " + fkConstraintQuery.toString());
						stmt.execute();
						stmt.close();
						logger.log(Level.INFO,
								" [DB_ACTION] addMissingFKinDB foreign key added in db for :: " + tableName);
						action= true;
					} else {
					    // possibility that TD might have this FK constraint already exists
						checkAndDeleteConstraintDefinition(fkDefUsed.getName());
						
						// The TD path has no isExecutable switch: the foreign key is always added
						// through a non-executable AlterTableQuery, after any ConstraintDefinition
						// row with the same name has been deleted. The boolean returned by that
						// delete helper is not checked.
						AlterTableQuery atq = new AlterTableQueryImpl(tableName);
						
						atq.addForeignKey(fkDefUsed);
						atq.setIsExecutable(false);
						logger.log(Level.FINE, " [DB_ACTION] addMissingFKinTD() - AlterTableQuery for adding foreign key in table " + tableName  + " ::: " + atq);
						logger.log(Level.FINE, " [DB_ACTION] addMissingFKinTD() - AlterTable Query for adding foreign key in table " + tableName  + " ::: " + getSQLQueryForAlterTableObject(atq));
						DataAccess.alterTable(atq);
		                logger.log(Level.INFO, " [DB_ACTION] addMissingFKinTD() foreign key added in td for :: " + tableName);
						action = true;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingFKinDBTD() ::: Error occurred :: ", e);
			e.printStackTrace();
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Deletes the named constraints from ConstraintDefinition in one DeleteQuery with an IN
	 * criterion, after trimming each name. The criterion uses only the constraint name; tableName,
	 * connection and isFK are read only by the log line.
	 */
	protected boolean removeExcessFKUKinTD(Connection connection, String tableName, String[] excesskeys,
			boolean isFK, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKinTD() :: " + tableName + "isFK :: " + isFK);
		boolean action = false;
		try {
			String[] trimmedExcessKeys = trimArray(excesskeys);
			DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
			delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),
					trimmedExcessKeys, QueryConstants.IN));
	        logger.log(Level.FINE, " [DB_ACTION] removeExcessFKinTD() - DeleteQuery ::: "+ delQuery);
			DataAccess.delete(delQuery);
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.removeExcessFKinTD() - " + Arrays.toString(trimmedExcessKeys) + " has been removed from ConstraintDefinition...");
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] removeExcessFKUKinTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Drops each named foreign or unique key from the live table with one ALTER TABLE ... DROP
	 * CONSTRAINT per name. The first failing drop ends the loop, so later names are not attempted
	 * and the method returns false.
	 */
	protected boolean removeExcessFKUKinDB(Connection connection, String tableName, String[] excesskeys, boolean isFK, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() :: " + tableName + "isFK :: " + isFK);
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			for (String excessKey : excesskeys) {
				excessKey = excessKey.trim();
				String alterTableQuery = "ALTER TABLE "+ tableName + " DROP CONSTRAINT " + excessKey;
				stmt = connection.prepareStatement(alterTableQuery);
				logger.log(Level.FINE, " [DB_ACTION] removeExcessFKUKinDB() - Query to remove excess FKUK in " + tableName + " ::: " + alterTableQuery);
				stmt.execute();
				stmt.close();
				logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() - " + excessKey + " has been removed...");
				action = true;
				
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] removeExcessFKUKinDB() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}
	
	/**
	 * Rebuilds a unique key in the database: any existing constraint or index with that name is
	 * dropped first, and then it is created from the given definition. The result of the drop is
	 * ignored, so a failed drop shows up only if the create that follows fails.
	 */
	protected boolean alterDropAddUKConstraintInDB(Connection connection, UniqueKeyDefinition uniqueKeyDefinition,
			String tableName, boolean isPGSQL, String issueConstant) {
		PreparedStatement stmt = null;
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean action = false;
		try {
			logger.log(Level.INFO,
					" [DB_ACTION] alterDropAddUKConstraintInDB() :: " + tableName + " UK :: " + uniqueKeyDefinition);
			// The drop helper depends on the database. Off Postgres, checkAndDropConstraintInDB
			// picks between dropping a unique constraint and dropping an index. On Postgres,
			// dropUKConstraintIfExistsInDB issues DROP CONSTRAINT IF EXISTS.
			if (!isPGSQL) {
				checkAndDropConstraintInDB(connection, uniqueKeyDefinition.getName(), tableName);
			} else {
				dropUKConstraintIfExistsInDB(connection, uniqueKeyDefinition.getName(), tableName);
			}
			
			StringBuilder ukConstraintQuery = new StringBuilder();
			// Off Postgres, a key that dbaUtil reports as a nullable unique key (looked up by
			// lower-cased name) is created as a plain CREATE INDEX rather than as a UNIQUE
			// constraint. Any other key becomes ALTER TABLE ... ADD CONSTRAINT ... UNIQUE.
			if( (!isPGSQL) && (dbaUtil.isNullableUniqueKey(uniqueKeyDefinition.getName().toLowerCase()))) {
				ukConstraintQuery.append("CREATE INDEX "+ uniqueKeyDefinition.getName() + " ON " + tableName + "(");
			}else {
				ukConstraintQuery.append("ALTER TABLE " + tableName + " ADD CONSTRAINT " + uniqueKeyDefinition.getName() + " UNIQUE (");
			}
			for (String localColumn : uniqueKeyDefinition.getColumns()) {
				ukConstraintQuery.append(localColumn + ",");
			}
			ukConstraintQuery.deleteCharAt(ukConstraintQuery.length() - 1);
			ukConstraintQuery.append(");");
			logger.log(Level.FINE,
					" [DB_ACTION] alterDropAddUKConstraintInDB() - query to add missing UK in DB for table " + tableName
							+ " ::: " + ukConstraintQuery.toString());
			stmt = connection.prepareStatement(ukConstraintQuery.toString());
			stmt.execute();
			logger.log(Level.INFO,
					" [DB_ACTION] alterDropAddUKConstraintInDB() unique key [" + uniqueKeyDefinition.getName()
							+ "] cols :: " + uniqueKeyDefinition.getColumns() + " added in db for :: " + tableName);
			action = true;
			// Recorded with false only after the create has succeeded. handleExcessUK later passes
			// its isTD flag to isUkAlteredAlready, so false here matches the database-side pass
			// for this key name.
			dbaUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(), false);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInDB() ::: Error occurred :: ", ex);
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if( stmt != null ) {
					stmt.close();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Removes one unique key by name from the TD meta-data through a non-executable
	 * AlterTableQuery. handleExcessUK and handleExcessNamedUKinTD both call it, and on failure it
	 * raises the block flag itself.
	 */
	protected boolean alterDropUKConstraintInTD(String tableName, String excessNamedUkinTD, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean action = false;
		try {
			logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() :: " + tableName + " excessNamedUkinTD :: "+ excessNamedUkinTD );
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.removeUniqueKey(excessNamedUkinTD);
			atq.setIsExecutable(false);
			logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			
			logger.log(Level.INFO,
					" [DB_ACTION] alterDropUKConstraintInTD() unique key [" + excessNamedUkinTD
							+ "] has been removed from TD td for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", ex);
			isBlock(issueConstant);
			action = false;
		} 
		return action;
	}

	/**
	 * Writes a unique key into the TD meta-data. If ConstraintDefinition already has a row with
	 * this name, the key is modified; otherwise it is added. The name lookup ignores the table, so
	 * a same-named constraint on another table also counts as existing. On success the key name is
	 * recorded with true, the flag handleExcessUK uses for the TD side.
	 */
	protected boolean alterDropAddUKConstraintInTD(Connection connection, UniqueKeyDefinition uniqueKeyDefinition,
			String tableName, boolean isPGSQL, String issueConstant) {
		PreparedStatement stmt = null;
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean action = false;
		try {
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition);
			
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
			sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
			Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),uniqueKeyDefinition.getName() , QueryConstants.EQUAL);
			sq.setCriteria(constDefExistCriteria);
			
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - SelectQuery ::: "+ RelationalAPI.getInstance().getSelectSQL(sq) );
			DataObject dObj = DataAccess.get(sq);
			boolean existsInConstraintDefnTable = false;
			if (!dObj.isEmpty()) {
				existsInConstraintDefnTable = true;
			}
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition.getName() + " ::existsInConstraintDefnTable ::" + existsInConstraintDefnTable);
			
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			if( existsInConstraintDefnTable) {
				atq.modifyUniqueKey(uniqueKeyDefinition);
			}else {
				atq.addUniqueKey(uniqueKeyDefinition);
			}
			
			atq.setIsExecutable(false);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTableQuery object for table "
					+ tableName + " ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTable Query for table " + tableName
					+ " ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO,
					" [DB_ACTION] alterDropAddUKConstraintInTD() unique key [" + uniqueKeyDefinition.getName()
							+ "] cols :: " + uniqueKeyDefinition.getColumns() + " added in td for :: " + tableName);
			action = true;
			dbaUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(), true);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", ex);
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if( stmt != null ) {
					stmt.close();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Adds a missing unique key to the TD meta-data first and to the database only after that
	 * succeeds. A TD failure returns false without touching the database, while a database failure
	 * after a successful TD write leaves the TD change in place.
	 */
	protected boolean addMissingUK(Connection connection, UniqueKeyDefinition uniqueKeyDefinition, String tableName, boolean isPGSQL, String issueConstant  ) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  UniqueKeyDefinition :: " + uniqueKeyDefinition);
		boolean issueFixed = alterDropAddUKConstraintInTD(connection, uniqueKeyDefinition, tableName, isPGSQL, issueConstant ); 
		logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  Added UK in TD ? " + issueFixed);
		if( issueFixed) {
			issueFixed = alterDropAddUKConstraintInDB(connection, uniqueKeyDefinition, tableName, isPGSQL, issueConstant);
			logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  Added UK in DB ? " + issueFixed);
			return issueFixed;
		}
		return false;
	}

	/**
	 * Drops every listed unique key from the database and keeps going after individual failures.
	 * isBlock is called once at the end if any drop failed. The non-Postgres drop helpers do not
	 * call isBlock themselves, so this final call is the only place the flag can be raised for
	 * these drops.
	 */
	protected boolean handleExcessNamedUKinDB(Connection connection, String tableName, List<String> excessUKNames, boolean isPostgresDB, String issueConstant ) {
		boolean issueFixed = true;
		for (String excessUKName : excessUKNames) {
			if( !isPostgresDB ) {
				logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: ["+excessUKName+"], Going to checkAndDropConstraintInDB()");
				if( ! checkAndDropConstraintInDB( connection, excessUKName, tableName )) {
					issueFixed = false;
				}
			}else {
				logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: ["+excessUKName+"], Going to dropUKConstraintIfExists()");
				if( ! dropUKConstraintIfExistsInDB( connection, excessUKName, tableName) ) {
					issueFixed = false; 
				}
			}
		}
		if( ! issueFixed ) {
			isBlock(issueConstant);
		}
		return issueFixed;
	}
	
	/**
	 * Removes each listed unique key from the TD meta-data and keeps going after individual
	 * failures, so one bad name does not stop the others.
	 */
	protected boolean handleExcessNamedUKinTD(String tableName, List<String> excessUKNames, String issueConstant ) {
		boolean issueFixed = true;
		for (String excessUKName : excessUKNames) {
				logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinTD() UK Name :: ["+excessUKName+"], Going to alterDropUKConstraintInTD()");
				if( ! alterDropUKConstraintInTD(tableName, excessUKName, issueConstant)) {
					issueFixed = false;
				}
		}
		if( ! issueFixed ) {
			isBlock(issueConstant);
		}
		return issueFixed;
	}

	/**
	 * Removes excess columns from unique keys. First it groups the excess columns under the key
	 * that contains them, using the definitions in tableDefinitions. Then, for each key, it either
	 * rebuilds the key with the columns that remain or drops the whole key when nothing remains.
	 * isTD selects the TD actions over the database actions. With no unique keys, or no matching
	 * column, nothing runs and the method returns false.
	 */
	protected boolean handleExcessUK(Connection connection, Map<String, TableDefinition> tableDefinitions, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, List<String> excessUKCols, boolean isPostgresDB, boolean isTD, String issueConstant) {
		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD ["+isTD+"], Excess UKCol :: [" + excessUKCols + "]");
		TableDefinition tableDefinition 		= tableDefinitions.get(tableName);
		List<UniqueKeyDefinition> ukDefList 	= tableDefinition.getUniqueKeys();
		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD ["+isTD+"], ukDefList :: " + ukDefList);
		// Maps each key name to a map holding two entries: "excessUKColumns", the list of excess
		// columns found in that key, and "ukDefn", the definition to act on. When getNamedUKDefn
		// reports a named key, that definition comes from the DD map.
		Map<String, Map<String, Object>> ukNameVsExcessUKCols = new HashMap<>();
		boolean issueFixed = false;
		boolean allKeysFixed = true;
		
		if( ukDefList != null ) {
		   for (String excessUKCol : excessUKCols) {
			   for (UniqueKeyDefinition uniqueKeyDefinition : ukDefList) {
				   List<String> ukCols = uniqueKeyDefinition.getColumns();
				   // Each excess column is checked against every unique key, so a column shared by
				   // two keys is recorded under both, and each key's entry collects all of its
				   // excess columns.
				   boolean ukColMatched = dbaUtil.existsInList(ukCols, excessUKCol);
				   if( ukColMatched ) {
			        	logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD ["+isTD+"], Excess UKCol :: ["+excessUKCol+"] UK Name :: " + uniqueKeyDefinition.getName());
			        	if( ukNameVsExcessUKCols.containsKey(uniqueKeyDefinition.getName()) ) {
			        		Map<String, Object> excessMap = ukNameVsExcessUKCols.get(uniqueKeyDefinition.getName());
			        		List<String> excessUKColNames = (List<String>) excessMap.get("excessUKColumns");
			        		excessUKColNames.add(excessUKCol);
			        		excessMap.put("excessUKColumns", excessUKColNames);
			        		
			        		uniqueKeyDefinition = getNamedUKDefn(tableDefinitionFromDD, tableName, isTD, uniqueKeyDefinition);
			        		excessMap.put("ukDefn", uniqueKeyDefinition);
			        		ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
			        	}else {
			        		List<String> excessUKColNames = new ArrayList<>();
			        		excessUKColNames.add(excessUKCol);
			        		Map<String, Object> excessMap = new HashMap<>();
			        		excessMap.put("excessUKColumns", excessUKColNames);
			        		
			        		uniqueKeyDefinition = getNamedUKDefn(tableDefinitionFromDD, tableName, isTD, uniqueKeyDefinition);
			        		excessMap.put("ukDefn", uniqueKeyDefinition);
			        		ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
			        	}
			        }
				}
			}
		}
	    
		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() isTD ["+isTD+"], ukNameVsExcessUKCols  :: " + ukNameVsExcessUKCols);
		if(!ukNameVsExcessUKCols.isEmpty()) {
	        Set<Map.Entry<String, Map<String, Object>>> entrySet = ukNameVsExcessUKCols.entrySet();
	        for (Map.Entry<String, Map<String, Object>> entry : entrySet) {
				
	        	// A key already rebuilt on this side (TD or database) earlier in the run is
	        	// skipped and counted as fixed. Because allKeysFixed is left untouched, a skipped
	        	// key never causes a false result.
	        	if( dbaUtil.isUkAlteredAlready( entry.getKey(), isTD)) {
	        		issueFixed = true;
	        		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: "+ entry.getKey()+" "  +" :: Ignoring this action as it has been already altered.");
	        		continue;
	        	}
	        	
				Map<String, Object> excessValues = entry.getValue();
				List<String> excessUKColNames = (List<String>) excessValues.get("excessUKColumns");
				UniqueKeyDefinition ukDefn = (UniqueKeyDefinition) excessValues.get("ukDefn");
				List<String> actualUKCols  = new ArrayList<>();
				
		        // The remaining columns are the key's columns minus the excess ones. Example: key
		        // U1 on (A, B, C) with excess [C] leaves [A, B], and U1 is rebuilt on those two
		        // columns. With excess [A, B] on key (A, B) nothing remains, and the key is
		        // dropped instead.
		        List<String> columns = ukDefn.getColumns();
				for (String column : columns) {
			        actualUKCols.add(column);
				}
        		actualUKCols.removeAll(excessUKColNames);
        		
				logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "],  isTD ["+isTD+"], :: actualUKCols :: " + actualUKCols+" excessUKColNames :"+excessUKColNames);
				if( ! actualUKCols.isEmpty()) {
					UniqueKeyDefinition newUKDefn = new UniqueKeyDefinition();
					newUKDefn.setName(ukDefn.getName());
					for (String actualUKCol : actualUKCols) {
						newUKDefn.addColumn(actualUKCol);
					}
					logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["+isTD+"], :: newUKDefn :: "+newUKDefn);
					// On the TD side the excess columns are deleted directly from the
					// UniqueKeyDefinition rows, so newUKDefn is built but used only by the
					// database branch. That branch drops the key and creates it again with the
					// remaining columns.
					if( isTD ) {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["+isTD+"] Going to delExcessColsFromUniqueKeyDefn()");
						issueFixed = delExcessColsFromUniqueKeyDefn(tableName, ukDefn.getName(), excessUKColNames);
					}else {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["+isTD+"] Going to alterDropAddUKConstraintInDB()");
						issueFixed = alterDropAddUKConstraintInDB(connection, newUKDefn, tableName, isPostgresDB, issueConstant );
					}
				}else {
					if( isTD ) {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["+isTD+"] Going to checkAndDeleteConstraintDefinition()");
						issueFixed = alterDropUKConstraintInTD( tableName, ukDefn.getName(), issueConstant);
					}else {
						if( ! isPostgresDB ) {
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["+isTD+"] Going to checkAndDropConstraintInDB()");
							issueFixed = checkAndDropConstraintInDB(connection, ukDefn.getName(), tableName);
						}else {
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["+isTD+"] Going to dropUKConstraintIfExists()");
							issueFixed = dropUKConstraintIfExistsInDB( connection, ukDefn.getName(), tableName);
						}
					}
				}
				// issueFixed holds only the latest key's result, while allKeysFixed accumulates
				// across all keys. Returning the AND of both means one failure anywhere gives
				// false, and an empty map gives false because issueFixed starts out false.
				allKeysFixed = allKeysFixed && issueFixed;
			}
		}
		
		return issueFixed && allKeysFixed;
	}

	/**
	 * Replaces the given definition with the DD definition of the same name (compared
	 * case-insensitively) when dbaUtil reports it as a named unique key for this table and side.
	 * Otherwise, or when no DD key has that name, the original definition comes back unchanged.
	 */
	private UniqueKeyDefinition getNamedUKDefn( Map<String, TableDefinition> tableDefinitionFromDD, String tableName, boolean isTD, UniqueKeyDefinition uniqueKeyDefinition ) {
		boolean isNamedUK = dbaUtil.isNamedUK(tableName, uniqueKeyDefinition.getName(), isTD);
		if( isNamedUK ) {
			List<UniqueKeyDefinition> uniqueKeys = tableDefinitionFromDD.get(tableName).getUniqueKeys();
			if( uniqueKeys != null ) {
				for (UniqueKeyDefinition ddUKDefn : uniqueKeys) {
					if( ddUKDefn.getName().equalsIgnoreCase(uniqueKeyDefinition.getName()) ) {
						uniqueKeyDefinition = ddUKDefn;
						break;
					}
				}
			}
		}
		return uniqueKeyDefinition;
	}
	/**
	 * Reapplies every foreign key in the table's DD definition through modifyForeignKey, one
	 * AlterTableQuery per key, not only the keys that differ. When isDatabase is false each query
	 * is marked non-executable. The first failure stops the loop and returns false, even if
	 * earlier keys were already altered.
	 */
	protected boolean alterFKColumnMisMatchinDBTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, boolean isDatabase, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() :: " + tableName +  "  isDB :: " + isDatabase);
		boolean action = false;
		try {
			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
			for (ForeignKeyDefinition fkDef : fkDefList) {
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				atq.modifyForeignKey(fkDef);
				if( ! isDatabase) {
					atq.setIsExecutable(false);
				}
				logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery object for FK column mismatch ::: " + atq);
				String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
				logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery for FK column mismatch ::: " + sqlForAlterTable);
				DataAccess.alterTable(atq);
				logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - Fk column MisMatch for " + fkDef.getName() + " has been altered");
				action = true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Reapplies the DD definition of each named unique key through modifyUniqueKey. Names are
	 * matched case-insensitively and only the first match is used. Names with no DD key are
	 * ignored, and the method returns true only if at least one key was altered without error.
	 */
	protected boolean alterUKColumnMisMatchinDBTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, Set<String> ukNames, boolean isDatabase, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterUKColumnMisMatchinDBTD() :: " + tableName +  "  isDB :: " + isDatabase + " :: ukNames :: " + ukNames);
		boolean action = false;
		try {
			List<UniqueKeyDefinition> ukDefinitions = tableDefinitionFromDD.get(tableName).getUniqueKeys();
			for (String ukName : ukNames) {
				for (UniqueKeyDefinition ukDefinition : ukDefinitions) {
					if (ukName.equalsIgnoreCase(ukDefinition.getName())) {
						AlterTableQuery atq = new AlterTableQueryImpl(tableName);
						atq.modifyUniqueKey(ukDefinition);
						if( ! isDatabase) {
							atq.setIsExecutable(false);
						}
						logger.log(Level.FINE, " [DB_ACTION] alterUKColumnMisMatchinDBTD() - AlterTableQuery object for mismatch in table " + tableName + " ::: " + atq);
						logger.log(Level.FINE, " [DB_ACTION] alterUKColumnMisMatchinDBTD() - AlterTable query mismatch in table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
						DataAccess.alterTable(atq);
						logger.log(Level.INFO, " [DB_ACTION] alterUKColumnMisMatchinDBTD() unique key mismatch altered for :: " + tableName);
						action = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] alterUKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}
	
	/**
	 * Deletes the TableDetails row for a table that no longer exists in the database. Only
	 * DataAccessException is caught here, so any other runtime exception reaches the caller
	 * instead of becoming a false return.
	 */
	protected boolean removeStaleTablesinTD(String tableName, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeStaleTablesinTD() :: tableName :: " + tableName);
		boolean action = false;
		try {
			DeleteQuery delQuery = new DeleteQueryImpl("TableDetails");
			delQuery.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
			logger.log(Level.FINE, " [DB_ACTION] removeStaleTablesinTD() :: delQuery :: " + delQuery );
			DataAccess.delete(delQuery);
			logger.log(Level.INFO, " [DB_ACTION] removeStaleTablesinTD() :: Stale entry in table details for " + tableName + "removed successfully...");
			action = true;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, " [DB_ACTION] removeStaleTablesinTD() ::: Error occurred :: ", e);
			e.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Runs the SQL strings listed under the "deleteOrphanRow" key of orphanRowMap, in list order,
	 * on the caller's connection. Without that key the method returns false and does not call
	 * isBlock. The first failing statement stops the rest.
	 */
	protected boolean deleteOrphanedRows(Connection connection, String tableName, Map orphanRowMap, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean deleteKey = orphanRowMap.containsKey("deleteOrphanRow");
		logger.log(Level.INFO, " [DB_ACTION] deleteOrphanedRows() ::orphanRowMap:: " + orphanRowMap);
		logger.log(Level.INFO, " [DB_ACTION] deleteOrphanedRows() ::tableName:: " + tableName + " :: contains Delete query :: " + deleteKey);
		boolean action = false;
		if (deleteKey) {
			List<String> delQueries = (List<String>) orphanRowMap.get("deleteOrphanRow");
			logger.log(Level.FINE, " [DB_ACTION]  Delete Orphan rows queries size : {0} ", delQueries.size());
			PreparedStatement stmt = null;
			try {
				for (String delQuery : delQueries) {
					stmt = connection.prepareStatement(delQuery);
					logger.log(Level.INFO, " [DB_ACTION] Query to del orphan rows :: {0} ", delQuery);
					stmt.execute();
					stmt.close();
				}
				logger.log(Level.INFO, " [DB_ACTION] Orphan rows Action :delete queries executed successfully");
				action = true;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, " [DB_ACTION] deleteOrphanedRows() ::: Error occurred :: ", ex);
				ex.printStackTrace();
				isBlock(issueConstant);
				action = false;
			}finally {
				logger.log(Level.FINE, "------------------------------------------------------");
				try {
					if( stmt != null) {
						stmt.close();
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return action;
	}

	/**
	 * Used only when the database is not Postgres. If the catalog query reports a unique index
	 * with this name, the object is dropped as a constraint. Otherwise it is dropped as an index,
	 * which is also the path taken when the lookup fails or finds nothing.
	 */
	private boolean checkAndDropConstraintInDB(Connection connection, String ukName, String tableName) {
		if (isUniqueInDB(connection, tableName, ukName)) {
			logger.log(Level.INFO," [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Constraint");
			return dropUKConstraintIfExistsInDB(connection, ukName, tableName);
		} else {
			logger.log(Level.INFO," [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Index");

			PreparedStatement stmt = null;
			// The index name is bound as a parameter only for the existence test against
			// sysindexes. In the DROP INDEX clause the index and table names are concatenated
			// directly into the SQL text.
			String dropConstraintQuery = "IF EXISTS (SELECT NAME FROM sysindexes WHERE NAME = ?) DROP INDEX " + ukName + " ON " + tableName;
			try {
				stmt = connection.prepareStatement(dropConstraintQuery);
				stmt.setString(1, ukName);
				logger.log(Level.INFO,
						" [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query to be executed - "	+ dropConstraintQuery + " stmt :: " + stmt);
				stmt.execute();
				logger.log(Level.INFO,
						" [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query executed successfully for " + tableName);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.log(Level.INFO,
						" [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query failed for " + tableName);
				return false;
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the is_unique value from the first row of a catalog query that joins sys.indexes,
	 * sys.tables, sys.index_columns and sys.all_columns. The query excludes primary-key indexes
	 * and filters on the table name and index name. No matching row or any exception yields false.
	 */
	private boolean isUniqueInDB(Connection connection, String tableName, String constraintName) {
		PreparedStatement stmt = null;
		ResultSet result = null;
		Boolean isUnique = false;
		String query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";
		query += " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name = ? AND Ind.name = ? ORDER BY TableName , Ind.name ";
		try {
			stmt = connection.prepareStatement(query);
			stmt.setString(1, tableName);
			stmt.setString(2, constraintName);
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: tableName ::  " + tableName + " :: constraintName :: " + constraintName + " :: query - " + query);
			result = stmt.executeQuery();
			if (result != null && result.next()) {
				isUnique = result.getBoolean("IsUnique");
			}
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: constraintName - " + constraintName + " isUnique :: " + isUnique);
			return isUnique;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: Error occurred", ex);
			return false;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Because the statement uses DROP CONSTRAINT IF EXISTS, a name that is not present is not an
	 * error and the method returns true. It returns false only when the statement itself fails,
	 * and it never calls isBlock.
	 */
	private boolean dropUKConstraintIfExistsInDB(Connection connection, String ukName, String tableName) {
		PreparedStatement stmt = null;
		try {
			String dropConstraintQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT IF EXISTS " + ukName;
			stmt = connection.prepareStatement(dropConstraintQuery);
			logger.log(Level.INFO,
					" [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query to be executed - "	+ dropConstraintQuery + " stmt :: " + stmt);
			stmt.execute();
			logger.log(Level.INFO,
					" [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query executed successfully for " + tableName);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO,	" [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query failed for " + tableName);
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Deletes ConstraintDefinition rows with the given name, but only after a select has found at
	 * least one. It returns true whether or not anything was deleted, and false only when the
	 * select or the delete throws.
	 */
	private boolean checkAndDeleteConstraintDefinition(String constraintName){
		SelectQueryImpl sq =  new SelectQueryImpl(new Table("ConstraintDefinition"));
		sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
		Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),constraintName , QueryConstants.EQUAL);
		sq.setCriteria(constDefExistCriteria);
		try {
			logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - SelectQuery ::: "+ RelationalAPI.getInstance().getSelectSQL(sq) );
			DataObject dObj = DataAccess.get(sq);
			if ( ! dObj.isEmpty()){
				DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
				delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),constraintName , QueryConstants.EQUAL));
				logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - DeleteQuery ::: "+ delQuery );
				DataAccess.delete(delQuery);
			}
			return true;
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes the excess columns from one unique key in the TD meta-data. It first finds the
	 * COLUMN_IDs of those columns in the table by joining TableDetails and ColumnDetails on
	 * TABLE_ID, then finds the CONSTRAINT_ID by constraint name. Only UniqueKeyDefinition rows
	 * that match both are deleted. If either lookup comes back empty, the method returns false
	 * without deleting anything.
	 */
	private boolean delExcessColsFromUniqueKeyDefn(String tableName, String constraintName, List<String> excessColumns) {
		try {
			SelectQuery sq =  new SelectQueryImpl(new Table("TableDetails"));
			sq.addSelectColumn(new Column("ColumnDetails", "COLUMN_ID"));
			sq.addJoin(new Join("TableDetails", "ColumnDetails",new String[] {"TABLE_ID"},new String[] {"TABLE_ID"}, QueryConstants.INNER_JOIN));
			Criteria excessColsCri = new Criteria(new Column("ColumnDetails","COLUMN_NAME"),excessColumns.toArray(), QueryConstants.IN);
			Criteria criteria = new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
			sq.setCriteria(criteria.and(excessColsCri));
			SelectQuery constraintSq = new SelectQueryImpl(new Table("ConstraintDefinition"));
			constraintSq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
			Criteria constraintCri = new Criteria(new Column("ConstraintDefinition","CONSTRAINT_NAME" ), constraintName, QueryConstants.EQUAL);
			constraintSq.setCriteria(constraintCri);
			logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - SelectQuery ::: "+ RelationalAPI.getInstance().getSelectSQL(sq) );
			logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - constraintSq ::: "+ RelationalAPI.getInstance().getSelectSQL(constraintSq) );
			DataObject dObj = DataAccess.get(sq);
			DataObject constraintDobj = DataAccess.get(constraintSq);
			Set<Long> excessColIds = new HashSet<Long>();
			if ( ((dObj.isEmpty())) || (constraintDobj.isEmpty()) ){
				return false;
			}else {
				// getRow returns a single ConstraintDefinition row, so if several constraints
				// share the name, only one CONSTRAINT_ID is used. constraintId stays -1 only when
				// that row is null.
				Row constraintRow = constraintDobj.getRow("ConstraintDefinition");
				long constraintId = -1;
				if(constraintRow != null){
					constraintId = (Long) constraintRow.get("CONSTRAINT_ID");
				}
				Iterator rows = dObj.getRows("ColumnDetails");
				while (rows.hasNext()){
					Row row = (Row) rows.next();
					excessColIds.add((Long) row.get("COLUMN_ID"));
				}
				logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - excessColIds ::: "+ excessColIds + " :: constraintId :: " + constraintId);
				DeleteQuery delQuery = new DeleteQueryImpl("UniqueKeyDefinition");
				Criteria delCri = new Criteria(new Column("UniqueKeyDefinition","COLUMN_ID"),excessColIds.toArray(), QueryConstants.IN);
				Criteria constraintIdCri = new Criteria(new Column("UniqueKeyDefinition","UNIQUE_CONS_ID"),constraintId, QueryConstants.EQUAL);
				delQuery.setCriteria(delCri.and(constraintIdCri));
				logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - DeleteQuery ::: "+ delQuery);
			    DataAccess.delete(delQuery);
			    logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - Successfully deleted excess columns ::: "+ excessColumns + " from UK constraint :"+ constraintName);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} 
		return true;
	}
	
	/**
	 * Returns a new array of the same length with each element trimmed. The input array is left as
	 * it was.
	 */
	private String[] trimArray(String[] inputArray) {
		String[] trimmedArray = new String[inputArray.length];
		for (int i = 0; i < inputArray.length; i++) {
			trimmedArray[i] = inputArray[i].trim();
		}
		return trimmedArray;
	}

	/**
	 * Decides whether a fix may run for an issue on a table, and returns true only when both gates
	 * below pass. If no sub-task is configured for the issue, the method returns false and leaves
	 * the exit flag alone. In each refusal case, the exit flag is raised only when the sub-task
	 * blocks and the flag is not already set.
	 */
	protected boolean canDoAction(String issueId, String tableName, Map.Entry<String, Object> diffEntry) {
		DBAnalyzerSubTask subTask = dbaUtil.getSubTaskDetails(issueId);
		if( subTask == null ) {
			logger.log(Level.INFO, " [DB_ACTION] Cannot do action since [subTask] Details is null");
			return false;
		}
		// First gate: the sub-task's action switch. When it is off, the difference is only
		// reported, and the run may still be marked to exit afterwards if the sub-task is
		// blocking.
		if (!subTask.isAction()) {
			String msg = " [DB_ACTION]  Not going to do action for the task ["+subTask.getName()+"] as \"action\" is \"false\" :: isBlock ? " + subTask.isBlock() + " :: isExit :: " + dbaUtil.isExit() + " :: diffEntry :: " + diffEntry;
			logger.log(Level.INFO, msg);
			if( ! dbaUtil.isExit()) {
				if(subTask.isBlock()) {
					logger.log(Level.INFO, " [DB_ACTION] ==================["+subTask.getName()+"] Post DBAnalyzer this process will be blocked. setExit is made true (1) ==================");
					dbaUtil.setExit(true);
				}
			}
			return false;
		}
		// Second gate: a table for which dbaUtil.isOpmDbSchemaTable is true is left alone unless
		// its lower-cased name appears in the table list read from the schema file
		// FileConstants.DATABASE_SCHEMA_CONF. A null list refuses every such table.
		List<String> schemaDDTables = DBSchema2TableDefnConverter.getInstance().getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);
		if( (dbaUtil.isOpmDbSchemaTable(tableName)) && (schemaDDTables == null || (! schemaDDTables.contains(tableName.toLowerCase()))) ) {
			String msg = " [DB_ACTION]  Not going to do action for the table ["+tableName+"]  since it is in DatabaseSchema.conf. isBlock ? " + subTask.isBlock() + " :: isExit :: " + dbaUtil.isExit() + " :: diffEntry :: " + diffEntry;
			logger.log(Level.INFO,  msg);
			if( ! dbaUtil.isExit() ) {
				if(subTask.isBlock()) {
					logger.log(Level.INFO,  " [DB_ACTION] ================== ["+subTask.getName()+"] Post DBAnalyzer this process will be blocked. setExit is made true (2) ==================");
					dbaUtil.setExit(subTask.isBlock());
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Raises the shared exit flag when the issue's sub-task is marked blocking. Nothing happens
	 * when the sub-task is unknown or not blocking, and repeated calls after the flag is set
	 * change nothing. Every repair method calls this from its failure path.
	 */
	protected void isBlock(String issueId ) {
		DBAnalyzerSubTask subTask = dbaUtil.getSubTaskDetails(issueId);
		if( (subTask != null) && (subTask.isBlock())) {
			if( ! dbaUtil.isExit() ) {
				logger.log(Level.INFO,	" [DB_ACTION] ================== ["+subTask.getName()+"] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================");
				dbaUtil.setExit(true);
			}
		}
	}
}
