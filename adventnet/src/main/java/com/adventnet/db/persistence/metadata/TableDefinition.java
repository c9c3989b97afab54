/*
 * Models one table's schema: its columns, primary key, foreign keys, unique keys, indexes and
 * module. Setting the table name, adding a column or setting the primary key stamps the table name
 * onto those parts, and foreign keys take it as their slave table, so the children stay in step
 * with the table. Lookups by name scan a list in order and return the first exact match or null,
 * and each removal feeds that lookup into List.remove. clone builds a copy whose lists and keys
 * are new objects, with foreign keys re-pointed at the copy's own columns.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class TableDefinition implements Cloneable {

    private String tableName;
    private String moduleName;
    private Long tableID;
    private boolean template;
    /**
     * Defaults to true; setCreateTable is the only member here that touches it.
     */
    private boolean createTable = true;
    private List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();
    private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<UniqueKeyDefinition>();
    private List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();

    public String getTableName() {
        return tableName;
    }

    /**
     * Pushes the new name to every column, the primary key and each foreign key's slave side;
     * unique keys and indexes carry no table name.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        for (ColumnDefinition cd : columns) {
            cd.setTableName(tableName);
        }
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
        for (ForeignKeyDefinition fk : foreignKeys) {
            fk.setSlaveTableName(tableName);
        }
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Long getTableID() {
        return tableID;
    }

    public void setTableID(Long tableID) {
        this.tableID = tableID;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    /**
     * The match is exact and case-sensitive; a column whose name is null never matches, and null
     * comes back when nothing matches.
     */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName() != null && cd.getColumnName().equals(columnName)) {
                return cd;
            }
        }
        return null;
    }

    /**
     * Stamps the current table name, so it does not matter whether the table is named before or
     * after its columns are added.
     */
    public void addColumnDefinition(ColumnDefinition cd) {
        cd.setTableName(tableName);
        columns.add(cd);
    }

    /**
     * With an unknown name the lookup yields null, and List.remove(null) drops nothing from a list
     * of real columns.
     */
    public void removeColumnDefinition(String columnName) {
        columns.remove(getColumnDefinitionByName(columnName));
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Passing null clears the key; otherwise the key takes this table's name.
     */
    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.getName() != null && fk.getName().equals(name)) {
                return fk;
            }
        }
        return null;
    }

    /**
     * Unlike addColumnDefinition, this leaves the key's slave table name as it was given.
     */
    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }

    public void removeForeignKey(String name) {
        foreignKeys.remove(getForeignKeyDefinitionByName(name));
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        return byName(uniqueKeys, name);
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        uniqueKeys.add(uk);
    }

    public void removeUniqueKey(String name) {
        uniqueKeys.remove(getUniqueKeyDefinitionByName(name));
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public IndexDefinition getIndexDefinitionByName(String name) {
        return byName(indexes, name);
    }

    /**
     * Bounded on IndexDefinition so the same scan serves both the index list and the
     * UniqueKeyDefinition list, with the same first-exact-match rule as the column lookup.
     */
    private static <T extends IndexDefinition> T byName(List<T> keys, String name) {
        for (T key : keys) {
            if (key.getName() != null && key.getName().equals(name)) {
                return key;
            }
        }
        return null;
    }

    public void addIndex(IndexDefinition idx) {
        indexes.add(idx);
    }

    public void removeIndex(String name) {
        indexes.remove(getIndexDefinitionByName(name));
    }

    /**
     * Deep-copies every child list so that edits to the copy's columns or keys leave this table
     * untouched; scalar fields come across through Object.clone.
     */
    @Override
    public Object clone() {
        TableDefinition td;
        try {
            td = (TableDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // Object.clone shares the list references, so each list must be replaced before anything
        // is added, or the original would grow too.
        td.columns = new ArrayList<ColumnDefinition>();
        for (ColumnDefinition cd : columns) {
            td.columns.add((ColumnDefinition) cd.clone());
        }
        if (primaryKey != null) {
            td.primaryKey = new PrimaryKeyDefinition();
            td.primaryKey.setName(primaryKey.getName());
            td.primaryKey.setTableName(primaryKey.getTableName());
            td.primaryKey.getColumnList().addAll(primaryKey.getColumnList());
        }
        td.foreignKeys = new ArrayList<ForeignKeyDefinition>();
        for (ForeignKeyDefinition fk : foreignKeys) {
            ForeignKeyDefinition copy = new ForeignKeyDefinition();
            copy.setName(fk.getName());
            copy.setMasterTableName(fk.getMasterTableName());
            copy.setSlaveTableName(fk.getSlaveTableName());
            copy.setConstraints(fk.getConstraints());
            copy.setBidirectional(fk.isBidirectional());
            // Local columns are re-pointed to the copy's own column of the same name. For example,
            // a key on local column ID then refers to the cloned ID, so changing that column in
            // the copy shows in its key. If no such column exists, the original object is kept,
            // and referenced columns stay shared with the original.
            for (ForeignKeyColumnDefinition fkc : fk.getForeignKeyColumns()) {
                ForeignKeyColumnDefinition c = new ForeignKeyColumnDefinition();
                ColumnDefinition local = fkc.getLocalColumnDefinition();
                ColumnDefinition localCopy = local == null ? null : td.getColumnDefinitionByName(local.getColumnName());
                c.setLocalColumnDefinition(localCopy != null ? localCopy : local);
                c.setReferencedColumnDefinition(fkc.getReferencedColumnDefinition());
                copy.addForeignKeyColumns(c);
            }
            td.foreignKeys.add(copy);
        }
        // The constructor reference keeps each copy's subtype, so unique keys come back as
        // UniqueKeyDefinition rather than as plain indexes.
        td.uniqueKeys = copyOf(uniqueKeys, UniqueKeyDefinition::new);
        td.indexes = copyOf(indexes, IndexDefinition::new);
        return td;
    }

    /**
     * Copies the name and column names only; the column list is a new list holding the same
     * strings.
     */
    private static <T extends IndexDefinition> List<T> copyOf(List<T> keys, Supplier<T> create) {
        List<T> copies = new ArrayList<T>();
        for (T key : keys) {
            T copy = create.get();
            copy.setName(key.getName());
            copy.getColumns().addAll(key.getColumns());
            copies.add(copy);
        }
        return copies;
    }

    @Override
    public String toString() {
        return "TableDefinition[" + tableName + " module=" + moduleName + " columns=" + columns + " pk=" + primaryKey + " fks=" + foreignKeys
            + " uks=" + uniqueKeys + " indexes=" + indexes + "]";
    }
}
