/*
 * Every run happens once in runs(); the test methods only inspect captured exit codes, outputs,
 * log contents and the rows left in TestDb. The order is fixed: a child run while a port is busy,
 * a clean child run, tampering followed by an in-JVM standalone run, and then a second child run.
 * Each logs() call reads and deletes the logs directory, so each capture holds exactly one run.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBHealthPreCheck;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standalone analyzer on PostgreSQL in a temp server home: a service check, a clean run, a run on a tampered
 * DD/TD/DB in this JVM (analysis, actions, audit) and a second run; the runs of DBAnalyzer.main are child JVMs.
 */
class DBAnalyzerStandaloneTest {

    /**
     * Damages the database and its stored table details for the tampered run. It drops keys and an
     * index, and adds two devices named 'd' in site 1 and a device pointing at site 99, which does
     * not exist. It also deletes the BuildDetails row from tabledetails and the IPADDRESS rows
     * from columndetails.
     */
    private static final String TAMPER = "ALTER TABLE interface DROP CONSTRAINT interface_fk1, DROP CONSTRAINT interface_uk1;"
        + "ALTER TABLE metatable DROP CONSTRAINT metatable_pk; DROP INDEX device_idx1;"
        + "ALTER TABLE device DROP CONSTRAINT device_uk1, DROP CONSTRAINT device_fk1; INSERT INTO site VALUES (1, 's1', 'here');"
        + "INSERT INTO device (device_id, site_id, name) VALUES (1, 1, 'd'), (2, 1, 'd'), (3, 99, 'x');"
        + "DELETE FROM tabledetails WHERE table_name = 'BuildDetails'; DELETE FROM columndetails WHERE column_name = 'IPADDRESS'";

    private static File home;
    /**
     * serviceCheck holds main()'s exit code and output; run1 and run2 hold the run name, report
     * text and dbhealthtables.err contents from logs().
     */
    private static String[] serviceCheck, run1, run2;
    private static List<String> tablesAfterServiceCheck;

