/*
 * Contract for a DELETE: the target table and an optional row filter.
 */
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    String getTableName();

    Criteria getCriteria();
}
