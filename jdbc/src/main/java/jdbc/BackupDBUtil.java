/*
 * Loads a database settings file into a Properties object through one shared instance, which keeps
 * no state of its own.
 */
package jdbc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the database settings (databaseParams.conf) of the server.
 */
public class BackupDBUtil {

    private static final BackupDBUtil INSTANCE = new BackupDBUtil();

    private BackupDBUtil() {
    }

    public static BackupDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A missing or unreadable path throws IOException, and try-with-resources closes the stream
     * even when load fails.
     */
    public Properties getDBProps(String confPath) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(confPath)) {
            props.load(in);
        }
        return props;
    }
}
