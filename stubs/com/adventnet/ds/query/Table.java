// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String tableName;
    private String tableAlias;

    public Table(String tableName) { this(tableName, tableName); }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public String getTableName() { return tableName; }
    public String getTableAlias() { return tableAlias; }

    public boolean equals(Object o) {
        if (!(o instanceof Table)) return false;
        Table t = (Table) o;
        return tableName.equalsIgnoreCase(t.tableName) && tableAlias.equalsIgnoreCase(t.tableAlias);
    }
    public int hashCode() { return tableAlias.toLowerCase().hashCode(); }
    public String toString() { return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias; }
}
