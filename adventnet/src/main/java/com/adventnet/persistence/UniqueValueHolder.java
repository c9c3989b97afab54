package com.adventnet.persistence;

import java.io.Serializable;

/**
 * Stands for a value of a generated column that DataAccess.add fills (max + 1).
 * The same instance may be put in the generated column of one row and in the
 * columns of other rows that refer to it.
 */
public class UniqueValueHolder implements Serializable {

    /**
     * Table and column of the generated column this value comes from, shown by toString until the
     * value is set.
     */
    final String tableName;
    final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Package-private, so only classes in com.adventnet.persistence can fill in the generated
     * value.
     */
    void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        return value != null ? String.valueOf(value) : "UVH:" + tableName + "." + columnName;
    }
}
