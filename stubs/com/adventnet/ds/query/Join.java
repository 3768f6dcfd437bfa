// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

/** base JOIN referenced ON base.baseColumns[i] = referenced.referencedColumns[i]. */
public class Join implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private String baseTable, referencedTable, baseAlias, referencedAlias;
    private String[] baseColumns, referencedColumns;
    private int joinType;

    public Join(Table base, Table referenced, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(base.getTableName(), referenced.getTableName(), baseColumns, referencedColumns,
             base.getTableAlias(), referenced.getTableAlias(), joinType);
    }
    public Join(String base, String referenced, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(base, referenced, baseColumns, referencedColumns, base, referenced, joinType);
    }
    public Join(String base, String referenced, String[] baseColumns, String[] referencedColumns,
                String baseAlias, String referencedAlias, int joinType) {
        this.baseTable = base;
        this.referencedTable = referenced;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.baseAlias = baseAlias == null ? base : baseAlias;
        this.referencedAlias = referencedAlias == null ? referenced : referencedAlias;
        this.joinType = joinType;
    }

    public String getBaseTableName() { return baseTable; }
    public String getReferencedTableName() { return referencedTable; }
    public String getBaseTableAlias() { return baseAlias; }
    public String getReferencedTableAlias() { return referencedAlias; }
    public int getNumberOfColumns() { return baseColumns.length; }
    public String getBaseTableColumn(int i) { return baseColumns[i]; }
    public String getReferencedTableColumn(int i) { return referencedColumns[i]; }
    public int getJoinType() { return joinType; }

    public boolean equals(Object o) {
        if (!(o instanceof Join)) return false;
        Join j = (Join) o;
        return baseAlias.equalsIgnoreCase(j.baseAlias) && referencedAlias.equalsIgnoreCase(j.referencedAlias)
            && baseTable.equalsIgnoreCase(j.baseTable) && referencedTable.equalsIgnoreCase(j.referencedTable)
            && Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(referencedColumns, j.referencedColumns)
            && joinType == j.joinType;
    }
    public int hashCode() { return referencedAlias.toLowerCase().hashCode(); }
    public String toString() {
        return baseAlias + (joinType == LEFT_JOIN ? " LEFT JOIN " : " JOIN ") + referencedAlias
            + " ON " + Arrays.asList(baseColumns) + "=" + Arrays.asList(referencedColumns);
    }
}
