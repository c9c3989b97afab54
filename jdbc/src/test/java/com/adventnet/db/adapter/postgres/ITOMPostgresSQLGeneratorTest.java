/*
 * Runs against a live database whose url, userName and password come from databaseParams.conf,
 * resolved from the working directory. It checks that the generator's max-size check constraint
 * has the expected text and rejects a longer value once applied. It also checks that
 * DatabaseReader reports the constraint's limit as the column's max length.
 */
package com.adventnet.db.adapter.postgres;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.persistence.metadata.TableDefinition;
import jdbc.dbanalyze.DatabaseReader;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;

public class ITOMPostgresSQLGeneratorTest {

    @Test
    public void maxSizeCheckConstraintRunsAndIsReadBack() throws Exception {
        Properties p = new Properties();
        p.load(new FileInputStream("jdbc/server/conf/databaseParams.conf"));
        try (Connection c = DriverManager.getConnection(p.getProperty("url"), p.getProperty("userName"), p.getProperty("password"));
                Statement st = c.createStatement()) {
            // Clears a table left by an earlier run, because the drop at the end is skipped
            // whenever an assertion above it fails.
            st.execute("DROP TABLE IF EXISTS maxsize_check");
            // VARCHAR(200) is wider than 50, so only the added constraint can cause the rejection
            // below.
            st.execute("CREATE TABLE maxsize_check (id INTEGER PRIMARY KEY, name VARCHAR(200))");
            String sql = new ITOMPostgresSQLGenerator().getSQLForMaxSizeCheckConstraint("maxsize_check", "name", 50);
            assertEquals("CONSTRAINT maxsize_check_name_c CHECK (length(name::text) <= 50)", sql);
            st.execute("ALTER TABLE maxsize_check ADD " + sql);
            // 51 characters exceeds the limit of 50, so the insert must fail.
            assertThrows(SQLException.class, () -> st.execute("INSERT INTO maxsize_check VALUES (1, repeat('x', 51))"));

            Map tables = new DatabaseReader(c, true, new HashMap<String, TableDefinition>())
                    .getTablesDetailsFromDB(Collections.singleton("maxsize_check"));
            // The reader must report 50, taken from the check constraint, rather than the 200
            // declared on the column type.
            assertEquals(50, ((TableDefinition) tables.get("maxsize_check")).getColumnDefinitionByName("name").getMaxLength());
            st.execute("DROP TABLE maxsize_check");
        }
    }
}
