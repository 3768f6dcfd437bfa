// Stand-in for the framework's data layer (table metadata read from the live schema), written from the project's callers.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TableDefinition implements Serializable {
    private String tableName;
    private LinkedHashMap columns = new LinkedHashMap(); // upper-case name -> ColumnDefinition
    private PrimaryKeyDefinition primaryKey;
    private List foreignKeys = new ArrayList();
    private List uniqueKeys = new ArrayList();

    public TableDefinition(String tableName) { this.tableName = tableName; }

    public String getTableName() { return tableName; }
    public void addColumnDefinition(ColumnDefinition cd) { columns.put(cd.getColumnName().toUpperCase(), cd); }
    public ColumnDefinition getColumnDefinitionByName(String name) {
        return name == null ? null : (ColumnDefinition) columns.get(name.toUpperCase());
    }
    public List getColumnList() { return new ArrayList(columns.values()); }
    public List getColumnNames() {
        List l = new ArrayList();
        for (java.util.Iterator it = columns.values().iterator(); it.hasNext();) {
            l.add(((ColumnDefinition) it.next()).getColumnName());
        }
        return l;
    }
    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(PrimaryKeyDefinition pk) { this.primaryKey = pk; }
    /** ForeignKeyDefinitions of this (slave) table. */
    public List getForeignKeyList() { return foreignKeys; }
    public List getUniqueKeys() { return uniqueKeys; }
    /** The primary key column whose value the database generates (AUTO_INCREMENT), or null. */
    public String getGeneratedColumn() {
        if (primaryKey == null || primaryKey.getColumnList().size() != 1) return null;
        ColumnDefinition cd = getColumnDefinitionByName((String) primaryKey.getColumnList().get(0));
        return cd != null && cd.isAutoIncrement() ? cd.getColumnName() : null;
    }
    public String toString() { return tableName + columns.keySet(); }
}
