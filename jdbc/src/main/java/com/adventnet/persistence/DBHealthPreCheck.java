package com.adventnet.persistence;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Utility to start and stop the DB for the DB health check.
 *
 */
public class DBHealthPreCheck {

    private static final Logger LOGGER = Logger.getLogger(DBHealthPreCheck.class.getName());

    private static DBHealthPreCheck dbHealthCheckProcess = null;

    private DBHealthPreCheck() {
       
    }

    /**
     * Lazily created singleton. The second null check inside the lock stops two threads from each
     * building an instance.
     */
    public static DBHealthPreCheck getInstance() {
        if (dbHealthCheckProcess == null) {
            synchronized (DBHealthPreCheck.class) {
                dbHealthCheckProcess = dbHealthCheckProcess == null ? new DBHealthPreCheck() : dbHealthCheckProcess;
            }
        }
        return dbHealthCheckProcess;
    }

    /**
     * This method starts the DB engine (if not already started).
     */
    public void startDB() {

        // The "dbInitialized" system property is the only record of state, so every caller in the
        // JVM sees what startDB and stopDB did.
        boolean dbInitialized = isDbInitialized();
        LOGGER.log(Level.INFO, "DBHealthPreCheck.startDB(). dbInitialized :: "+ dbInitialized);

        if (dbInitialized) {
            return;
        }

        try {
            // These properties must be set before initialize reads them. stopDB clears them again.
            System.setProperty("concurrent.tablecreation", "false");
            System.setProperty("skipOpmPreProcessor", "true");
            System.setProperty("skip.pgversion.check", "true");

            LOGGER.log(Level.INFO, "DBHealthPreCheck.startDB() :: Going to start the DB Server");
            String confPath = System.getProperty("server.home") + File.separator + "conf";

            PersistenceInitializer.initialize(confPath);
            // Set only after initialize succeeds. If initialize throws, stopDB in the catch block
            // finds the flag unset and does nothing.
            System.setProperty("dbInitialized", "true");
            UpdateManagerUtil.loadNonPersistenceModule();

            LOGGER.log(Level.INFO, "DBHealthPreCheck.startDB() :: initialized DB and mickey");
        } catch (Exception e) {
            e.printStackTrace();

            System.clearProperty("skipOpmPreProcessor");
            //Clearing this property since it was set for db health check utility
            System.clearProperty("skip.pgversion.check");
            LOGGER.log(Level.INFO, "Failed to initalize database", e);
            warningMessageDisplayer("Failed to initialize database. Please contact helpdesk@vendor.example.");
            // This stops the database only if the failure came after initialize, for example in
            // loadNonPersistenceModule. The process then exits with -1.
            stopDB();
            System.exit(-1);
        }
    }

    /**
     * This method stops the DB engine (if started)
     *
     */
    public void stopDB() {

        boolean dbInitialized = isDbInitialized();
        LOGGER.log(Level.INFO, "DBHealthPreCheck.stopDB(). dbInitialized :: "+ dbInitialized);
        if (dbInitialized) {
            try {
                PersistenceInitializer.stopDB();
                System.clearProperty("concurrent.tablecreation");
                System.clearProperty("skipOpmPreProcessor");
                System.clearProperty("dbInitialized");
                //Clearing this property since it was set for db health check utility
                System.clearProperty("skip.pgversion.check");
                LOGGER.log(Level.INFO, "DBHealthPreCheck.stopDB() success..!!");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "DBHealthPreCheck.stopDB(). Error occurred.", e);
            }
        }
    }

    /**
     * Shows the warning in a dialog in UI mode, otherwise on the console.
     *
     * @param warningMessage the message to show
     */
    private void warningMessageDisplayer(String warningMessage) {
        // A "mode" property of "true" (any case) shows a dialog. Unset or any other value prints
        // to the console.
        if (Boolean.valueOf(System.getProperty("mode", "false"))) {
            JOptionPane.showMessageDialog(null, warningMessage, "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
            ConsoleOut.println(warningMessage);
        }
    }

     /**
      * Only the exact string "true" counts as initialized.
      */
     private boolean isDbInitialized() {
        return "true".equals(System.getProperty("dbInitialized", "false"));
    }
}
