/*
 * Holds a primary key's name, owning table and ordered column names; two keys are equal only when
 * all three match, including the order of the columns.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrimaryKeyDefinition {

    private String name;
    private String tableName;
    private final List<String> columnList = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the live list, so additions made through it bypass addColumnName but still count in
     * equals.
     */
    public List<String> getColumnList() {
        return columnList;
    }

    public void addColumnName(String columnName) {
        columnList.add(columnName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrimaryKeyDefinition)) {
            return false;
        }
        PrimaryKeyDefinition p = (PrimaryKeyDefinition) o;
        return Objects.equals(name, p.name) && Objects.equals(tableName, p.tableName) && columnList.equals(p.columnList);
    }

    /**
     * Hashes the name alone, which stays consistent with equals because equal keys always share a
     * name.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name + columnList;
    }
}
