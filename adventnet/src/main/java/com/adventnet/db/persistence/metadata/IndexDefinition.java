/*
 * Holds a named index as an ordered list of column names; getColumns hands out the live list, so
 * anything a caller adds to it changes this definition.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition {

    private String name;
    private final List<String> columns = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    @Override
    public String toString() {
        return name + columns;
    }
}
