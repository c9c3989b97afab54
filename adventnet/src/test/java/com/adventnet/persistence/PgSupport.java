/*
 * Test support for the schema update tests: init empties the PostgreSQL public schema, builds a
 * temporary conf directory holding the TestMod module and starts persistence from it. The query
 * helpers open a new connection per call and read schema details back from the catalog for
 * assertions.
 */
package com.adventnet.persistence;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Test support: an empty PostgreSQL schema and a conf dir holding the TestMod module. */
final class PgSupport {

    static String init() throws Exception {
        // Dropping the schema first means each test starts with no tables or rows left by an
        // earlier one.
        exec("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        Path conf = Files.createTempDirectory("conf");
        // The path is relative to the working directory, so tests must run from the project root.
        Files.copy(Paths.get("jdbc/server/conf/databaseParams.conf"), conf.resolve("databaseParams.conf"));
        Files.createDirectories(conf.resolve("TestMod"));
        try (InputStream in = PgSupport.class.getResourceAsStream("testmod-dd.xml")) {
            Files.copy(in, conf.resolve("TestMod/data-dictionary.xml"));
        }
        // Runs only after the module files exist.
        PersistenceInitializer.initialize(conf.toString());
        return conf.toString();
    }

    static void exec(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/opmanager", "opmanager", "opmanager");
             Statement s = c.createStatement()) {
            // One execute call may carry several statements joined by semicolons, as callers pass
            // them.
            s.execute(sql);
        }
    }

    /** The first column of the query's rows, as strings. */
    static List<String> list(String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/opmanager", "opmanager", "opmanager");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    static List<String> columns(String table) throws Exception {
        // Gives one "name:length" entry per column in table order, with -1 when there is no
        // character length, e.g. "name:150"; the table name must be lower case as PostgreSQL
        // stores it.
        return list("SELECT column_name || ':' || coalesce(character_maximum_length, -1) FROM information_schema.columns WHERE table_name = '"
                + table + "' ORDER BY ordinal_position");
    }

    static List<String> constraints(String table) throws Exception {
        // Constraint names come back sorted, so assertions can compare fixed lists.
        return list("SELECT conname FROM pg_constraint WHERE conrelid = '" + table + "'::regclass ORDER BY conname");
    }
}
