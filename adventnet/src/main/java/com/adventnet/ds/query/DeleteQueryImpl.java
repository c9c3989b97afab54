/*
 * Holds a DELETE's table name, fixed at construction, and a criteria that can be replaced.
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    /**
     * Null until setCriteria is called; it then prints as criteria=null.
     */
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String toString() {
        return "DeleteQuery[table=" + tableName + ", criteria=" + criteria + "]";
    }
}
