/*
 * Checks JDKCheckUtility's exit code and output by starting a child JVM with this class as its
 * main class and the same classpath. The child sets java.version and runs the check, so its
 * System.exit ends only the child. The parent reads the merged output, then the exit code.
 */
package com.adventnet.tools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

public class JDKCheckUtilityTest {

    /** Runs the check in a child JVM that reports the given java.version, so its System.exit stays there. */
    public static void main(String[] args) {
        // Set before the check runs, so the check sees the chosen version.
        System.setProperty("java.version", args[0]);
        JDKCheckUtility.main(new String[0]);
    }

    private static String[] run(String version) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                JDKCheckUtilityTest.class.getName(), version).redirectErrorStream(true).start();
        // The \A delimiter returns the whole stream as one token; with no output, hasNext is false
        // and the result is "".
        Scanner in = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = in.hasNext() ? in.next() : "";
        // The output is read before waitFor, so a child that fills its output pipe is not left
        // blocked.
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    public void exitsOneBelowJava15AndZeroOnThisJdk() throws Exception {
        String[] old = run("1.4.2");
        assertEquals("1", old[0]);
        assertTrue(old[1].startsWith("Java Version is 1.4.2"), old[1]);
        assertTrue(old[1].contains("Java Version 1.5 and above only"), old[1]);
        // The running JDK's own version must pass with exit code 0 and print nothing.
        String[] now = run(System.getProperty("java.version"));
        assertEquals("0", now[0]);
        assertEquals("", now[1]);
    }
}