    @BeforeAll
    static void runs() throws Exception {
        // Copies conf into a fresh temp home so the data-dictionary edit below does not touch the
        // shared jdbc/server conf.
        home = Files.createTempDirectory("dbanalyzer").toFile();
        FileUtils.copyDirectory(new File("jdbc/server/conf"), new File(home, "conf"));
        System.setProperty("server.home", home.getPath());
        File portFile = new File(home, "conf/Port.properties");
        TestDb.reset();
        // Port 0 binds any free port, and the socket stays open while the child runs, so the
        // WEBSERVER_PORT written to Port.properties is in use and the tool must refuse to start.
        try (ServerSocket service = new ServerSocket(0)) {
            Files.write(portFile.toPath(), ("WEBSERVER_PORT=" + service.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            serviceCheck = main();
        }
        // Captured right after the refused run; the test expects an empty list, which shows that
        // the tool stopped before creating any table.
        tablesAfterServiceCheck = TestDb.rows("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'");
        // Removing Port.properties lets the following runs proceed, and the assertion fails if the
        // file was never there.
        assertTrue(portFile.delete());
        assertEquals("0", main()[0]);
        // Drops the clean run's logs so logs() later finds only the tampered run's directory.
        FileUtils.deleteDirectory(new File(home, "logs"));

        TestDb.run(TAMPER);
        File dd = new File(home, "conf/OpManager/data-dictionary.xml");
        String location = "<column name=\"LOCATION\" data-type=\"CHAR\" max-size=\"250\"/>";
        // Widens LOCATION from 250 to 300 and adds a VENDOR column in the dictionary only, so DD,
        // TD and DB disagree about Site.
        Files.write(dd.toPath(), new String(Files.readAllBytes(dd.toPath()), StandardCharsets.UTF_8).replace(location,
            location.replace("250", "300") + "<column name=\"VENDOR\" data-type=\"CHAR\" max-size=\"50\"/>").getBytes(StandardCharsets.UTF_8));
        // The tampered run happens in this JVM between startDB and stopDB, and its logs become
        // run1.
        DBHealthPreCheck.getInstance().startDB();
        DBAnalyzer.getInstance().init("standalone");
        DBHealthPreCheck.getInstance().stopDB();
        run1 = logs();
        // The second child run goes over the state the first run's actions left behind, and its
        // logs become run2.
        assertEquals("0", main()[0]);
        run2 = logs();
    }

    @AfterAll
    static void removeHome() throws Exception {
        FileUtils.deleteDirectory(home);
    }

    @Test
    void reportAndErrFileListTheIssuesByIdAndTable() {
        // Keys sort as strings, which puts "10b" before "6a" and makes "1 TableAnalysis" first.
        assertEquals("{1 TableAnalysis=[BuildDetails], 10b PKAnalysis=[MetaTable], 13b FKAnalysis=[Device, Interface], "
            + "18b UKAnalysis=[Device, Interface], 19b IndexAnalysis=[Device], 20 DuplicateRowAnalysis=[Device], 21 OrphanedRowsAnalysis=[Device], "
            + "6a ColumnAnalysis=[Device, Site], 6b ColumnAnalysis=[Site], 8a ColumnAnalysis=[Site], 8b ColumnAnalysis=[Site]}", issues(run1[1]));
        // the issues left unfixed (the actions fix the others)
        assertEquals("[Device=Task Name - DuplicateRowAnalysis |  SubTask ID - 20, Device=Task Name - FKAnalysis |  SubTask ID - 13b, "
            + "Device=Task Name - IndexAnalysis |  SubTask ID - 19b, Device=Task Name - OrphanedRowsAnalysis |  SubTask ID - 21, "
            + "Device=Task Name - UKAnalysis |  SubTask ID - 18b, Site=Task Name - ColumnAnalysis |  SubTask ID - 6b]",
            new TreeSet<>(Arrays.asList(run1[2].split("\n"))).toString());
    }

    @Test
    void actionsFixTDAndDBAndTheSecondRunNoLongerFindsThem() throws Exception {
        Map<String, String> fixed = new TreeMap<>();
        // Collects each "Tablename - [X] Issues fixed - [...]" entry of the report into a sorted
        // map of table to fixed ids.
        Matcher m = Pattern.compile("Tablename - \\[(\\w+)\\] Issues fixed - (\\[.*\\])").matcher(run1[1]);
        while (m.find()) {
            fixed.put(m.group(1), m.group(2));
        }
        assertEquals("{BuildDetails=[1], Device=[6a], Interface=[13b, 18b], MetaTable=[10b], Site=[6a, 8a, 8b]}", fixed.toString());
        // The dropped Interface FK and UK and the MetaTable PK must exist again after the actions.
        // Only interface and metatable are queried, because Device's constraints stay unfixed.
        assertEquals(Arrays.asList("interface.interface_fk1", "interface.interface_pk", "interface.interface_uk1", "metatable.metatable_pk"),
            TestDb.rows("SELECT conrelid::regclass || '.' || conname FROM pg_constraint WHERE conrelid IN ('interface'::regclass, 'metatable'::regclass) ORDER BY 1"));
        assertEquals(Arrays.asList("300"), TestDb.rows("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'site' AND column_name = 'location'"));
        // The deleted BuildDetails and IPADDRESS details must be restored, and Site's LOCATION and
        // VENDOR rows must match the edited dictionary.
        assertEquals(Arrays.asList("BuildDetails.CURRENT_BUILD_VERSION:-1", "Device.IPADDRESS:50", "Site.LOCATION:300", "Site.VENDOR:50"),
            TestDb.rows("SELECT t.table_name || '.' || c.column_name || ':' || c.max_size FROM tabledetails t JOIN columndetails c ON c.table_id = t.table_id "
                + "WHERE c.column_name IN ('CURRENT_BUILD_VERSION', 'IPADDRESS', 'LOCATION', 'VENDOR') ORDER BY 1"));

        // The second run must find exactly the issues left unfixed by the first, report no fixes,
        // and write the same err file.
        assertEquals("{13b FKAnalysis=[Device], 18b UKAnalysis=[Device], 19b IndexAnalysis=[Device], 20 DuplicateRowAnalysis=[Device], "
            + "21 OrphanedRowsAnalysis=[Device], 6b ColumnAnalysis=[Site]}", issues(run2[1]));
        assertFalse(run2[1].contains("Fixed Issues"));
        assertEquals(run1[2], run2[2]);
    }

    @Test
    void runsAndTableStatusesAreAudited() throws Exception {
        // One row per run that reached the database: name, build number, whether start time is not
        // after end time, and status. The service-check run wrote none, so three rows are
        // expected.
        List<String> runs = TestDb.rows("SELECT name || ' ' || buildnumber || ' ' || (starttime <= endtime) || ' ' || status FROM dbanalyzerstatus ORDER BY id");
        assertEquals(3, runs.size());
        // The clean run is expected with status 0, and the two runs over the damaged database with
        // status 1 under the names of their log directories.
        assertTrue(runs.get(0).matches("DBAnalyzerStatus_\\d{8}_\\d{6} 124085 true 0"), runs.get(0));
        assertEquals(Arrays.asList(run1[0] + " 124085 true 1", run2[0] + " 124085 true 1"), runs.subList(1, 3));
        // OFFSET 1 picks the second status row by id, which belongs to the tampered in-JVM run.
        String ofRun1 = " FROM dbanalyzertablestatus WHERE analyzerid = (SELECT id FROM dbanalyzerstatus ORDER BY id OFFSET 1 LIMIT 1) AND ";
        assertEquals(TestDb.rows("SELECT table_name FROM tabledetails ORDER BY 1"), TestDb.rows("SELECT tablename" + ofRun1 + "tableanalysisstatus = 3 ORDER BY 1"));
        // Joins the eight per-table status digits into one string, such as "Site 01000000", for
        // the rows whose table status is not 3.
        assertEquals(Arrays.asList("Device 02011111", "Site 01000000"), TestDb.rows("SELECT tablename || ' ' || tableanalysisstatus || columnstatus || primarykeystatus "
            + "|| foreignkeystatus || uniquekeystatus || indexstatus || duplicaterowstatus || orphanedrowstatus" + ofRun1 + "tableanalysisstatus <> 3 ORDER BY 1"));
    }

    @Test
    void serviceRunningStopsTheToolBeforeTheDatabase() {
        // 255 is the exit code the child JVM must return while the port is busy.
        assertEquals("255", serviceCheck[0]);
        assertTrue(serviceCheck[1].contains("===================== ATTENTION ===========================\n"
            + "DB Analyzer cannot be executed while service is running."), serviceCheck[1]);
        assertEquals(new ArrayList<String>(), tablesAfterServiceCheck);
    }

    /** DBAnalyzer.main in a child JVM on the temp home: exit code and output. */
    private static String[] main() throws Exception {
        // Starts the same java binary with this JVM's class path and the temp home as server.home,
        // merging stderr into stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
            System.getProperty("java.class.path"), "-Dserver.home=" + home, DBAnalyzer.class.getName()).redirectErrorStream(true).start();
        // The "\A" delimiter makes the whole stream one token, and an empty stream gives "".
        Scanner in = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = in.hasNext() ? in.next() : "";
        // The output is read fully before waitFor, so the child cannot block on a full pipe while
        // this side waits for it to exit.
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    /** Name, report and dbhealthtables.err of the one run whose logs are in the home; removes the logs. */
    private static String[] logs() throws Exception {
        // Requires exactly the one run directory under logs/DBAnalyzer, which is why the callers
        // delete logs before each run.
        File dir = new File(home, "logs/DBAnalyzer").listFiles(File::isDirectory)[0];
        // The report slot stays "" if no DBAnalyzer_Report_ file exists.
        String[] run = {dir.getName(), "", FileUtils.readFileToString(new File(dir, "dbhealthtables.err"), StandardCharsets.UTF_8)};
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("DBAnalyzer_Report_")) {
                run[1] = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
            }
        }
        FileUtils.deleteDirectory(new File(home, "logs"));
        return run;
    }

    /** "id task=[tables]" of the report's issue blocks. */
    private static String issues(String report) {
        Map<String, TreeSet<String>> issues = new TreeMap<>();
        // \R+ allows one or more line breaks between the task line and its Table List line.
        Matcher m = Pattern.compile("Task Name - (\\w+) \\|  SubTask ID - (\\w+)\\R+Table List - \\[(.*)\\]").matcher(report);
        while (m.find()) {
            // Entries with the same id and task overwrite each other, so the last table list wins.
            issues.put(m.group(2) + " " + m.group(1), new TreeSet<>(Arrays.asList(m.group(3).split(", "))));
        }
        return issues.toString();
    }

}
