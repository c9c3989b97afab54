package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataAccessTest {

    @BeforeEach
    void init() throws Exception {
        PgSupport.init();
    }

    private static List<Row> list(Iterator<Row> it) {
        List<Row> rows = new ArrayList<Row>();
        it.forEachRemaining(rows::add);
        return rows;
    }

    private static ColumnDefinition column(String name, int maxLength) {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(name);
        cd.setDataType("CHAR");
        cd.setMaxLength(maxLength);
        return cd;
    }

    @Test
    void generatedIdsSharedHoldersAndTypedValues() throws Exception {
        // With site 7 already present, the generated SITE_ID is expected to be 8.
        PgSupport.exec("INSERT INTO site (site_id, name) VALUES (7, 'old')");
        // One holder is shared by the site and both devices, so all three get the same generated
        // value.
        UniqueValueHolder siteId = new UniqueValueHolder("Site", "SITE_ID");
        Timestamp added = Timestamp.valueOf("2024-05-06 07:08:09");
        Row site = new Row("Site");
        site.set("SITE_ID", siteId);
        site.set("NAME", "new");
        site.set("ADDED", added);
        Row d1 = new Row("Device");
        d1.set("SITE_ID", siteId);
        d1.set("NAME", "a");
        Row d2 = new Row("Device");
        d2.set("SITE_ID", siteId);
        d2.set("NAME", "b");
        d2.set("STATUS", "3");
        DataObject dobj = DataAccess.constructDataObject();
        // Devices are added before their site, so add must write parent rows first for the foreign
        // key to hold.
        dobj.addRow(d1);
        dobj.addRow(d2);
        dobj.addRow(site);
        DataAccess.add(dobj);
        assertEquals(8L, siteId.getValue());
        // Device IDs are generated 1 and 2 in the order the rows were added.
        assertEquals(Arrays.asList(8L, 8L, 1L, 2L), Arrays.asList(site.get("SITE_ID"), d1.get("SITE_ID"), d1.get("DEVICE_ID"), d2.get("DEVICE_ID")));

        Row read = DataAccess.get("Device", new Criteria(new Column("Device", "STATUS"), "3", QueryConstants.EQUAL)).getFirstRow("Device");
        // STATUS was set as the string "3" and reads back as Integer 3.
        assertEquals(Arrays.asList(2L, 8L, "b", 3), Arrays.asList(read.get("DEVICE_ID"), read.get("SITE_ID"), read.get("NAME"), read.get("STATUS")));
        Row readSite = DataAccess.get("Site", new Criteria(new Column("Site", "NAME"), "new", QueryConstants.EQUAL)).getFirstRow("Site");
        assertEquals(Arrays.asList(8L, Boolean.TRUE, added), Arrays.asList(readSite.get("SITE_ID"), readSite.get("MANAGED"), readSite.get("ADDED")));
    }

    @Test
    void rowsLinkedByForeignKeysBothWays() throws Exception {
        PgSupport.exec("INSERT INTO site (site_id, name) VALUES (1, 's'); INSERT INTO device (device_id, site_id, name) VALUES (1, 1, 'a'), (2, 1, 'b')");
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Site"));
        sq.addJoin(new Join("Site", "Device", new String[] {"SITE_ID"}, new String[] {"SITE_ID"}, QueryConstants.INNER_JOIN));
        sq.addSelectColumn(new Column("Site", "*"));
        sq.addSelectColumn(new Column("Device", "*"));
        DataObject joined = DataAccess.get(sq);
        assertEquals(1, list(joined.getRows("Site")).size());
        Row site = joined.getFirstRow("Site");
        assertEquals(2, list(joined.getRows("Device", site)).size());
        // Lookup works in both directions: a device row leads back to its single site.
        assertEquals(Arrays.asList(site), list(joined.getRows("Site", joined.getFirstRow("Device"))));

        SchemaBrowserUtil.fetchData();
        DataObject sb = SchemaBrowserUtil.getSBDO();
        Row cons = list(sb.getRows("ConstraintDefinition", SchemaBrowserUtil.getTableRow("Device"))).stream()
                .filter(c -> "Device_FK1".equals(c.get("CONSTRAINT_NAME"))).findFirst().get();
        Row fk = sb.getRows("FKDefinition", cons).next();
        assertEquals("Site", sb.getRows("TableDetails", fk).next().get("TABLE_NAME"));

        DataObject fkDO = DataAccess.get(Arrays.asList("ConstraintDefinition", "FKDefinition"),
                new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), "Device_FK1", QueryConstants.EQUAL), false);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(list(fkDO.getRows("ConstraintDefinition")).size(), list(fkDO.getRows("FKDefinition")).size()));
        fkDO.set("FKDefinition", "IS_BIDIRECTIONAL", Boolean.TRUE);
        DataObject copy = (DataObject) fkDO.clone();
        DataAccess.update(fkDO, false);
        int fkRows = list(sb.getRows("FKDefinition")).size();
        // Merging rows already present must not duplicate FKDefinition rows, only carry the
        // changed flag.
        sb.merge(copy);
        assertEquals(fkRows, list(sb.getRows("FKDefinition")).size());
        assertEquals(Boolean.TRUE, sb.getRows("FKDefinition", cons).next().get("IS_BIDIRECTIONAL"));
        SchemaBrowserUtil.fetchData();
        // After clearCache the table definitions must show the bidirectional flag written above.
        SchemaBrowserUtil.clearCache();
        assertTrue(MetaDataUtil.getForeignKeyDefinitionByName("Device_FK1").isBidirectional());
    }

    @Test
    void alterTableOperationsReachDatabaseAndTD() throws Exception {
        AlterTableQuery q = new AlterTableQueryImpl("Device");
        // Adds SERIAL with its own unique key, removes Device_UK1, widens OLDCOL to 60, renames
        // the primary key and adds a second foreign key, all in one query.
        q.addColumn(column("SERIAL", 40), "Device_UK3");
        q.removeUniqueKey("Device_UK1");
        q.modifyColumn("OLDCOL", column("OLDCOL", 60));
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setName("Device_PK2");
        pk.addColumnName("DEVICE_ID");
        q.modifyPrimaryKey("Device_PK", pk);
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName("Device_FK9");
        fk.setMasterTableName("Site");
        ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
        fkc.setLocalColumnDefinition(MetaDataUtil.getTableDefinitionByName("Device").getColumnDefinitionByName("SITE_ID"));
        fkc.setReferencedColumnDefinition(MetaDataUtil.getTableDefinitionByName("Site").getColumnDefinitionByName("SITE_ID"));
        fk.addForeignKeyColumns(fkc);
        q.addForeignKey(fk);
        DataAccess.alterTable(q);
        // Postgres reports the names in lower case. device_uk1 is gone and device_pk is now
        // device_pk2.
        assertEquals(Arrays.asList("device_fk1", "device_fk9", "device_pk2", "device_uk3"), PgSupport.constraints("device"));
        assertTrue(PgSupport.columns("device").containsAll(Arrays.asList("oldcol:60", "serial:40")));
        SchemaBrowserUtil.fetchData();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName("Device");
        assertEquals(Arrays.asList("SERIAL"), td.getUniqueKeyDefinitionByName("Device_UK3").getColumns());
        assertNull(td.getUniqueKeyDefinitionByName("Device_UK1"));
        assertEquals("Device_PK2", td.getPrimaryKey().getName());
        assertEquals("Site", td.getForeignKeyDefinitionByName("Device_FK9").getMasterTableName());
        assertEquals(60, td.getColumnDefinitionByName("OLDCOL").getMaxLength());

        DataAccess.alterTable(new AlterTableQueryImpl("Device", "SERIAL", AlterTableQuery.DROP_COLUMN));
        AlterTableQuery dropFK = new AlterTableQueryImpl("Device", AlterTableQuery.DROP_FOREIGN_KEY);
        dropFK.setConstraintName("Device_FK9");
        DataAccess.alterTable(dropFK);
        AlterTableQuery tdOnly = new AlterTableQueryImpl("Device");
        tdOnly.addColumn(column("TDONLY", 10));
        // Not executable: only the table definition changes. The database never gets TDONLY, but
        // the definition lists it.
        tdOnly.setIsExecutable(false);
        DataAccess.alterTable(tdOnly);
        assertEquals(Arrays.asList("device_fk1", "device_pk2"), PgSupport.constraints("device"));
        assertFalse(PgSupport.columns("device").toString().matches(".*(serial|tdonly).*"));
        SchemaBrowserUtil.fetchData();
        SchemaBrowserUtil.clearCache();
        td = MetaDataUtil.getTableDefinitionByName("Device");
        assertEquals(Arrays.asList("DEVICE_ID", "SITE_ID", "NAME", "STATUS", "OLDCOL", "TDONLY"), td.getColumnNames());
        assertEquals(Arrays.asList("Device_FK1"), Arrays.asList(td.getForeignKeyList().get(0).getName()));
        assertTrue(td.getUniqueKeys().isEmpty());
    }

    @Test
    void shrinkingACharColumnBelowItsDataIsRefused() throws Exception {
        // A 10-character NAME makes shrinking the column to 5 impossible.
        PgSupport.exec("INSERT INTO device (device_id, name) VALUES (1, 'abcdefghij')");
        AlterTableQuery q = new AlterTableQueryImpl("Device");
        q.modifyColumn("NAME", column("NAME", 5));
        DataAccessException e = assertThrows(DataAccessException.class, () -> DataAccess.alterTable(q));
        // After the refusal, both the database column and the stored max_size still say 100.
        assertTrue(e.getMessage().startsWith("MaxLength of the column"));
        assertTrue(PgSupport.columns("device").contains("name:100"));
        assertEquals(Arrays.asList("100"), PgSupport.list("SELECT max_size FROM columndetails WHERE column_name = 'NAME' AND table_id = "
                + "(SELECT table_id FROM tabledetails WHERE table_name = 'Device')"));
    }

    @Test
    void tablesSortParentsFirst() {
        // Masters precede the tables that reference them: TableDetails first, FKDefinition after
        // ConstraintDefinition, and FKColumnDefinition after ColumnDetails.
        assertEquals(Arrays.asList("Site", "Device"), PersistenceUtil.sortTables(Arrays.asList("Device", "Site")));
        assertEquals(Arrays.asList("TableDetails", "ConstraintDefinition", "FKDefinition", "ColumnDetails", "FKColumnDefinition"),
                PersistenceUtil.sortTables(Arrays.asList("FKColumnDefinition", "FKDefinition", "ColumnDetails", "TableDetails", "ConstraintDefinition")));
    }
}
