// Stand-in for the framework's data layer (DataObject implementation), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.Db;
import com.adventnet.persistence.internal.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps rows in memory, grouped by lower-cased table name in arrival order, and records stored
 * rows removed by deleteRow separately so they can be read back. Rows of different tables are
 * related through the joins and aliases given to setQueryInfo, falling back to foreign keys from
 * Db, either directly or through one intermediate table. That relation lets criteria on another
 * table's columns be tested in memory and lets getDataObjects build one sub-object per base-table
 * row. The sub-objects share the parent's join list and alias map. Row iterators walk a copy, and
 * their remove() goes through deleteRow.
 */
public class WritableDataObject implements DataObject, Serializable {
    private LinkedHashMap tables = new LinkedHashMap(); // lower-case name -> List of Row
    private List deleted = new ArrayList();           // stored rows removed with deleteRow
    private List joins = new ArrayList();             // joins of the query that filled it
    private Map aliases = new HashMap();              // lower-case table alias -> table name
    private String baseTable;

    public WritableDataObject() { }

    /** Remembers the query's tables and joins for navigation and in-memory criteria. */
    public void setQueryInfo(List tableList, List queryJoins) {
        for (int i = 0; i < tableList.size(); i++) {
            Table t = (Table) tableList.get(i);
            aliases.put(t.getTableAlias().toLowerCase(), Db.canonical(t.getTableName()));
            if (i == 0 && baseTable == null) baseTable = Db.canonical(t.getTableName());
        }
        for (int i = 0; i < queryJoins.size(); i++) {
            Join j = (Join) queryJoins.get(i);
            aliases.put(j.getBaseTableAlias().toLowerCase(), Db.canonical(j.getBaseTableName()));
            aliases.put(j.getReferencedTableAlias().toLowerCase(), Db.canonical(j.getReferencedTableName()));
            if (!joins.contains(j)) joins.add(j);
        }
    }

    public List getDeletedRows() { return deleted; }

    private List list(String table, boolean create) {
        String k = table.toLowerCase();
        List l = (List) tables.get(k);
        if (l == null && create) tables.put(k, l = new ArrayList());
        return l;
    }

