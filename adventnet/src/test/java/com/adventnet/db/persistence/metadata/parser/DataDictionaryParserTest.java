/*
 * Parses a small data dictionary written to a temporary file and checks how each element and
 * attribute turns into table metadata. The same parsed dictionary is then loaded into the static
 * MetaDataUtil registry to check lookups across tables and the removal and re-adding of tables. A
 * second test parses two dictionaries packaged with DataDictionary and a truncated file that must
 * fail.
 */
package com.adventnet.db.persistence.metadata.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class DataDictionaryParserTest {

    /**
     * Device sets unique="true" on NAME and STATUS and also declares Device_UK9 explicitly; this
     * lets the test see how generated and declared unique keys are named.
     */
    private static final String DD = "<data-dictionary name=\"App\">"
        + "<table name=\"Site\"><column name=\"SITE_ID\" data-type=\"BIGINT\"/>"
        + "<primary-key name=\"Site_PK\" columns=\"SITE_ID\"/></table>"
        + "<table name=\"Device\" template=\"true\">"
        + "<column name=\"DEVICE_ID\" data-type=\"BIGINT\" nullable=\"false\" generated=\"true\"/>"
        + "<column name=\"NAME\" data-type=\"CHAR\" max-size=\"100\" unique=\"true\"/>"
        + "<column name=\"SITE_ID\" data-type=\"BIGINT\"/>"
        + "<column name=\"STATUS\" data-type=\"INTEGER\" default-value=\"2\" unique=\"true\"/>"
        + "<primary-key name=\"Device_PK\" columns=\"DEVICE_ID\"/>"
        + "<foreign-key name=\"Device_FK1\" master-table-name=\"Site\" local-columns=\"SITE_ID\" reference-columns=\"SITE_ID\" foreign-key-constraint=\"ON-DELETE-SET-NULL\"/>"
        + "<unique-key name=\"Device_UK9\" columns=\"NAME, SITE_ID\"/>"
        + "<index name=\"Device_IDX1\" columns=\"STATUS\"/></table></data-dictionary>";

    @Test
    public void parsesEveryElementAndFeedsMetaDataUtil(@TempDir File dir) throws Exception {
        File f = new File(dir, "data-dictionary.xml");
        // The parser takes a URL, so the text is written to disk first.
        Files.write(f.toPath(), DD.getBytes("UTF-8"));
        DataDictionary dd = DataDictionaryParser.getDataDictionary(f.toURI().toURL());
        TableDefinition td = dd.getTableDefinitionByName("Device");
        // The module name comes from the name attribute of data-dictionary.
        assertEquals("App", td.getModuleName());
        assertTrue(td.isTemplate());
        assertEquals(Arrays.asList("DEVICE_ID", "NAME", "SITE_ID", "STATUS"), td.getColumnNames());

        ColumnDefinition id = td.getColumnDefinitionByName("DEVICE_ID");
        ColumnDefinition name = td.getColumnDefinitionByName("NAME");
        // DEVICE_ID counts as a key column because the primary key names it; with no max-size its
        // length stays -1.
        assertTrue(id.isKey() && !id.isNullable() && id.isGenerated() && id.getMaxLength() == -1);
        assertTrue(name.isUnique() && name.isNullable() && !name.isKey() && name.getMaxLength() == 100);
        // The INTEGER default is kept as the string "2".
        assertEquals("2", td.getColumnDefinitionByName("STATUS").getDefaultValue());

        assertEquals("Device", td.getPrimaryKey().getTableName());

        ForeignKeyDefinition fk = td.getForeignKeyDefinitionByName("Device_FK1");
        // ON-DELETE-SET-NULL maps to 2, after NO-ACTION 0 and CASCADE 1.
        assertEquals(2, fk.getConstraints());
        ForeignKeyColumnDefinition fkc = fk.getForeignKeyColumns().get(0);
        // The local column is resolved to the same object the table holds.
        assertSame(td.getColumnDefinitionByName("SITE_ID"), fkc.getLocalColumnDefinition());
        assertEquals("Site", fkc.getReferencedColumnDefinition().getTableName());
        assertEquals(Arrays.asList("SITE_ID"), fk.getFkRefColumns());

        // unique="true" columns get Device_UK0 and Device_UK1 in column order; the declared
        // Device_UK9 does not shift this numbering.
        assertEquals(Arrays.asList("NAME"), td.getUniqueKeyDefinitionByName("Device_UK0").getColumns());
        assertEquals(Arrays.asList("STATUS"), td.getUniqueKeyDefinitionByName("Device_UK1").getColumns());
        // The space after the comma in "NAME, SITE_ID" is not part of the second column name.
        assertEquals(Arrays.asList("NAME", "SITE_ID"), td.getUniqueKeyDefinitionByName("Device_UK9").getColumns());
        assertEquals(Arrays.asList("STATUS"), td.getIndexDefinitionByName("Device_IDX1").getColumns());

        // MetaDataUtil is static and shared, so it is cleared both before and after this test.
        MetaDataUtil.clear();
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        assertEquals("App", MetaDataUtil.getModuleNameOfTable("Device"));
        assertSame(fk, MetaDataUtil.getReferringForeignKeyDefinitions("Site").get(0));
        // A table that no foreign key refers to gives null, not an empty list.
        assertNull(MetaDataUtil.getReferringForeignKeyDefinitions("Device"));
        assertEquals(Arrays.asList(td), MetaDataUtil.getAllRelatedTableDefinitions("Site"));
        MetaDataUtil.removeTableDefinition("Device");
        assertNull(MetaDataUtil.getTableDefinitionByName("Device"));
        // Adding the table under module "Other" rewrites the table's own module name.
        MetaDataUtil.addTableDefinition("Other", td);
        assertEquals("Other", td.getModuleName());
        MetaDataUtil.clear();
    }

    @Test
    public void frameworkDictionariesAndBadFile(@TempDir File dir) throws Exception {
        DataDictionary meta = DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"));
        assertEquals(8, meta.getTableDefinitions().size());
        for (TableDefinition td : meta.getTableDefinitions()) {
            // The table name is passed as the failure message, so a failure names the table
            // without a key.
            assertNotNull(td.getPrimaryKey(), td.getTableName());
        }
        DataDictionary pers = DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"));
        assertEquals("FILEID", pers.getTableDefinitionByName("UVHValues").getColumnNames().get(1));

        File bad = new File(dir, "bad.xml");
        // An unclosed tag must surface as MetaDataException.
        Files.write(bad.toPath(), "<data-dictionary".getBytes("UTF-8"));
        assertThrows(MetaDataException.class, () -> DataDictionaryParser.getDataDictionary(bad.toURI().toURL()));
    }
}
