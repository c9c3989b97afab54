/*
 * Process-wide holder of the database settings and the DBAdapter, reached through getInstance.
 * Once initialize has stored the URL, credentials and adapter, getConnection opens connections
 * with them and getSelectSQL uses the adapter's SQLGenerator. executeQuery runs a SELECT on a
 * connection the caller owns, while execute opens and closes its own connection for each
 * statement.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connections and SQL of the persistence layer; PersistenceInitializer hands the settings over with initialize.
 */
public class RelationalAPI {

    private static final Logger logger = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private String url;
    private String userName;
    private String password;
    private DBAdapter dbAdapter;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that a concurrent shutdown cannot interleave with the four assignments.
     */
    public synchronized void initialize(String url, String userName, String password, DBAdapter dbAdapter) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.dbAdapter = dbAdapter;
    }

    public synchronized void shutdown() {
        // Clears every setting, so getSelectSQL and executeQuery need initialize to be called
        // again first.
        initialize(null, null, null, null);
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /**
     * Opens a new connection through DriverManager on each call, with no pooling; the caller must
     * close it.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, userName, password);
    }

    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        return dbAdapter.getSQLGenerator().getSQLForSelect(query);
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        String sql = getSelectSQL(query);
        logger.log(Level.FINE, "Executing {0}", sql);
        Statement stmt = connection.createStatement();
        try {
            // The statement is handed to the DataSet together with its result set and stays open;
            // it is closed here only when the query fails.
            return new DataSet(stmt.executeQuery(sql), stmt);
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    public void execute(String sql) throws SQLException {
        logger.log(Level.FINE, "Executing {0}", sql);
        // Each call opens a fresh connection, and the nested finally blocks close the statement
        // and then the connection even when execute throws.
        Connection conn = getConnection();
        try {
            Statement stmt = conn.createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
        } finally {
            conn.close();
        }
    }
}
