/*
 * Every write builds its SQL through the database adapter's SQLGenerator and runs it through
 * executeAll, with one connection and one commit per call. Reads go through query, which loads
 * every result row into memory. get turns the result records into Rows grouped by table and
 * converts each value using the column definitions in MetaDataUtil. The schema operations run
 * their DDL first and then reuse add, update and delete to write the TD rows. wrap turns failures
 * into DataAccessException, and a transaction manager is created lazily and kept in a static
 * field.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

/**
 * Reads and writes rows, and creates, alters and drops tables keeping the
 * TableDetails meta tables (TD) and MetaDataUtil in step with the database.
 */
public class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    /**
     * Created on the first getTransactionManager call and returned to every later caller.
     */
    private static TransactionManager transactionManager;

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    /**
     * Selects every column of one table by letting get(SelectQuery) expand "*"; the table needs a
     * definition in MetaDataUtil, or DataAccessException is thrown.
     */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    /** Rows of every selected table, each distinct row once, in the order the query returns them. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        // Works on a new query, which leaves the caller's select columns untouched while "*" is
        // expanded; addJoin adds each joined table again.
        SelectQueryImpl sq = new SelectQueryImpl(query.getTableList().get(0));
        for (Join join : query.getJoins()) {
            sq.addJoin(join);
        }
        sq.setCriteria(query.getCriteria());
        for (SortColumn sc : query.getSortColumns()) {
            sq.addSortColumn(sc);
        }
        sq.setRange(query.getRange());
        List<Column> columns = new ArrayList<Column>();
        for (Column c : query.getSelectColumns()) {
            // "*" becomes one column per name of the aliased table, in the order getColumnNames
            // returns them; for example, T.* over ID and NAME gives T.ID and T.NAME.
            if ("*".equals(c.getColumnName())) {
                for (String name : definition(c.getTableAlias()).getColumnNames()) {
                    columns.add(new Column(c.getTableAlias(), name));
                }
            } else {
                columns.add(c);
            }
        }
        for (Column c : columns) {
            sq.addSelectColumn(c);
        }
        try {
            DataObject result = new DataObject();
            Set<Row> seen = new HashSet<Row>();
            // Position i of a record holds the value for columns.get(i), which depends on the
            // generated SQL selecting the columns in the order they were added.
            for (Object[] record : query(RelationalAPI.getInstance().getSelectSQL(sq))) {
                // One Row per table alias per record, so a joined record over A and B yields one A
                // row and one B row.
                Map<String, Row> rows = new LinkedHashMap<String, Row>();
                for (int i = 0; i < columns.size(); i++) {
                    Column c = columns.get(i);
                    Row row = rows.get(c.getTableAlias());
                    if (row == null) {
                        row = new Row(c.getTableAlias());
                        rows.put(c.getTableAlias(), row);
                    }
                    // A set alias becomes the Row key, but the type is still looked up by the real
                    // column name, with the table alias used as the table name.
                    String name = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
                    row.set(name, typed(dataType(c.getTableAlias(), c.getColumnName()), record[i]));
                }
                for (Row row : rows.values()) {
                    // Rows whose values are all null, as a left join gives for a missing match,
                    // are dropped. seen skips a row equal to one already added, by Row's equals
                    // and hashCode, so a parent repeated across joined records is kept once.
                    if (row.values.values().stream().anyMatch(v -> v != null) && seen.add(row)) {
                        result.addRow(row);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** The rows matching the criteria, plus the rows of the other tables linked to them by foreign keys. */
    public static DataObject get(List tableNames, Criteria criteria, boolean unused) throws DataAccessException {
        // The first leaf down the left side names the base table, so criteria must not be null.
        Criteria leaf = criteria;
        while (leaf.getColumn() == null) {
            leaf = leaf.getLeftCriteria();
        }
        DataObject result = get(leaf.getColumn().getTableAlias(), criteria);
        // Tables are handled in list order, so a table can link only to the base table's rows and
        // to rows of tables handled before it.
        for (Object o : tableNames) {
            String table = (String) o;
            if (result.getTableNames().contains(table)) {
                continue;
            }
            Criteria link = null;
            for (String other : result.getTableNames()) {
                for (Row row : result.rowList(other)) {
                    // Links go both ways: table holding a foreign key to other, and other holding
                    // one to table. For example, B.A_ID -> A.ID with an A row whose ID is 5 gives
                    // B.A_ID = 5.
                    link = or(link, linkCriteria(table, other, row, true));
                    link = or(link, linkCriteria(other, table, row, false));
                }
            }
            // A null link means no foreign key ties table to the rows found, so the table is
            // skipped.
            if (link != null) {
                // The linked rows are merged into result, which makes this table available as a
                // link for the tables after it.
                DataObject linked = get(table, link);
                for (Row row : linked.rowList(table)) {
                    result.addRow(row);
                }
            }
        }
        return result;
    }

    /** Criteria on the rows of the other table linked to the row by the slave's foreign keys to master. */
    private static Criteria linkCriteria(String slave, String master, Row row, boolean rowIsMaster) {
        Criteria result = null;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
        // A slave without a definition has no foreign keys to follow.
        if (td == null) {
            return null;
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (!master.equals(fk.getMasterTableName())) {
                continue;
            }
            Criteria one = null;
            // The columns of one key are paired by index and ANDed, so a two-column key gives (S.X
            // = a AND S.Y = b); several keys to the same master are then ORed.
            for (int i = 0; i < fk.getFkColumns().size(); i++) {
                String local = fk.getFkColumns().get(i);
                String ref = fk.getFkRefColumns().get(i);
                // When rowIsMaster is true the row belongs to master, so slave columns must match
                // its referenced values; otherwise the row belongs to slave, so master columns
                // must match its local values.
                Criteria c = rowIsMaster ? new Criteria(new Column(slave, local), row.get(ref), QueryConstants.EQUAL)
                        : new Criteria(new Column(master, ref), row.get(local), QueryConstants.EQUAL);
                one = one == null ? c : one.and(c);
            }
            result = or(result, one);
        }
        return result;
    }

    /**
     * Either side may be null, and the result is null only when both are.
     */
    private static Criteria or(Criteria a, Criteria b) {
        return a == null ? b : b == null ? a : a.or(b);
    }

    /**
     * Inserts the rows, parent tables first. Generated columns that are unset or hold an unfilled
     * UniqueValueHolder get max + 1; every holder is replaced by its value in the rows.
     */
    public static void add(DataObject dataObject) throws DataAccessException {
        try {
            // Parents go first, so a child's foreign key finds its parent already inserted within
            // the same transaction.
            List<String> tables = PersistenceUtil.sortTables(dataObject.getTableNames());
            // One counter per table.column, held in a one-element array so nextValue can increase
            // it in place. The map is shared by both passes, so no number is handed out twice in
            // one call.
            Map<String, long[]> counters = new HashMap<String, long[]>();
            for (String table : tables) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
                // Tables without a definition get no generated values.
                for (ColumnDefinition cd : td == null ? Collections.<ColumnDefinition>emptyList() : td.getColumnList()) {
                    if (!cd.isGenerated()) {
                        continue;
                    }
                    for (Row row : dataObject.rowList(table)) {
                        Object v = row.values.get(cd.getColumnName());
                        // A missing or null value gets the next number; a holder that is already
                        // filled keeps its value.
                        if (v == null) {
                            row.set(cd.getColumnName(), nextValue(counters, dataObject, table, cd.getColumnName()));
                        } else if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) {
                            ((UniqueValueHolder) v).setValue(nextValue(counters, dataObject, table, cd.getColumnName()));
                        }
                    }
                }
            }
            List<String> sqls = new ArrayList<String>();
            for (String table : tables) {
                for (Row row : dataObject.rowList(table)) {
                    Map<String, Object> values = new LinkedHashMap<String, Object>();
                    for (Map.Entry<String, Object> e : row.values.entrySet()) {
                        // Holders not filled above, such as those in columns that are not
                        // generated, are filled from their own table and column. A holder object
                        // shared by several rows is filled once, so every one of those rows
                        // inserts the same value.
                        if (e.getValue() instanceof UniqueValueHolder) {
                            UniqueValueHolder h = (UniqueValueHolder) e.getValue();
                            if (h.getValue() == null) {
                                h.setValue(nextValue(counters, dataObject, h.tableName, h.columnName));
                            }
                            // Writes the plain value back into the Row in place of the holder.
                            e.setValue(h.getValue());
                        }
                        // Null entries are left out of the INSERT column list.
                        if (e.getValue() != null) {
                            values.put(e.getKey(), e.getValue());
                        }
                    }
                    sqls.add(generator().getSQLForInsert(table, values));
                }
            }
            // All the inserts commit together or none do.
            executeAll(sqls);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private static Object nextValue(Map<String, long[]> counters, DataObject dataObject, String table, String column) throws SQLException {
        String key = table + "." + column;
        long[] counter = counters.get(key);
        // The first call for a key reads the stored maximum, taking 0 for an empty table, then
        // raises it to the largest number already present in the DataObject's rows for that
        // column.
        if (counter == null) {
            Object max = queryValue("SELECT MAX(" + nameOf(column) + ") FROM " + nameOf(table));
            counter = new long[] {max == null ? 0 : ((Number) max).longValue()};
            for (Row row : dataObject.rowList(table)) {
                Object v = row.get(column);
                if (v instanceof Number) {
                    counter[0] = Math.max(counter[0], ((Number) v).longValue());
                }
            }
            counters.put(key, counter);
        }
        // The counter is incremented before use, so with a stored maximum of 7 and a row holding
        // 9, calls return 10 and then 11. The result is converted by typed, e.g. to Long for
        // BIGINT.
        return typed(dataType(table, column), ++counter[0]);
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        try {
            // Runs the single generated UPDATE in its own transaction.
            executeAll(Collections.singletonList(generator().getSQLForUpdate(query)));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Updates every row of the DataObject, found by its primary key. */
    public static void update(DataObject dataObject, boolean unused) throws DataAccessException {
        try {
            List<String> sqls = new ArrayList<String>();
            for (String table : dataObject.getTableNames()) {
                // Throws DataAccessException when the table has no definition.
                List<String> pk = definition(table).getPrimaryKey().getColumnList();
                for (Row row : dataObject.rowList(table)) {
                    UpdateQuery uq = new UpdateQueryImpl(table);
                    Criteria criteria = null;
                    // Primary key columns present in the row form the WHERE clause, and every
                    // other column, null values included, is assigned; for example, ID=3 and
                    // NAME=x with key ID give SET NAME=x WHERE ID = 3.
                    for (String column : row.getColumns()) {
                        if (pk.contains(column)) {
                            Criteria c = new Criteria(new Column(table, column), row.get(column), QueryConstants.EQUAL);
                            criteria = criteria == null ? c : criteria.and(c);
                        } else {
                            uq.setUpdateColumn(column, row.get(column));
                        }
                    }
                    uq.setCriteria(criteria);
                    // A row that holds only key columns has nothing to set, so it produces no
                    // statement.
                    if (!uq.getUpdateColumns().isEmpty()) {
                        sqls.add(generator().getSQLForUpdate(uq));
                    }
                }
            }
            // The updates for all rows commit together.
            executeAll(sqls);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        try {
            // Runs the single generated DELETE in its own transaction.
            executeAll(Collections.singletonList(generator().getSQLForDelete(query)));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Runs the SQL of the query when it is executable, then applies each of its operations
     * to the TD rows and to the table's definition in MetaDataUtil.
     */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        try {
            String table = query.getTableName();
            TableDefinition td = definition(table);
            // Every MODIFY_COLUMN is checked before any SQL runs, so a length reduction that would
            // cut stored data aborts while the database is still unchanged.
            for (AlterTableQuery op : query.getAlterOperations()) {
                if (op.getOperationType() == AlterTableQuery.MODIFY_COLUMN) {
                    checkLength(td, op);
                }
            }
            // A query that is not executable changes only the TD rows and the definition.
            if (query.isExecutable()) {
                executeAll(Collections.singletonList(generator().getSQLForAlterTable(query)));
            }
            // Each TD write below commits in its own transaction, after the ALTER has committed.
            for (AlterTableQuery op : query.getAlterOperations()) {
                alterTD(td, op);
            }
            SchemaBrowserUtil.refresh();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private static void checkLength(TableDefinition td, AlterTableQuery op) throws Exception {
        ColumnDefinition old = td.getColumnDefinitionByName(op.getColumnName());
        // Only a shrink between character types is checked: an unknown column, a length that is
        // not positive, or an old or new type that is not character skips the check. A null type
        // counts as character.
        if (old == null || op.getMaxLength() <= 0 || !isChar(old.getDataType()) || !isChar(op.getDataType())) {
            return;
        }
        // The longest stored value is null when the table is empty or the column holds only nulls;
        // a stored length of 12 against a new maximum of 10 throws.
        Object length = queryValue("SELECT MAX(LENGTH(" + nameOf(op.getColumnName()) + ")) FROM " + nameOf(td.getTableName()));
        if (length != null && ((Number) length).intValue() > op.getMaxLength()) {
            throw new DataAccessException("MaxLength of the column " + td.getTableName() + "." + op.getColumnName() + " cannot be reduced to "
                    + op.getMaxLength() + ": it holds data of length " + length);
        }
    }

    private static boolean isChar(String type) {
        return type == null || "CHAR".equals(type) || "NCHAR".equals(type);
    }

    private static void alterTD(TableDefinition td, AlterTableQuery op) throws Exception {
        String table = td.getTableName();
        // Collects the TD rows to insert, which add writes once after the switch.
        DataObject rows = new DataObject();
        Object tid = SchemaBrowserUtil.tableId(rows, table);
        String name = op.getConstraintName();
        switch (op.getOperationType()) {
            case AlterTableQuery.ADD_COLUMN:
                // The new column goes into both the definition and a ColumnDetails row.
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName(op.getColumnName());
                cd.setDataType(op.getDataType());
                cd.setMaxLength(op.getMaxLength());
                cd.setNullable(op.isNullable());
                cd.setUnique(op.isUnique());
                cd.setDefaultValue(op.getDefaultValue());
                td.addColumnDefinition(cd);
                rows.addRow(SchemaBrowserUtil.columnRow(tid, cd));
                break;
            case AlterTableQuery.MODIFY_COLUMN:
                modifyColumnTD(td, tid, op);
                break;
            case AlterTableQuery.DROP_COLUMN:
                String column = op.getColumnName();
                // Each loop iterates over a copy, so entries can be removed from td inside it.
                // Every unique key, index and foreign key that includes the column is removed
                // along with its ConstraintDefinition row.
                for (UniqueKeyDefinition uk : new ArrayList<UniqueKeyDefinition>(td.getUniqueKeys())) {
                    if (uk.getColumns().contains(column)) {
                        deleteConstraint(tid, uk.getName());
                        td.removeUniqueKey(uk.getName());
                    }
                }
                for (IndexDefinition idx : new ArrayList<IndexDefinition>(td.getIndexes())) {
                    if (idx.getColumns().contains(column)) {
                        deleteConstraint(tid, idx.getName());
                        td.removeIndex(idx.getName());
                    }
                }
                for (ForeignKeyDefinition fk : new ArrayList<ForeignKeyDefinition>(td.getForeignKeyList())) {
                    if (fk.getFkColumns().contains(column)) {
                        deleteConstraint(tid, fk.getName());
                        td.removeForeignKey(fk.getName());
                    }
                }
                // The column's definition and its ColumnDetails row are removed last, after the
                // constraints that use it.
                td.removeColumnDefinition(column);
                DeleteQuery dq = new DeleteQueryImpl("ColumnDetails");
                dq.setCriteria(SchemaBrowserUtil.columnCriteria(tid, column));
                delete(dq);
                break;
            case AlterTableQuery.ADD_UNIQUE_KEY:
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(name);
                // The unique columns arrive untyped and are cast to String.
                for (Object c : op.getUniqueCols()) {
                    uk.addColumn((String) c);
                }
                td.addUniqueKey(uk);
                SchemaBrowserUtil.addKeyRows(rows, table, tid, name, uk.getColumns(), true);
                break;
            case AlterTableQuery.DROP_UNIQUE_KEY:
                deleteConstraint(tid, name);
                td.removeUniqueKey(name);
                break;
            case AlterTableQuery.ADD_FOREIGN_KEY:
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(name);
                fk.setSlaveTableName(table);
                fk.setMasterTableName(op.getFKMasterTableName());
                fk.setConstraints(op.getFKConstraint());
                fk.setBidirectional(op.isBidirectional());
                // The master table must have a definition; local and reference columns are paired
                // by index.
                TableDefinition master = MetaDataUtil.getTableDefinitionByName(op.getFKMasterTableName());
                for (int i = 0; i < op.getFKLocalColumns().size(); i++) {
                    ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                    fkc.setLocalColumnDefinition(td.getColumnDefinitionByName((String) op.getFKLocalColumns().get(i)));
                    fkc.setReferencedColumnDefinition(master.getColumnDefinitionByName((String) op.getFKReferenceColumns().get(i)));
                    fk.addForeignKeyColumns(fkc);
                }
                td.addForeignKey(fk);
                SchemaBrowserUtil.addFKRows(rows, tid, fk);
                break;
            case AlterTableQuery.DROP_FOREIGN_KEY:
                deleteConstraint(tid, name);
                td.removeForeignKey(name);
                break;
            case AlterTableQuery.DROP_PRIMARY_KEY:
                // Without a name, the current primary key's name is used, so a primary key must be
                // set.
                deleteConstraint(tid, name != null ? name : td.getPrimaryKey().getName());
                // Every column loses its key flag before the key itself is removed.
                for (ColumnDefinition c : td.getColumnList()) {
                    c.setKey(false);
                }
                td.setPrimaryKey(null);
                break;
            case AlterTableQuery.ADD_PRIMARY_KEY:
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(name);
                // Each key column must exist in td, because its definition is flagged as a key.
                for (String c : op.getPKColumns()) {
                    pk.addColumnName(c);
                    td.getColumnDefinitionByName(c).setKey(true);
                }
                td.setPrimaryKey(pk);
                SchemaBrowserUtil.addPKRows(rows, table, tid, pk);
                break;
            default:
                // An unknown type throws after the ALTER and the earlier operations have already
                // been committed.
                throw new DataAccessException("Unknown alter operation " + op.getOperationType());
        }
        // add runs only when some case queued rows, and it fills any generated columns in them.
        if (!rows.isEmpty()) {
            add(rows);
        }
    }

    private static void modifyColumnTD(TableDefinition td, Object tid, AlterTableQuery op) throws DataAccessException {
        ColumnDefinition cd = td.getColumnDefinitionByName(op.getColumnName());
        // The flags go by position: 0 data type, 1 max length, 2 unique, 3 default, 4 nullable. A
        // value of 1 means changed, so {0,1,0,0,0} changes only MAX_SIZE.
        int[] modified = op.getModifiedValues();
        UpdateQuery uq = new UpdateQueryImpl("ColumnDetails");
        if (modified[0] == 1) {
            cd.setDataType(op.getDataType());
            uq.setUpdateColumn("DATA_TYPE", op.getDataType());
        }
        if (modified[1] == 1) {
            cd.setMaxLength(op.getMaxLength());
            uq.setUpdateColumn("MAX_SIZE", op.getMaxLength());
        }
        if (modified[2] == 1) {
            cd.setUnique(op.isUnique());
            uq.setUpdateColumn("UNIQUEVALUE", op.isUnique());
        }
        if (modified[3] == 1) {
            cd.setDefaultValue(op.getDefaultValue());
            // The default is stored as text, or as null when it is cleared.
            uq.setUpdateColumn("DEFAULT_VALUE", op.getDefaultValue() == null ? null : String.valueOf(op.getDefaultValue()));
        }
        if (modified[4] == 1) {
            cd.setNullable(op.isNullable());
            uq.setUpdateColumn("NULLABLE", op.isNullable());
        }
        // The same flags drive both the in-memory definition and the table's ColumnDetails row for
        // this column.
        uq.setCriteria(SchemaBrowserUtil.columnCriteria(tid, op.getColumnName()));
        update(uq);
    }

    private static void deleteConstraint(Object tableId, String name) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl("ConstraintDefinition");
        // Matching on both table id and name leaves constraints of the same name in other tables
        // untouched.
        dq.setCriteria(new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), name, QueryConstants.EQUAL)));
        delete(dq);
    }

    /** Creates the table with its indexes in the database, its TD rows and its definition in MetaDataUtil. */
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        try {
            // The table and index DDL commit together before the definition is registered and its
            // TD rows are written.
            executeAll(createSQL(td));
            MetaDataUtil.addTableDefinition(moduleName, td);
            DataObject rows = new DataObject();
            SchemaBrowserUtil.addTableDefinitionInDO(moduleName, td, rows);
            SchemaBrowserUtil.fillTableOrderInDO(rows);
            add(rows);
            SchemaBrowserUtil.refresh();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private static List<String> createSQL(TableDefinition td) throws Exception {
        List<String> sqls = new ArrayList<String>();
        sqls.add(generator().getSQLForCreateTable(td));
        // Indexes come after the CREATE TABLE, so the table exists when they run.
        for (IndexDefinition idx : td.getIndexes()) {
            sqls.add(generator().getSQLForIndex(td.getTableName(), idx));
        }
        return sqls;
    }

    /** Creates in the database the tables of the module known to MetaDataUtil, parents first. */
    public static void createTables(String ddName) throws DataAccessException {
        try {
            List<String> sqls = new ArrayList<String>();
            // Parents come first, so foreign keys reference tables that already exist. Only DDL
            // runs, in one transaction; no TD rows are written and MetaDataUtil is not changed.
            for (TableDefinition td : PersistenceUtil.sortDefinitions(MetaDataUtil.getDataDictionary(ddName).getTableDefinitions())) {
                sqls.addAll(createSQL(td));
            }
            executeAll(sqls);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Writes the TD rows of the data dictionary's tables and registers it in MetaDataUtil. */
    public static void addDataDictionary(DataDictionary dd) throws DataAccessException {
        // Registers the dictionary only when none with that name exists; the TD rows are written
        // either way.
        if (MetaDataUtil.getDataDictionary(dd.getName()) == null) {
            MetaDataUtil.addDataDictionaryConfiguration(dd);
        }
        DataObject rows = SchemaBrowserUtil.getDOForDataDictionary(dd);
        SchemaBrowserUtil.fillTableOrderInDO(rows);
        add(rows);
        SchemaBrowserUtil.refresh();
    }

    public static void dropTable(String tableName) throws DataAccessException {
        try {
            // The DROP commits before the TableDetails row is deleted in a separate transaction.
            executeAll(Collections.singletonList(generator().getSQLForDrop(tableName, false)));
            DeleteQuery dq = new DeleteQueryImpl("TableDetails");
            dq.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
            delete(dq);
            MetaDataUtil.removeTableDefinition(tableName);
            SchemaBrowserUtil.refresh();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Drops the tables of the module, children first, and forgets the module. */
    public static void dropTables(String ddName) throws DataAccessException {
        List<TableDefinition> tds = PersistenceUtil.sortDefinitions(MetaDataUtil.getDataDictionary(ddName).getTableDefinitions());
        // The order is reversed so children are dropped first and no table is dropped while
        // another still references it; each drop commits on its own.
        Collections.reverse(tds);
        for (TableDefinition td : tds) {
            dropTable(td.getTableName());
        }
        // The module is forgotten only after every drop has succeeded, because a failing drop
        // throws first.
        MetaDataUtil.removeDataDictionary(ddName);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized TransactionManager getTransactionManager() throws DataAccessException {
        if (transactionManager == null) {
            try {
                transactionManager = new TransactionManagerImpl();
            } catch (XAException e) {
                // An XAException from the constructor is reported as a DataAccessException.
                throw new DataAccessException("Cannot create the transaction manager", e);
            }
        }
        return transactionManager;
    }

    static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new DataAccessException("Unknown table " + tableName);
        }
        return td;
    }

    /**
     * Returns null when the table or column is unknown, which makes typed return the value
     * unchanged.
     */
    private static String dataType(String table, String column) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        return cd == null ? null : cd.getDataType();
    }

    /** The value converted to the Java type of the column's data type. */
    static Object typed(String dataType, Object v) {
        if (v == null || dataType == null) {
            return v;
        }
        // Text is trimmed before parsing, so " 42 " as BIGINT gives 42L. Unparsable text throws
        // NumberFormatException, and TIMESTAMP text not in JDBC escape form throws
        // IllegalArgumentException.
        String s = v.toString().trim();
        switch (dataType) {
            case "BIGINT":
                // Numbers are widened or narrowed, so Integer 3 as BIGINT gives 3L.
                return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(s);
            case "INTEGER":
            case "TINYINT":
                return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(s);
            case "BOOLEAN":
                // Only "true", in any case, or "1" is true, so "yes" gives false.
                return v instanceof Boolean ? v : Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s));
            case "TIMESTAMP":
            case "DATETIME":
                return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : Timestamp.valueOf(s);
            case "CHAR":
            case "NCHAR":
                // Character types keep the untrimmed text.
                return v.toString();
            default:
                // Other types keep the object the driver returned.
                return v;
        }
    }

    private static SQLGenerator generator() {
        // Looked up afresh through RelationalAPI on each call.
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
    }

    static String nameOf(String name) {
        // Returns the adapter-specific form of a table or column name, for the SQL that this class
        // builds by hand.
        return generator().getDBSpecificName(name);
    }

    private static DataAccessException wrap(Exception e) {
        // Passes DataAccessException through unchanged so its own message reaches the caller;
        // other exceptions are wrapped with their message and cause.
        return e instanceof DataAccessException ? (DataAccessException) e : new DataAccessException(e.getMessage(), e);
    }

    /** Runs the statements on one connection, committing them together. */
    static void executeAll(List<String> sqls) throws SQLException {
        // No statements means no connection is opened.
        if (sqls.isEmpty()) {
            return;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Manual commit makes the batch succeed or fail as a whole.
            c.setAutoCommit(false);
            try (Statement s = c.createStatement()) {
                for (String sql : sqls) {
                    LOGGER.log(Level.FINE, "Executing {0}", sql);
                    s.execute(sql);
                }
                c.commit();
            } catch (SQLException e) {
                // Rolls back on SQLException and rethrows; try-with-resources closes the
                // connection either way.
                c.rollback();
                throw e;
            }
        }
    }

    static List<Object[]> query(String sql) throws SQLException {
        LOGGER.log(Level.FINE, "Executing {0}", sql);
        List<Object[]> records = new ArrayList<Object[]>();
        // Resources close in reverse order, and every row is read into memory before the method
        // returns.
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] record = new Object[n];
                for (int i = 0; i < n; i++) {
                    // JDBC columns are numbered from 1, while the array starts at 0.
                    record[i] = rs.getObject(i + 1);
                }
                records.add(record);
            }
        }
        return records;
    }

    static Object queryValue(String sql) throws SQLException {
        List<Object[]> records = query(sql);
        // Returns the first column of the first row, or null when no row came back; an aggregate
        // such as MAX over no rows gives one row holding null.
        return records.isEmpty() ? null : records.get(0)[0];
    }
}
