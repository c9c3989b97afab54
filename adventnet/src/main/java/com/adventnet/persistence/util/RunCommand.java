/*
 * Starts an external command on a daemon thread and logs each line of its merged standard output
 * and error at FINE, then logs its exit code. stopCommand may be called from another thread before
 * or during run. Both methods share the stopped flag and the process under the object's lock.
 */
package com.adventnet.persistence.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command line as a process on its own thread; stopCommand ends the process.
 */
public class RunCommand extends Thread {

    private static final Logger OUT = Logger.getLogger(RunCommand.class.getName());
    private final String cmdLine;
    private Process process;
    private boolean stopped;

    public RunCommand(String cmdLine) {
        this.cmdLine = cmdLine;
        setDaemon(true);
    }

    @Override
    public void run() {
        Process p;
        try {
            // Checking stopped and storing process under the same lock as stopCommand has two
            // effects: a stop that comes first prevents the start, and a later stop finds the
            // process to destroy.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // The command line is split on runs of whitespace with no quoting, so "a  'b c'"
                // becomes the three arguments a, 'b and c'.
                process = p = new ProcessBuilder(cmdLine.trim().split("\\s+")).redirectErrorStream(true).start();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The stream ends when the process closes its output, and only then does waitFor
            // collect the exit code.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                OUT.log(Level.FINE, line);
            }
            OUT.log(Level.FINE, "{0} ended with exit code {1}", new Object[]{cmdLine, p.waitFor()});
        } catch (IOException e) {
            OUT.log(Level.SEVERE, "Unable to run " + cmdLine, e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the thread's owner can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stopCommand() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }
}
