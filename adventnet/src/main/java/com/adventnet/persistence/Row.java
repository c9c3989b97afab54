/*
 * Maps column names to values for one named table, keeping the order in which columns were first
 * set. A value may be a UniqueValueHolder, which get resolves to its value once it is filled.
 * equals, hashCode and toString all use these resolved values. Index access maps 1-based positions
 * through MetaDataUtil's definition of the table.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a table: column name -> value.
 */
public class Row implements Serializable, Cloneable {

    private final String tableName;
    LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Setting a column again changes its value but keeps its position in getColumns.
     */
    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    /** The value of the column; a filled UniqueValueHolder gives its value, an unfilled one itself. */
    public Object get(String columnName) {
        Object v = values.get(columnName);
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            return ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    public void set(int columnIndex, Object value) {
        set(columnName(columnIndex), value);
    }

    public Object get(int columnIndex) {
        return get(columnName(columnIndex));
    }

    private String columnName(int columnIndex) {
        // Index 1 is the first column of the table's definition. The table must have a definition
        // in MetaDataUtil.
        return MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().get(columnIndex - 1);
    }

    /** The columns that hold a value in this row, in the order they were set. */
    public List<String> getColumns() {
        return new ArrayList<String>(values.keySet());
    }

    private Map<String, Object> resolved() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String c : values.keySet()) {
            m.put(c, get(c));
        }
        return m;
    }

    public boolean equals(Object o) {
        // Compares resolved values, so rows holding different filled holders with equal values are
        // equal. A row's hashCode changes when one of its holders is filled.
        return o instanceof Row && tableName.equals(((Row) o).tableName) && resolved().equals(((Row) o).resolved());
    }

    public int hashCode() {
        return tableName.hashCode() * 31 + resolved().hashCode();
    }

    public Object clone() {
        Row r = new Row(tableName);
        // The map is copied but its values are shared, so a holder filled later shows its value in
        // both rows.
        r.values.putAll(values);
        return r;
    }

    public String toString() {
        return tableName + resolved();
    }
}
