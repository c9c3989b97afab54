/*
 * Opens plain JDBC connections to the database named in jdbc/server/conf/databaseParams.conf.
 * reset loads those parameters into the shared PARAMS and wipes the public schema. It must run
 * before run, rows or connect, since those read PARAMS. Each call opens and closes its own
 * connection, apart from connect, whose caller closes it.
 */
package jdbc.dbanalyze;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Plain JDBC on the database of the example server home's databaseParams.conf, for the tests. */
public final class TestDb {

    /**
     * Empty until reset loads it.
     */
    private static final Properties PARAMS = new Properties();

    public static void reset() throws Exception {
        try (InputStream in = new FileInputStream("jdbc/server/conf/databaseParams.conf")) {
            PARAMS.load(in);
        }
        // CASCADE removes every table and dependent object, and the empty schema is then
        // recreated.
        run("DROP SCHEMA public CASCADE", "CREATE SCHEMA public");
    }

    public static void run(String... sqls) throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                // Statements run in order on one connection; the first failure throws, and later
                // statements are skipped.
                st.execute(sql);
            }
        }
    }

    /** Each row as its columns joined by "|". */
    public static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL is appended as the text "null", which the tests' expected strings
                    // rely on.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(PARAMS.getProperty("url"), PARAMS.getProperty("userName"), PARAMS.getProperty("password"));
    }
}
