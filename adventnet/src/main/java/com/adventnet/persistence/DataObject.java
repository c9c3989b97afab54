/*
 * Keeps rows in memory, grouped into one list per table name. Every reader goes through rowList,
 * which gives an empty list for a table with no rows, so lookups never see a null list. Foreign
 * keys from MetaDataUtil's definitions decide which rows getRows links. Primary keys decide which
 * rows merge replaces. Values are compared through same, where Integer and Long values match by
 * number and null matches nothing.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of several tables, grouped by table, in the order they were added.
 */
public class DataObject implements Cloneable {

    /**
     * Table names appear in the order each table received its first row, and each name maps to its
     * live list of rows.
     */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();

    public void addRow(Row row) {
        List<Row> rows = tables.get(row.getTableName());
        if (rows == null) {
            rows = new ArrayList<Row>();
            tables.put(row.getTableName(), rows);
        }
        rows.add(row);
    }

    /**
     * Returns the stored list itself, so package code can change it in place. For a table with no
     * rows it returns a fresh list that is not stored, so anything added to that list is lost.
     */
    List<Row> rowList(String tableName) {
        List<Row> rows = tables.get(tableName);
        return rows != null ? rows : new ArrayList<Row>();
    }

    public Iterator<Row> getRows(String tableName) {
        // Iterates over a copy, so adding rows during the loop does not disturb it and
        // Iterator.remove leaves the stored rows alone.
        return new ArrayList<Row>(rowList(tableName)).iterator();
    }

    /** Rows of tableName linked to the given row by a foreign key, in either direction. */
    public Iterator<Row> getRows(String tableName, Row related) {
        List<Row> result = new ArrayList<Row>();
        String relTable = related.getTableName();
        for (Row r : rowList(tableName)) {
            // Either r holds a foreign key to the related row or the related row holds one to r.
            // For example, with Emp.DEPT_ID -> Dept.ID, getRows("Emp", deptRow) finds each
            // employee through the first test.
            if (linked(tableName, r, relTable, related) || linked(relTable, related, tableName, r)) {
                result.add(r);
            }
        }
        return result.iterator();
    }

    /**
     * True when some foreign key from slave to master has every local column same() as its
     * referenced column. A table without a definition links to nothing.
     */
    private static boolean linked(String slave, Row slaveRow, String master, Row masterRow) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
        if (td == null) {
            return false;
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (!master.equals(fk.getMasterTableName())) {
                continue;
            }
            List<String> local = fk.getFkColumns();
            List<String> ref = fk.getFkRefColumns();
            boolean all = true;
            for (int i = 0; i < local.size() && all; i++) {
                all = same(slaveRow.get(local.get(i)), masterRow.get(ref.get(i)));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null never matches, not even another null. Numbers compare by longValue, so Integer 7 and
     * Long 7L match where equals would not.
     */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rowList(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsTable(String tableName) {
        return !rowList(tableName).isEmpty();
    }

    public List<String> getTableNames() {
        return new ArrayList<String>(tables.keySet());
    }

    /** Sets the column in every row of the table. */
    public void set(String tableName, String columnName, Object value) {
        for (Row r : rowList(tableName)) {
            r.set(columnName, value);
        }
    }

    /** Sets the column (1-based, in the table definition's order) in every row of the table. */
    public void set(String tableName, int columnIndex, Object value) {
        for (Row r : rowList(tableName)) {
            r.set(columnIndex, value);
        }
    }

    /** Adds the rows of the other DataObject; a row with the same primary key as one held here replaces it. */
    public void merge(DataObject other) {
        for (Map.Entry<String, List<Row>> e : other.tables.entrySet()) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(e.getKey());
            // Without a table definition or primary key, rows match only by Row.equals over their
            // resolved values.
            PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
            for (Row r : e.getValue()) {
                // Fetched again for each incoming row. For a table not yet held, rowList gives an
                // unstored list until addRow creates the real one.
                List<Row> rows = rowList(e.getKey());
                int i = 0;
                // The first match is replaced in place and keeps its position. If the other
                // DataObject holds two rows with the same key, the second overwrites the first.
                while (i < rows.size() && !(pk != null ? samePK(pk, rows.get(i), r) : rows.get(i).equals(r))) {
                    i++;
                }
                if (i < rows.size()) {
                    rows.set(i, r);
                } else {
                    addRow(r);
                }
            }
        }
    }

    private static boolean samePK(PrimaryKeyDefinition pk, Row a, Row b) {
        for (String c : pk.getColumnList()) {
            // same() fails on null, so a row with a null key column never matches and is appended
            // instead.
            if (!same(a.get(c), b.get(c))) {
                return false;
            }
        }
        return true;
    }

    public Object clone() {
        DataObject d = new DataObject();
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                // Row.clone copies each value map but shares the value objects, including any
                // UniqueValueHolders.
                d.addRow((Row) r.clone());
            }
        }
        return d;
    }

    public String toString() {
        return "DataObject" + tables;
    }
}
