/*
 * Runs PostgresSQLGenerator output against a live PostgreSQL database named in
 * jdbc/server/conf/databaseParams.conf and checks the results through the database itself. Before
 * each test, the two tables are dropped, recreated from a freshly parsed data dictionary and
 * seeded with three sites and three devices. The tests then run selects, updates, deletes and
 * alter operations. They read back rows, column metadata and constraint definitions through the
 * small query helpers.
 */
package com.adventnet.db.adapter.postgres;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.*;

import java.io.*;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PostgresSQLGeneratorTest {

    private final PostgresSQLGenerator gen = new PostgresSQLGenerator();
    private final RelationalAPI api = RelationalAPI.getInstance();
    private TableDefinition td;

    @BeforeEach
    public void createTables() throws Exception {
        Properties p = new Properties();
        // The path is relative, so the tests must start in a directory that contains
        // jdbc/server/conf.
        p.load(new FileInputStream("jdbc/server/conf/databaseParams.conf"));
        api.initialize(p.getProperty("url"), p.getProperty("userName"), p.getProperty("password"), new DBAdapter(gen));
        File f = File.createTempFile("pg-dd", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), ("<data-dictionary name='PgT'><table name='B_Site'><column name='SITE_ID' data-type='BIGINT'/>"
                + "<column name='NAME' data-type='CHAR' max-size='30'/><primary-key name='B_Site_PK' columns='SITE_ID'/></table>"
                + "<table name='B_Device'><column name='ID' data-type='BIGINT'/><column name='SITE_ID' data-type='BIGINT'/>"
                + "<column name='STATUS' data-type='INTEGER' default-value='2'/><column name='UP' data-type='BOOLEAN'/>"
                + "<column name='SEEN' data-type='DATETIME'/><column name='NOTE' data-type='CHAR'/><primary-key name='B_Device_PK' columns='ID'/>"
                + "<foreign-key name='B_Device_FK1' master-table-name='B_Site' local-columns='SITE_ID' reference-columns='SITE_ID' foreign-key-constraint='ON-DELETE-CASCADE'/>"
                + "<unique-key name='B_Device_UK1' columns='SITE_ID,NOTE'/><index name='B_Device_IDX1' columns='STATUS'/></table></data-dictionary>").getBytes("UTF-8"));
        DataDictionary dd = DataDictionaryParser.getDataDictionary(f.toURI().toURL());
        // Besides being parsed, the dictionary is registered with MetaDataUtil. The select test
        // later expects string values for INTEGER columns to be written as plain numbers.
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        td = dd.getTableDefinitionByName("B_Device");
        // Dropping both tables with CASCADE first means each test starts from the same rows,
        // whatever a previous test altered.
        api.execute("DROP TABLE IF EXISTS B_Device, B_Site CASCADE");
        api.execute(gen.getSQLForCreateTable(dd.getTableDefinitionByName("B_Site")));
        api.execute(gen.getSQLForCreateTable(td));
        api.execute(gen.getSQLForIndex("B_Device", td.getIndexes().get(0)));
        insert("B_Site", "SITE_ID", 1L, "NAME", "it's");
        insert("B_Site", "SITE_ID", 2L, "NAME", "b");
        insert("B_Site", "SITE_ID", 3L, "NAME", "empty");
        // The seed values mix strings and typed objects for INTEGER, BOOLEAN and DATETIME columns.
        // Device 10 has UP "true" and SEEN Timestamp(0), device 11 has UP false, device 12 belongs
        // to site 2, and site 3 gets no device.
        insert("B_Device", "ID", 10L, "SITE_ID", 1L, "STATUS", "0", "UP", "true", "SEEN", new Timestamp(0));
        insert("B_Device", "ID", 11L, "SITE_ID", 1L, "STATUS", 1, "UP", false, "SEEN", null);
        insert("B_Device", "ID", 12L, "SITE_ID", 2L, "STATUS", "3", "UP", "0", "NOTE", "n");
    }

    /**
     * Arguments alternate column name and value, and LinkedHashMap keeps that order for the
     * INSERT. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private void insert(String table, Object... kv) throws Exception {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        api.execute(gen.getSQLForInsert(table, m));
    }

    /**
     * Joins the label's value from each result row with commas, in result order; an empty result
     * gives an empty string.
     */
    private String select(SelectQuery sq, String label) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = api.getConnection()) {
            DataSet ds = api.executeQuery(sq, c);
            while (ds.next()) {
                sb.append(sb.length() > 0 ? "," : "").append(ds.getValue(label));
            }
            ds.close();
        }
        return sb.toString();
    }

    private String query(String sql) throws Exception {
        // Returns the first column of the first row as text, or null when there is no row.
        try (Connection c = api.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void selectUpdateDeleteWithTypedLiterals() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("B_Site"));
        sq.addSelectColumn(new Column("B_Device", "ID"));
        sq.addJoin(new Join("B_Site", "B_Device", new String[] {"SITE_ID"}, new String[] {"SITE_ID"}, QueryConstants.INNER_JOIN));
        // STATUS holds integers, yet the criteria pass strings. The asserted SQL shows them
        // written as 1 and 3, with the quote in "it's" doubled.
        Criteria status = new Criteria(new Column("B_Device", "STATUS"), "1", QueryConstants.EQUAL)
                .or(new Criteria(new Column("B_Device", "STATUS"), new String[] {"3"}, QueryConstants.IN));
        sq.setCriteria(status.and(new Criteria(new Column("B_Site", "NAME"), new Object[] {"it's", "b"}, QueryConstants.IN)));
        sq.addSortColumn(new SortColumn(new Column("B_Device", "ID"), false));
        assertTrue(api.getSelectSQL(sq).contains("WHERE ((B_Device.STATUS = 1 OR B_Device.STATUS IN (3)) AND B_Site.NAME IN ('it''s', 'b'))"));
        // Device 10 fails the status test, while 11 and 12 pass with sites "it's" and "b". The
        // descending sort gives 12,11.
        assertEquals("12,11", select(sq, "ID"));
        sq.setRange(new Range(2, 0));
        // Starting at the second of the two rows leaves only 11, and the lower-case label still
        // finds the column.
        assertEquals("11", select(sq, "id"));

        SelectQueryImpl left = new SelectQueryImpl(new Table("B_Site"));
        left.addSelectColumn(new Column("B_Site", "*"));
        left.addJoin(new Join("B_Site", "B_Device", new String[] {"SITE_ID"}, new String[] {"SITE_ID"}, QueryConstants.LEFT_JOIN));
        // Comparing the joined ID with null keeps only sites with no device, which is site 3.
        left.setCriteria(new Criteria(new Column("B_Device", "ID"), null, QueryConstants.EQUAL));
        assertEquals("empty", select(left, "NAME"));

        UpdateQuery uq = new UpdateQueryImpl("B_Device");
        uq.setUpdateColumn("STATUS", "5");
        // Only device 11 has UP false and an ID other than 12, so its STATUS becomes 5. The delete
        // on SEEN then removes device 10.
        uq.setCriteria(new Criteria(new Column("B_Device", "UP"), "false", QueryConstants.EQUAL).and(new Criteria(new Column("B_Device", "ID"), "12", QueryConstants.NOT_EQUAL)));
        api.execute(gen.getSQLForUpdate(uq));
        DeleteQuery del = new DeleteQueryImpl("B_Device");
        del.setCriteria(new Criteria(new Column("B_Device", "SEEN"), new Timestamp(0), QueryConstants.EQUAL));
        api.execute(gen.getSQLForDelete(del));
        SelectQueryImpl max = new SelectQueryImpl(new Table("B_Device"));
        Column maxStatus = new Column("B_Device", "STATUS").maximum();
        maxStatus.setColumnAlias("MAXID");
        max.addSelectColumn(maxStatus);
        // STATUS is now 5 for device 11 and 3 for device 12, so the maximum is 5.
        assertEquals("5", select(max, "MAXID"));
        // Device 10 is gone after the delete, so only 11 and 12 remain.
        assertEquals("11,12", query("SELECT string_agg(id::text, ',' ORDER BY id) FROM b_device"));
    }

    private String cons(String name) throws Exception {
        // PostgreSQL stores unquoted identifiers in lower case, so constraint names are looked up
        // that way. A null result means there is no such constraint.
        return query("SELECT pg_get_constraintdef(oid) FROM pg_constraint WHERE conname = '" + name + "'");
    }

    private String column(String col) throws Exception {
        // concat_ws skips nulls, so a column with no default or length gives only its type and
        // nullability, for example "bigint,NO".
        return query("SELECT concat_ws(',', data_type, is_nullable, column_default, character_maximum_length)"
                + " FROM information_schema.columns WHERE table_name = 'b_device' AND column_name = '" + col + "'");
    }

    @Test
    public void everyAlterOperationRunsOnPostgres() throws Exception {
        AlterTableQuery add = new AlterTableQueryImpl("B_Device", AlterTableQuery.ADD_COLUMN);
        add.setColumnName("GROUP");
        add.setDataType("CHAR");
        add.setMaxLength(10);
        add.setDefaultValue("g");
        add.setNullable(false);
        api.execute(gen.getSQLForAlterTable(add));
        // The upper-case lookup succeeds, so GROUP was created as a quoted identifier that kept
        // its case, unlike the lower-case columns. CHAR with a length became character varying(10)
        // with the default 'g'.
        assertEquals("character varying,NO,'g'::character varying,10", column("GROUP"));
        AlterTableQuery modify = new AlterTableQueryImpl("B_Device", "STATUS", AlterTableQuery.MODIFY_COLUMN);
        modify.setDataType("BIGINT");
        modify.setDefaultValue(null);
        modify.setNullable(false);
        api.execute(gen.getSQLForAlterTable(modify));
        // The old default of 2 is gone and the column is NOT NULL.
        assertEquals("bigint,NO", column("status"));
        AlterTableQuery drop = new AlterTableQueryImpl("B_Device", AlterTableQuery.DROP_COLUMN);
        drop.setColumnName("UP");
        // UP is dropped here so that the batch below can add it again.
        api.execute(gen.getSQLForAlterTable(drop));

        // Cloning keeps td's own NOTE definition at its original size.
        ColumnDefinition note = (ColumnDefinition) td.getColumnDefinitionByName("NOTE").clone();
        note.setMaxLength(40);
        AlterTableQuery b = new AlterTableQueryImpl("B_Device");
        b.modifyColumn("NOTE", note);
        b.addColumn(td.getColumnDefinitionByName("UP"), "B_Device_UK2");
        UniqueKeyDefinition uk = td.getUniqueKeys().get(0);
        // The unique, foreign and primary key definitions of td are changed in place. This affects
        // only this test, because createTables parses a fresh dictionary each time.
        uk.getColumns().set(1, "ID");
        b.modifyUniqueKey(uk);
        // The later assertion shows constraint value 2 turning into ON DELETE SET NULL.
        td.getForeignKeyList().get(0).setConstraints(2);
        b.modifyForeignKey(td.getForeignKeyList().get(0));
        td.getPrimaryKey().setName("B_Device_PK2");
        td.getPrimaryKey().addColumnName("SITE_ID");
        b.modifyPrimaryKey("B_Device_PK", td.getPrimaryKey());
        assertEquals(9, b.getAlterOperations().size());
        // All operations go out as the one generated SQL string, and the assertions below read
        // back each change.
        api.execute(gen.getSQLForAlterTable(b));
        assertEquals("character varying,YES,40", column("note"));
        assertEquals("boolean,YES", column("up"));
        assertEquals("UNIQUE (up)", cons("b_device_uk2"));
        assertEquals("UNIQUE (site_id, id)", cons("b_device_uk1"));
        assertTrue(cons("b_device_fk1").endsWith("REFERENCES b_site(site_id) ON DELETE SET NULL"));
        // The old primary key is replaced by B_Device_PK2 over id and site_id.
        assertEquals("PRIMARY KEY (id, site_id)", cons("b_device_pk2"));
        AlterTableQuery removeUk = new AlterTableQueryImpl("B_Device");
        removeUk.removeUniqueKey("B_Device_UK2");
        api.execute(gen.getSQLForAlterTable(removeUk));
        // After removeUniqueKey, the constraint lookup finds nothing.
        assertNull(cons("b_device_uk2"));
        // Dropping B_Site with cascade also removes the B_Device foreign key that refers to it.
        api.execute(gen.getSQLForDrop("B_Site", true));
        assertNull(cons("b_device_fk1"));
    }
}
