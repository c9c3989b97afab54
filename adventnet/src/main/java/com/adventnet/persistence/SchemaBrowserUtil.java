/*
 * Converts between TableDefinitions and the rows of eight meta tables: TableDetails,
 * ColumnDetails, ConstraintDefinition, and one detail table per constraint kind, linked by
 * TABLE_ID, COLUMN_ID and CONSTRAINT_ID. fetchData reads them all in sorted order, rebuilds every
 * definition into MetaDataUtil, and caches the rows in sbDO. The add methods go the other way: new
 * IDs are UniqueValueHolders, and table and column references are resolved first from rows already
 * added, then from the database, so master tables must be added first.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The TD rows (TableDetails and the other meta tables of module Meta): building them from
 * TableDefinitions, and reading them back into the cached DataObject and MetaDataUtil.
 */
public class SchemaBrowserUtil {

    /**
     * A string's position in this list is the constraint code that fetchData passes to
     * setConstraints.
     */
    private static final List<String> FK_CONSTRAINTS = Arrays.asList("ON-DELETE-NO-ACTION", "ON-DELETE-CASCADE", "ON-DELETE-SET-NULL", "ON-DELETE-SET-DEFAULT");
    /**
     * Each entry is a meta table followed by its ascending sort columns. The sort fixes the order
     * in which fetchData adds tables, columns and the columns of each key.
     */
    private static final String[][] META_TABLES = {{"TableDetails", "TABLE_ORDER", "TABLE_ID"}, {"ColumnDetails", "COLUMN_ID"},
        {"ConstraintDefinition", "CONSTRAINT_ID"}, {"PKDefinition", "POSITION"}, {"FKDefinition", "FK_CONS_ID"}, {"FKColumnDefinition", "POSITION"},
        {"UniqueKeyDefinition", "POSITION"}, {"IndexDefinition", "POSITION"}};
    private static final String MOCK_SUFFIX = "_mck";

    /**
     * Null until fetchData runs, and again after clearCache. getTableRow needs it filled, and
     * refresh re-reads it only while it is filled.
     */
    private static DataObject sbDO;

    public static DataObject getSBDO() {
        return sbDO;
    }

    public static void clearCache() {
        sbDO = null;
    }

