/*
 * Names one query column by table alias and column name, with an optional output alias and a flag
 * that makes it a MAX aggregate; toString renders it as SQL-like text.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable {

    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private boolean maximum;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    /**
     * Returns a new Column with the same names and alias and the flag set, leaving this one
     * unchanged; e.g. T.ID AS X becomes max(T.ID) AS X.
     */
    public Column maximum() {
        Column max = new Column(tableAlias, columnName);
        max.columnAlias = columnAlias;
        max.maximum = true;
        return max;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public boolean isMaximum() {
        return maximum;
    }

    public String toString() {
        String name = tableAlias + "." + columnName;
        return (maximum ? "max(" + name + ")" : name) + (columnAlias != null ? " AS " + columnAlias : "");
    }
}
