/*
 * Named, ordered collection of table definitions with linear lookup by name; the list is returned
 * live and duplicates are not checked.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TableDefinition> getTableDefinitions() {
        return tableDefinitions;
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        // Returns the first table whose name equals tableName exactly, so case matters and a later
        // duplicate is never found; null when none matches.
        for (TableDefinition td : tableDefinitions) {
            if (td.getTableName() != null && td.getTableName().equals(tableName)) {
                return td;
            }
        }
        return null;
    }

    public void addTableDefinition(TableDefinition td) {
        tableDefinitions.add(td);
    }

    public void removeTableDefinition(String tableName) {
        // Removes only the first match; an unknown name passes null to List.remove.
        tableDefinitions.remove(getTableDefinitionByName(tableName));
    }

    @Override
    public String toString() {
        return "DataDictionary[" + name + " tables=" + tableDefinitions.size() + "]";
    }
}
