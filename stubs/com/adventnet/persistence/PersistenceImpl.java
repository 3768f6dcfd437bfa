// Stand-in for the framework's data layer (persistence on MariaDB over JDBC), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.Db;
import com.adventnet.persistence.internal.Sql;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The persistence handle (Persistence and ReadOnlyPersistence) over JDBC. Every call joins the
 * thread's transaction (DataAccess.getTransactionManager()) when there is one; otherwise each
 * call runs in a transaction of its own.
 */
public class PersistenceImpl implements Persistence, ReadOnlyPersistence {
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    public PersistenceImpl() { }

    public static PersistenceImpl getInstance() { return INSTANCE; }

    public DataObject constructDataObject() { return new WritableDataObject(); }

    // ---------------------------------------------------------------- reading

    public DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.setQueryInfo(query.getTableList(), query.getJoins());
        List slots = new ArrayList();
        List params = new ArrayList();
        Sql sql;
        try {
            sql = Sql.selectRows(query, params, slots);
        } catch (RuntimeException e) {
            throw new DataAccessException("cannot build the query " + query + ": " + e.getMessage(), e);
        }
        if (sql == null) return d;
        // positions of each alias
        LinkedHashMap byAlias = new LinkedHashMap();
        for (int i = 0; i < slots.size(); i++) {
            Sql.Slot s = (Sql.Slot) slots.get(i);
            List l = (List) byAlias.get(s.alias.toLowerCase());
            if (l == null) byAlias.put(s.alias.toLowerCase(), l = new ArrayList());
            l.add(new Integer(i));
        }
        Map seen = new HashMap();
        Connection c = null;
        try {
            c = Db.connection();
            PreparedStatement ps = Sql.prepare(c, sql.toString(), params, false);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                for (Iterator it = byAlias.values().iterator(); it.hasNext();) {
                    List pos = (List) it.next();
                    Sql.Slot first = (Sql.Slot) slots.get(((Integer) pos.get(0)).intValue());
                    TableDefinition td = Db.table(first.table);
                    LinkedHashMap vals = new LinkedHashMap();
                    for (int k = 0; k < pos.size(); k++) {
                        int p = ((Integer) pos.get(k)).intValue();
                        Sql.Slot s = (Sql.Slot) slots.get(p);
                        vals.put(s.column.getColumnName().toUpperCase(), Sql.read(rs, p + 1, s.column.getDataType()));
                    }
                    List key = new ArrayList();
                    key.add(first.table.toLowerCase());
                    boolean any = false;
                    List keyCols = td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList() : new ArrayList(vals.keySet());
                    for (int k = 0; k < keyCols.size(); k++) {
                        Object v = vals.get(((String) keyCols.get(k)).toUpperCase());
                        any |= v != null;
                        key.add(v);
                    }
                    if (!any) continue;
                    Row r = (Row) seen.get(key);
                    if (r == null) {
                        r = Row.loaded(first.table, vals);
                        seen.put(key, r);
                        d.addLoaded(r);
                    } else {
                        for (Iterator v = vals.keySet().iterator(); v.hasNext();) {
                            Object k = v.next();
                            if (!r.getValues().containsKey(k)) r.getValues().put(k, vals.get(k));
                        }
                        r.markStored();
                    }
                }
            }
            ps.close();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " in: " + sql, e);
        } finally {
            Db.close(c);
        }
        return d;
    }

    private static boolean onlyTable(Criteria c, String table) {
        if (c == null) return true;
        if (c.getOperator() != null) return onlyTable(c.getLeftCriteria(), table) && onlyTable(c.getRightCriteria(), table);
        String a = c.getColumn().getTableAlias();
        return a == null || a.equalsIgnoreCase(table);
    }

    private static void tablesOf(Criteria c, List out) {
        if (c == null) return;
        if (c.getOperator() != null) { tablesOf(c.getLeftCriteria(), out); tablesOf(c.getRightCriteria(), out); return; }
        String a = c.getColumn().getTableAlias();
        if (a != null && !out.contains(Db.canonical(a))) out.add(Db.canonical(a));
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        if (!onlyTable(criteria, table)) {
            List l = new ArrayList();
            l.add(Db.canonical(table));
            tablesOf(criteria, l);
            return get(l, criteria);
        }
        SelectQuery q = new SelectQueryImpl(new Table(Db.canonical(table)));
        q.addSelectColumn(new Column(null, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    public DataObject get(List tables, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.getForTables(tables, criteria, false));
    }

    public DataObject get(String table, Row row) throws DataAccessException {
        String t = Db.canonical(table);
        if (t.equalsIgnoreCase(row.getTableName())) return get(t, QueryConstructor.rowCriteria(row));
        // the rows of the table related to the row, along the schema's foreign keys
        List fks = Db.foreignKeysBetween(row.getTableName(), t);
        if (fks.isEmpty()) throw new DataAccessException("no foreign key between " + row.getTableName() + " and " + t);
        com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk = (com.adventnet.db.persistence.metadata.ForeignKeyDefinition) fks.get(0);
        boolean rowIsSlave = fk.getSlaveTableName().equalsIgnoreCase(row.getTableName());
        List mine = rowIsSlave ? fk.getFkColumns() : fk.getFkRefColumns();
        List theirs = rowIsSlave ? fk.getFkRefColumns() : fk.getFkColumns();
        Criteria c = null;
        for (int i = 0; i < mine.size(); i++) {
            Criteria one2 = new Criteria(new Column(t, (String) theirs.get(i)), row.get((String) mine.get(i)), Criteria.EQUAL);
            c = c == null ? one2 : c.and(one2);
        }
        return get(t, c);
    }

    public DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.getForPersonality(personality, criteria));
    }

    /** Names may be personalities or tables. */
    public DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException {
        List tables = new ArrayList();
        for (int i = 0; i < personalities.size(); i++) {
            String n = (String) personalities.get(i);
            List l = PersonalityConfigurationUtil.getTables(n);
            if (l == null) { l = new ArrayList(); l.add(n); }
            for (int k = 0; k < l.size(); k++) {
                String t = Db.canonical((String) l.get(k));
                if (!tables.contains(t)) tables.add(t);
            }
        }
        return get(QueryConstructor.getForTables(tables, criteria, false));
    }

    /** True when the row has a related row in the personality's dominant and second tables. */
    public boolean isInstanceOf(Row row, String personality) throws DataAccessException {
        List tables = PersonalityConfigurationUtil.getTables(personality);
        if (tables == null || tables.isEmpty()) return false;
        List two = new ArrayList(tables.subList(0, Math.min(2, tables.size())));
        if (!containsIgnoreCase(two, row.getTableName())) two.add(row.getTableName());
        SelectQuery q = QueryConstructor.getForTables(two, QueryConstructor.rowCriteria(row), true);
        q.setRange(new Range(1, 1));
        DataObject d = get(q);
        return d.containsTable((String) two.get(two.size() > 1 ? 1 : 0)) && d.containsTable((String) two.get(0));
    }

    private static boolean containsIgnoreCase(List l, String s) {
        for (int i = 0; i < l.size(); i++) if (((String) l.get(i)).equalsIgnoreCase(s)) return true;
        return false;
    }

    // ---------------------------------------------------------------- writing

    interface Work { Object run(Connection c) throws SQLException, DataAccessException; }

    /** Runs the work on the thread's transaction connection, or in a transaction of its own. */
    static Object inTransaction(Work w) throws DataAccessException {
        Connection c = null;
        boolean own = !Db.inTransaction();
        try {
            c = Db.connection();
            if (own) c.setAutoCommit(false);
            Object o = w.run(c);
            if (own) c.commit();
            return o;
        } catch (SQLException e) {
            if (own && c != null) try { c.rollback(); } catch (SQLException e2) { /* ignore */ }
            throw new DataAccessException(e.getMessage(), e);
        } catch (DataAccessException e) {
            if (own && c != null) try { c.rollback(); } catch (SQLException e2) { /* ignore */ }
            throw e;
        } catch (RuntimeException e) {
            if (own && c != null) try { c.rollback(); } catch (SQLException e2) { /* ignore */ }
            throw e;
        } finally {
            Db.close(c);
        }
    }

    public DataObject add(DataObject dataObject) throws DataAccessException { return update(dataObject); }

    /**
     * Deletes the deleted rows, inserts the new rows and the rows added again (masters first, each
     * after the rows whose generated keys it holds), updates changed rows.
     */
    public DataObject update(final DataObject dataObject) throws DataAccessException {
        final WritableDataObject d = (WritableDataObject) dataObject;
        inTransaction(new Work() {
            public Object run(Connection c) throws SQLException, DataAccessException {
                List del = new ArrayList(d.getDeletedRows());
                sortByRank(del, false);
                for (int i = 0; i < del.size(); i++) deleteStored(c, (Row) del.get(i));
                d.getDeletedRows().clear();
                List all = d.getAllRows();
                List pending = new ArrayList();
                for (int i = 0; i < all.size(); i++) {
                    Row r = (Row) all.get(i);
                    if (r.isToInsert()) pending.add(r);
                }
                sortByRank(pending, true);
                while (!pending.isEmpty()) {
                    boolean progress = false;
                    for (Iterator it = pending.iterator(); it.hasNext();) {
                        Row r = (Row) it.next();
                        if (waitsFor(r, pending)) continue;
                        save(c, r);
                        it.remove();
                        progress = true;
                    }
                    if (!progress) save(c, (Row) pending.remove(0));
                }
                for (int i = 0; i < all.size(); i++) {
                    Row r = (Row) all.get(i);
                    if (r.isStored() && !r.getDirtyColumns().isEmpty()) updateStored(c, r);
                }
                return null;
            }
        });
        d.resolvePlaceholders();
        return d;
    }

    private static void sortByRank(List rows, final boolean mastersFirst) {
        Collections.sort(rows, new Comparator() {
            public int compare(Object a, Object b) {
                int x = Db.rank(((Row) a).getTableName()), y = Db.rank(((Row) b).getTableName());
                return mastersFirst ? x - y : y - x;
            }
        });
    }

    /**
     * Inserts a row; a row read earlier and added again, or a new row with its key given to
     * updateRow, first updates the stored row of its key if there is one.
     */
    private static void save(Connection c, Row r) throws SQLException {
        if (r.isStored() || (r.isForUpdate() && realKey(r))) {
            int n;
            if (!r.getDirtyColumns().isEmpty()) n = updateStored(c, r);
            else {
                Sql s = new Sql(new ArrayList());
                s.append("SELECT COUNT(*) FROM ").append(Sql.q(r.getTableName()));
                whereOf(r, s);
                PreparedStatement ps = Sql.prepare(c, s.toString(), s.getParams(), false);
                try { ResultSet rs = ps.executeQuery(); rs.next(); n = rs.getInt(1); } finally { ps.close(); }
            }
            if (n > 0) { r.markStored(); return; }
        }
        insert(c, r);
    }

    private static boolean realKey(Row r) {
        Object[] pk = r.getPKValues();
        if (pk == null) return false;
        for (int i = 0; i < pk.length; i++) if (pk[i] == null || pk[i] instanceof UniqueValue) return false;
        return true;
    }

    /** True when the row holds a generated key of another row that is still to be inserted. */
    private static boolean waitsFor(Row r, List pending) {
        for (Iterator it = r.getValues().values().iterator(); it.hasNext();) {
            Object v = it.next();
            if (v instanceof UniqueValue && !((UniqueValue) v).isResolved()) {
                Row owner = ((UniqueValue) v).getOwner();
                if (owner != r && owner != null) {
                    for (int i = 0; i < pending.size(); i++) if (pending.get(i) == owner) return true;
                }
            }
        }
        return false;
    }

    private static void insert(Connection c, Row r) throws SQLException {
        String genCol = null;
        UniqueValue gen = null;
        StringBuffer cols = new StringBuffer(), qs = new StringBuffer();
        List params = new ArrayList();
        for (Iterator it = new ArrayList(r.getValues().keySet()).iterator(); it.hasNext();) {
            String k = (String) it.next();
            Object v = r.get(k);
            if (v instanceof UniqueValue && ((UniqueValue) v).getOwner() == r) { genCol = k; gen = (UniqueValue) v; continue; }
            if (v == null) continue;
            if (params.size() > 0) { cols.append(", "); qs.append(", "); }
            cols.append(Sql.q(k));
            qs.append('?');
            params.add(v);
        }
        String sql = "INSERT INTO " + Sql.q(r.getTableName()) + " (" + cols + ") VALUES (" + qs + ")";
        PreparedStatement ps = Sql.prepare(c, sql, params, gen != null);
        try {
            ps.executeUpdate();
            if (gen != null) {
                ResultSet keys = ps.getGeneratedKeys();
                if (!keys.next()) throw new SQLException("no generated key for " + r.getTableName());
                gen.resolve(new Long(keys.getLong(1)));
                r.getValues().put(genCol, gen.getValue());
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " in: " + sql + " " + params, e.getSQLState(), e.getErrorCode(), e);
        } finally {
            ps.close();
        }
        r.markStored();
    }

    /** WHERE by primary key, or by the values as loaded when the table has none. */
    private static void whereOf(Row r, Sql s) {
        TableDefinition td = Db.table(r.getTableName());
        Map orig = r.getOriginalValues();
        List cols = td != null && td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList()
            : new ArrayList(orig != null ? orig.keySet() : r.getValues().keySet());
        for (int i = 0; i < cols.size(); i++) {
            String k = ((String) cols.get(i)).toUpperCase();
            Object v = orig != null && orig.containsKey(k) ? orig.get(k) : r.get(k);
            s.append(i == 0 ? " WHERE " : " AND ").append(Sql.q(k));
            if (v == null) s.append(" IS NULL"); else { s.append(" = "); s.value(v); }
        }
    }

    /** Returns the number of rows changed (1 when nothing needed changing). */
    private static int updateStored(Connection c, Row r) throws SQLException {
        if (r.getDirtyColumns().isEmpty()) { r.markStored(); return 1; }
        Sql s = new Sql(new ArrayList());
        s.append("UPDATE ").append(Sql.q(r.getTableName())).append(" SET ");
        int n = 0;
        for (Iterator it = r.getDirtyColumns().iterator(); it.hasNext();) {
            String k = (String) it.next();
            if (n++ > 0) s.append(", ");
            s.append(Sql.q(k)).append(" = ");
            s.value(r.get(k));
        }
        whereOf(r, s);
        PreparedStatement ps = Sql.prepare(c, s.toString(), s.getParams(), false);
        int changed;
        try { changed = ps.executeUpdate(); } finally { ps.close(); }
        if (changed > 0) r.markStored();
        return changed;
    }

    private static void deleteStored(Connection c, Row r) throws SQLException {
        Sql s = new Sql(new ArrayList());
        s.append("DELETE FROM ").append(Sql.q(r.getTableName()));
        whereOf(r, s);
        PreparedStatement ps = Sql.prepare(c, s.toString(), s.getParams(), false);
        try { ps.executeUpdate(); } finally { ps.close(); }
    }

    static int execute(final Sql s) throws DataAccessException {
        Integer n = (Integer) inTransaction(new Work() {
            public Object run(Connection c) throws SQLException {
                PreparedStatement ps = Sql.prepare(c, s.toString(), s.getParams(), false);
                try { return new Integer(ps.executeUpdate()); }
                catch (SQLException e) { throw new SQLException(e.getMessage() + " in: " + s, e.getSQLState(), e.getErrorCode(), e); }
                finally { ps.close(); }
            }
        });
        return n.intValue();
    }

    /** UPDATE table SET columns WHERE criteria; returns the number of rows changed. */
    public int update(UpdateQuery query) throws DataAccessException {
        String t = Db.canonical(query.getTableName());
        TableDefinition td = Db.table(t);
        Sql s = new Sql(new ArrayList());
        s.alias(t, t);
        s.append("UPDATE ").append(Sql.q(t)).append(" SET ");
        int n = 0;
        for (Iterator it = query.getUpdateColumns().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String col = (String) e.getKey();
            Object v = e.getValue();
            if (td != null && td.getColumnDefinitionByName(col) != null)
                v = com.adventnet.persistence.internal.Values.toColumnType(v, td.getColumnDefinitionByName(col).getDataType());
            if (n++ > 0) s.append(", ");
            s.append(Sql.q(col)).append(" = ");
            s.value(v);
        }
        if (query.getCriteria() != null) { s.append(" WHERE "); s.criteria(query.getCriteria()); }
        return execute(s);
    }

    /** DELETE FROM the table of the criteria's columns; the database's ON DELETE CASCADE keys follow. */
    public void delete(Criteria criteria) throws DataAccessException {
        List l = new ArrayList();
        tablesOf(criteria, l);
        if (l.isEmpty()) throw new DataAccessException("criteria names no table: " + criteria);
        String t = (String) l.get(0);
        Sql s = new Sql(new ArrayList());
        s.alias(t, t);
        s.append("DELETE FROM ").append(Sql.q(t)).append(" WHERE ");
        s.criteria(criteria);
        execute(s);
    }

    /** Deletes the stored row (by key), or the rows matching a new row's set columns. */
    public void delete(final Row row) throws DataAccessException {
        if (row.isStored()) {
            inTransaction(new Work() {
                public Object run(Connection c) throws SQLException { deleteStored(c, row); return null; }
            });
            return;
        }
        Criteria c = QueryConstructor.rowCriteria(row);
        if (c == null) throw new DataAccessException("row with no values set: " + row);
        delete(c);
    }
}
