/*
 * Tests schema updates against a live PostgreSQL database. Each test calls PgSupport.init to get
 * an empty schema holding only the TestMod tables, applies a changed data dictionary through
 * SchemaUpdateUtil.updateDataModel, then checks both the real tables and the metadata held by
 * MetaDataUtil.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaUpdateUtilTest {

    @Test
    void changedDataDictionaryReachesDatabaseAndTD() throws Exception {
        PgSupport.init();
        PgSupport.exec("INSERT INTO site (site_id, name) VALUES (1, 's1'); INSERT INTO device (device_id, site_id, name, oldcol) VALUES (1, 1, 'd1', 'x')");

        DataDictionary v2 = DataDictionaryParser.getDataDictionary(getClass().getResource("testmod-dd-v2.xml"));
        SchemaUpdateUtil.updateDataModel(Collections.singletonList(v2));

        // oldcol is gone, name grew to 150, and note and vendor_id are appended after the existing
        // columns.
        assertEquals(Arrays.asList("device_id:-1", "site_id:-1", "name:150", "status:-1", "note:30", "vendor_id:-1"), PgSupport.columns("device"));
        // device_fk1 and device_uk1 are gone while device_fk2 and device_uk2 are added; the
        // database holds the names in lower case.
        assertEquals(Arrays.asList("device_fk2", "device_pk", "device_uk2"), PgSupport.constraints("device"));
        assertEquals(Arrays.asList("d1"), PgSupport.list("SELECT name FROM device"));
        // Old is dropped, Vendor created, and no table ending in _mck remains.
        assertEquals(Arrays.asList("device", "site", "vendor"),
                PgSupport.list("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' AND table_name IN "
                        + "('device', 'site', 'vendor', 'old', 'device_mck', 'old_mck') ORDER BY 1"));

        SchemaBrowserUtil.fetchData();
        SchemaBrowserUtil.clearCache();
        // The checks from here read the updated definitions from MetaDataUtil rather than the
        // parsed v2 dictionary.
        TableDefinition device = MetaDataUtil.getTableDefinitionByName("Device");
        assertEquals(Arrays.asList("DEVICE_ID", "SITE_ID", "NAME", "STATUS", "NOTE", "VENDOR_ID"), device.getColumnNames());
        assertEquals(150, device.getColumnDefinitionByName("NAME").getMaxLength());
        assertNotNull(device.getUniqueKeyDefinitionByName("Device_UK2"));
        assertNull(device.getUniqueKeyDefinitionByName("Device_UK1"));
        assertEquals("Vendor", device.getForeignKeyDefinitionByName("Device_FK2").getMasterTableName());
        assertNull(device.getForeignKeyDefinitionByName("Device_FK1"));
        assertNotNull(MetaDataUtil.getTableDefinitionByName("Vendor"));
        assertNull(MetaDataUtil.getTableDefinitionByName("Old"));
        // The tabledetails metadata table also holds no _mck entries.
        assertEquals(Collections.emptyList(), PgSupport.list("SELECT table_name FROM tabledetails WHERE table_name LIKE '%_mck'"));
    }

    @Test
    void bidirectionalChangeOfForeignKeyReachesTDWithoutMockTables() throws Exception {
        PgSupport.init();
        DataDictionary dd = DataDictionaryParser.getDataDictionary(getClass().getResource("testmod-dd.xml"));
        // Only the bidirectional flag differs from the dictionary that init installed.
        dd.getTableDefinitionByName("Device").getForeignKeyDefinitionByName("Device_FK1").setBidirectional(true);

        SchemaUpdateUtil.updateDataModel(Collections.singletonList(dd), false);

        // PostgreSQL returns the boolean as "t" through getString.
        assertEquals(Arrays.asList("t"), PgSupport.list("SELECT f.is_bidirectional FROM fkdefinition f JOIN constraintdefinition c "
                + "ON c.constraint_id = f.fk_cons_id WHERE c.constraint_name = 'Device_FK1'"));
        assertTrue(MetaDataUtil.getForeignKeyDefinitionByName("Device_FK1").isBidirectional());
    }

    @Test
    void invalidChangeLeavesDatabaseAndTDUnchanged() throws Exception {
        PgSupport.init();
        DataDictionary bad = DataDictionaryParser.getDataDictionary(getClass().getResource("testmod-dd.xml"));
        TableDefinition device = bad.getTableDefinitionByName("Device");
        // One valid change (wider OLDCOL) is mixed with an invalid one (new EXTRA column in the
        // primary key), so the test can show the valid part is not applied either.
        device.getColumnDefinitionByName("OLDCOL").setMaxLength(40);
        ColumnDefinition extra = new ColumnDefinition();
        extra.setColumnName("EXTRA");
        extra.setDataType("INTEGER");
        extra.setKey(true);
        device.addColumnDefinition(extra);
        device.getPrimaryKey().addColumnName("EXTRA");
        List<String> columnsBefore = PgSupport.columns("device");
        // Each entry joins a column name with its stored max_size, so a changed length shows up.
        List<String> tdBefore = PgSupport.list("SELECT column_name || max_size FROM columndetails ORDER BY column_id");

        DataAccessException e = assertThrows(DataAccessException.class, () -> SchemaUpdateUtil.updateDataModel(Collections.singletonList(bad)));
        // Only the start of the message is fixed.
        assertTrue(e.getMessage().startsWith("Column to be added cannot participate in Primary key"));
        assertEquals(columnsBefore, PgSupport.columns("device"));
        assertEquals(tdBefore, PgSupport.list("SELECT column_name || max_size FROM columndetails ORDER BY column_id"));
        assertNull(SchemaBrowserUtil.getSBDO());
        // The in-memory Device definition also lacks EXTRA after the failure.
        assertFalse(MetaDataUtil.getTableDefinitionByName("Device").getColumnNames().contains("EXTRA"));
    }
}
