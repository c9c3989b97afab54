/*
 * Reads databaseParams.conf from confDir, picks an SQL generator by dbServerName, starts a local
 * Firebird server when one is not running, and then initialises RelationalAPI. Next it makes sure
 * the meta tables exist and rebuilds MetaDataUtil from the TD rows through SchemaBrowserUtil. It
 * then creates the tables of each module dictionary not yet recorded there. The static credential
 * and Firebird fields carry state from initialize to stopDB.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.firebird.FireBirdDBInitializer;
import com.adventnet.db.adapter.firebird.FireBirdSQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects the persistence layer to the database of conf/databaseParams.conf, creates the
 * tables of the data dictionaries not yet in TableDetails and loads TableDetails into MetaDataUtil.
 */
public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    /**
     * Set only when startFireBird launched the server itself. stopDB uses it to decide whether to
     * stop a server.
     */
    private static FireBirdDBInitializer fireBirdInitializer;
    private static int fireBirdPort;
    private static String userName;
    private static String password;

    public static void initialize(String confDir) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(confDir, "databaseParams.conf"))) {
            props.load(in);
        }
        String server = props.getProperty("dbServerName", "").trim();
        // url is required: when it is missing, trim throws NullPointerException.
        String url = props.getProperty("url").trim();
        userName = props.getProperty("userName");
        password = props.getProperty("password");
        if (props.getProperty("driverName") != null) {
            Class.forName(props.getProperty("driverName").trim());
        }
        SQLGenerator generator;
        // Names are matched ignoring case. Any other value, including the empty default, falls
        // back to the ANSI-92 generator.
        if ("POSTGRESQL".equalsIgnoreCase(server)) {
            generator = new PostgresSQLGenerator();
        } else if ("FIREBIRD".equalsIgnoreCase(server)) {
            generator = new FireBirdSQLGenerator();
            // Runs after userName and password are read, since it passes them to the server. It
            // also runs before RelationalAPI.initialize, so the server is up when the connection
            // opens.
            startFireBird(url);
        } else {
            generator = new Ansi92SQLGenerator();
        }
        RelationalAPI.getInstance().initialize(url, userName, password, new DBAdapter(generator));
        LOGGER.log(Level.INFO, "Connected to {0} ({1})", new Object[] {url, server});

        DataDictionary meta = DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"));
        // MetaDataUtil is emptied and given only the meta dictionary, so the meta tables can be
        // created from it when TableDetails is missing.
        MetaDataUtil.clear();
        MetaDataUtil.addDataDictionaryConfiguration(meta);
        if (!tableDetailsExists(generator)) {
            DataAccess.createTables(meta.getName());
            DataAccess.addDataDictionary(meta);
            LOGGER.log(Level.INFO, "Created the meta tables");
        }
        // Replaces MetaDataUtil's definitions with those stored in the TD rows. The DataObject
        // that fetchData cached is then dropped, so refresh does nothing until the next fetchData.
        SchemaBrowserUtil.fetchData();
        SchemaBrowserUtil.clearCache();

        List<URL> dds = new ArrayList<URL>();
        dds.add(DataDictionary.class.getResource("conf/data-dictionary.xml"));
        // Each entry of confDir may hold one module dictionary. listFiles gives null when confDir
        // is not a readable directory. Sorting by path makes modules follow directory-name order,
        // after the built-in dictionary.
        File[] dirs = new File(confDir).listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File dd = new File(dir, "data-dictionary.xml");
                if (dd.isFile()) {
                    dds.add(dd.toURI().toURL());
                }
            }
        }
        boolean created = false;
        for (URL ddURL : dds) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(ddURL);
            // A module already stored in the TD rows is known after fetchData and is skipped, so
            // its tables are created only once.
            if (MetaDataUtil.getDataDictionary(dd.getName()) == null) {
                MetaDataUtil.addDataDictionaryConfiguration(dd);
                DataAccess.createTables(dd.getName());
                DataAccess.addDataDictionary(dd);
                created = true;
                LOGGER.log(Level.INFO, "Created the tables of module {0}", dd.getName());
            }
        }
        if (created) {
            SchemaBrowserUtil.fetchData();
            SchemaBrowserUtil.clearCache();
        }
    }

    private static boolean tableDetailsExists(SQLGenerator generator) {
        try {
            // Any SQLException, not only a missing table, is read as TableDetails being absent.
            RelationalAPI.getInstance().execute("SELECT COUNT(*) FROM " + generator.getDBSpecificName("TableDetails"));
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private static void startFireBird(String url) throws Exception {
        Matcher m = Pattern.compile("//([^:/]+)(?::(\\d+))?").matcher(url);
        boolean found = m.find();
        String host = found ? m.group(1) : "localhost";
        fireBirdPort = found && m.group(2) != null ? Integer.parseInt(m.group(2)) : 3050;
        FireBirdDBInitializer initializer = new FireBirdDBInitializer();
        // A server already answering on that host and port is left alone, and stopDB will not stop
        // it.
        if (!initializer.checkServerStatus(host, fireBirdPort)) {
            initializer.startDBServer(fireBirdPort, host, userName, password);
            fireBirdInitializer = initializer;
        }
    }

    public static void stopDB() throws Exception {
        // Connections are shut down before the server they use is stopped. Clearing the field
        // makes a second call skip the stop.
        RelationalAPI.getInstance().shutdown();
        if (fireBirdInitializer != null) {
            fireBirdInitializer.stopDBServer(fireBirdPort, userName, password);
            fireBirdInitializer = null;
        }
    }
}
