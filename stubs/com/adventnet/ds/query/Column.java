// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;

/** A column of a query table (by table alias), optionally under an aggregate function. */
public class Column implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function; // null, COUNT, SUM, AVG, MIN, MAX, DISTINCT

    public Column(String tableAlias, String columnName) { this(tableAlias, columnName, null); }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public String getTableAlias() { return tableAlias; }
    public String getColumnName() { return columnName; }
    /** The alias given, else the column name. */
    public String getColumnAlias() { return columnAlias != null ? columnAlias : columnName; }
    public void setColumnAlias(String alias) { this.columnAlias = alias; }
    public boolean hasColumnAlias() { return columnAlias != null; }
    public String getFunction() { return function; }

    private Column fn(String f) {
        Column c = (Column) clone();
        c.function = f;
        c.columnAlias = null;
        return c;
    }
    public Column count() { return fn("COUNT"); }
    public Column summation() { return fn("SUM"); }
    public Column average() { return fn("AVG"); }
    public Column minimum() { return fn("MIN"); }
    public Column maximum() { return fn("MAX"); }
    public Column distinct() { return fn("DISTINCT"); }

    public Object clone() {
        try { return super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
    }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    public boolean equals(Object o) {
        if (!(o instanceof Column)) return false;
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(function, c.function);
    }
    public int hashCode() { return columnName == null ? 0 : columnName.toUpperCase().hashCode(); }
    public String toString() {
        String s = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        return function == null ? s : function + "(" + s + ")";
    }
}
