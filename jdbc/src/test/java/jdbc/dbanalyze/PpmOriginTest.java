/*
 * Both tests share one static temp home and set JVM-wide system properties for patch P1 in context
 * ctx, whose conf lives under Patch/P1/ctx/PreInstall/conf. The first test runs init("ppm") on
 * TestDb twice, first with a base build number that should stop it and then with the matching one.
 * The second test registers a module dictionary whose table refers to itself and checks the
 * modified-table walk.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DBHealthPreCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update manager's init("ppm"): build-number check, then the DD-modified tables with their parents and children. */
class PpmOriginTest {

    @TempDir
    static Path home;

    @Test
    void analysesModifiedTablesOfPatch() throws Exception {
        File conf = new File(home.toFile(), "conf");
        File patchConf = new File(home.toFile(), "Patch/P1/ctx/PreInstall/conf");
        FileUtils.copyDirectory(new File("jdbc/server/conf"), conf);
        // Copying the tasks file also creates the patch conf directory that the next two writes
        // need.
        FileUtils.copyFileToDirectory(new File(conf, "DBAnalyzerTasks.xml"), patchConf);
        // Only Device is listed as modified; the analysed set expected below also holds Interface,
        // MetaTable and Site.
        Files.write(new File(patchConf, "DDModifiedTables.conf").toPath(), "Device\n".getBytes("UTF-8"));
        Files.write(new File(patchConf, "DDModifiedColumns.properties").toPath(), "Device=IPADDRESS\n".getBytes("UTF-8"));
        System.setProperty("isPPM", "true");
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        System.setProperty("patchversion", "P1");
        System.setProperty("context", "ctx");
        // 124000 differs from the 124085 inserted into BuildDetails below, so the first init must
        // record nothing.
        System.setProperty("BaseBuildNumber", "124000");
        TestDb.reset();
        DBHealthPreCheck.getInstance().startDB();
        // Device.IPADDRESS is wider in DB than in DD and holds longer data (8b, cannot be fixed, does not block);
        // Interface.SPEED is missing in DB (6b: reported, but not a patch error)
        TestDb.run("INSERT INTO BuildDetails VALUES (124085)", "INSERT INTO Site (SITE_ID, NAME) VALUES (1, 'hq')",
            "INSERT INTO Device (DEVICE_ID, SITE_ID, NAME) VALUES (1, 1, 'sw1')",
            "ALTER TABLE Device ALTER COLUMN IPADDRESS TYPE VARCHAR(60)", "UPDATE Device SET IPADDRESS = repeat('x', 55)",
            "ALTER TABLE Interface DROP COLUMN SPEED");
        // System.out is swapped only for the second init to capture its progress line; finally
        // restores it and stops the database even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        try {
            DBAnalyzer.getInstance().init("ppm");
            assertEquals(0, TestDb.rows("SELECT ID FROM DBAnalyzerStatus").size(), "another base build: no analysis");

            System.setProperty("BaseBuildNumber", "124085");
            System.setOut(new PrintStream(progress, true));
            DBAnalyzer.getInstance().init("ppm");
        } finally {
            System.setOut(out);
            DBHealthPreCheck.getInstance().stopDB();
        }
        assertTrue(progress.toString().contains("[100%] Analyzing database health"), progress.toString());
        assertEquals("[Device, Interface, MetaTable, Site]", TestDb.rows("SELECT DISTINCT TABLENAME FROM DBAnalyzerTableStatus ORDER BY 1").toString());
        assertEquals("[1]", TestDb.rows("SELECT STATUS FROM DBAnalyzerStatus").toString());
        // IPADDRESS must stay at 60, since the action does not narrow a column that holds longer
        // data.
        assertEquals("[60]", TestDb.rows("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'device' AND column_name = 'ipaddress'").toString());
        // The patch's err file must list only Device's 8b; Interface's missing column is not
        // written as a patch error.
        assertEquals("Device=Task Name - ColumnAnalysis |  SubTask ID - 8b\n",
            new String(Files.readAllBytes(new File(home.toFile(), "Patch/P1/dbhealthtables.err").toPath()), "UTF-8"));
    }

    @Test
    void modifiedTableReferringToItselfIsWalkedOnce() throws Exception {
        // The Loop module's Node has a foreign key from PARENT_ID to its own NODE_ID.
        File module = new File(home.toFile(), "conf/Loop");
        File patchConf = new File(home.toFile(), "Patch/P1/ctx/PreInstall/conf");
        module.mkdirs();
        patchConf.mkdirs();
        Files.write(new File(module, "data-dictionary.xml").toPath(), ("<data-dictionary name=\"Loop\"><table name=\"Node\">"
            + "<column name=\"NODE_ID\" data-type=\"BIGINT\" nullable=\"false\"/><column name=\"PARENT_ID\" data-type=\"BIGINT\"/>"
            + "<primary-key name=\"Node_PK\" columns=\"NODE_ID\"/><foreign-key name=\"Node_FK1\" master-table-name=\"Node\" local-columns=\"PARENT_ID\" "
            + "reference-columns=\"NODE_ID\" foreign-key-constraint=\"ON-DELETE-CASCADE\"/></table></data-dictionary>").getBytes("UTF-8"));
        Files.write(new File(patchConf, "DDModifiedTables.conf").toPath(), "Node\n".getBytes("UTF-8"));
        // The properties are set again so this test does not depend on the other one running
        // first.
        System.setProperty("isPPM", "true");
        System.setProperty("server.home", home.toString());
        System.setProperty("patchversion", "P1");
        System.setProperty("context", "ctx");
        // The dictionary is registered globally, so finally clears the metadata and removes the
        // module to keep it away from later tests.
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(new File(module, "data-dictionary.xml").toURI().toURL()));
        try {
            // The call must finish despite the self-reference and yield only node; the TreeSet
            // makes the check ignore order and repeats.
            assertEquals("[node]", new TreeSet<>(new DBAnalyzerUtil().getDDModifiedTables()).toString());
        } finally {
            MetaDataUtil.clear();
            FileUtils.deleteDirectory(module);
        }
    }
}
