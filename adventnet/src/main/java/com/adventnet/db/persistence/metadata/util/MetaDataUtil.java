/*
 * Keeps a process-wide registry of data dictionaries keyed by module name and answers table and
 * foreign-key questions across all of them. Every lookup walks the dictionaries in registration
 * order and stops at the first hit, so when two modules define the same table name, the earlier
 * one answers. Table and foreign-key queries see only the dictionaries registered at the time of
 * the call.
 */
package com.adventnet.db.persistence.metadata.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

public class MetaDataUtil {

    /**
     * Insertion-ordered; putting an existing name replaces its dictionary but keeps its original
     * position.
     */
    private static final Map<String, DataDictionary> dataDictionaries = new LinkedHashMap<String, DataDictionary>();

    public static DataDictionary getDataDictionary(String ddName) {
        return dataDictionaries.get(ddName);
    }

    /**
     * A dictionary already under the same name is replaced, and each of the new dictionary's
     * tables takes its name as their module.
     */
    public static void addDataDictionaryConfiguration(DataDictionary dd) {
        for (TableDefinition td : dd.getTableDefinitions()) {
            td.setModuleName(dd.getName());
        }
        dataDictionaries.put(dd.getName(), dd);
    }

    public static void removeDataDictionary(String moduleName) {
        dataDictionaries.remove(moduleName);
    }

    public static void clear() {
        dataDictionaries.clear();
    }

    /**
     * Returns a copy, so callers can change it without touching the registry.
     */
    public static Set<String> getAllModuleNames() {
        return new LinkedHashSet<String>(dataDictionaries.keySet());
    }

    public static List<TableDefinition> getTableDefinitions() {
        List<TableDefinition> all = new ArrayList<TableDefinition>();
        for (DataDictionary dd : dataDictionaries.values()) {
            all.addAll(dd.getTableDefinitions());
        }
        return all;
    }

    public static TableDefinition getTableDefinitionByName(String tableName) {
        for (DataDictionary dd : dataDictionaries.values()) {
            TableDefinition td = dd.getTableDefinitionByName(tableName);
            if (td != null) {
                return td;
            }
        }
        return null;
    }

    public static String getModuleNameOfTable(String tableName) {
        for (DataDictionary dd : dataDictionaries.values()) {
            if (dd.getTableDefinitionByName(tableName) != null) {
                return dd.getName();
            }
        }
        return null;
    }

    /**
     * Asks every dictionary to drop the table name first, so the table ends up in one module only;
     * a module with no dictionary gets a new, empty one.
     */
    public static void addTableDefinition(String moduleName, TableDefinition td) {
        removeTableDefinition(td.getTableName());
        DataDictionary dd = dataDictionaries.get(moduleName);
        if (dd == null) {
            dd = new DataDictionary(moduleName);
            dataDictionaries.put(moduleName, dd);
        }
        td.setModuleName(moduleName);
        dd.addTableDefinition(td);
    }

    public static void removeTableDefinition(String tableName) {
        for (DataDictionary dd : dataDictionaries.values()) {
            dd.removeTableDefinition(tableName);
        }
    }

    /**
     * Scans every table of every module; a name repeated across tables returns the first one
     * found.
     */
    public static ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) {
        for (TableDefinition td : getTableDefinitions()) {
            ForeignKeyDefinition fk = td.getForeignKeyDefinitionByName(fkName);
            if (fk != null) {
                return fk;
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no foreign key names this table as its master,
     * so callers must check for null.
     */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) {
        List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : getTableDefinitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (tableName.equals(fk.getMasterTableName())) {
                    fks.add(fk);
                }
            }
        }
        return fks.isEmpty() ? null : fks;
    }

    /**
     * Collects direct children only, each once, in discovery order; slave tables absent from the
     * registry are skipped, and the result is empty rather than null.
     */
    public static List<TableDefinition> getAllRelatedTableDefinitions(String tableName) {
        List<TableDefinition> children = new ArrayList<TableDefinition>();
        List<ForeignKeyDefinition> fks = getReferringForeignKeyDefinitions(tableName);
        if (fks != null) {
            for (ForeignKeyDefinition fk : fks) {
                TableDefinition child = getTableDefinitionByName(fk.getSlaveTableName());
                if (child != null && !children.contains(child)) {
                    children.add(child);
                }
            }
        }
        return children;
    }
}
