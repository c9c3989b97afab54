/*
 * Contract for a SELECT that is built up by adding columns, sort columns and joins, with a
 * criteria and range that can be replaced.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void setRange(Range range);

    List<Table> getTableList();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    Criteria getCriteria();

    List<SortColumn> getSortColumns();
}
