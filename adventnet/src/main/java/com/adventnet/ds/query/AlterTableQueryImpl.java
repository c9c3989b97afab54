/*
 * Builds ALTER TABLE requests in two shapes. A batch is created with the table name alone, and its
 * builder methods append single operations to a list; a single operation is created with a type
 * code, and its operation list stays null. Builder methods such as addColumn or modifyForeignKey
 * must be called on a batch, because on a single operation the null list makes them throw
 * NullPointerException. A table name or executable flag set on a batch cascades to its operations,
 * and getAlterOperations presents either shape as a list. Attribute setters record in
 * modifiedValues which column attributes were set, and toString reads those flags.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    /**
     * Indexed by type code; entry 0 names the batch, whose type stays 0.
     */
    private static final String[] OP_NAMES = {"BUILDER", "ADD COLUMN", "MODIFY COLUMN", "DROP COLUMN", "ADD UNIQUE KEY",
        "DROP UNIQUE KEY", "ADD FOREIGN KEY", "DROP FOREIGN KEY", "DROP PRIMARY KEY", "ADD PRIMARY KEY"};

    private String tableName;
    private int operationType;
    private List<AlterTableQuery> operations;
    private boolean executable = true;
    private String columnName;
    private String dataType;
    /**
     * Stays -1 until a length is set.
     */
    private int maxLength = -1;
    private boolean unique;
    private boolean nullable = true;
    private Object defaultValue;
    /**
     * One flag per column attribute, set to 1 by its setter: 0 for data type, 1 for max length, 2
     * for unique, 3 for default value and 4 for nullable.
     */
    private final int[] modifiedValues = new int[5];
    private String constraintName;
    private List uniqueCols;
    private int fkConstraint;
    private String fkMasterTableName;
    private List fkLocalColumns;
    private List fkReferenceColumns;
    private boolean bidirectional;
    private List<String> pkColumns;

    /**
     * Batch form, with type 0 and an empty operation list.
     */
    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
        this.operations = new ArrayList<AlterTableQuery>();
    }

    /**
     * Single-operation form, in which the operation list stays null.
     */
    public AlterTableQueryImpl(String tableName, int operationType) {
        this.tableName = tableName;
        this.operationType = operationType;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName, operationType);
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Cascades to every queued operation, each of which the batch created as an
     * AlterTableQueryImpl through newOperation.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        if (operations != null) {
            for (AlterTableQuery op : operations) {
                ((AlterTableQueryImpl) op).setTableName(tableName);
            }
        }
    }

    public int getOperationType() {
        return operationType;
    }

    /**
     * A single operation appears as a one-item list holding itself, so callers can iterate either
     * shape the same way.
     */
    public List<AlterTableQuery> getAlterOperations() {
        if (operations == null) {
            return Collections.<AlterTableQuery>singletonList(this);
        }
        return operations;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
        modifiedValues[0] = 1;
    }

    public String getDataType() {
        return dataType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        modifiedValues[1] = 1;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
        modifiedValues[2] = 1;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
        modifiedValues[4] = 1;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        modifiedValues[3] = 1;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the live array, not a copy.
     */
    public int[] getModifiedValues() {
        return modifiedValues;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public void setUniqueCols(List uniqueCols) {
        this.uniqueCols = uniqueCols;
    }

    public List getUniqueCols() {
        return uniqueCols;
    }

    public void setFKConstraint(int fkConstraint) {
        this.fkConstraint = fkConstraint;
    }

    public int getFKConstraint() {
        return fkConstraint;
    }

    public void setFKMasterTableName(String fkMasterTableName) {
        this.fkMasterTableName = fkMasterTableName;
    }

    public String getFKMasterTableName() {
        return fkMasterTableName;
    }

    public void setFKLocalColumns(List fkLocalColumns) {
        this.fkLocalColumns = fkLocalColumns;
    }

    public List getFKLocalColumns() {
        return fkLocalColumns;
    }

    public void setFKReferenceColumns(List fkReferenceColumns) {
        this.fkReferenceColumns = fkReferenceColumns;
    }

    public List getFKReferenceColumns() {
        return fkReferenceColumns;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setPKColumns(List pkColumns) {
        this.pkColumns = pkColumns;
    }

    public List<String> getPKColumns() {
        return pkColumns;
    }

    /**
     * Cascades to every queued operation; operations queued later copy the flag in newOperation.
     */
    public void setIsExecutable(boolean executable) {
        this.executable = executable;
        if (operations != null) {
            for (AlterTableQuery op : operations) {
                op.setIsExecutable(executable);
            }
        }
    }

    public boolean isExecutable() {
        return executable;
    }

    /**
     * Copies the batch's current table name and executable flag and appends the new operation, so
     * operations are listed in the order the builder methods were called.
     */
    private AlterTableQueryImpl newOperation(int type) {
        AlterTableQueryImpl op = new AlterTableQueryImpl(tableName, type);
        op.executable = executable;
        operations.add(op);
        return op;
    }

    public void addColumn(ColumnDefinition cd) {
        addColumn(cd, null);
    }

    /**
     * Skips a second ADD_COLUMN for the same column name and groups columns that share ukName into
     * one ADD_UNIQUE_KEY. For example, adding A and then B with ukName U1 queues ADD A,
     * ADD_UNIQUE_KEY U1 and ADD B, and U1's columns end up as [A, B].
     */
    public void addColumn(ColumnDefinition cd, String ukName) {
        if (findOperation(ADD_COLUMN, cd.getColumnName(), true) == null) {
            AlterTableQueryImpl op = newOperation(ADD_COLUMN);
            op.setColumnName(cd.getColumnName());
            op.setDataType(cd.getDataType());
            op.setMaxLength(cd.getMaxLength());
            op.setUnique(cd.isUnique());
            op.setNullable(cd.isNullable());
            // A null default is not set, so flag 3 stays 0 and toString omits it, while length,
            // unique and nullable are always flagged.
            if (cd.getDefaultValue() != null) {
                op.setDefaultValue(cd.getDefaultValue());
            }
        }
        if (ukName != null) {
            AlterTableQueryImpl uk = findOperation(ADD_UNIQUE_KEY, ukName, false);
            if (uk == null) {
                uk = newOperation(ADD_UNIQUE_KEY);
                uk.setConstraintName(ukName);
                uk.setUniqueCols(new ArrayList<String>());
            }
            uk.getUniqueCols().add(cd.getColumnName());
        }
    }

    /**
     * byColumn chooses whether the column name or the constraint name is compared; name must be
     * non-null because equals is called on it, and the first match wins.
     */
    private AlterTableQueryImpl findOperation(int type, String name, boolean byColumn) {
        for (AlterTableQuery op : operations) {
            if (op.getOperationType() == type && name.equals(byColumn ? op.getColumnName() : op.getConstraintName())) {
                return (AlterTableQueryImpl) op;
            }
        }
        return null;
    }

    /**
     * Unlike addColumn, this always queues a new operation and flags the default too, even when it
     * is null.
     */
    public void modifyColumn(String columnName, ColumnDefinition cd) {
        AlterTableQueryImpl op = newOperation(MODIFY_COLUMN);
        op.setColumnName(columnName);
        op.setDataType(cd.getDataType());
        op.setMaxLength(cd.getMaxLength());
        op.setUnique(cd.isUnique());
        op.setNullable(cd.isNullable());
        op.setDefaultValue(cd.getDefaultValue());
    }

    public void addUniqueKey(UniqueKeyDefinition ukd) {
        AlterTableQueryImpl op = newOperation(ADD_UNIQUE_KEY);
        op.setConstraintName(ukd.getName());
        op.setUniqueCols(new ArrayList<String>(ukd.getColumns()));
    }

    /**
     * Queues a drop of the same name followed by an add, so the new key replaces the old one.
     */
    public void modifyUniqueKey(UniqueKeyDefinition ukd) {
        removeUniqueKey(ukd.getName());
        addUniqueKey(ukd);
    }

    public void removeUniqueKey(String ukName) {
        newOperation(DROP_UNIQUE_KEY).setConstraintName(ukName);
    }

    /**
     * The column lists are copied into new lists, so later changes to those lists leave the queued
     * operation alone.
     */
    public void addForeignKey(ForeignKeyDefinition fkd) {
        AlterTableQueryImpl op = newOperation(ADD_FOREIGN_KEY);
        op.setConstraintName(fkd.getName());
        op.setFKMasterTableName(fkd.getMasterTableName());
        op.setFKLocalColumns(new ArrayList<String>(fkd.getFkColumns()));
        op.setFKReferenceColumns(new ArrayList<String>(fkd.getFkRefColumns()));
        op.setFKConstraint(fkd.getConstraints());
        op.setBidirectional(fkd.isBidirectional());
    }

    /**
     * Queues a drop and then an add under the same name.
     */
    public void modifyForeignKey(ForeignKeyDefinition fkd) {
        newOperation(DROP_FOREIGN_KEY).setConstraintName(fkd.getName());
        addForeignKey(fkd);
    }

    /**
     * Queues two operations: a drop of the old key by name, then an add of pkd with a copy of its
     * column list.
     */
    public void modifyPrimaryKey(String oldPKName, PrimaryKeyDefinition pkd) {
        newOperation(DROP_PRIMARY_KEY).setConstraintName(oldPKName);
        AlterTableQueryImpl op = newOperation(ADD_PRIMARY_KEY);
        op.setConstraintName(pkd.getName());
        op.setPKColumns(new ArrayList<String>(pkd.getColumnList()));
    }

    public String toString() {
        if (operations != null) {
            return "AlterTableQuery[table=" + tableName + ", executable=" + executable + ", operations=" + operations + "]";
        }
        // Type codes outside 1 to 9 print as "op N"; for example, type 12 prints op 12.
        StringBuilder sb = new StringBuilder("AlterTableQuery[table=").append(tableName).append(", ")
                .append(operationType > 0 && operationType < OP_NAMES.length ? OP_NAMES[operationType] : "op " + operationType);
        switch (operationType) {
            case ADD_COLUMN:
            case MODIFY_COLUMN:
                sb.append(" ").append(columnName).append(" ").append(dataType).append("(").append(maxLength).append(")");
                // Nullable and default appear only if their setters ran, as shown by flags 4 and
                // 3.
                sb.append(modifiedValues[4] == 1 ? ", nullable=" + nullable : "");
                sb.append(modifiedValues[3] == 1 ? ", default=" + defaultValue : "");
                sb.append(unique ? ", unique" : "");
                break;
            case DROP_COLUMN:
                sb.append(" ").append(columnName);
                break;
            case ADD_UNIQUE_KEY:
                sb.append(" ").append(constraintName).append(" ").append(uniqueCols);
                break;
            case ADD_FOREIGN_KEY:
                sb.append(" ").append(constraintName).append(" ").append(fkLocalColumns).append(" -> ").append(fkMasterTableName)
                        .append(fkReferenceColumns).append(", constraint=").append(fkConstraint).append(", bidirectional=").append(bidirectional);
                break;
            case ADD_PRIMARY_KEY:
                sb.append(" ").append(constraintName).append(" ").append(pkColumns);
                break;
            // Drop-key operations and unknown types print only the constraint name.
            default:
                sb.append(" ").append(constraintName);
        }
        return sb.append(", executable=").append(executable).append("]").toString();
    }
}
