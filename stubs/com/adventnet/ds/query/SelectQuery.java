// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface SelectQuery extends Serializable, Cloneable {
    void addSelectColumn(Column column);
    void addSelectColumn(Column column, int index);
    void addSelectColumns(List columns);
    void removeSelectColumn(int index);
    void removeSelectColumn(Column column);
    List getSelectColumns();
    void addJoin(Join join);
    List getJoins();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addSortColumn(SortColumn sortColumn);
    void addSortColumn(SortColumn sortColumn, int index);
    List getSortColumns();
    void addGroupByColumn(Column column);
    List getGroupByColumns();
    void setRange(Range range);
    Range getRange();
    /** The base table followed by each join's referenced table (Table objects with aliases). */
    List getTableList();
    Object clone();
}
