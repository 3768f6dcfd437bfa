// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private Column column;
    private boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }
    public Column getColumn() { return column; }
    public String getColumnName() { return column.getColumnName(); }
    public String getTableAlias() { return column.getTableAlias(); }
    public boolean isAscending() { return ascending; }
    public boolean equals(Object o) {
        return o instanceof SortColumn && ((SortColumn) o).column.equals(column) && ((SortColumn) o).ascending == ascending;
    }
    public int hashCode() { return column.hashCode(); }
    public String toString() { return column + (ascending ? " ASC" : " DESC"); }
}