    private static boolean holds(List l, Row r) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == r) return true;
        return false;
    }

    /** Adds a row as it is (rows being read stay unchanged). */
    void addLoaded(Row row) {
        List l = list(row.getTableName(), true);
        if (!holds(l, row)) l.add(row);
    }

    /** A row read earlier (from another DataObject) is inserted again by the next add/update. */
    public void addRow(Row row) throws DataAccessException {
        if (row == null) throw new DataAccessException("null row");
        List l = list(row.getTableName(), true);
        if (holds(l, row)) return;
        if (row.isStored()) row.setReinsert();
        l.add(row);
    }

    /**
     * A new Row given here (not from the database, not added before) with its whole key set updates
     * the stored row of that key (or is inserted when there is none).
     */
    public void updateRow(Row row) throws DataAccessException {
        List l = list(row.getTableName(), true);
        if (holds(l, row)) return;
        if (!row.isStored()) row.setForUpdate();
        Row same = find(l, row, true);
        if (same != null) l.set(l.indexOf(same), row); else l.add(row);
    }

    public void deleteRow(Row row) throws DataAccessException {
        List l = list(row.getTableName(), false);
        if (l != null) {
            for (int i = 0; i < l.size(); i++) if (l.get(i) == row) { l.remove(i); break; }
            if (l.isEmpty()) tables.remove(row.getTableName().toLowerCase());
        }
        if (row.isStored() && !holds(deleted, row)) deleted.add(row);
    }

    public void deleteRows(String table, Criteria criteria) throws DataAccessException {
        for (Iterator it = getRows(table, criteria); it.hasNext();) deleteRow((Row) it.next());
    }

    public boolean containsTable(String table) {
        List l = table == null ? null : list(table, false);
        return l != null && !l.isEmpty();
    }

    public boolean isEmpty() {
        for (Iterator it = tables.values().iterator(); it.hasNext();) if (!((List) it.next()).isEmpty()) return false;
        return true;
    }

    public int size(String table) {
        List l = list(table, false);
        return l == null ? 0 : l.size();
    }

    public List getTableNames() {
        List out = new ArrayList();
        for (Iterator it = tables.values().iterator(); it.hasNext();) {
            List l = (List) it.next();
            if (!l.isEmpty()) out.add(((Row) l.get(0)).getTableName());
        }
        return out;
    }

    /** Every row, tables in the order they came in. */
    public List getAllRows() {
        List out = new ArrayList();
        for (Iterator it = tables.values().iterator(); it.hasNext();) out.addAll((List) it.next());
        return out;
    }

    private List rows(String table) {
        List l = list(table, false);
        return l == null ? new ArrayList() : new ArrayList(l);
    }

    /** Iterates over a copy; remove() deletes the row as deleteRow does. */
    private Iterator iter(final List rows) {
        return new Iterator() {
            int i = 0;
            public boolean hasNext() { return i < rows.size(); }
            public Object next() {
                if (i >= rows.size()) throw new java.util.NoSuchElementException();
                return rows.get(i++);
            }
            public void remove() {
                if (i == 0) throw new IllegalStateException();
                try { deleteRow((Row) rows.get(i - 1)); } catch (DataAccessException e) { throw new RuntimeException(e); }
            }
        };
    }

    public Iterator getRows(String table) { return iter(rows(table)); }

    public Iterator getRows(String table, Criteria criteria) throws DataAccessException {
        List out = new ArrayList();
        List l = rows(table);
        for (int i = 0; i < l.size(); i++) {
            Row r = (Row) l.get(i);
            if (criteria == null || matches(criteria, r)) out.add(r);
        }
        return iter(out);
    }

    public Iterator getRows(String table, Row row) throws DataAccessException { return iter(related(table, row, null)); }

    public Row getRow(String table) { return getFirstRow(table); }

    public Row getRow(String table, Criteria criteria) throws DataAccessException { return first(getRows(table, criteria)); }

    public Row getRow(String table, Row row) throws DataAccessException { return first(getRows(table, row)); }

    public Row getRow(String table, Row row, Join join) throws DataAccessException { return first(related(table, row, join).iterator()); }

    public Row getFirstRow(String table) {
        List l = list(table, false);
        return l == null || l.isEmpty() ? null : (Row) l.get(0);
    }

    public Row getFirstRow(String table, Row row) throws DataAccessException {
        if (!containsTable(table)) throw new DataAccessException("No rows of table " + table + " in this DataObject");
        return getRow(table, row);
    }

    public Object getFirstValue(String table, String column) {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    public Iterator get(String table, String column) {
        List out = new ArrayList();
        List l = rows(table);
        for (int i = 0; i < l.size(); i++) out.add(((Row) l.get(i)).get(column));
        return out.iterator();
    }

    public Row findRow(Row row) { return find(rows(row.getTableName()), row, false); }

    /** The row with the same primary key (if it has a real one), else the one matching all set columns. */
    private static Row find(List l, Row row, boolean keyOnly) {
        Object[] pk = row.getPKValues();
        boolean realKey = pk != null;
        for (int i = 0; pk != null && i < pk.length; i++) if (pk[i] == null || pk[i] instanceof UniqueValue) realKey = false;
        for (int i = 0; i < l.size(); i++) {
            Row r = (Row) l.get(i);
            if (realKey ? sameValues(r.getPKValues(), pk) : !keyOnly && patternMatch(row, r)) return r;
        }
        return null;
    }

    private static boolean sameValues(Object[] a, Object[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (!Values.same(a[i], b[i], true)) return false;
        return true;
    }

    private static Row first(Iterator it) { return it.hasNext() ? (Row) it.next() : null; }

    /** A row of the same table as a pattern: every column the caller set must be equal. */
    static boolean patternMatch(Row pattern, Row r) {
        if (pattern == r) return true;
        // a row read from the database and left unchanged stands for all the values it holds
        Set cols = pattern.isStored() && pattern.getSetColumns().isEmpty() ? pattern.getValues().keySet() : pattern.getSetColumns();
        for (Iterator it = cols.iterator(); it.hasNext();) {
            String c = (String) it.next();
            if (!Values.same(pattern.get(c), r.get(c), true)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- navigation

    /** Column pairs {fromColumns, toColumns} linking table 'from' to table 'to', or null. */
    private String[][] link(String from, String to, Join only) {
        List cand = new ArrayList();
        if (only != null) cand.add(only); else cand.addAll(joins);
        for (int i = 0; i < cand.size(); i++) {
            Join j = (Join) cand.get(i);
            int n = j.getNumberOfColumns();
            String[] b = new String[n], r = new String[n];
            for (int k = 0; k < n; k++) { b[k] = j.getBaseTableColumn(k); r[k] = j.getReferencedTableColumn(k); }
            String bt = j.getBaseTableName(), rt = j.getReferencedTableName();
            if (bt.equalsIgnoreCase(from) && rt.equalsIgnoreCase(to)) return new String[][] {b, r};
            if (rt.equalsIgnoreCase(from) && bt.equalsIgnoreCase(to)) return new String[][] {r, b};
        }
        if (only != null) return null;
        List fks = Db.foreignKeysBetween(from, to);
        if (fks.isEmpty()) return null;
        ForeignKeyDefinition fk = (ForeignKeyDefinition) fks.get(0);
        String[] s = (String[]) fk.getFkColumns().toArray(new String[0]);
        String[] m = (String[]) fk.getFkRefColumns().toArray(new String[0]);
        return fk.getSlaveTableName().equalsIgnoreCase(from) ? new String[][] {s, m} : new String[][] {m, s};
    }

    private List related(String table, Row row, Join join) {
        List out = new ArrayList();
        if (row == null) return rows(table);
        List l = rows(table);
        String target = Db.canonical(table);
        if (join == null && target.equalsIgnoreCase(row.getTableName())) {
            for (int i = 0; i < l.size(); i++) if (patternMatch(row, (Row) l.get(i))) out.add(l.get(i));
            return out;
        }
        String[][] lk = link(row.getTableName(), target, join);
        if (lk != null) {
            for (int i = 0; i < l.size(); i++) if (linked(row, lk[0], (Row) l.get(i), lk[1])) out.add(l.get(i));
            return out;
        }
        // through one intermediate table of this DataObject
        for (Iterator it = tables.keySet().iterator(); it.hasNext();) {
            String mid = ((Row) ((List) tables.get(it.next())).get(0)).getTableName();
            if (mid.equalsIgnoreCase(target) || mid.equalsIgnoreCase(row.getTableName())) continue;
            String[][] a = link(row.getTableName(), mid, null), b = link(mid, target, null);
            if (a == null || b == null) continue;
            List ml = rows(mid);
            for (int i = 0; i < ml.size(); i++) {
                Row m = (Row) ml.get(i);
                if (!linked(row, a[0], m, a[1])) continue;
                for (int k = 0; k < l.size(); k++) {
                    if (linked(m, b[0], (Row) l.get(k), b[1]) && !holds(out, (Row) l.get(k))) out.add(l.get(k));
                }
            }
            if (!out.isEmpty()) return out;
        }
        return out;
    }

    private static boolean linked(Row a, String[] ac, Row b, String[] bc) {
        for (int i = 0; i < ac.length; i++) {
            Object x = a.get(ac[i]);
            if (x == null || !Values.same(x, b.get(bc[i]), true)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- in-memory criteria

    private String tableOfAlias(String alias) {
        if (alias == null) return null;
        String t = (String) aliases.get(alias.toLowerCase());
        return t != null ? t : Db.canonical(alias);
    }

    /** Criteria on the row's own columns, or on rows of other tables related to it (any of them). */
    public boolean matches(Criteria c, Row r) {
        if (c.getOperator() != null) {
            boolean l = matches(c.getLeftCriteria(), r);
            if ("AND".equalsIgnoreCase(c.getOperator())) return l && matches(c.getRightCriteria(), r);
            return l || matches(c.getRightCriteria(), r);
        }
        Column col = c.getColumn();
        String t = tableOfAlias(col.getTableAlias());
        if (t == null || t.equalsIgnoreCase(r.getTableName())) {
            return Values.test(r.get(col.getColumnName()), c.getValue(), c.getComparator(), c.isCaseSensitive());
        }
        List rel = related(t, r, null);
        if (rel.isEmpty()) return Values.test(null, c.getValue(), c.getComparator(), c.isCaseSensitive());
        for (int i = 0; i < rel.size(); i++) {
            if (Values.test(((Row) rel.get(i)).get(col.getColumnName()), c.getValue(), c.getComparator(), c.isCaseSensitive())) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- sub-DataObjects

    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.joins = joins;
        d.aliases = aliases;
        d.addLoaded(row);
        List done = new ArrayList();
        done.add(row);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < tableNames.size(); i++) {
                String t = (String) tableNames.get(i);
                if (t.equalsIgnoreCase(row.getTableName())) continue;
                for (int k = 0; k < done.size(); k++) {
                    Row from = (Row) done.get(k);
                    if (from.getTableName().equalsIgnoreCase(t)) continue;
                    String[][] lk = link(from.getTableName(), t, null);
                    if (lk == null) continue;
                    List l = rows(t);
                    for (int m = 0; m < l.size(); m++) {
                        Row r = (Row) l.get(m);
                        if (linked(from, lk[0], r, lk[1]) && !holds(done, r)) { done.add(r); d.addLoaded(r); }
                    }
                }
            }
        }
        return d;
    }

    /** One sub-DataObject per row of the query's base table, with the rows related to it. */
    public List getDataObjects() throws DataAccessException {
        List out = new ArrayList();
        String base = baseTable != null ? baseTable : tables.isEmpty() ? null : ((Row) ((List) tables.values().iterator().next()).get(0)).getTableName();
        if (base == null) return out;
        List names = getTableNames();
        List l = rows(base);
        for (int i = 0; i < l.size(); i++) out.add(getDataObject(names, (Row) l.get(i)));
        return out;
    }

    public void merge(DataObject other) throws DataAccessException {
        if (!(other instanceof WritableDataObject)) return;
        WritableDataObject o = (WritableDataObject) other;
        for (Iterator it = o.tables.values().iterator(); it.hasNext();) {
            List l = (List) it.next();
            for (int i = 0; i < l.size(); i++) {
                Row r = (Row) l.get(i);
                List mine = list(r.getTableName(), true);
                if (!holds(mine, r) && (!r.isStored() || find(mine, r, true) == null)) mine.add(r);
            }
        }
        for (int i = 0; i < o.deleted.size(); i++) if (!holds(deleted, (Row) o.deleted.get(i))) deleted.add(o.deleted.get(i));
        for (int i = 0; i < o.joins.size(); i++) if (!joins.contains(o.joins.get(i))) joins.add(o.joins.get(i));
        for (Iterator it = o.aliases.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            if (!aliases.containsKey(k)) aliases.put(k, o.aliases.get(k));
        }
        if (baseTable == null) baseTable = o.baseTable;
    }

    /** Replaces resolved placeholders by their Long in every row. */
    public void resolvePlaceholders() {
        List all = getAllRows();
        for (int i = 0; i < all.size(); i++) {
            Row r = (Row) all.get(i);
            for (Iterator it = new ArrayList(r.getValues().keySet()).iterator(); it.hasNext();) r.get((String) it.next());
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("DataObject{");
        for (Iterator it = tables.values().iterator(); it.hasNext();) sb.append(it.next()).append('\n');
        return sb.append('}').toString();
    }
}
