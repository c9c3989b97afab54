/*
 * Each test builds a fresh DBAnalyzerUtil for one origin, "standalone", "scheduler" or "ppm", and
 * checks the flags read for it. FIXABLE and OTHERS together name every issue id the tests expect,
 * split by whether an action is set. The ignore test instead points PureUtils.rootDir at a temp
 * home and drives the private isIgnore of the shared DBAnalyzer instance.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped conf/DBAnalyzerTasks.xml as DBAnalyzerUtil reads it, and the action, block and ignore rules resting on it. */
class DBAnalyzerTasksTest {

    static {
        // Runs before any test, so conf/DBAnalyzerTasks.xml is looked up under jdbc/server.
        System.setProperty("server.home", "jdbc/server");
    }

    /** Issue ids DBAnalyzer.doAction has a case for, and the others. */
    private static final List<String> FIXABLE = Arrays.asList("1", "3", "6a", "8a", "8b", "10a", "10b", "12a", "12b", "13a", "13b",
        "14a", "14b", "15a", "15b", "16", "17a", "17b", "18a", "18b", "21");
    /**
     * Ids without an action; under "standalone" each must still be scanned and must not block.
     */
    private static final List<String> OTHERS = Arrays.asList("2", "4", "22", "5a", "5b", "6b", "7a", "7b", "9a", "9b", "11a", "11b", "19a", "19b", "20");

    @Test
    void standaloneScansAllAndActsWhereAnActionExists() throws Exception {
        DBAnalyzerUtil util = new DBAnalyzerUtil();
        DBAnalyzerTaskDetails details = util.getDBAnalyzerTasks("standalone");
        assertTrue(details.isScan() && details.isAudit() && details.isSkipDynamicTables() && !details.isDebug());
        // The shipped file is expected to define nine tasks, each with scanning on.
        assertEquals(9, details.getTasks().size());
        for (DBAnalyzerTask task : details.getTasks().values()) {
            assertTrue(task.isScan(), task.getName());
        }
        for (String id : FIXABLE) {
            assertTrue(util.getSubTaskDetails(id).isAction(), id);
        }
        for (String id : OTHERS) {
            DBAnalyzerSubTask sub = util.getSubTaskDetails(id);
            assertTrue(sub.isScan() && !sub.isAction() && !sub.isBlock(), id);
        }
    }

    @Test
    void schedulerReportsOnlyAndPpmBlocks() throws Exception {
        DBAnalyzerUtil scheduler = new DBAnalyzerUtil();
        // Joins the start delay and the frequency into one string and expects "1800/7".
        assertEquals("1800/7", scheduler.getDBAnalyzerTasks("scheduler").getStartDelay() + "/" + scheduler.getTaskDetails().getFrequency());
        for (String id : FIXABLE) {
            assertFalse(scheduler.getSubTaskDetails(id).isAction(), id);
        }

        DBAnalyzerUtil ppm = new DBAnalyzerUtil();
        DBAnalyzerAction action = new DBAnalyzerAction(ppm.getDBAnalyzerTasks("ppm"), ppm);
        // Under "ppm" the action for issue 1 on a missing TD entry is allowed, but the one for 6b
        // is not.
        assertTrue(action.canDoAction("1", "Device", new SimpleEntry<String, Object>("1", "TABLE_MISSING_IN_TD")));
        assertFalse(action.canDoAction("6b", "Device", new SimpleEntry<String, Object>("6b", "[NAME]")));
        assertFalse(ppm.isExit());
        // The return value is ignored; the effect checked is that asking about 5a sets the util's
        // exit flag.
        action.isBlock("5a");
        assertTrue(ppm.isExit());
    }

    @Test
    void ignoreListSkipsActionsPerIssueAndDatabase(@TempDir Path home) throws Exception {
        // rootDir is static and shared with the other tests, so it is restored in finally.
        String rootDir = PureUtils.rootDir;
        PureUtils.rootDir = home.toString() + File.separator;
        try {
            Files.createDirectories(home.resolve("conf"));
            // Keys pair a database prefix with an issue id. pgsql_2 ignores Device and Site for
            // issue 2 on PostgreSQL, and mssql_3 ignores Interface for issue 3 otherwise.
            Files.write(home.resolve("conf/dbanalyzer_ignore_tables.properties"), Arrays.asList("pgsql_2=Device,Site", "mssql_3=Interface"));
            DBAnalyzer analyzer = DBAnalyzer.getInstance();
            Method isIgnore = DBAnalyzer.class.getDeclaredMethod("isIgnore", String.class, String.class);
            Field postgres = DBAnalyzer.class.getDeclaredField("isPostgresDB");
            isIgnore.setAccessible(true);
            postgres.setAccessible(true);
            postgres.set(analyzer, true);
            // Reflection reaches the private method and flag. The expected results show
            // case-insensitive matching: "device" and "SITE" hit pgsql_2, while issue 3 on
            // PostgreSQL has no key and returns false.
            assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(isIgnore.invoke(analyzer, "2", "device"),
                isIgnore.invoke(analyzer, "2", "SITE"), isIgnore.invoke(analyzer, "2", "Interface"), isIgnore.invoke(analyzer, "3", "Interface")));
            // With isPostgresDB false the mssql_ keys apply, so Interface is ignored for 3 and
            // Device is no longer ignored for 2.
            postgres.set(analyzer, false);
            assertEquals(Arrays.asList(true, false), Arrays.asList(isIgnore.invoke(analyzer, "3", "Interface"), isIgnore.invoke(analyzer, "2", "Device")));
        } finally {
            PureUtils.rootDir = rootDir;
        }
    }
}
