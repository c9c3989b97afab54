/*
 * Pins the exact SQL text FireBirdSQLGenerator produces for creating, dropping and altering a
 * table and for a ranged select. It uses a two-table data dictionary written to a temporary file.
 */
package com.adventnet.db.adapter.firebird;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

public class FireBirdSQLGeneratorTest {

    @Test
    public void createAlterDropAndRangeSelect() throws Exception {
        FireBirdSQLGenerator gen = new FireBirdSQLGenerator();
        File f = File.createTempFile("fb-dd", ".xml");
        f.deleteOnExit();
        // Device has a primary key, a cascading foreign key to Site and a unique key on NAME, so
        // each constraint clause of CREATE TABLE appears.
        Files.write(f.toPath(), ("<data-dictionary name='FB'><table name='Site'><column name='SITE_ID' data-type='BIGINT'/>"
                + "<primary-key name='Site_PK' columns='SITE_ID'/></table><table name='Device'><column name='ID' data-type='BIGINT'/>"
                + "<column name='NAME' data-type='CHAR' max-size='50' default-value='x'/><column name='UP' data-type='BOOLEAN' default-value='true'/>"
                + "<column name='SITE_ID' data-type='BIGINT' nullable='false'/><primary-key name='Device_PK' columns='ID'/>"
                + "<foreign-key name='Device_FK1' master-table-name='Site' local-columns='SITE_ID' reference-columns='SITE_ID' foreign-key-constraint='ON-DELETE-CASCADE'/>"
                + "<unique-key name='Device_UK1' columns='NAME'/></table></data-dictionary>").getBytes("UTF-8"));
        TableDefinition device = DataDictionaryParser.getDataDictionary(f.toURI().toURL()).getTableDefinitionByName("Device");
        // CHAR with max-size becomes VARCHAR(50), and BOOLEAN becomes INTEGER with the default
        // true written as 1. ID is NOT NULL as the primary key column although it is not declared
        // so. The unique key has no name here, unlike in ALTER.
        assertEquals("CREATE TABLE \"Device\" (\"ID\" BIGINT NOT NULL, \"NAME\" VARCHAR(50) DEFAULT 'x', \"UP\" INTEGER DEFAULT 1,"
                + " \"SITE_ID\" BIGINT NOT NULL, CONSTRAINT Device_PK PRIMARY KEY (\"ID\"), UNIQUE (\"NAME\"),"
                + " CONSTRAINT Device_FK1 FOREIGN KEY (\"SITE_ID\") REFERENCES \"Site\" (\"SITE_ID\") ON DELETE CASCADE)",
                gen.getSQLForCreateTable(device));
        assertEquals("DROP TABLE \"Device\"", gen.getSQLForDrop("Device", true));

        AlterTableQuery b = new AlterTableQueryImpl("Device");
        b.addColumn(device.getColumnDefinitionByName("NAME"));
        b.modifyUniqueKey(device.getUniqueKeys().get(0));
        b.modifyForeignKey(device.getForeignKeyList().get(0));
        // An added column gets an explicit NULL, and a modified unique or foreign key becomes a
        // DROP CONSTRAINT followed by an ADD CONSTRAINT with the same name. REFERENCES has no
        // space before the column list here, unlike in CREATE TABLE.
        assertEquals("ALTER TABLE \"Device\" ADD \"NAME\" VARCHAR(50) DEFAULT 'x' NULL, DROP CONSTRAINT Device_UK1,"
                + " ADD CONSTRAINT Device_UK1 UNIQUE (\"NAME\"), DROP CONSTRAINT Device_FK1,"
                + " ADD CONSTRAINT Device_FK1 FOREIGN KEY (\"SITE_ID\") REFERENCES \"Site\"(\"SITE_ID\") ON DELETE CASCADE", gen.getSQLForAlterTable(b));
        AlterTableQuery modify = new AlterTableQueryImpl("Device", "NAME", AlterTableQuery.MODIFY_COLUMN);
        modify.setDataType("DATETIME");
        // A single-column modify maps DATETIME to TIMESTAMP.
        assertEquals("ALTER TABLE \"Device\" ALTER \"NAME\" TYPE TIMESTAMP", gen.getSQLForAlterTable(modify));
        assertEquals("ALTER TABLE \"Device\" DROP \"NAME\"", gen.getSQLForAlterTable(new AlterTableQueryImpl("Device", "NAME", AlterTableQuery.DROP_COLUMN)));
        // Once a column modify joins the batch built with addColumn and the key changes, the
        // generator refuses the whole query.
        b.modifyColumn("NAME", device.getColumnDefinitionByName("NAME"));
        assertThrows(UnsupportedOperationException.class, () -> gen.getSQLForAlterTable(b));

        SelectQueryImpl sq = new SelectQueryImpl(new Table("Device"));
        sq.addSelectColumn(new Column("Device", "*"));
        sq.setRange(new Range(11, 5));
        // Range(11, 5) starts at the 11th row, so 10 rows are skipped and 5 returned. The doubled
        // space is part of the expected text.
        assertEquals("SELECT FIRST 5 SKIP 10  \"Device\".* FROM \"Device\"", gen.getSQLForSelect(sq));
    }
}
