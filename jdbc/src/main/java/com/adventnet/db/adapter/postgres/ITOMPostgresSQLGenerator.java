/*
 * Wraps PostgresSQLGenerator so that building the SQL for a maximum-size check constraint is
 * logged at INFO on the DBAnalyzer logger. The log covers entry and the generated statement, and
 * the delegate's result is returned unchanged.
 */
package com.adventnet.db.adapter.postgres;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMPostgresSQLGenerator {

    private Logger logger = Logger.getLogger("DBAnalyzer");

    /**
     * Each wrapper creates its own delegate, and each call passes its arguments to it as given.
     */
    PostgresSQLGenerator pgSQLGenerator = new PostgresSQLGenerator();
    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName,int maxSize)
    {
        logger.log(Level.INFO, "Entering into ITOMPostgresSQLGenerator.getSQLForMaxSizeCheckConstraint()");
    	String checkConstraint = pgSQLGenerator.getSQLForMaxSizeCheckConstraint(tableName, columnName, maxSize);
        logger.log(Level.INFO, "ITOMPostgresSQLGenerator.getSQLForMaxSizeCheckConstraint() :: Query to add Check constraint for column "+columnName+" in table "+tableName+" is :: "+checkConstraint);
        return checkConstraint;
    }
}
