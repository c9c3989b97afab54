/*
 * Wraps a table name; getTable returns a new instance on each call, and toString gives the bare
 * name.
 */
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String toString() {
        return tableName;
    }
}
