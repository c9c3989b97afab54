/*
 * Serializable contract for an UPDATE: the target table, the column-to-value assignments and an
 * optional filter.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Map;

public interface UpdateQuery extends Serializable {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String getTableName();

    Map<String, Object> getUpdateColumns();

    Criteria getCriteria();
}
