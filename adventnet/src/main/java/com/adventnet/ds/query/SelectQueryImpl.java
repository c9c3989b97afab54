/*
 * Accumulates a SELECT's parts in lists kept in insertion order. The constructor supplies the
 * first table and each join appends its referenced table, so the first entry of getTableList is
 * the base table. The getters return the live lists, so changes that callers make to them alter
 * the query itself.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final List<Table> tables = new ArrayList<Table>();
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Join> joins = new ArrayList<Join>();
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    /**
     * Null until setRange is called; it then prints as range=null.
     */
    private Range range;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    /**
     * Each join adds one table entry, so joining the same table twice lists it twice.
     */
    public void addJoin(Join join) {
        joins.add(join);
        tables.add(new Table(join.getReferencedTableName()));
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public List<Table> getTableList() {
        return tables;
    }

    public List<Column> getSelectColumns() {
        return columns;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public String toString() {
        return "SelectQuery[tables=" + tables + ", columns=" + columns + ", joins=" + joins + ", criteria=" + criteria
                + ", sort=" + sortColumns + ", range=" + range + "]";
    }
}
