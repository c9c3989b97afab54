/*
 * The top-level mutable settings for an analyzer run. It holds the origin, the debug, scan, audit
 * and skipDynamicTables flags, startDelay and frequency kept as plain strings, and the tasks in a
 * map keyed by name. Debug and audit default to false, scan and skipDynamicTables to true, and the
 * rest to null. Each DBAnalyzerTask in turn holds a DBAnalyzerSubTask map, forming a three-level
 * tree.
 */
package jdbc.dbanalyze;

import java.util.Map;

/**
 *
 * DBAnalyzerTaskDetails
 *
 * Stores whole tasks details like origin, debug, scan, audit, startDelay,
 * frequency and tasks.
 *
 */
public class DBAnalyzerTaskDetails {

    /**
     * Origin is a free string, and nothing here checks it against the DBAnalyzerConstants.Origin
     * values.
     */
    private String origin = null;
    private boolean debug = false;
    private boolean scan = true;
    private boolean audit = false;
    private boolean skipDynamicTables = true;
    private String startDelay = null;
    private String frequency = null;
    private Map<String, DBAnalyzerTask> tasks = null;

    protected String getOrigin() {
        return origin;
    }

    protected void setOrigin(String origin) {
        this.origin = origin;
    }

    protected boolean isDebug() {
        return debug;
    }

    protected void setDebug(boolean debug) {
        this.debug = debug;
    }

    protected boolean isAudit() {
        return audit;
    }

    protected void setAudit(boolean audit) {
        this.audit = audit;
    }

    protected boolean isScan() {
        return scan;
    }

    protected void setScan(boolean scan) {
        this.scan = scan;
    }

    protected String getStartDelay() {
        return startDelay;
    }

    protected void setStartDelay(String startDelay) {
        this.startDelay = startDelay;
    }

    protected String getFrequency() {
        return frequency;
    }

    protected void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    protected boolean isSkipDynamicTables() {
        return skipDynamicTables;
    }

    protected void setSkipDynamicTables(boolean skipDynamicTables) {
        this.skipDynamicTables = skipDynamicTables;
    }

    protected Map<String, DBAnalyzerTask> getTasks() {
        return tasks;
    }

    protected void setTasks(Map<String, DBAnalyzerTask> tasks) {
        this.tasks = tasks;
    }

    /**
     * Looks up by exact key. A null tasks map throws NullPointerException, and a missing name
     * returns null.
     */
    protected DBAnalyzerTask getTask(String taskName) {
        return tasks.get(taskName);
    }
    
    @Override
    public String toString() {
        // The tasks map's own toString nests each task's output, which in turn nests its
        // sub-tasks.
        return "DBAnalyzerTaskDetails [origin=" + origin + ", debug=" + debug + ", scan=" + scan + ", audit=" + audit + ", skipDynamicTables=" + skipDynamicTables + ", startDelay=" + startDelay + ", frequency=" + frequency + ", tasks=" + tasks + "]";
    }
}
