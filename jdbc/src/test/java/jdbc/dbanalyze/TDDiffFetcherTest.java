/*
 * Builds three maps of hand-made table definitions (DD, TD and a lower-case DB side) with the add,
 * fk and key helpers, runs TDDiffFetcher over them once in @BeforeAll, and keeps the issues per
 * table in DIFF. Most tests read DIFF, and each expected entry can be traced back to a specific
 * difference in the definitions. The other tests run the fetcher again: once with a task removed,
 * once with a DD table that has no primary key, and against a live PostgreSQL database through
 * TestDb for the orphaned-row count and check-constraint reading.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DD vs TD ("a" issues) and DD vs a PostgreSQL DB ("b" issues, lower-case names). */
class TDDiffFetcherTest {

    static {
        // Set in a static block so server.home is in place before @BeforeAll or any test loads the
        // task file.
        System.setProperty("server.home", "jdbc/server");
    }

    private static final Logger LOG = Logger.getLogger("DBAnalyzer");
    /**
     * Case-insensitive keys let a lookup of "Dev" find the DB entry stored as "dev".
     */
    private static final Map<String, TableDefinition> DD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), TD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER),
        DB = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Keyed by table name and then by issue code; a plain TreeMap, so the table names must match
     * the case in DD.
     */
    private static final Map<String, Map<String, Object>> DIFF = new TreeMap<>();

    @BeforeAll
    static void analyse() throws Exception {
        LOG.setLevel(Level.OFF);
        // Dev differs from TD in IP length (50 vs 40), SITE_ID type, STATUS missing, OLD extra and
        // PK name, giving 8a, 9a, 6a, 7a and 12a; DB has no PK, giving 10b.
        add(DD, "Dev", "DEV_ID:BIGINT NAME:CHAR:100 IP:CHAR:50 SITE_ID:BIGINT STATUS:INTEGER", "Dev_PK");
        add(TD, "Dev", "DEV_ID:BIGINT NAME:CHAR:100 IP:CHAR:40 SITE_ID:INTEGER OLD:CHAR:10", "Dev_PK_OLD");
        add(DB, "dev", "dev_id:BIGINT name:CHAR:100 ip:CHAR:50 site_id:BIGINT status:INTEGER", null);
        // Link_FK1 has constraint 1 in DD and 0 in TD (15a). FK2 is only in DD and FK3 only in TD
        // (13a, 14a). In DB, fk1 points at Site (15b), and fk9 is extra (14b).
        fk(add(DD, "Link", "LINK_ID:BIGINT NODE_ID:BIGINT PEER_ID:BIGINT", "Link_PK"), "Link_FK1/Node/1/NODE_ID", "Link_FK2/Node/0/PEER_ID");
        fk(add(TD, "Link", "LINK_ID:BIGINT NODE_ID:BIGINT PEER_ID:BIGINT", "Link_PK"), "Link_FK1/Node/0/NODE_ID", "Link_FK3/Node/0/PEER_ID");
        fk(add(DB, "link", "link_id:BIGINT node_id:BIGINT peer_id:BIGINT", "link_pk"), "link_fk1/Site/1/node_id", "link_fk9/node/0/peer_id");
        // Node's NAME is unique and covered by Node_UK0. TD lacks UK0 and IDX1, and has UK1 on IP
        // alone. DB adds node_uk9. These produce 16, 18a, 19a and 17b.
        key(add(DD, "Node", "NODE_ID:BIGINT NAME:CHAR:100:u IP:CHAR:50 SITE_ID:BIGINT", "Node_PK"), "Node_UK0/NAME", "Node_UK1/IP/SITE_ID", "#Node_IDX1/SITE_ID");
        key(add(TD, "Node", "NODE_ID:BIGINT NAME:CHAR:100:u IP:CHAR:50 SITE_ID:BIGINT", "Node_PK"), "Node_UK1/IP");
        key(add(DB, "node", "node_id:BIGINT name:CHAR:100 ip:CHAR:50 site_id:BIGINT", "node_pk"), "node_uk0/name", "node_uk1/ip/site_id", "node_uk9/ip", "#node_idx1/site_id");
        DBAnalyzerUtil util = new DBAnalyzerUtil();
        util.getDBAnalyzerTasks("standalone");
        // Run with no connection, unlike the orphaned-row test, which passes one.
        new TDDiffFetcher(true, null, util, DD, TD, DB, new TreeMap<>(), DIFF, new HashMap<>(), new HashSet<>()).startAnalysis();
    }

    @Test
    void columnsAndPrimaryKey() {
        // Copying into a TreeMap sorts the codes, so the string compare does not depend on DIFF's
        // inner map order.
        assertEquals("{10b=[Dev_PK], 12a={Dev_PK={primary-key-name=Dev_PK_OLD}}, 6a=[STATUS], 7a=[OLD], 8a={IP=40}, 9a={SITE_ID=INTEGER}}",
            new TreeMap<>(DIFF.get("Dev")).toString());
    }

    @Test
    void foreignKeys() {
        assertEquals("{13a=[Link_FK2], 13b=[link_fk2], 14a=[Link_FK3], 14b=[link_fk9], 15a={Link_FK1={foreign-key-constraint=ON-DELETE-NO-ACTION}}, "
            + "15b={Link_FK1={master-table-name=Site}}}", new TreeMap<>(DIFF.get("Link")).toString());
    }

    @Test
    void uniqueKeysAndIndexes() {
        Map<String, Object> diff = DIFF.get("Node");
        assertEquals(Arrays.asList("16", "17b", "18a", "19a"), Arrays.asList(new TreeMap<>(diff).keySet().toArray()));
        // Code 16 holds a list of Properties; the first describes NAME, absent as a TD key but
        // present in DB as node_uk0.
        Properties missing = (Properties) ((List<?>) diff.get("16")).get(0);
        assertEquals(Arrays.asList("NAME", false, true, "node_uk0"),
            Arrays.asList(missing.get("col-name"), missing.get("exists-in-td"), missing.get("exists-in-db"), missing.get("uk-name-db")));
        assertEquals(Arrays.asList("node_uk9"), ((Properties) diff.get("17b")).get("excessUK"));
        assertEquals("Node_UK1", diff.get("18a"));
        assertEquals(Arrays.asList("Node_IDX1"), diff.get("19a"));
    }

    @Test
    void aMissingTaskOrDDPrimaryKeyLeavesTheLaterAnalysesRunning() throws Exception {
        DBAnalyzerUtil util = new DBAnalyzerUtil();
        util.getDBAnalyzerTasks("standalone");
        // With UKAnalysis removed, Dev's column and key issues must still match the full run.
        util.getTaskDetails().getTasks().remove("UKAnalysis");
        Map<String, Map<String, Object>> diff = new TreeMap<>();
        new TDDiffFetcher(true, null, util, DD, TD, DB, new TreeMap<>(), diff, new HashMap<>(), new HashSet<>()).startAnalysis();
        assertEquals(new TreeMap<>(DIFF.get("Dev")).toString(), new TreeMap<>(diff.get("Dev")).toString());

        Map<String, TableDefinition> dd = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), td = new TreeMap<>(String.CASE_INSENSITIVE_ORDER),
            db = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // DD has no primary key here while TD has Bare_PK, and the run must still report
        // 11a=[Bare_PK].
        add(dd, "Bare", "BARE_ID:BIGINT NAME:CHAR:100", null);
        add(td, "Bare", "BARE_ID:BIGINT NAME:CHAR:100", "Bare_PK");
        add(db, "bare", "bare_id:BIGINT name:CHAR:100", null);
        // A fresh util restores the UKAnalysis task removed above.
        util = new DBAnalyzerUtil();
        util.getDBAnalyzerTasks("standalone");
        diff.clear();
        new TDDiffFetcher(true, null, util, dd, td, db, new TreeMap<>(), diff, new HashMap<>(), new HashSet<>()).startAnalysis();
        assertEquals(Arrays.asList("Bare_PK"), diff.get("Bare").get("11a"));
    }

    @Test
    void orphanedRowsAreCountedForEachForeignKeyAlone() throws Exception {
        TestDb.reset();
        try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
            // tdf_a is empty and tdf_b holds 1. The slave row's a_id 5 therefore has no master,
            // while b_id 1 does. Checking each key alone gives {A_ID=1}.
            st.execute("CREATE TABLE tdf_a (ref BIGINT PRIMARY KEY); CREATE TABLE tdf_b (ref BIGINT PRIMARY KEY); "
                + "CREATE TABLE tdf_slave (s_id BIGINT PRIMARY KEY, ref BIGINT, a_id BIGINT, b_id BIGINT); INSERT INTO tdf_b VALUES (1); INSERT INTO tdf_slave VALUES (1, NULL, 5, 1)");
            Map<String, TableDefinition> dd = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), td = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            fk(add(dd, "tdf_slave", "S_ID:BIGINT REF:BIGINT A_ID:BIGINT B_ID:BIGINT", "Slave_PK"), "Slave_FK1/tdf_a/0/A_ID", "Slave_FK2/tdf_b/0/B_ID");
            add(td, "tdf_slave", "S_ID:BIGINT REF:BIGINT A_ID:BIGINT B_ID:BIGINT", "Slave_PK");
            DBAnalyzerUtil util = new DBAnalyzerUtil();
            util.getDBAnalyzerTasks("standalone");
            util.getTaskDetails().getTasks().remove("DuplicateRowAnalysis");
            Map<String, Map<String, Object>> diff = new TreeMap<>();
            // The DB map is empty, so only the orphan count against the live tables applies.
            new TDDiffFetcher(true, c, util, dd, td, new TreeMap<>(), new TreeMap<>(), diff, new HashMap<>(), new HashSet<>()).startAnalysis();
            assertEquals("{A_ID=1}", String.valueOf(diff.get("tdf_slave").get("21")));
        }
    }

    @Test
    void onlyLengthChecksAreReadAsCheckConstraintsOfAColumn() throws Exception {
        TestDb.reset();
        try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
            // The CHECK on id compares a value, not a length, so it must not become a maxLength or
            // an entry in checkConstraintMap.
            st.execute("CREATE TABLE tdf_chk (code VARCHAR(200), id INTEGER PRIMARY KEY CONSTRAINT tdf_chk_id_c CHECK (id > 0))");
            Map<String, TableDefinition> db = new DatabaseReader(c, true, new HashMap<String, TableDefinition>()).getTablesDetailsFromDB(Collections.singleton("tdf_chk"));
            assertEquals(-1, db.get("tdf_chk").getColumnDefinitionByName("id").getMaxLength());
            assertNull(DBAnalyzerUtil.checkConstraintMap.get("tdf_chk"));
        }
    }

    /** Columns NAME:TYPE[:maxLength[:u(nique)]]; the PK holds the first column. */
    private static TableDefinition add(Map<String, TableDefinition> side, String name, String columns, String pkName) {
        TableDefinition td = new TableDefinition();
        td.setTableName(name);
        for (String spec : columns.split(" ")) {
            String[] p = spec.split(":");
            ColumnDefinition cd = new ColumnDefinition();
            cd.setColumnName(p[0]);
            cd.setDataType(p[1]);
            // A missing length becomes -1.
            cd.setMaxLength(p.length > 2 ? Integer.parseInt(p[2]) : -1);
            // Any fourth part marks the column unique, not only "u".
            cd.setUnique(p.length > 3);
            td.addColumnDefinition(cd);
        }
        if (pkName != null) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(pkName);
            pk.addColumnName(td.getColumnNames().get(0));
            td.setPrimaryKey(pk);
        }
        // Returns the definition so fk or key can be chained onto it.
        side.put(name, td);
        return td;
    }

    /** name/master/constraint/localColumn, referring to the master's column of the same name. */
    private static void fk(TableDefinition td, String... specs) {
        for (String spec : specs) {
            String[] p = spec.split("/");
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(p[0]);
            fk.setSlaveTableName(td.getTableName());
            fk.setMasterTableName(p[1]);
            fk.setConstraints(Integer.parseInt(p[2]));
            ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
            fkc.setLocalColumnDefinition(td.getColumnDefinitionByName(p[3]));
            // The referenced column is the slave table's second column (REF for tdf_slave,
            // matching the ref column of tdf_a and tdf_b), whatever the local column is.
            fkc.setReferencedColumnDefinition(td.getColumnDefinitionByName(td.getColumnNames().get(1)));
            fk.addForeignKeyColumns(fkc);
            td.addForeignKey(fk);
        }
    }

    /** name/column... as a unique key, or as an index when the name starts with #. */
    private static void key(TableDefinition td, String... specs) {
        for (String spec : specs) {
            String[] p = spec.split("/");
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            // Both objects are built for every spec; only one of them is added to the table.
            IndexDefinition idx = new IndexDefinition();
            uk.setName(p[0]);
            // substring(1) drops the leading '#' for indexes.
            idx.setName(p[0].substring(1));
            for (int i = 1; i < p.length; i++) {
                uk.getColumns().add(p[i]);
                idx.getColumns().add(p[i]);
            }
            if (p[0].startsWith("#")) {
                td.addIndex(idx);
            } else {
                td.addUniqueKey(uk);
            }
        }
    }
}
