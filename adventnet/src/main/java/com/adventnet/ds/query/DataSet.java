/*
 * Wraps a JDBC ResultSet and the Statement that produced it, stepping through rows and reading
 * values by column label.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final ResultSet resultSet;
    private final Statement statement;

    public DataSet(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnLabel) throws SQLException {
        // findColumn maps the label to its JDBC index and throws SQLException when no column has
        // that label.
        return resultSet.getObject(resultSet.findColumn(columnLabel));
    }

    public void close() throws SQLException {
        // The finally closes the statement even when closing the result set throws.
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
