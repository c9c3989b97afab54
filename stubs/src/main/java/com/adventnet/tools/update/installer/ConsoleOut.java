package com.adventnet.tools.update.installer;

/**
 * Stands in for the update manager's console writer (host program): prints to the console.
 */
public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
