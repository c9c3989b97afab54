/*
 * Starts the shared test database through DBHealthPreCheck twice. The first start must create one
 * table per definition in meta-dd.xml, data-dictionary.xml and the OpManager dictionary, and
 * record each name in tabledetails. After a stop no connection may be handed out. A second start
 * with cleared metadata must load the same definitions again while leaving columndetails' row
 * count and highest column_id unchanged.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jdbc.dbanalyze.TestDb;

import org.junit.jupiter.api.Test;

class DBHealthPreCheckTest {


    @Test
    void startCreatesAllTablesOnceAndLoadsTD() throws Exception {
        TestDb.reset();
        System.setProperty("server.home", "jdbc/server");
        List<String> expected = new ArrayList<String>();
        for (URL url : new URL[] {DataDictionary.class.getResource("conf/meta-dd.xml"), DataDictionary.class.getResource("conf/data-dictionary.xml"),
            new File("jdbc/server/conf/OpManager/data-dictionary.xml").toURI().toURL()}) {
            for (TableDefinition td : DataDictionaryParser.getDataDictionary(url).getTableDefinitions()) {
                expected.add(td.getTableName());
            }
        }
        Collections.sort(expected);
        List<String> expectedInDB = new ArrayList<String>();
        for (String name : expected) {
            // PostgreSQL folds unquoted names to lower case in information_schema, while
            // tabledetails keeps the dictionary's case. The lowercased list is sorted again
            // because case changes the order: "Site" sorts before "device", but "device" sorts
            // before "site".
            expectedInDB.add(name.toLowerCase());
        }
        Collections.sort(expectedInDB);

        DBHealthPreCheck.getInstance().startDB();
        assertEquals(expectedInDB, TestDb.rows("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' ORDER BY 1"));
        assertEquals(expected, TestDb.rows("SELECT table_name FROM tabledetails ORDER BY 1"));
        assertEquals(expected.size(), MetaDataUtil.getTableDefinitions().size());
        // Snapshots columndetails as "count/max column_id" so the second start can be shown not to
        // add or renumber column rows.
        List<String> td = TestDb.rows("SELECT count(*) || '/' || max(column_id) FROM columndetails");
        DBHealthPreCheck.getInstance().stopDB();
        // Stopping must clear the dbInitialized property, and RelationalAPI must then fail to give
        // a connection.
        assertNull(System.getProperty("dbInitialized"));
        assertThrows(SQLException.class, () -> RelationalAPI.getInstance().getConnection());

        // Empties the in-memory definitions so the second start has to rebuild them instead of
        // finding them already loaded.
        MetaDataUtil.clear();
        DBHealthPreCheck.getInstance().startDB();
        assertEquals(td, TestDb.rows("SELECT count(*) || '/' || max(column_id) FROM columndetails"));
        assertEquals(expected.size(), MetaDataUtil.getTableDefinitions().size());
        // Spot checks that foreign-key and unique-key details survive the reload, including the
        // order of the unique key's columns.
        assertEquals("Site", MetaDataUtil.getForeignKeyDefinitionByName("Device_FK1").getMasterTableName());
        assertEquals(Arrays.asList("NAME", "SITE_ID"), MetaDataUtil.getTableDefinitionByName("Device").getUniqueKeyDefinitionByName("Device_UK1").getColumns());
        DBHealthPreCheck.getInstance().stopDB();
    }
}
