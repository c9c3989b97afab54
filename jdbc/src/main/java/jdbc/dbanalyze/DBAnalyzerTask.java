/*
 * A mutable holder for one task: a name, a scan flag defaulting to true, and its sub-tasks in a
 * map keyed by string, read or replaced through protected accessors.
 */
package jdbc.dbanalyze;

import java.util.Map;

/**
 *
 * DBAnalyzerTask
 *
 * Stores each task's related items like name, scan, subTasks,
 *
 */
public class DBAnalyzerTask {

    private String name = null;
    private boolean scan = true;
    private Map<String, DBAnalyzerSubTask> subTasks = null;

    protected String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected boolean isScan() {
        return scan;
    }

    protected void setScan(boolean scan) {
        this.scan = scan;
    }

    protected Map<String, DBAnalyzerSubTask> getSubTasks() {
        return subTasks;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map show here.
     */
    protected void setSubTasks(Map<String, DBAnalyzerSubTask> subTasks) {
        this.subTasks = subTasks;
    }
    
    /**
     * Throws NullPointerException if no map was set, and returns null for an unknown name.
     */
    protected DBAnalyzerSubTask getSubTasks(String subTaskName) {
        return subTasks.get(subTaskName);
    }

    @Override
    public String toString() {
        return "DBAnalyzerTask [name=" + name + ", scan=" + scan + ", subTasks=" + subTasks + "]";
    }
}
