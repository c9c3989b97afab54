/*
 * Holds the SQLGenerator fixed at construction, through which RelationalAPI builds SELECT text.
 */
package com.adventnet.db.adapter;

public class DBAdapter {

    private final SQLGenerator sqlGenerator;

    public DBAdapter(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }
}
