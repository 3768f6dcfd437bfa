// Stand-in for the framework's data layer (table row), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.internal.Db;
import com.adventnet.persistence.internal.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of a table: column values by (case-insensitive) column name. new Row(T) of a table with a
 * generated primary key puts a UniqueValue in that key, and unset columns hold the schema's
 * DEFAULT values (they are not part of the row as a pattern). Values set are converted to the column's
 * Java type (BIGINT Long, INTEGER Integer, BOOLEAN Boolean, DATETIME Timestamp ...).
 */
public class Row implements Serializable {
    private String tableName;
    private LinkedHashMap values = new LinkedHashMap();   // upper-case column -> value
    private LinkedHashSet setColumns = new LinkedHashSet(); // columns set by the caller
    private LinkedHashSet dirty = new LinkedHashSet();      // changed since loaded / saved
    private Map original;                                   // values as loaded (tables without a key)
    private boolean stored;                                 // exists in the database
    private boolean forUpdate;                              // a new Row given to DataObject.updateRow
    private boolean reinsert;                               // a stored Row given to DataObject.addRow

    public Row(String tableName) {
        this.tableName = Db.canonical(tableName);
        TableDefinition td = Db.table(tableName);
        if (td != null) {
            String gen = td.getGeneratedColumn();
            if (gen != null) values.put(gen.toUpperCase(), new UniqueValue(this));
            for (Iterator it = td.getColumnList().iterator(); it.hasNext();) { // the schema's defaults
                ColumnDefinition cd = (ColumnDefinition) it.next();
                if (cd.getDefaultValue() != null) values.put(cd.getColumnName().toUpperCase(), cd.getDefaultValue());
            }
        }
    }

    /** A row read from the database. */
    public static Row loaded(String tableName, Map columnValues) {
        Row r = new Row();
        r.tableName = tableName;
        r.values.putAll(columnValues);
        r.stored = true;
        r.original = new HashMap(columnValues);
        return r;
    }

    private Row() { }

    public String getTableName() { return tableName; }

    public Object get(String column) {
        String k = column.toUpperCase();
        Object v = values.get(k);
        if (v instanceof UniqueValue && ((UniqueValue) v).isResolved()) {
            v = ((UniqueValue) v).getValue();
            values.put(k, v);
        }
        return v;
    }

    public void set(String column, Object value) {
        String k = column.toUpperCase();
        TableDefinition td = Db.table(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        if (cd != null) value = Values.toColumnType(value, cd.getDataType());
        values.put(k, value);
        setColumns.add(k);
        dirty.add(k);
    }

    /** The table's column names (or the columns this row holds when the table is unknown). */
    public List getColumns() {
        TableDefinition td = Db.table(tableName);
        if (td != null) return td.getColumnNames();
        return new ArrayList(values.keySet());
    }

    // ---- used by the data layer
    public Map getValues() { return values; }
    public Set getSetColumns() { return setColumns; }
    public Set getDirtyColumns() { return dirty; }
    public boolean isStored() { return stored; }
    public boolean isForUpdate() { return forUpdate; }
    public boolean isToInsert() { return !stored || reinsert; }
    public void setReinsert() { reinsert = true; }
    public void setForUpdate() { forUpdate = true; }
    public Map getOriginalValues() { return original; }

    public void markStored() {
        stored = true;
        reinsert = false;
        dirty.clear();
        for (Iterator it = values.keySet().iterator(); it.hasNext();) get((String) it.next());
        original = new HashMap(values);
    }

    /** The values of the primary key, or null when the table has none. */
    public Object[] getPKValues() {
        TableDefinition td = Db.table(tableName);
        if (td == null || td.getPrimaryKey() == null) return null;
        List pk = td.getPrimaryKey().getColumnList();
        Object[] o = new Object[pk.size()];
        for (int i = 0; i < o.length; i++) o[i] = get((String) pk.get(i));
        return o;
    }

    public String toString() { return tableName + values; }
}
