/*
 * Compares each given data dictionary with the one currently loaded and turns the differences into
 * queued table operations, one list per kind of operation in a ten-slot array indexed by the int
 * constants. updateDataModel fills the queues through alterTable, alterFKS, alterUKS and
 * genBasedOncolumn, and applyDDModel then runs them in index order. When mock tables are
 * requested, each touched table and all its related tables are first copied into mock tables,
 * masters before children. The changes are rehearsed on those copies, the copies are dropped, and
 * the same queued queries are run on the real tables. The cached schema browser data, mockMap
 * (original to mock table name) and constraintMap (original to mock constraint names per table)
 * are the state shared across these steps.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

/**
 * This class is internal to framework.</br> This class have method to apply
 * incremental data dictionary changes to Database.</br>
 * The changes are collected per kind of operation and applied
 * by applyDDModel in batch.
 * <br>
 *
 */

public class SchemaUpdateUtil {

    private static Logger logger = Logger.getLogger(SchemaUpdateUtil.class.getName());

    /**
     * Indices into the operation-list array. applyDDModel walks the array from 0 to 9, so these
     * values also fix the apply order: foreign keys are dropped before tables, and new tables are
     * created before foreign keys are added.
     */
    private static final int ADD_COLUMN = 0;
    private static final int DELETE_FK = 1;
    private static final int DROP_TABLE = 2;
    private static final int DELETE_UK = 3;
    private static final int DELETE_COLUMN = 4;
    private static final int MODIFY_COLUMN = 5;
    private static final int ADD_UK = 6;
    private static final int CREATE_TABLE = 7;
    private static final int ADD_FK = 8;
    private static final int MODIFY_FK = 9;


    /**
     * Same as the two-argument form with createMockTable set to true, so the changes are rehearsed
     * on mock tables first.
     */
    public static void updateDataModel(List dds) throws Exception {
        updateDataModel(dds, true);
    }

    /**
     * Applies the changes of the given data dictionaries to the database.</br>
     * When createMockTable is set, the changes are first tried on mock copies
     * of the affected tables.</br>
     * Throws Exception on error
     *
     * @param dds data dictionaries holding the new definitions
     * @param createMockTable whether to try the changes on mock tables first
     * @throws Exception
     */
    public static void updateDataModel(List dds, boolean createMockTable) throws Exception {
        // Set only when this call loaded the schema browser data, so that only this call clears
        // that cache afterwards.
        boolean clear = false;
        // One list per operation kind. Slot DROP_TABLE holds table names, CREATE_TABLE holds
        // DataDictionary objects or {TableDefinition, dd name} pairs, MODIFY_FK holds
        // ForeignKeyDefinition objects, and the other slots hold AlterTableQuery objects.
        List[] ddlList = new List[10];
        Map mockMap = new LinkedHashMap();
        Map constraintMap = new HashMap();
        for(int i=0;i<10;i++){
            ddlList[i] = new LinkedList();
        }
        Iterator ddIterator = dds.iterator();
        try{
            // Later steps read the schema browser data object, for example through
            // getDOForDataDictionary and getLevel, so it is loaded here if it is not already
            // cached.
            if(SchemaBrowserUtil.getSBDO() == null){
                SchemaBrowserUtil.fetchData();
                clear = true;
            }
            while (ddIterator.hasNext()){
                DataDictionary dd = (DataDictionary) ddIterator.next();
                DataDictionary actualDD = MetaDataUtil.getDataDictionary(dd.getName());
                DataObject actualSB = null;
                DataObject ddDO = null;
                if (actualDD != null){
                    actualSB = SchemaBrowserUtil.getDOForDataDictionary(actualDD);
                    ddDO = SchemaBrowserUtil.getDOForDataDictionary(dd);
                    List tabDefs = dd.getTableDefinitions();
                    Iterator iterator = tabDefs.iterator();
                    List actualTableNames = getTableNames(actualDD);
                    while (iterator.hasNext()) {
                        TableDefinition tbf = (TableDefinition) iterator.next();
                        // Every table still defined in the new dictionary is struck from the list,
                        // so what remains are the existing tables that the new dictionary no
                        // longer has.
                        actualTableNames.remove(tbf.getTableName());
                        alterTable(tbf, ddlList,dd.getName());
                    }
                    int size = actualTableNames.size();
                    // addFirst reverses the order. If the existing dictionary has tables [A, B, C]
                    // and the new one keeps only A, the drop list becomes [C, B]. Drops from a
                    // later dictionary are placed ahead of those from earlier ones.
                    for (int i = 0; i < size; i++) {
                        ((LinkedList)ddlList[DROP_TABLE]).addFirst(actualTableNames.get(i));
                    }
                    continue;
                }
                // A dictionary that is not loaded yet is queued to be created in full instead of
                // being diffed table by table.
                ddlList[CREATE_TABLE].add(dd);
            }
            logger.log(Level.FINE, "MOCKMAP : "+mockMap);
            // Without mock tables nothing is applied inside this try block. All the work,
            // including table creation, happens in the real pass below.
            if (createMockTable) {
                generateMockTables(mockMap, constraintMap, ddlList);
                applyDDModel(ddlList, true, mockMap, constraintMap, createMockTable);
            }
        }catch (Exception e){
            logger.log(Level.FINE, "Exception while applying DD Model changes : ",e);
            // Tables created during the mock pass are real tables, not copies, so they are dropped
            // along with the mocks when the rehearsal fails.
            if (createMockTable) {
                removeMockTables(mockMap, constraintMap);
                removeNewTables(ddlList);
            }
            if (clear) {
                SchemaBrowserUtil.clearCache();
            }
            throw e;
        }
        // The mock copies are dropped only after a successful rehearsal, and before the real pass
        // starts.
        if (createMockTable) {
            removeMockTables(mockMap, constraintMap);
        }
        try{
            // The same query objects are reused here. The mock pass restores their original table
            // and constraint names after each run, which is what makes this reuse work. New tables
            // are not created again when mocks were used, since they already exist.
            applyDDModel(ddlList, false, mockMap, constraintMap, createMockTable);
        } catch (Exception e) {
            throw new MetaDataException("Non recoverable error : while applying data model changes", e);
        } finally {
            if (clear) {
                SchemaBrowserUtil.clearCache();
            }
        }
    }

