/*
 * Runs "sleep 30" through RunCommand as a thread and checks that stopCommand ends it well before
 * the sleep would finish.
 */
package com.adventnet.persistence.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RunCommandTest {

    @Test
    public void startsAndStopsProcess() throws Exception {
        RunCommand cmd = new RunCommand("sleep 30");
        cmd.start();
        // Half a second lets the process start; the 30-second sleep outlasts the check.
        Thread.sleep(500);
        assertTrue(cmd.isAlive(), "sleep should still run");
        cmd.stopCommand();
        // join waits at most five seconds, so the test fails rather than hangs.
        cmd.join(5000);
        assertFalse(cmd.isAlive(), "stopCommand should end the process");
    }
}
