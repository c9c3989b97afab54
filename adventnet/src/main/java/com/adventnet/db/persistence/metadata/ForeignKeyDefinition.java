/*
 * A foreign key's metadata: name, master and slave tables, an integer ON DELETE code and ordered
 * column pairs. The local and referenced name lists derived from the pairs feed FOREIGN KEY and
 * REFERENCES in the generators, and the code is turned into SQL by getStringConstraint there.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ForeignKeyDefinition {

    /**
     * Indexed by the constraints code in the same 0 to 3 order that
     * Ansi92SQLGenerator.getStringConstraint maps to ON DELETE clauses.
     */
    private static final String[] CONSTRAINTS = {"ON-DELETE-NO-ACTION", "ON-DELETE-CASCADE", "ON-DELETE-SET-NULL", "ON-DELETE-SET-DEFAULT"};

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private int constraints;
    private boolean bidirectional;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<ForeignKeyColumnDefinition>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public String getConstraintsAsString() {
        // Codes outside 0 to 3 give null rather than throwing, e.g. 2 gives ON-DELETE-SET-NULL.
        return constraints >= 0 && constraints < CONSTRAINTS.length ? CONSTRAINTS[constraints] : null;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkColumn) {
        foreignKeyColumns.add(fkColumn);
    }

    /**
     * Builds a new list on each call in the order pairs were added, so position i matches position
     * i of getFkRefColumns.
     */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<String>();
        for (ForeignKeyColumnDefinition fkc : foreignKeyColumns) {
            names.add(fkc.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<String>();
        for (ForeignKeyColumnDefinition fkc : foreignKeyColumns) {
            names.add(fkc.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ForeignKeyDefinition)) {
            return false;
        }
        ForeignKeyDefinition f = (ForeignKeyDefinition) o;
        // Column lists are compared in order, so the same columns in another order are not equal;
        // the bidirectional flag is not compared.
        return Objects.equals(name, f.name) && Objects.equals(slaveTableName, f.slaveTableName) && Objects.equals(masterTableName, f.masterTableName)
            && constraints == f.constraints && getFkColumns().equals(f.getFkColumns()) && getFkRefColumns().equals(f.getFkRefColumns());
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, which stays consistent with equals because equal keys have equal
        // names.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // E.g. FK1[DEPT_ID]->DEPT[ID] ON-DELETE-CASCADE, with null in place of an unknown code.
        return name + getFkColumns() + "->" + masterTableName + getFkRefColumns() + " " + getConstraintsAsString();
    }
}
