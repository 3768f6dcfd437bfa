// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private static final long serialVersionUID = 1L;
    private Table baseTable;
    private ArrayList selectColumns = new ArrayList();
    private ArrayList joins = new ArrayList();
    private ArrayList sortColumns = new ArrayList();
    private ArrayList groupByColumns = new ArrayList();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable) { this.baseTable = baseTable; }

    public void addSelectColumn(Column column) { selectColumns.add(column); }
    public void addSelectColumn(Column column, int index) { selectColumns.add(index, column); }
    public void addSelectColumns(List columns) { selectColumns.addAll(columns); }
    public void removeSelectColumn(int index) { selectColumns.remove(index); }
    public void removeSelectColumn(Column column) { selectColumns.remove(column); }
    /** A copy: callers remove columns from the query while walking it. */
    public List getSelectColumns() { return new ArrayList(selectColumns); }
    public void addJoin(Join join) { joins.add(join); }
    public List getJoins() { return joins; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public void addSortColumn(SortColumn sortColumn, int index) { sortColumns.add(index, sortColumn); }
    public List getSortColumns() { return sortColumns; }
    public void addGroupByColumn(Column column) { groupByColumns.add(column); }
    public List getGroupByColumns() { return groupByColumns; }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }

    public List getTableList() {
        List l = new ArrayList();
        l.add(baseTable);
        for (int i = 0; i < joins.size(); i++) {
            Join j = (Join) joins.get(i);
            Table t = new Table(j.getReferencedTableName(), j.getReferencedTableAlias());
            if (!l.contains(t)) l.add(t);
        }
        return l;
    }

    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.selectColumns = new ArrayList(selectColumns);
            q.joins = new ArrayList(joins);
            q.sortColumns = new ArrayList(sortColumns);
            q.groupByColumns = new ArrayList(groupByColumns);
            q.criteria = criteria == null ? null : (Criteria) criteria.clone();
            return q;
        } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
    }

    public boolean equals(Object o) {
        if (!(o instanceof SelectQueryImpl)) return false;
        SelectQueryImpl q = (SelectQueryImpl) o;
        return baseTable.equals(q.baseTable) && selectColumns.equals(q.selectColumns) && joins.equals(q.joins)
            && sortColumns.equals(q.sortColumns) && groupByColumns.equals(q.groupByColumns)
            && (criteria == null ? q.criteria == null : criteria.equals(q.criteria))
            && (range == null ? q.range == null : range.equals(q.range));
    }
    public int hashCode() { return baseTable.hashCode() * 31 + selectColumns.hashCode(); }
    public String toString() {
        return "SelectQuery[" + baseTable + " cols=" + selectColumns + " joins=" + joins + " crit=" + criteria
            + " sort=" + sortColumns + "]";
    }
}
