/*
 * A mutable holder for one sub-task's settings: a name plus scan, action and block flags, each
 * defaulting to true until set. Accessors are protected, so only code in package jdbc.dbanalyze
 * and subclasses read or change them.
 */
package jdbc.dbanalyze;

/**
 * DBAnalyzerSubTask
 *
 * Stores each task's related items like name, scan, action, block,
 * 
 */
public class DBAnalyzerSubTask {

    private String name = null;
    private boolean scan = true;
    private boolean action = true;
    private boolean block = true;

    protected String getName() {
        return name;
    }

    protected void setName(final String name) {
        this.name = name;
    }

    protected boolean isScan() {
        return scan;
    }

    protected void setScan(final boolean scan) {
        this.scan = scan;
    }

    protected boolean isAction() {
        return action;
    }

    protected void setAction(final boolean action) {
        this.action = action;
    }

    protected boolean isBlock() {
        return block;
    }

    protected void setBlock(boolean block) {
        this.block = block;
    }

    @Override
    public String toString() {
        // An unset name prints as null.
        return "DBAnalyzerSubTask [name=" + name + ", scan=" + scan + ", action=" + action + ", block="+ block +"]";
    }
}