    /** Reads the TD rows into the cached DataObject and rebuilds MetaDataUtil's table definitions from them. */
    public static void fetchData() throws DataAccessException {
        DataObject td = readTD();
        // Column definitions keyed by COLUMN_ID across all tables, so foreign keys can reach their
        // master's columns. Keys are raw stored values, so a lookup needs the same boxed type.
        Map<Object, ColumnDefinition> columns = new HashMap<Object, ColumnDefinition>();
        Map<Object, String> tableNames = new HashMap<Object, String>();
        Map<Object, List<Row>> columnsOf = group(td, "ColumnDetails", "TABLE_ID");
        Map<Object, List<Row>> consOf = group(td, "ConstraintDefinition", "TABLE_ID");
        Map<String, TableDefinition> defs = new LinkedHashMap<String, TableDefinition>();
        // The first pass builds tables and columns only, because a constraint may refer to the
        // columns or TABLE_ID of a table that comes later.
        for (Row t : td.rowList("TableDetails")) {
            TableDefinition def = new TableDefinition();
            def.setTableName((String) t.get("TABLE_NAME"));
            def.setTableID((Long) t.get("TABLE_ID"));
            def.setTemplate(Boolean.TRUE.equals(t.get("TEMPLATE")));
            def.setModuleName((String) t.get("MODULE_NAME"));
            tableNames.put(t.get("TABLE_ID"), def.getTableName());
            for (Row c : list(columnsOf, t.get("TABLE_ID"))) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName((String) c.get("COLUMN_NAME"));
                cd.setDataType((String) c.get("DATA_TYPE"));
                // A null MAX_SIZE becomes -1. A non-null one must be an Integer for the cast.
                cd.setMaxLength(c.get("MAX_SIZE") == null ? -1 : (Integer) c.get("MAX_SIZE"));
                // Only an explicit FALSE makes a column non-nullable, so null counts as nullable.
                cd.setNullable(!Boolean.FALSE.equals(c.get("NULLABLE")));
                cd.setUnique(Boolean.TRUE.equals(c.get("UNIQUEVALUE")));
                cd.setDefaultValue(c.get("DEFAULT_VALUE"));
                cd.setGenerated(Boolean.TRUE.equals(c.get("GENERATED")));
                def.addColumnDefinition(cd);
                columns.put(c.get("COLUMN_ID"), cd);
            }
            defs.put(def.getTableName(), def);
        }
        Map<Object, List<Row>> pkOf = group(td, "PKDefinition", "PK_CONS_ID");
        Map<Object, List<Row>> fkOf = group(td, "FKDefinition", "FK_CONS_ID");
        Map<Object, List<Row>> fkColsOf = group(td, "FKColumnDefinition", "FK_CONS_ID");
        Map<Object, List<Row>> ukOf = group(td, "UniqueKeyDefinition", "UNIQUE_CONS_ID");
        Map<Object, List<Row>> idxOf = group(td, "IndexDefinition", "INDEX_CONS_ID");
        for (Row t : td.rowList("TableDetails")) {
            TableDefinition def = defs.get(t.get("TABLE_NAME"));
            for (Row c : list(consOf, t.get("TABLE_ID"))) {
                Object id = c.get("CONSTRAINT_ID");
                String name = (String) c.get("CONSTRAINT_NAME");
                // A constraint's kind is given by which detail table has rows for its ID, tested
                // in order: primary key, foreign key, unique key, index. A constraint with no
                // detail rows is skipped.
                if (pkOf.containsKey(id)) {
                    PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                    pk.setName(name);
                    for (Row r : pkOf.get(id)) {
                        ColumnDefinition cd = columns.get(r.get("PK_COLUMN_ID"));
                        cd.setKey(true);
                        pk.addColumnName(cd.getColumnName());
                    }
                    def.setPrimaryKey(pk);
                } else if (fkOf.containsKey(id)) {
                    // Only the first FKDefinition row for the ID is read.
                    Row f = fkOf.get(id).get(0);
                    ForeignKeyDefinition fk = new ForeignKeyDefinition();
                    fk.setName(name);
                    fk.setSlaveTableName(def.getTableName());
                    fk.setMasterTableName(tableNames.get(f.get("MASTER_TABLE_ID")));
                    // For example, ON-DELETE-CASCADE is at index 1 and gives 1. An unknown or null
                    // string gives indexOf -1, which Math.max raises to 0.
                    fk.setConstraints(Math.max(0, FK_CONSTRAINTS.indexOf(f.get("FK_CONSTRAINT"))));
                    fk.setBidirectional(Boolean.TRUE.equals(f.get("IS_BIDIRECTIONAL")));
                    for (Row r : list(fkColsOf, id)) {
                        ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                        fkc.setLocalColumnDefinition(columns.get(r.get("FK_LOCAL_COLUMN")));
                        fkc.setReferencedColumnDefinition(columns.get(r.get("FK_REF_COLUMN")));
                        fk.addForeignKeyColumns(fkc);
                    }
                    def.addForeignKey(fk);
                } else if (ukOf.containsKey(id)) {
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(name);
                    for (Row r : ukOf.get(id)) {
                        uk.addColumn(columns.get(r.get("COLUMN_ID")).getColumnName());
                    }
                    def.addUniqueKey(uk);
                } else if (idxOf.containsKey(id)) {
                    IndexDefinition idx = new IndexDefinition();
                    idx.setName(name);
                    for (Row r : idxOf.get(id)) {
                        idx.addColumn(columns.get(r.get("COLUMN_ID")).getColumnName());
                    }
                    def.addIndex(idx);
                }
            }
        }
        // MetaDataUtil is cleared only after every definition is built, so an exception while
        // reading or building leaves it unchanged.
        MetaDataUtil.clear();
        for (TableDefinition def : defs.values()) {
            MetaDataUtil.addTableDefinition(def.getModuleName(), def);
        }
        sbDO = td;
    }

    /**
     * Runs one SELECT * per meta table, sorted by the columns in META_TABLES, and collects all the
     * rows in one DataObject.
     */
    private static DataObject readTD() throws DataAccessException {
        DataObject td = new DataObject();
        for (String[] spec : META_TABLES) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table(spec[0]));
            sq.addSelectColumn(new Column(spec[0], "*"));
            for (int i = 1; i < spec.length; i++) {
                sq.addSortColumn(new SortColumn(new Column(spec[0], spec[i]), true));
            }
            for (Row r : DataAccess.get(sq).rowList(spec[0])) {
                td.addRow(r);
            }
        }
        return td;
    }

    /** Re-reads the cached DataObject after a change of the TD rows, when one is cached. */
    static void refresh() throws DataAccessException {
        if (sbDO != null) {
            sbDO = readTD();
        }
    }

    /**
     * Groups rows by the raw value of the column. Rows whose value is null share the null key.
     */
    private static Map<Object, List<Row>> group(DataObject dobj, String table, String column) {
        Map<Object, List<Row>> map = new HashMap<Object, List<Row>>();
        for (Row r : dobj.rowList(table)) {
            List<Row> rows = map.get(r.get(column));
            if (rows == null) {
                rows = new ArrayList<Row>();
                map.put(r.get(column), rows);
            }
            rows.add(r);
        }
        return map;
    }

    private static List<Row> list(Map<Object, List<Row>> map, Object key) {
        List<Row> rows = map.get(key);
        return rows != null ? rows : new ArrayList<Row>();
    }

    /** The TableDetails row of the table in the cached DataObject. */
    public static Row getTableRow(String tableName) {
        // Needs the cache filled by fetchData. Returns null when no row has that name.
        for (Row r : sbDO.rowList("TableDetails")) {
            if (tableName.equals(r.get("TABLE_NAME"))) {
                return r;
            }
        }
        return null;
    }

    /** The TD rows of all tables of the data dictionary, with their IDs still to be generated. */
    public static DataObject getDOForDataDictionary(DataDictionary dd) throws DataAccessException {
        DataObject dobj = new DataObject();
        // Tables are added masters first, so a table's foreign key rows find their masters'
        // TABLE_ID and COLUMN_ID in this DataObject.
        for (TableDefinition td : PersistenceUtil.sortDefinitions(dd.getTableDefinitions())) {
            addTableDefinitionInDO(dd.getName(), td, dobj);
        }
        return dobj;
    }

    /**
     * Adds the TD rows of the table to the DataObject. New IDs are UniqueValueHolders, filled by
     * DataAccess.add; the table keeps its TableID when it has one.
     */
    public static void addTableDefinitionInDO(String moduleName, TableDefinition td, DataObject dobj) throws DataAccessException {
        Row t = new Row("TableDetails");
        // The same object goes into every row of this table, so when DataAccess.add fills a new
        // holder, every row pointing to it resolves to the same ID.
        Object tid = td.getTableID() != null ? td.getTableID() : new UniqueValueHolder("TableDetails", "TABLE_ID");
        t.set("TABLE_ID", tid);
        t.set("TABLE_NAME", td.getTableName());
        t.set("MODULE_NAME", moduleName);
        t.set("TEMPLATE", td.isTemplate());
        dobj.addRow(t);
        // Column rows come before key rows because the key rows look up COLUMN_IDs among them.
        for (ColumnDefinition cd : td.getColumnList()) {
            dobj.addRow(columnRow(tid, cd));
        }
        if (td.getPrimaryKey() != null) {
            addPKRows(dobj, td.getTableName(), tid, td.getPrimaryKey());
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            addFKRows(dobj, tid, fk);
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            addKeyRows(dobj, td.getTableName(), tid, uk.getName(), uk.getColumns(), true);
        }
        for (IndexDefinition idx : td.getIndexes()) {
            addKeyRows(dobj, td.getTableName(), tid, idx.getName(), idx.getColumns(), false);
        }
    }

    /** Gives the TableDetails rows without TABLE_ORDER the next orders after those in the database. */
    public static void fillTableOrderInDO(DataObject dobj) throws DataAccessException {
        try {
            // For example, a largest stored order of 41 gives 42, 43 and so on in row order. With
            // no stored rows MAX is null, and numbering starts at 0.
            Object max = DataAccess.queryValue("SELECT MAX(" + DataAccess.nameOf("TABLE_ORDER") + ") FROM " + DataAccess.nameOf("TableDetails"));
            int next = max == null ? 0 : ((Number) max).intValue() + 1;
            for (Row r : dobj.rowList("TableDetails")) {
                if (r.get("TABLE_ORDER") == null) {
                    r.set("TABLE_ORDER", next++);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the query, reaches callers as a DataAccessException.
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** A copy of the table's definition under a mock name, its constraints renamed (consNameMap: original -> mock name). */
    public static TableDefinition getMocktableDefintion(String tableName, Map mockMap, Map consNameMap) {
        // The table must have a definition in MetaDataUtil. For example, Orders becomes
        // Orders_mck, and its TableID is cleared so addTableDefinitionInDO gives it a new ID
        // holder.
        TableDefinition td = (TableDefinition) MetaDataUtil.getTableDefinitionByName(tableName).clone();
        String mockName = tableName + MOCK_SUFFIX;
        td.setTableName(mockName);
        td.setTableID(null);
        if (td.getPrimaryKey() != null) {
            td.getPrimaryKey().setName(mockName(td.getPrimaryKey().getName(), consNameMap));
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            fk.setName(mockName(fk.getName(), consNameMap));
            String master = fk.getMasterTableName();
            // A master that is the table itself becomes its mock. A master named in mockMap
            // (original -> mock name) takes that name. Any other master is kept.
            fk.setMasterTableName(master.equals(tableName) ? mockName : mockMap.containsKey(master) ? (String) mockMap.get(master) : master);
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            uk.setName(mockName(uk.getName(), consNameMap));
        }
        for (IndexDefinition idx : td.getIndexes()) {
            idx.setName(mockName(idx.getName(), consNameMap));
        }
        return td;
    }

    private static String mockName(String name, Map consNameMap) {
        // Records original -> mock so callers can rename references to the constraint.
        consNameMap.put(name, name + MOCK_SUFFIX);
        return name + MOCK_SUFFIX;
    }

    static Row columnRow(Object tableId, ColumnDefinition cd) {
        Row c = new Row("ColumnDetails");
        // Every column row gets its own new ID holder, even when the table keeps an existing
        // TableID.
        c.set("COLUMN_ID", new UniqueValueHolder("ColumnDetails", "COLUMN_ID"));
        c.set("TABLE_ID", tableId);
        c.set("COLUMN_NAME", cd.getColumnName());
        c.set("DATA_TYPE", cd.getDataType());
        c.set("MAX_SIZE", cd.getMaxLength());
        c.set("NULLABLE", cd.isNullable());
        c.set("UNIQUEVALUE", cd.isUnique());
        // The default value is stored as a string. fetchData passes it back to setDefaultValue
        // unchanged, as a String.
        c.set("DEFAULT_VALUE", cd.getDefaultValue() == null ? null : String.valueOf(cd.getDefaultValue()));
        c.set("GENERATED", cd.isGenerated());
        return c;
    }

    /**
     * Returns the new CONSTRAINT_ID holder so the key's detail rows can point to it.
     */
    private static Object constraintRow(DataObject dobj, Object tableId, String name) {
        Row c = new Row("ConstraintDefinition");
        UniqueValueHolder id = new UniqueValueHolder("ConstraintDefinition", "CONSTRAINT_ID");
        c.set("CONSTRAINT_ID", id);
        c.set("TABLE_ID", tableId);
        c.set("CONSTRAINT_NAME", name);
        dobj.addRow(c);
        return id;
    }

    /**
     * POSITION counts from 1 in primary key column order. Each column must already have its
     * ColumnDetails row, here or in the database.
     */
    static void addPKRows(DataObject dobj, String table, Object tableId, PrimaryKeyDefinition pk) throws DataAccessException {
        Object id = constraintRow(dobj, tableId, pk.getName());
        int position = 1;
        for (String column : pk.getColumnList()) {
            Row r = new Row("PKDefinition");
            r.set("PK_CONS_ID", id);
            r.set("PK_COLUMN_ID", columnId(dobj, table, column));
            r.set("POSITION", position++);
            dobj.addRow(r);
        }
    }

    static void addFKRows(DataObject dobj, Object tableId, ForeignKeyDefinition fk) throws DataAccessException {
        Object id = constraintRow(dobj, tableId, fk.getName());
        Row f = new Row("FKDefinition");
        f.set("FK_CONS_ID", id);
        // The master's TableDetails row must be in this DataObject or the database. Otherwise
        // MASTER_TABLE_ID is null.
        f.set("MASTER_TABLE_ID", tableId(dobj, fk.getMasterTableName()));
        f.set("FK_CONSTRAINT", fk.getConstraintsAsString());
        f.set("IS_BIDIRECTIONAL", fk.isBidirectional());
        dobj.addRow(f);
        List<String> local = fk.getFkColumns();
        List<String> ref = fk.getFkRefColumns();
        // Local and referenced columns are paired by index. Local columns belong to the slave
        // table and referenced ones to the master.
        for (int i = 0; i < local.size(); i++) {
            Row r = new Row("FKColumnDefinition");
            r.set("FK_CONS_ID", id);
            r.set("FK_LOCAL_COLUMN", columnId(dobj, fk.getSlaveTableName(), local.get(i)));
            r.set("FK_REF_COLUMN", columnId(dobj, fk.getMasterTableName(), ref.get(i)));
            r.set("POSITION", i + 1);
            dobj.addRow(r);
        }
    }

    /**
     * Serves unique keys and indexes alike. Only the target table and the name of the constraint
     * ID column differ.
     */
    static void addKeyRows(DataObject dobj, String table, Object tableId, String name, List<String> columns, boolean unique) throws DataAccessException {
        Object id = constraintRow(dobj, tableId, name);
        int position = 1;
        for (String column : columns) {
            Row r = new Row(unique ? "UniqueKeyDefinition" : "IndexDefinition");
            r.set(unique ? "UNIQUE_CONS_ID" : "INDEX_CONS_ID", id);
            r.set("COLUMN_ID", columnId(dobj, table, column));
            r.set("POSITION", position++);
            dobj.addRow(r);
        }
    }

    /** TABLE_ID of the table: from the rows of the DataObject, else from the database. */
    static Object tableId(DataObject dobj, String table) throws DataAccessException {
        for (Row r : dobj.rowList("TableDetails")) {
            if (table.equals(r.get("TABLE_NAME"))) {
                // A row in the DataObject wins over the database. An unfilled holder is returned
                // as itself, so rows built from it resolve once it is filled.
                return r.get("TABLE_ID");
            }
        }
        return DataAccess.get("TableDetails", new Criteria(new Column("TableDetails", "TABLE_NAME"), table, QueryConstants.EQUAL))
                .getFirstValue("TableDetails", "TABLE_ID");
    }

    private static Object columnId(DataObject dobj, String table, String column) throws DataAccessException {
        Object tid = tableId(dobj, table);
        for (Row r : dobj.rowList("ColumnDetails")) {
            // TABLE_ID is compared with DataObject.same, so a Long and an Integer ID match, while
            // a holder is compared by its own equals.
            if (DataObject.same(tid, r.get("TABLE_ID")) && column.equals(r.get("COLUMN_NAME"))) {
                return r.get("COLUMN_ID");
            }
        }
        // With no known table there is nothing to query, and null is returned.
        return tid == null ? null : DataAccess.get("ColumnDetails", columnCriteria(tid, column)).getFirstValue("ColumnDetails", "COLUMN_ID");
    }

    static Criteria columnCriteria(Object tableId, String column) {
        return new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), column, QueryConstants.EQUAL));
    }
}
