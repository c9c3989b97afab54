package com.adventnet.tools.update;

/**
 * Stands in for the update manager (host program): progress is printed to the console;
 * no non-persistence modules exist here, so there is nothing to load.
 */
public class UpdateManagerUtil {

    public static void updateProgress(int percent, String status, String message) {
        System.out.println("[" + percent + "%] " + status + " - " + message);
    }

    public static void updateInstallUIProgress(int percent, String status, String message) {
        updateProgress(percent, status, message);
    }

    public static void loadNonPersistenceModule() {
    }
}
