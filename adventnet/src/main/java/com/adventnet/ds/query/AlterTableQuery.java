/*
 * Describes an ALTER TABLE change, either as a batch of single operations or as one operation with
 * a type code and attributes. Setters record column, unique-key, foreign-key and primary-key
 * details, and the add and modify methods turn metadata definitions into queued operations.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery {
    /**
     * Operation type codes, 1 to 9, as returned by getOperationType for a single operation.
     */
    int ADD_COLUMN = 1;
    int MODIFY_COLUMN = 2;
    int DROP_COLUMN = 3;
    int ADD_UNIQUE_KEY = 4;
    int DROP_UNIQUE_KEY = 5;
    int ADD_FOREIGN_KEY = 6;
    int DROP_FOREIGN_KEY = 7;
    int DROP_PRIMARY_KEY = 8;
    int ADD_PRIMARY_KEY = 9;

    String getTableName();

    int getOperationType();

    /**
     * Lists the single operations that make up the change.
     */
    List<AlterTableQuery> getAlterOperations();

    void setColumnName(String columnName);

    String getColumnName();

    void setDataType(String dataType);

    String getDataType();

    void setMaxLength(int maxLength);

    int getMaxLength();

    void setUnique(boolean unique);

    boolean isUnique();

    void setNullable(boolean nullable);

    boolean isNullable();

    void setDefaultValue(Object defaultValue);

    Object getDefaultValue();

    /**
     * Flags that tell which column attributes were explicitly set.
     */
    int[] getModifiedValues();

    void setConstraintName(String constraintName);

    String getConstraintName();

    void setUniqueCols(List uniqueCols);

    List getUniqueCols();

    void setFKConstraint(int fkConstraint);

    int getFKConstraint();

    void setFKMasterTableName(String masterTableName);

    String getFKMasterTableName();

    void setFKLocalColumns(List localColumns);

    List getFKLocalColumns();

    void setFKReferenceColumns(List referenceColumns);

    List getFKReferenceColumns();

    void setBidirectional(boolean bidirectional);

    boolean isBidirectional();

    void setPKColumns(List pkColumns);

    List<String> getPKColumns();

    void setIsExecutable(boolean executable);

    boolean isExecutable();

    void addColumn(ColumnDefinition cd);

    void addColumn(ColumnDefinition cd, String ukName);

    void modifyColumn(String columnName, ColumnDefinition cd);

    void addUniqueKey(UniqueKeyDefinition ukd);

    void modifyUniqueKey(UniqueKeyDefinition ukd);

    void removeUniqueKey(String ukName);

    void addForeignKey(ForeignKeyDefinition fkd);

    void modifyForeignKey(ForeignKeyDefinition fkd);

    /**
     * Replaces the key named oldPKName with the one described by pkd.
     */
    void modifyPrimaryKey(String oldPKName, PrimaryKeyDefinition pkd);
}
