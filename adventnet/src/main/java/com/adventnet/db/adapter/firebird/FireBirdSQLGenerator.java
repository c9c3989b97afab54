package com.adventnet.db.adapter.firebird;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to generate the Firebird Specific SQL queries.
 */
public class FireBirdSQLGenerator extends Ansi92SQLGenerator {

    static Logger logger = Logger.getLogger(FireBirdSQLGenerator.class.getName());

    /**
     * Returns the cascade keyword <br>
     * Eg for drop . <br>
     * Drop table test CASCADE. <br>
     * return "CASCADE"
     * @return CASCADE keyword.
     */
    protected String getCascadeString() {
		return "CASCADE";
    }

    /**
     * Returns the select query for the range specified <br>
     * The range is applied as SELECT FIRST (numberOfObjects) SKIP (startIndex-1) ..., without FIRST when numberOfObjects is 0 (all)
     * @param query Select query
     * @return Select query with the FIRST / SKIP clause for the range, if any
     * @throws QueryConstructionException if columns are not available.
     */
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        // Example: startIndex 11 with numberOfObjects 10 gives "SELECT FIRST 10 SKIP 10 ...". The
        // range (1, 0) means all rows and leaves the SQL unchanged.
        String sql = super.getSQLForSelect(query);
		Range range = null;
		if (query instanceof SelectQuery) {
	    	range = query.getRange();
		}
		if (range != null) {
	    	int numberOfObjects = range.getNumberOfObjects();
	    	int startIndex = range.getStartIndex();
		    if (startIndex != 1 || numberOfObjects != 0) {
				int selectIndex = sql.indexOf("SELECT ");
				if (selectIndex != -1) {
		    		// The 1-based start index becomes a 0-based skip count; values below 1 skip
		    		// nothing. A negative count is treated as 0, which omits FIRST.
		    		startIndex = (startIndex < 1) ? 0 : (startIndex - 1);
		    		numberOfObjects = (numberOfObjects < 0) ? 0 : numberOfObjects;
		    		String rangeSQL = (numberOfObjects > 0 ? " FIRST " + numberOfObjects : "") + " SKIP " + startIndex + " ";
		    		StringBuffer sb = new StringBuffer();
		    		sb.append("SELECT" + rangeSQL);
		    		// The text is cut after "SELECT", keeping the original space after it.
		    		sb.append(sql.substring(selectIndex + 6));
		    		return sb.toString();
				}
		    }
		}
		return sql;
    }

    /**
     * Lock SQL generation is not supported in Firebird.
     * @param tableList list of tables
     * @return never returns normally
     * @throws QueryConstructionException if columns are not available.
     */
    public String getSQLForLock(List tableList) throws QueryConstructionException {
    	throw new UnsupportedOperationException("FireBirdSQLGenerator: Lock SQL generation not supported in FireBird");
    }

    /**
     * Lock SQL generation is not supported in Firebird.
     * @param tableName table name
     * @return never returns normally
     * @throws QueryConstructionException if columns are not available.
     */
    public String getSQLForLock(String tableName) throws QueryConstructionException {
    	throw new UnsupportedOperationException("FireBirdSQLGenerator: Lock SQL generation not supported in FireBird");
    }

    /**
     * Returns Create table query <br>
     * @param tabDefn TableDefinition
     * @return Create query
     * @throws QueryConstructionException if columns are not available.
     */
    public String getSQLForCreateTable(TableDefinition tabDefn) throws QueryConstructionException {
    	// primary key columns are made not nullable before generating the create statement
    	PrimaryKeyDefinition pkDef = tabDefn.getPrimaryKey();
    	if (pkDef != null) {
    		// This changes the caller's TableDefinition, and the primary key columns stay
    		// non-nullable after the call. A key column with no ColumnDefinition fails with
    		// NullPointerException.
    		List pkColumns = pkDef.getColumnList();
    		Iterator iterator = pkColumns.iterator();
    		while (iterator.hasNext()) {
    			ColumnDefinition colDefn = tabDefn.getColumnDefinitionByName((String) iterator.next());
    			colDefn.setNullable(false);
    		}
    	}
    	return super.getSQLForCreateTable(tabDefn);
    }

    protected void addUniqueKeyName(StringBuffer buffer, String ukName) throws QueryConstructionException {
    	// no uk name specified in Firebird
    }

    /**
     * get default value format for this type<br>
     * Eg INTEGER '1'<br>
     *    CHAR 'A'<br>
     *    BOOLEAN 1 or 0<br>
     * @param dataType value's data type
     * @param defVal value
     * @return default value
     */
    protected String getDefaultValue(String dataType, Object defVal) {
        // The listed types are quoted even when numeric: INTEGER 5 gives '5'. BOOLEAN gives 1 only
        // for the exact text "true", otherwise 0. Any other type, such as DECIMAL, yields an empty
        // string.
        String retVal = "";
        if(dataType.equals("INTEGER") || dataType.equals("BIGINT")
	        || dataType.equals("CHAR") || dataType.equals("DATE")
	        || dataType.equals("DATETIME") || dataType.equals("TIMESTAMP")
	        || dataType.equals("TIME") || dataType.equals("FLOAT")
	        || dataType.equals("DOUBLE")){
        	retVal = "'"+String.valueOf(defVal)+"'";
        }
        else if (dataType.equals("BOOLEAN")) {
        	if(String.valueOf(defVal).equals("true")) {
        		retVal = "1" ;
        	} else {
        		retVal = "0" ;
        	}
		}
			
        return retVal;
    }

    /**
     * Returns data type for the specified data type and range.
     * @param dataType SQL generic types
     * @param maxLength range of the data type
     * @param keyOrUnique whether the column has key or unique index
     * @return dataType with range
     * @throws QueryConstructionException if columns are not available.
     */
    protected String getDBDataType(String dataType,int maxLength,boolean keyOrUnique) throws QueryConstructionException {
		String dataTypeStr=null;
        // BOOLEAN is stored as INTEGER, matching the 1 or 0 written by getDefaultValue. INTEGER
        // and BIGINT are kept as given, and every other type goes to the superclass.
        if( dataType.equals("BOOLEAN") ) {
    	    dataTypeStr = "INTEGER";
        } else if (dataType.equals("DOUBLE")) {
    	    dataTypeStr = "DOUBLE PRECISION";
        } else if (dataType.equals("DATETIME")){
    	    dataTypeStr = "TIMESTAMP";
        } else if (dataType.equals("INTEGER") || dataType.equals("BIGINT")){
            dataTypeStr = dataType;
        }
		else {
			dataTypeStr = super.getDBDataType(dataType, maxLength, keyOrUnique);
		}
		return dataTypeStr;
    }

    /**
     * Returns the Alter String for the specified query.<br>
     * Eg add,delete,modify column or add,delete constraints<br>
     * @param atq AlterTableQuery
     * @param buffer string buffer
     * @return Alter string
     * @throws QueryConstructionException if columns are not available.
     */
    protected String getStringForAlterOperation(AlterTableQuery atq, StringBuffer buffer) throws QueryConstructionException {
        // Firebird forms are used: ADD without COLUMN, ALTER name TYPE, and DROP name.
        // ADD_PRIMARY_KEY and DROP_PRIMARY_KEY are not handled here, so they reach the default
        // case and throw.
        String columnName = atq.getColumnName();
        atq.isNullable();
        int[] setOperations = atq.getModifiedValues();
        int operation = atq.getOperationType();
        switch (operation) {
            case AlterTableQuery.ADD_COLUMN:
                buffer.append(" ADD ");
                buffer.append(getDBSpecificName(columnName)+" ");
                atq.getDataType();
                buffer.append(getDBDataType(atq.getDataType(), atq.getMaxLength(), atq.isUnique()));
                // A default is written whenever slot 3 is set, even for a null value. Slot 4
                // writes an explicit NULL or NOT NULL.
                buffer.append((setOperations[3]==1)?(" DEFAULT "+getDefaultValue(atq.getDataType(), atq.getDefaultValue())):"");
                buffer.append((setOperations[4]==1)?((atq.isNullable())?" NULL":" NOT NULL"):"");
                break;

            case AlterTableQuery.MODIFY_COLUMN:
                buffer.append(" ALTER ");
                buffer.append(getDBSpecificName(columnName)+" ");
                buffer.append("TYPE "+getDBDataType(atq.getDataType(), atq.getMaxLength(), atq.isUnique()));
                // A default or nullability change throws an unchecked exception after the type
                // text is already in the buffer.
                if(setOperations[3] ==1){
                	throw new UnsupportedOperationException("Default value setting is not supported in Alter Table of Firebird , columnName : "+columnName);
                }
                if(setOperations[4] ==1){
                	throw new UnsupportedOperationException("Nullable status change is not supported in Alter Table of Firebird , columnName :"+columnName);
                }
                break;

            case AlterTableQuery.DROP_COLUMN:
                buffer.append(" DROP ").append(getDBSpecificName(atq.getColumnName()));
                break;

            case AlterTableQuery.ADD_UNIQUE_KEY:
                String constraintName = atq.getConstraintName();
                buffer.append(" ADD CONSTRAINT ").append(constraintName).append(" UNIQUE ");
                setColumnNamesFromList(atq.getUniqueCols(), buffer);
                break;

            case AlterTableQuery.DROP_UNIQUE_KEY:
            case AlterTableQuery.DROP_FOREIGN_KEY: // drop constraint
                buffer.append(" DROP CONSTRAINT ").append(atq.getConstraintName());
                break;

            case AlterTableQuery.ADD_FOREIGN_KEY:
                buffer.append(" ADD CONSTRAINT "+ atq.getConstraintName() + " FOREIGN KEY ");
                setColumnNamesFromList(atq.getFKLocalColumns(), buffer);
                buffer.append(" REFERENCES "+getDBSpecificName(atq.getFKMasterTableName()));
                // The reference column list follows the quoted table name directly, with no space.
                setColumnNamesFromList(atq.getFKReferenceColumns(), buffer);
                buffer.append(" " + getStringConstraint(atq.getFKConstraint()));
                break;

            default:
                throw new QueryConstructionException("Unknown Operation Type : "+operation);
        }
        logger.log(Level.FINEST, "ALTER QUERY "+buffer.toString());
        return buffer.toString();
    }

    /**
     * Adds quotation marks to the column name.
     * @param columnName Column Name
     * @return columnName with quotation marks
     */    
    public String getDBSpecificName(String columnName) {
    	// "*" stays unquoted so a select of all columns still works. Every other name is quoted,
    	// which makes it case-sensitive in the database.
    	if(columnName.equals("*")) {
            return columnName;
        } else {
            return "\""+columnName+"\"";
        }
    }

    /**
     * Returns drop string (cascade is not supported)
     * @return drop query.
     * @throws QueryConstructionException if columns are not available.
     */    
    public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
    	// A cascade request is only logged; the table is always dropped without CASCADE.
    	if (cascade) {
    		logger.log(Level.WARNING, "Cascaded drop is not supported in FireBird");
    	}
    	return super.getSQLForDrop(tableName, false);
    }
}
