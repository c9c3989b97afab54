/*
 * Tests loading a module's data file into PostgreSQL through DataAccessPopulationHandler. Setup
 * empties the schema and lays out a conf directory with module XmlTest holding its data dictionary
 * and data/devices.xml, then starts persistence; the last test stops the database. Each test adds
 * a ConfFile row naming the file and optionally a populator class, then runs the handler with it.
 */
package com.adventnet.persistence.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DataAccessPopulationHandlerTest {

    /**
     * JUnit fills this static field with one temporary directory shared by every test in the
     * class.
     */
    @TempDir
    static File conf;
    static File module;

    /**
     * Named by class in POPULATORCLASS; it keeps the last DataObject it was given in a static
     * field so the test can read it.
     */
    public static class Recorder implements ConfigurationPopulator {
        static DataObject received;

        public void populate(DataObject data) {
            received = data;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/opmanager", "opmanager", "opmanager");
    }

    @BeforeAll
    public static void initialize() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
        module = new File(conf, "XmlTest");
        new File(module, "data").mkdirs();
        Files.copy(Paths.get("jdbc/server/conf/databaseParams.conf"), new File(conf, "databaseParams.conf").toPath());
        for (String name : new String[] {"test-dd.xml", "devices.xml"}) {
            try (InputStream in = DataAccessPopulationHandlerTest.class.getResourceAsStream(name)) {
                // test-dd.xml becomes the module's data-dictionary.xml and devices.xml goes under
                // data/.
                Files.copy(in, new File(module, name.equals("test-dd.xml") ? "data-dictionary.xml" : "data/" + name).toPath());
            }
        }
        PersistenceInitializer.initialize(conf.getPath());
    }

    @AfterAll
    public static void stop() throws Exception {
        PersistenceInitializer.stopDB();
    }

    /**
     * Persists one ConfFile row and returns the same DataObject, from which the tests later read
     * its FILEID.
     */
    private static DataObject confFile(String url, String populator) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("ConfFile");
        row.set("URL", url);
        row.set("POPULATORCLASS", populator);
        dobj.addRow(row);
        DataAccess.add(dobj);
        return dobj;
    }

    @Test
    public void confFileRowsLandInDatabase() throws Exception {
        DataObject cf = confFile("data/devices.xml", null);
        // With no populator class the file's rows are written to the database.
        new DataAccessPopulationHandler().populate(new DeploymentNotificationInfo("XmlTest", module), cf);
        // Each UVHValues row is joined to a device or a site by its generated value, so the result
        // shows which row each symbol became.
        String sql = "SELECT u.pattern, u.fileid, d.name, s.name FROM uvhvalues u LEFT JOIN xdevice d"
                + " ON d.device_id = u.genvalue LEFT JOIN xsite s ON s.site_id = u.genvalue ORDER BY 1";
        StringBuilder found = new StringBuilder();
        try (Connection c = connect(); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery(sql);
            while (rs.next()) {
                found.append(rs.getString(1)).append(' ').append(rs.getLong(2)).append(' ')
                        .append(rs.getString(3)).append(' ').append(rs.getString(4)).append(';');
            }
            // Both devices join to a site, so the site symbol resolved to the real site id.
            rs = s.executeQuery("SELECT count(*) FROM xdevice d JOIN xsite s ON d.site_id = s.site_id");
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        Object fileId = cf.getFirstValue("ConfFile", "FILEID");
        // dev1 maps to device router and site1 to site Chennai, both tagged with this file's
        // FILEID.
        assertEquals("dev1 " + fileId + " router null;site1 " + fileId + " null Chennai;", found.toString());
    }

    @Test
    public void populatorAndMissingFile() throws Exception {
        DeploymentNotificationInfo info = new DeploymentNotificationInfo("XmlTest", module);
        DataObject cf = confFile("data/devices.xml", Recorder.class.getName());
        new DataAccessPopulationHandler().populate(info, cf);
        // The populator receives UVHValues rows carrying the FILEID of this ConfFile.
        assertEquals(cf.getFirstValue("ConfFile", "FILEID"), Recorder.received.getFirstValue("UVHValues", "FILEID"));

        ConfigurationPopulationException e = assertThrows(ConfigurationPopulationException.class,
                () -> new DataAccessPopulationHandler().populate(info, confFile("data/none.xml", null)));
        // A URL with no file in the module gives this exact message.
        assertEquals("data/none.xml is not packaged with the module XmlTest", e.getMessage());
    }
}
