/*
 * Sets up a temporary server home from the example conf, with DBAnalyzerTasks.xml edited so the
 * scheduled scan starts after one second, then seeds a half-finished analyzer run and drops two
 * columns. It then calls init("scheduler") and waits for the run to end, which it detects through
 * the close of a handler on the DBAnalyzer logger. Payloads sent to the central server are
 * captured from the NOCServerCommAPI logger. After the scheduler has terminated, it checks the
 * run's rows, the per-table results, the sent message and the error log file.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBHealthPreCheck;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's init("scheduler") on a probe: the stalled scan (STATUS 2) is resumed after startDelay and reported to Central. */
class SchedulerOriginTest {

    private static final Logger ANALYZER_LOG = Logger.getLogger("DBAnalyzer");
    /**
     * The name matches NOCServerCommAPI.class.getName(), so this logger receives each sendData
     * record.
     */
    private static final Logger CENTRAL_LOG = Logger.getLogger("com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI");

    /**
     * Static, so a single directory serves the class and becomes server.home below.
     */
    @TempDir
    static Path home;

    @Test
    void resumesStalledScanOnSchedule() throws Exception {
        File conf = new File(home.toFile(), "conf");
        FileUtils.copyDirectory(new File("jdbc/server/conf"), conf);
        Path tasks = new File(conf, "DBAnalyzerTasks.xml").toPath();
        // Replaces startDelay="1800" with "1" so the run starts well within the 60-second wait
        // below; if the attribute text differs, nothing is replaced and the wait would time out.
        Files.write(tasks, new String(Files.readAllBytes(tasks), "UTF-8").replace("startDelay=\"1800\"", "startDelay=\"1\"").getBytes("UTF-8"));
        System.setProperty("server.home", home.toString());
        System.setProperty("server.role", "2");
        // probe.id 7 is what turns up as PROBEID=7 in the captured message.
        System.setProperty("probe.id", "7");
        // The reset also loads the connection parameters TestDb needs, so it comes before any
        // TestDb.run.
        TestDb.reset();
        DBHealthPreCheck.getInstance().startDB();
        // Run 5 is left at STATUS 2 and started a day ago; Site already has all statuses 0,
        // Interface only its ids; dropping LOCATION and SPEED leaves a column gap in each table.
        TestDb.run("INSERT INTO DBAnalyzerStatus (ID, NAME, BUILDNUMBER, DBTYPE, STARTTIME, STATUS) VALUES (5, 'DBAnalyzerStatus_stalled', 124085, 'POSTGRESQL', now() - interval '1 day', 2)",
            "INSERT INTO DBAnalyzerTableStatus (ID, ANALYZERID, TABLENAME, TABLEANALYSISSTATUS, COLUMNSTATUS, PRIMARYKEYSTATUS, FOREIGNKEYSTATUS, UNIQUEKEYSTATUS,"
                + " INDEXSTATUS, DUPLICATEROWSTATUS, ORPHANEDROWSTATUS) VALUES (1, 5, 'Site', 0, 0, 0, 0, 0, 0, 0, 0)",
            "INSERT INTO DBAnalyzerTableStatus (ID, ANALYZERID, TABLENAME) VALUES (2, 5, 'Interface')",
            "ALTER TABLE Site DROP COLUMN LOCATION", "ALTER TABLE Interface DROP COLUMN SPEED");
        // Counted down when the DBAnalyzer logger's handler is closed, which the test takes as the
        // end of the run.
        final CountDownLatch runEnded = new CountDownLatch(1);
        final StringBuilder sent = new StringBuilder();
        ANALYZER_LOG.addHandler(new Handler() {
            public void publish(LogRecord rec) {
            }

            public void flush() {
            }

            public void close() {
                runEnded.countDown();
            }
        });
        CENTRAL_LOG.addHandler(new Handler() {
            public void publish(LogRecord rec) {
                // sendData logs its arguments as {moduleId, priority, data}, so index 2 is the
                // DataObject, whose toString includes the payload.
                sent.append(rec.getParameters()[2]);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        try {
            DBAnalyzer.getInstance().init("scheduler");
            // Still 1 right after init, proving init returned before the run ended.
            assertEquals(1, runEnded.getCount(), "init only schedules the scan");
            assertTrue(runEnded.await(60, TimeUnit.SECONDS));
            DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
            // The private static scheduler is read by reflection and awaited, so every task has
            // finished writing rows before the queries run.
            Field scheduler = DBAnalyzer.class.getDeclaredField("scheduler");
            scheduler.setAccessible(true);
            assertTrue(((ExecutorService) scheduler.get(null)).awaitTermination(30, TimeUnit.SECONDS));

            // A single row is expected, so the stalled run 5 is resumed rather than a new run
            // being inserted; its STATUS ends at 1 and ENDTIME is set.
            assertEquals("[5|DBAnalyzerStatus_stalled|1|t]", TestDb.rows("SELECT ID, NAME, STATUS, ENDTIME IS NOT NULL FROM DBAnalyzerStatus").toString());
            // Site was completed before the stall: not analysed again, its missing column goes unreported
            assertEquals("[5|Site|0|null, 5|Interface|3|null, 5|Interface|1|6b [SPEED] | ]", TestDb.rows(
                "SELECT ANALYZERID, TABLENAME, COLUMNSTATUS, REMARKS FROM DBAnalyzerTableStatus WHERE TABLENAME IN ('Site', 'Interface') ORDER BY ID").toString());
            // PROBENAME is null because no probe name is set here.
            assertTrue(sent.toString().contains("PROBEID=7, PROBENAME=null, DBTYPE=POSTGRESQL, STATUS=0, ANALYZERID=5"), sent.toString());
            // The error log is written under logs/DBAnalyzer, in a folder named after the run.
            assertTrue(new File(home.toFile(), "logs/DBAnalyzer/DBAnalyzerStatus_stalled/dbhealthtables.err").isFile());
        } finally {
            // Inside finally, so the database is stopped even when an assertion fails.
            DBHealthPreCheck.getInstance().stopDB();
        }
    }
}
