/*
 * Writes DatabaseSchema.conf text and checks the TableDefinitions DBSchema2TableDefnConverter puts
 * into a case-insensitive map. It covers type and length mapping, nullability, generated key
 * names, multi-column keys, indexes, stopping at <STATS>, and how tables already in the map are
 * handled. The last test does the same with the shipped schema file and the OpManager data
 * dictionary.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBSchema2TableDefnConverterTest {

    static {
        System.setProperty("server.home", "jdbc/server");
    }

    /**
     * Case-insensitive ordering makes "Node" and "node" one key and gives the sorted key order
     * that the assertions print.
     */
    private final Map<String, TableDefinition> tables = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    /**
     * JUnit creates a new test instance per method, so each test starts with an empty map and a
     * new converter.
     */
    private final DBSchema2TableDefnConverter converter = new DBSchema2TableDefnConverter();

    @Test
    void parsesTypesKeysAndIndexesUpToStats(@TempDir Path dir) throws Exception {
        String conf = dir.resolve("DatabaseSchema.conf").toString();
        // Two schema blocks with a comment line, an index after the second EndCreateSchema, and
        // then <STATS> followed by a block that must not be read.
        Files.write(dir.resolve("DatabaseSchema.conf"), Arrays.asList("BeginCreateSchema", "create table Node(", "NODE_ID BIGINT NOT NULL PRIMARY KEY,",
            "NAME VARCHAR(50) NOT NULL UNIQUE,", "# comment", "DESCR TEXT,", "FLAGS SMALLINT,", "CONSTRAINT Node_UK2 UNIQUE (FLAGS)", ")",
            "EndCreateSchema", "BeginCreateSchema", "create table Link(", "LINK_ID BIGSERIAL NOT NULL,", "NODE_ID BIGINT,", "PRIMARY KEY (LINK_ID),",
            "CONSTRAINT Link_FK1 FOREIGN KEY (NODE_ID) REFERENCES Node(NODE_ID) ON DELETE CASCADE", ")", "CREATE INDEX Link_IDX1 ON Link(NODE_ID)",
            "EndCreateSchema", "CREATE INDEX Node_IDX1 ON Node(FLAGS)", "<STATS>", "BeginCreateSchema", "create table Ignored(A INT)", "EndCreateSchema"));
        // Node is put in first as a DD entry with PK name Node_PK; the result keeps that name,
        // while Link, absent from the map, gets Link_pkey.
        TableDefinition ddNode = new TableDefinition();
        ddNode.setTableName("Node");
        ddNode.setPrimaryKey(new PrimaryKeyDefinition());
        ddNode.getPrimaryKey().setName("Node_PK");
        tables.put("Node", ddNode);
        converter.getTableDetailsFromDatabaseSchema("OpManager", conf, tables);

        // getSchemaTables lists the lowercased names in file order and leaves out Ignored after
        // <STATS>; getSchemaDDTables lists only node, the table that was already in the map.
        assertEquals(Arrays.asList("node", "link"), converter.getSchemaTables(conf));
        assertEquals(Arrays.asList("node"), converter.getSchemaDDTables(conf));
        assertEquals("[Link, Node]", tables.keySet().toString());
        TableDefinition node = tables.get("Node");
        StringBuilder columns = new StringBuilder();
        for (ColumnDefinition cd : node.getColumnList()) {
            columns.append(cd.getColumnName() + " " + cd.getDataType() + " " + cd.getMaxLength() + " " + cd.isNullable() + ";");
        }
        // Traced mappings: VARCHAR(50) becomes CHAR 50, TEXT becomes CHAR with Integer.MAX_VALUE,
        // SMALLINT becomes TINYINT, a type without a length gets -1, and NOT NULL gives nullable
        // false.
        assertEquals("NODE_ID BIGINT -1 false;NAME CHAR 50 false;DESCR CHAR " + Integer.MAX_VALUE + " true;FLAGS TINYINT -1 true;", columns.toString());
        assertEquals("Node_PK" + Arrays.asList("NODE_ID"), node.getPrimaryKey().getName() + node.getPrimaryKey().getColumnList());
        // The inline UNIQUE on NAME gets the generated name Node_NAME_key, while the named
        // constraint keeps Node_UK2, and both keep file order.
        assertEquals("Node_NAME_key" + Arrays.asList("NAME"), node.getUniqueKeys().get(0).getName() + node.getUniqueKeys().get(0).getColumns());
        assertEquals("Node_UK2" + Arrays.asList("FLAGS"), node.getUniqueKeys().get(1).getName() + node.getUniqueKeys().get(1).getColumns());
        assertEquals(Arrays.asList("FLAGS"), node.getIndexDefinitionByName("Node_IDX1").getColumns());

        TableDefinition link = tables.get("Link");
        // BIGSERIAL is read as BIGINT, and the separate PRIMARY KEY clause gets the name
        // Link_pkey.
        assertEquals("BIGINT Link_pkey", link.getColumnDefinitionByName("LINK_ID").getDataType() + " " + link.getPrimaryKey().getName());
        ForeignKeyDefinition fk = link.getForeignKeyDefinitionByName("Link_FK1");
        // ON DELETE CASCADE is expected to come back as constraint value 1.
        assertEquals("Node 1 [NODE_ID] [NODE_ID]", fk.getMasterTableName() + " " + fk.getConstraints() + " " + fk.getFkColumns() + " " + fk.getFkRefColumns());
        assertEquals(Arrays.asList("NODE_ID"), link.getIndexDefinitionByName("Link_IDX1").getColumns());
    }

    @Test
    void readsKeysOverTwoColumnsAndTypesWithoutLength(@TempDir Path dir) throws Exception {
        String conf = dir.resolve("DatabaseSchema.conf").toString();
        Files.write(dir.resolve("DatabaseSchema.conf"), Arrays.asList("BeginCreateSchema", "create table Pair(", "A BIGINT NOT NULL,", "B BIGINT NOT NULL,",
            "RATIO FLOAT,", "CODE CHAR,", "PRIMARY KEY (A, B)", ")", "EndCreateSchema", "BeginCreateSchema", "create table Leg(", "LEG_ID BIGINT NOT NULL PRIMARY KEY,",
            "A BIGINT,", "B BIGINT,", "CONSTRAINT Leg_UK1 UNIQUE (B, A),", "CONSTRAINT Leg_FK1 FOREIGN KEY (A, B) REFERENCES Pair(A, B) ON DELETE CASCADE", ")",
            "EndCreateSchema"));
        // The map starts empty here, so both tables come only from the file.
        converter.getTableDetailsFromDatabaseSchema("OpManager", conf, tables);

        TableDefinition pair = tables.get("Pair");
        assertEquals("FLOAT -1 CHAR -1", pair.getColumnDefinitionByName("RATIO").getDataType() + " " + pair.getColumnDefinitionByName("RATIO").getMaxLength()
            + " " + pair.getColumnDefinitionByName("CODE").getDataType() + " " + pair.getColumnDefinitionByName("CODE").getMaxLength());
        TableDefinition leg = tables.get("Leg");
        // Key columns keep the order written, B then A, rather than table order.
        assertEquals(Arrays.asList("B", "A"), leg.getUniqueKeyDefinitionByName("Leg_UK1").getColumns());
        ForeignKeyDefinition fk = leg.getForeignKeyDefinitionByName("Leg_FK1");
        assertEquals("Pair [A, B] [A, B]", fk.getMasterTableName() + " " + fk.getFkColumns() + " " + fk.getFkRefColumns());
    }

    @Test
    void shippedSchemaAgreesWithTheOpManagerDataDictionary() throws Exception {
        TableDefinition dd = DataDictionaryParser.getDataDictionary(new File("jdbc/server/conf/OpManager/data-dictionary.xml").toURI().toURL())
            .getTableDefinitionByName("MetaTable");
        tables.put("MetaTable", dd);
        // FileConstants resolves against jdbc/server only because the static block set server.home
        // before FileConstants and PureUtils were first used.
        converter.getTableDetailsFromDatabaseSchema("OpManager", FileConstants.DATABASE_SCHEMA_CONF, tables);

        assertEquals(Arrays.asList("metatable"), converter.getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF));
        TableDefinition schema = tables.get("MetaTable");
        // The converter puts a new definition in place of the DD instance, which must still equal
        // the DD on primary key and columns.
        assertNotSame(dd, schema);
        assertEquals(dd.getPrimaryKey(), schema.getPrimaryKey());
        assertEquals(dd.getColumnList(), schema.getColumnList());
    }
}