    /**
     * Collects the tables named by every queued kind except CREATE_TABLE and MODIFY_FK, widens
     * that set with all related tables through addChild, and mocks them one level at a time from
     * level 0 upward. A table's mock definition is therefore built while mockMap already holds the
     * entries for its mocked masters. Levels run 0..size-1 without gaps, because a table at level
     * k has a master at level k-1 in the same set.
     */
    private static void generateMockTables(Map mockMap, Map constraintMap, List[] dataList) throws Exception {
        int[] opTypes = new int[]{ ADD_COLUMN, DELETE_FK, DELETE_UK, DELETE_COLUMN, MODIFY_COLUMN, ADD_UK, ADD_FK,DROP_TABLE};
        Set tabToMock = new HashSet();
        for (int i = 0; i < opTypes.length; i++) {
            Iterator iterator = dataList[opTypes[i]].iterator();
            while (iterator.hasNext()) {
                if (opTypes[i] == DROP_TABLE) {
                    String masterTable = (String) iterator.next();
                    addChild(masterTable, tabToMock);
                } else {
                    AlterTableQuery query = (AlterTableQuery) iterator.next();
                    String masterTable = query.getTableName();
                    addChild(masterTable, tabToMock);
                }

            }
        }
        Map levelMap = getLevelMap(tabToMock);
        logger.log(Level.FINE, "elevel MAP : " + levelMap);
        int size = levelMap.size();
        for (int i = 0; i < size; i++) {
            List list = (List) levelMap.get(new Integer(i));
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                createMockTable((String) iterator.next(), mockMap, constraintMap);
            }
        }
    }

    /**
     * Builds the mock definition, creates it in the original table's module and records the name
     * mappings, then copies all rows across with insert into mock select * from original. Any
     * current JTA transaction is suspended for the copy and resumed in finally, even if the insert
     * fails.
     */
    private static void createMockTable(String tableName, Map mockMap, Map constraintMap) throws Exception {
        Map tabConsMap = new HashMap();
        TableDefinition tabDef = SchemaBrowserUtil.getMocktableDefintion(tableName, mockMap, tabConsMap);
        DataAccess.createTable(MetaDataUtil.getModuleNameOfTable(tableName), tabDef);
        mockMap.put(tableName, tabDef.getTableName());
        constraintMap.put(tableName, tabConsMap);
        SQLGenerator sqlGen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
        Transaction oldTransaction=null;
        try {
            if (DataAccess.getTransactionManager().getTransaction() != null){
                oldTransaction = DataAccess.getTransactionManager().suspend(); //No I18N
            }
            String sql = "insert into " + sqlGen.getDBSpecificName(tabDef.getTableName()) + " select * from " + sqlGen.getDBSpecificName(tableName);
            RelationalAPI.getInstance().execute(sql);
        }
        finally {
            if(oldTransaction!=null){
                DataAccess.getTransactionManager().resume(oldTransaction);
            }
        }
    }

    /**
     * Computes levels over the mock table names and drops the highest level first, so child mocks
     * go before the masters they reference. Afterwards both maps are emptied, which leaves them
     * ready for the real pass.
     */
    private static void removeMockTables(Map mockMap, Map constraintMap) throws Exception {
        Collection values = mockMap.values();
        logger.log(Level.FINE, "mockMap : "+mockMap);
        Set mockTableSet = new HashSet(values);
        Map levelMap = getLevelMap(mockTableSet);
        logger.log(Level.FINE, "levelMap : "+levelMap);
        int size = levelMap.size();
        String tableToDrop = null;
        // Mocks already dropped by a DROP_TABLE step on the mock pass have been removed from
        // mockMap, so they are not dropped again here.
        for (int i = size-1; i>= 0;i--){
            List list = (List) levelMap.get(new Integer(i));
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                tableToDrop = (String) iterator.next();
                logger.log(Level.FINE, "dropping mock table : "+tableToDrop);
                DataAccess.dropTable(tableToDrop);
            }
        }
        mockMap.clear();
        constraintMap.clear();
    }


    /**
     * Walks the create queue backwards and drops only what the metadata shows was actually
     * created. A whole dictionary is dropped through dropTables, and a single {TableDefinition, dd
     * name} entry through dropTable.
     */
    private static void removeNewTables(List[] ddlList) throws Exception {
        List data = ddlList[CREATE_TABLE];
        int dataLength = data.size();
        if (dataLength > 0 ){
            for(int j = dataLength-1; j >= 0; j-- ){
                Object value = data.get(j);
                if(value instanceof DataDictionary){
                    DataDictionary dd = (DataDictionary)value;
                    if (MetaDataUtil.getDataDictionary(dd.getName()) != null) {
                        DataAccess.dropTables(dd.getName());
                    }
                } else {
                    Object[] tabInfo=(Object[])value;
                    TableDefinition tabDef=(TableDefinition)tabInfo[0];
                    if (MetaDataUtil.getTableDefinitionByName(tabDef.getTableName()) != null) {
                        DataAccess.dropTable(tabDef.getTableName());
                    }
                }
            }
        }
    }
    /**
     * Returns the foreign-key depth of a table within mockTables. It is 0 when the table has no
     * foreign key to another table in the set, and otherwise one more than the highest master
     * level. For example, A has no FK, B references A and C references B, giving A=0, B=1 and C=2.
     * Results are memoized in tempMap, and each table is filed once under its level in levelMap.
     */
    private static int getLevel(Row table,Set mockTables,Map levelMap,Map tempMap) throws Exception {
        DataObject sbDO = SchemaBrowserUtil.getSBDO();
        int maxLevel = 0;
        String tableName = (String) table.get("TABLE_NAME");
        Object value = tempMap.get(tableName);
        if (value != null) {
            return ((Integer) value).intValue();
        }
        Iterator constRows = sbDO.getRows("ConstraintDefinition",table);
        while(constRows.hasNext()){
            Iterator fkRows = sbDO.getRows("FKDefinition",(Row)constRows.next());
            int masterLevel = 0;
            // Only the first FKDefinition row of each constraint, and the first TableDetails row
            // of that FK, are used to find the master table.
            if (fkRows.hasNext()) {
                Iterator tabRows = sbDO.getRows("TableDetails", ((Row) fkRows.next()));
                if (tabRows.hasNext() ){
                    Row tabDef = (Row) tabRows.next() ;
                    String  masterTable = (String) tabDef.get("TABLE_NAME");
                    // Self-references are skipped so a table is never its own master. Masters
                    // outside the set leave masterLevel at 0, so they do not raise the level.
                    if(!masterTable.equals(tableName))  {
                        if (mockTables.contains(masterTable)) {
                            masterLevel = getLevel(tabDef, mockTables, levelMap,tempMap);
                            ++masterLevel;
                        }
                    }
                }
            }
            if (masterLevel > maxLevel) {
                maxLevel = masterLevel;
            }
        }
        Integer level = new Integer(maxLevel);
        tempMap.put(tableName, level);
        List list = (List) levelMap.get(level);
        if (list == null) {
            list = new ArrayList();
            levelMap.put(level, list);
        }
        if (!list.contains(tableName)) {
            list.add(tableName);
        }
        return maxLevel;
    }

    /**
     * Groups the given tables by their foreign key level.
     * Map key is the level as Integer and value is the list of table names in that level.
     */
    private static Map getLevelMap(Set tables) throws Exception {
        HashMap levelMap = new HashMap();
        HashMap tempMap = new HashMap();
        Iterator iterator = tables.iterator();
        while (iterator.hasNext()) {
            String tableName = (String) iterator.next();
            Row table = SchemaBrowserUtil.getTableRow(tableName);
            getLevel(table, tables, levelMap,tempMap);
        }
        return levelMap;
    }

    /**
     * Adds tableName and, recursively, every table returned by getAllRelatedTableDefinitions for
     * it, so a change to one table also mocks the tables tied to it. Related tables with the same
     * name as the current table are skipped.
     */
    static void addChild(String tableName, Set tables) throws Exception {
        tables.add(tableName);
        List childs = MetaDataUtil.getAllRelatedTableDefinitions(tableName);
        if (childs != null && childs.size() > 0) {
            Iterator iterator = childs.iterator();
            while (iterator.hasNext()) {
                TableDefinition tabDef = (TableDefinition) iterator.next();
                String childName = tabDef.getTableName();
                if (!childName.equals(tableName)) {
                    addChild(childName, tables);
                }
            }
        }
    }

    /**
     * Returns a fresh mutable list of names, so callers can remove entries without touching the
     * dictionary's own list.
     */
    private static List getTableNames(DataDictionary dd) {
        List tables = dd.getTableDefinitions();
        List tableNames = new ArrayList();
        Iterator iterator = tables.iterator();
        while (iterator.hasNext()) {
            tableNames.add(((TableDefinition)iterator.next()).getTableName());
        }
        return tableNames;
    }

    /**
     * Diffs one new table definition against the loaded one. An unknown table is queued for
     * creation with its dictionary name. Otherwise columns, foreign keys and unique keys are
     * compared by name and the resulting queries are queued. Validation errors throw before
     * applyDDModel runs anything.
     */
    private static void alterTable(TableDefinition newTbf, List[] dataList,String ddName) throws Exception {
        TableDefinition actualTabDef = MetaDataUtil.getTableDefinitionByName(newTbf.getTableName());
        if (actualTabDef == null) {
            logger.log(Level.FINE, "CREATE_TABLE newTbf {0} , ddName : {1} ", new Object[]{newTbf,ddName});
            dataList[CREATE_TABLE].add(new Object[]{newTbf,ddName});
            return;
        }
        actualTabDef.getColumnNames();

        List columns = newTbf.getColumnList();
        Iterator iterator = columns.iterator();
        while(iterator.hasNext()){
            ColumnDefinition colDefn = (ColumnDefinition)iterator.next();
            ColumnDefinition actualColDefn = actualTabDef.getColumnDefinitionByName(colDefn.getColumnName());
            if(actualColDefn==null){
                // New columns may not be primary key columns and may not carry allowed values.
                // Either case fails the whole update with a DataAccessException.
                if ( colDefn.isKey() ) {
                    throw new DataAccessException("Column to be added cannot participate in Primary key : "+newTbf.getTableName()+"."+colDefn.getColumnName());
                }
                if (colDefn.getAllowedValues() != null) {
                    throw new DataAccessException("Allowed values cannot be set while adding column");
                }
                AlterTableQuery query = new AlterTableQueryImpl(newTbf.getTableName(),AlterTableQuery.ADD_COLUMN);
                query.setColumnName(colDefn.getColumnName());
                query.setDataType(colDefn.getDataType());
                query.setUnique(colDefn.isUnique());
                query.setNullable(colDefn.isNullable());
                query.setMaxLength(colDefn.getMaxLength());
                if (colDefn.getDefaultValue() != null) {
                    query.setDefaultValue(colDefn.getDefaultValue());
                }
                dataList[ADD_COLUMN].add(query);
                continue;
            }else{
                // Columns present in both definitions are compared field by field, and a modify
                // query is queued only if something differs.
                genBasedOncolumn(dataList, actualColDefn, actualTabDef, colDefn,newTbf);
            }
        }
        iterator = actualTabDef.getColumnList().iterator();
        while(iterator.hasNext()) {
            ColumnDefinition colDefn = (ColumnDefinition) iterator.next();
            ColumnDefinition newColDef =  newTbf.getColumnDefinitionByName(colDefn.getColumnName());
            // Existing columns missing from the new definition are dropped, unless they are part
            // of the primary key, which raises an exception.
            if (newColDef == null) {
                if ( colDefn.isKey() ) {
                    throw new DataAccessException("Column to be removed cannot participate in Primary key : "+newTbf.getTableName()+"."+colDefn.getColumnName());
                }
                AlterTableQuery query = new AlterTableQueryImpl(actualTabDef.getTableName(),AlterTableQuery.DROP_COLUMN);
                query.setColumnName(colDefn.getColumnName());
                dataList[DELETE_COLUMN].add(query);
            }
        }
        alterFKS(dataList, actualTabDef, newTbf);
        alterUKS(dataList, actualTabDef, newTbf);
    }

    /**
     * Matches foreign keys by name. A name that is only in the new definition gives an
     * ADD_FOREIGN_KEY query on the FK's slave table, and a name only in the old definition gives a
     * DROP_FOREIGN_KEY query. For a name in both, only a change of the bidirectional flag is
     * noticed, and it queues the new ForeignKeyDefinition itself under MODIFY_FK as a
     * metadata-only update.
     */
    static void alterFKS(List[] dataList, TableDefinition oldDef, TableDefinition newDef) throws Exception {
        List oldfkList = oldDef.getForeignKeyList();
        List newfkList = newDef.getForeignKeyList();
        if (newfkList != null) {
            Iterator newFKIterator = newfkList.iterator();
            while(newFKIterator.hasNext()){
                ForeignKeyDefinition newFK = (ForeignKeyDefinition) newFKIterator.next();
                if (oldDef.getForeignKeyDefinitionByName(newFK.getName()) == null) {
                    AlterTableQuery query = new AlterTableQueryImpl(newFK.getSlaveTableName(), AlterTableQuery.ADD_FOREIGN_KEY);
                    query.setFKConstraint(newFK.getConstraints());
                    query.setConstraintName(newFK.getName());
                    query.setFKMasterTableName(newFK.getMasterTableName());
                    query.setFKLocalColumns(newFK.getFkColumns());
                    query.setFKReferenceColumns(newFK.getFkRefColumns());
                    query.setBidirectional(newFK.isBidirectional());
                    dataList[ADD_FK].add(query);
                    continue;
                }
                ForeignKeyDefinition oldFK = oldDef.getForeignKeyDefinitionByName(newFK.getName());
                if (newFK.isBidirectional() != oldFK.isBidirectional()) {
                    dataList[MODIFY_FK].add(newFK);
                }
            }
        }
        if (oldfkList != null) {
            Iterator oldFKIterator = oldfkList.iterator();
            while(oldFKIterator.hasNext()){
                ForeignKeyDefinition oldFK = (ForeignKeyDefinition) oldFKIterator.next();
                if (newDef.getForeignKeyDefinitionByName(oldFK.getName()) == null) {
                    AlterTableQuery query = new AlterTableQueryImpl(oldFK.getSlaveTableName(), AlterTableQuery.DROP_FOREIGN_KEY);
                    query.setConstraintName(oldFK.getName());
                    dataList[DELETE_FK].add(query);
                }
            }
        }
    }

    /**
     * Matches unique keys by name only. Adds are queued for names that are new and drops for names
     * that are gone, so a key that keeps its name but changes its columns produces no query.
     */
    static void alterUKS(List[] dataList, TableDefinition oldDef, TableDefinition newDef)  {
        List oldUKS = oldDef.getUniqueKeys();
        List newUKS = newDef.getUniqueKeys();
        if (newUKS != null) {
            Iterator newUKIterator = newUKS.iterator();
            while(newUKIterator.hasNext()){
                UniqueKeyDefinition newUK = (UniqueKeyDefinition) newUKIterator.next();
                if (oldDef.getUniqueKeyDefinitionByName(newUK.getName()) == null) {
                    AlterTableQuery query = new AlterTableQueryImpl(newDef.getTableName(), AlterTableQuery.ADD_UNIQUE_KEY);
                    query.setUniqueCols(newUK.getColumns());
                    query.setConstraintName(newUK.getName());
                    dataList[ADD_UK].add(query);
                }
            }
        }
        if (oldUKS != null) {
            Iterator oldUKIterator = oldUKS.iterator();
            while (oldUKIterator.hasNext()) {
                UniqueKeyDefinition oldUK = (UniqueKeyDefinition) oldUKIterator.next();
                if (newDef.getUniqueKeyDefinitionByName(oldUK.getName()) == null) {
                    AlterTableQuery query = new AlterTableQueryImpl(oldDef.getTableName(), AlterTableQuery.DROP_UNIQUE_KEY);
                    query.setConstraintName(oldUK.getName());
                    dataList[DELETE_UK].add(query);
                }
            }
        }
    }

    /**
     * Two null values are equal, and one null value is unequal. Otherwise fromVal, toVal,
     * valueList and pattern are compared through getAVHashCode, with index 2 (the value list)
     * treated specially.
     */
    private static boolean isAVEquals(AllowedValues oldVal, AllowedValues newVal) {
        if (newVal == null && oldVal == null){
            return true;
        }
        if ( (oldVal != null && newVal == null) || (newVal != null && oldVal == null) ){
            return false;
        }
        int oldHash[] = getAVHashCode(oldVal);
        int newHash[] = getAVHashCode(newVal);
        for (int i = 0; i < oldHash.length; i++) {
            if (i == 2) {
                logger.log(Level.FINE, "RESULT 111 "+oldVal.getValueList());
                logger.log(Level.FINE, "RESULT 222 "+newVal.getValueList());
                // When both value lists exist, they count as equal if they have the same size and
                // every old value is contained in the new list, so order is ignored. For example,
                // [a, b] and [b, a] match even though their list hash codes differ. continue then
                // skips the hash check for this index.
                if (oldVal.getValueList() != null && newVal.getValueList() != null) {
                    if ((oldVal.getValueList().size() == newVal.getValueList().size())) {
                        Iterator iterator = oldVal.getValueList().iterator();
                        while (iterator.hasNext()) {
                            if (!newVal.getValueList().contains(iterator.next())) {
                                return false;
                            }
                        }
                        continue;
                    } else{
                        return false;
                    }
                }
            }
            if (oldHash[i] != newHash[i]) {
                for (int j = 0; j < oldHash.length; j++) {
                    logger.log(Level.FINE, "oldHash[" + j + "] != newHash[" + j + "] : = " + oldHash[j] + " != " + newHash[j]);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the hash of fromVal, toVal, valueList and pattern, in that order, into slots 0 to 3,
     * with -1 standing for a null part.
     */
    private static int[] getAVHashCode(AllowedValues av){
        int[] hashCodes = new int[4];
        hashCodes[0] = av.getFromVal() != null ? av.getFromVal().hashCode():-1;
        hashCodes[1] = av.getToVal() != null ? av.getToVal().hashCode():-1;
        hashCodes[2] = av.getValueList() != null ? av.getValueList().hashCode():-1;
        hashCodes[3] = av.getPattern() != null ? av.getPattern().hashCode():-1;
        return hashCodes;
    }

    /**
     * Always builds a full MODIFY_COLUMN query that carries the new type, max length, nullability
     * and default. It queues the query only when one of those differs from the old column. A
     * change to allowed values aborts the update instead. The unique flag is not compared.
     */
    private static void genBasedOncolumn(List[] dataList, ColumnDefinition oldCol, TableDefinition oldTabDef,
            ColumnDefinition newCol,TableDefinition newTabDef) throws DataAccessException{
        AlterTableQuery query = new AlterTableQueryImpl(newCol.getTableName(), newCol.getColumnName(),AlterTableQuery.MODIFY_COLUMN);

        query.setDataType(newCol.getDataType());
        boolean modified = false;
        if (!newCol.getDataType().equals(oldCol.getDataType())) {
            modified = true;
        }
        query.setMaxLength(newCol.getMaxLength());
        if (newCol.getMaxLength() != oldCol.getMaxLength()) {
            modified = true;
        }
        if ((newCol.isNullable() != oldCol.isNullable())) {
            modified = true;
        }
        query.setNullable(newCol.isNullable());
        // Defaults are compared as strings after concatenation with an empty string, so two null
        // defaults compare equal without a null check.
        if (!(""+newCol.getDefaultValue()).equals(""+oldCol.getDefaultValue())) {
            modified = true;
        }
        if (newCol.getDefaultValue() != null) {
            query.setDefaultValue(newCol.getDefaultValue());
        }

        if(!isAVEquals(oldCol.getAllowedValues(), newCol.getAllowedValues())){
            throw new DataAccessException("Allowed values cannot be set while adding column :"
                    + "  newCol"+newCol+" old col "+oldCol);
        }

        if (modified) {
            logger.log(Level.FINE, "old COLUMN : " + oldCol + " \n " + " new col : " + newCol);
            dataList[MODIFY_COLUMN].add(query);
        }
    }


    /**
     * Runs every queued kind in index order. With onMock set, table and constraint names are
     * swapped to their mock names for each query and restored afterwards. CREATE_TABLE runs only
     * on the mock pass, or on the real pass when mocks were not used (handleMck false). MODIFY_FK
     * runs only on the real pass.
     */
    private static void applyDDModel(List[] dataList, boolean onMock, Map mockMap, Map constraintMap, boolean handleMck)throws Exception {
        logger.log(Level.FINE,"onMOCK : "+onMock);
        for (int i = 0; i < dataList.length;i++){
            List data = dataList[i];
            if (data != null && data.size() > 0){
                int dataLength = data.size();
                if(i == CREATE_TABLE){
                    if(onMock || !handleMck){
                        for(int j=0 ; j < dataLength; j++ ){
                            Object value = data.get(j);
                            if (value instanceof DataDictionary){
                                DataDictionary dd = (DataDictionary)value;
                                // A new dictionary is registered in the metadata configuration and
                                // with DataAccess before its tables are created by dictionary
                                // name.
                                MetaDataUtil.addDataDictionaryConfiguration(dd);
                                DataAccess.addDataDictionary(dd);
                                DataAccess.createTables(dd.getName());
                                logger.log(Level.FINE, "Creating table fori module {0} ", dd.getName());
                            }else{
                                Object[] tabInfo=(Object[])value;
                                TableDefinition tabDef=(TableDefinition)tabInfo[0];
                                String ddName=(String)tabInfo[1];
                                DataAccess.createTable(ddName,tabDef);
                                logger.log(Level.FINE, "Creating table {0} ", tabDef.getTableName());
                            }
                        }
                    }
                } else if(i == DROP_TABLE) {
                    for (int j = 0; j < dataLength; j++) {
                        String tableName = (String) data.get(j);
                        String orgTable = null;
                        // On the mock pass the mock copy is dropped in place of the real table,
                        // and its entry is removed from mockMap, so removeMockTables skips it.
                        if (onMock) {
                            orgTable = tableName;
                            tableName = (String) mockMap.get(tableName);
                        }
                        DataAccess.dropTable(tableName);
                        logger.log(Level.FINE, "Dropping table {0} ", tableName);
                        if (onMock) {
                            mockMap.remove(orgTable);
                        }
                    }
                } else if(onMock && (i == DELETE_UK || i == DELETE_FK)){
                    for (int j = 0; j < dataLength; j++) {
                        AlterTableQueryImpl alterQuery = (AlterTableQueryImpl)data.get(j);
                        String originalTableName = alterQuery.getTableName();
                        String originalConsName = alterQuery.getConstraintName();
                        String tableName = (String) mockMap.get(originalTableName);
                        // constraintMap holds, for each original table, a map from original
                        // constraint name to mock constraint name. Drops on a mock therefore have
                        // to use the mock's own constraint name.
                        String mckConsName = (String) ((Map)constraintMap.get(originalTableName)).get(originalConsName);
                        alterQuery.setTableName(tableName);
                        alterQuery.setConstraintName(mckConsName);
                        logger.log(Level.FINE, "ALTER TABLE QUERY : " + alterQuery.toString());
                        DataAccess.alterTable(alterQuery);
                        alterQuery.setTableName(originalTableName);
                        alterQuery.setConstraintName(originalConsName);
                    }
                } else if(onMock && i == ADD_FK){
                    for (int j = 0; j < dataLength; j++) {
                        AlterTableQueryImpl alterQuery =(AlterTableQueryImpl) data.get(j);
                        String originalTableName = alterQuery.getTableName();
                        String originalMasterTable = alterQuery.getFKMasterTableName();
                        String tableName = (String) mockMap.get(originalTableName);
                        String mckMaster = (String) mockMap.get(originalMasterTable);
                        // A master table that was not mocked keeps its real name, so the mock
                        // slave references the real master.
                        if(mckMaster == null )  {
                            mckMaster = originalMasterTable;
                        }
                        alterQuery.setTableName(tableName);
                        alterQuery.setFKMasterTableName(mckMaster);
                        logger.log(Level.FINE, "ALTER TABLE QUERY : " + alterQuery.toString());
                        DataAccess.alterTable(alterQuery);
                        alterQuery.setTableName(originalTableName);
                        alterQuery.setFKMasterTableName(originalMasterTable);
                    }
                } else if( i == MODIFY_FK ){
                    if(!onMock){
                        for(int j = 0; j < dataLength; j++){
                            ForeignKeyDefinition fkDef = (ForeignKeyDefinition) data.get(j);
                            String consName = fkDef.getName();
                            logger.log(Level.FINE, "MODIFYING FK : {0}",consName);

                            // Updates the persisted IS_BIDIRECTIONAL flag of the constraint's
                            // FKDefinition row. The clone taken before the update is merged into
                            // the schema browser cache if that cache is loaded, and the in-memory
                            // ForeignKeyDefinition is updated to match.
                            List tableNames = new ArrayList();
                            tableNames.add("ConstraintDefinition"); //No I18N
                            tableNames.add("FKDefinition"); //No I18N
                            Criteria criteria = new Criteria(new Column("ConstraintDefinition","CONSTRAINT_NAME"),consName,QueryConstants.EQUAL); //No I18N
                            DataObject dataDef = DataAccess.get(tableNames, criteria, false);
                            dataDef.set("FKDefinition","IS_BIDIRECTIONAL",new Boolean(fkDef.isBidirectional())); //No I18N
                            DataObject clonedDO = (DataObject)dataDef.clone();
                            DataAccess.update(dataDef, false);
                            if(SchemaBrowserUtil.getSBDO() != null){
                                SchemaBrowserUtil.getSBDO().merge(clonedDO);
                            }
                            ForeignKeyDefinition mFkDef = MetaDataUtil.getForeignKeyDefinitionByName(consName);
                            mFkDef.setBidirectional(fkDef.isBidirectional());
                            logger.log(Level.FINE,"MODIFIED FK  {0} : "+fkDef.isBidirectional(), consName);
                        }
                    }
                } else {
                    // Covers ADD_COLUMN, DELETE_COLUMN, MODIFY_COLUMN and ADD_UK on both passes,
                    // and DELETE_FK, DELETE_UK and ADD_FK on the real pass. Only the table name is
                    // redirected to the mock.
                    for (int j = 0; j < dataLength; j++) {
                        AlterTableQueryImpl alterQuery = (AlterTableQueryImpl) data.get(j);
                        String originalTableName = alterQuery.getTableName();
                        if (onMock) {
                            String tableName = (String) mockMap.get(originalTableName);
                            alterQuery.setTableName(tableName);
                        }
                        logger.log(Level.FINE, "ALTER TABLE QUERY : " + alterQuery.toString());
                        DataAccess.alterTable(alterQuery);
                        if (onMock) {
                            alterQuery.setTableName(originalTableName);
                        }
                    }
                }
            }
        }
    }
}
