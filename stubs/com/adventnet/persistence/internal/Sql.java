// Stand-in for the framework's data layer (SQL generation for MariaDB), written from the project's callers.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.UniqueValue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Turns queries and criteria into MariaDB SQL: backtick-quoted identifiers, the callers' column
 * aliases, values either as JDBC parameters (params != null) or as escaped literals (the text of
 * RelationalAPI.getSelectSQL).
 */
public final class Sql {
    private final StringBuffer sb = new StringBuffer();
    private final List params;
    private final Map aliases = new HashMap(); // lower-case alias -> table name

    /** params null: values are written as literals. */
    public Sql(List params) { this.params = params; }

    public String toString() { return sb.toString(); }
    public List getParams() { return params; }

    public static String q(String identifier) { return "`" + identifier.replace("`", "``") + "`"; }

    public Sql append(String s) { sb.append(s); return this; }

    public void value(Object v) {
        v = Values.plain(v);
        if (params != null) { sb.append('?'); params.add(v); } else sb.append(literal(v));
    }

    public static String literal(Object v) {
        v = Values.plain(v);
        if (v == null) return "NULL";
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? "1" : "0";
        if (v instanceof Number) return v.toString();
        if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date))
            v = new Timestamp(((java.util.Date) v).getTime());
        String s = v.toString();
        StringBuffer b = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') b.append("''");
            else if (c == '\\') b.append("\\\\");
            else if (c == 0) b.append("\\0");
            else b.append(c);
        }
        return b.append('\'').toString();
    }

    public void alias(String alias, String table) { aliases.put(alias.toLowerCase(), Db.canonical(table)); }

    public String tableOf(String alias) {
        if (alias == null) return null;
        String t = (String) aliases.get(alias.toLowerCase());
        return t != null ? t : Db.canonical(alias);
    }

    private ColumnDefinition def(Column c) {
        String t = tableOf(c.getTableAlias());
        TableDefinition td = t == null ? null : Db.table(t);
        return td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
    }

    public static String expr(Column c, boolean withDistinct) {
        String e = c.getColumnName().equals("*") ? (c.getTableAlias() == null ? "*" : q(c.getTableAlias()) + ".*")
            : (c.getTableAlias() == null ? "" : q(c.getTableAlias()) + ".") + q(c.getColumnName());
        String f = c.getFunction();
        if (f == null) return e;
        if (f.equals("DISTINCT")) return withDistinct ? "DISTINCT " + e : e;
        return f + "(" + e + ")";
    }

    // ---------------------------------------------------------------- criteria

    public void criteria(Criteria c) {
        if (c.getOperator() != null) {
            sb.append('(');
            criteria(c.getLeftCriteria());
            sb.append(' ').append(c.getOperator().toUpperCase()).append(' ');
            criteria(c.getRightCriteria());
            sb.append(')');
            return;
        }
        ColumnDefinition cd = def(c.getColumn());
        String type = cd == null ? null : cd.getDataType();
        String col = expr(c.getColumn(), false);
        Object v = Values.plain(c.getValue());
        int cmp = c.getComparator();
        if (v instanceof UniqueValue) { sb.append(cmp == 1 || cmp == 3 || cmp == 9 ? "1=1" : "1=0"); return; }
        if (cmp == 0 && (v instanceof Object[] || v instanceof Collection)) cmp = 8;
        switch (cmp) {
            case 0:
            case 1:
                if (v == null) { sb.append(col).append(cmp == 0 ? " IS NULL" : " IS NOT NULL"); return; }
                sb.append(col).append(cmp == 0 ? " = " : " <> ");
                value(Values.toColumnType(v, type));
                return;
            case 2:
            case 3:
                if (cmp == 3) sb.append("(");
                sb.append(col).append(cmp == 2 ? " LIKE " : " NOT LIKE ");
                value(v == null ? null : v.toString().replace("\\", "\\\\").replace("_", "\\_").replace('*', '%'));
                if (cmp == 3) sb.append(" OR ").append(col).append(" IS NULL)");
                return;
            case 8:
            case 9: {
                List l = Values.asList(v);
                if (l.isEmpty()) { sb.append(cmp == 8 ? "1=0" : "1=1"); return; }
                sb.append(col).append(cmp == 8 ? " IN (" : " NOT IN (");
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(", ");
                    value(Values.toColumnType(l.get(i), type));
                }
                sb.append(')');
                return;
            }
            default: {
                String op = cmp == 4 ? " >= " : cmp == 5 ? " > " : cmp == 6 ? " <= " : cmp == 7 ? " < " : null;
                if (op == null) throw new IllegalArgumentException("unknown comparator " + cmp);
                sb.append(col).append(op);
                value(Values.toColumnType(v, type));
            }
        }
    }

    // ---------------------------------------------------------------- select

    private static String tableRef(String name, String alias) {
        return name.equalsIgnoreCase(alias) ? q(Db.canonical(name)) : q(Db.canonical(name)) + " " + q(alias);
    }

    /** FROM ... JOIN ... ; joins given with their sides swapped or out of order are put in order. */
    public void from(SelectQuery query) {
        Table base = (Table) query.getTableList().get(0);
        alias(base.getTableAlias(), base.getTableName());
        sb.append(" FROM ").append(tableRef(base.getTableName(), base.getTableAlias()));
        LinkedHashSet seen = new LinkedHashSet();
        seen.add(base.getTableAlias().toLowerCase());
        List pending = new ArrayList(query.getJoins());
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Iterator it = pending.iterator(); it.hasNext();) {
                Join j = (Join) it.next();
                String ba = j.getBaseTableAlias().toLowerCase(), ra = j.getReferencedTableAlias().toLowerCase();
                boolean bs = seen.contains(ba), rs = seen.contains(ra);
                if (bs && rs) { it.remove(); progress = true; continue; }
                if (!bs && !rs) continue;
                String name = bs ? j.getReferencedTableName() : j.getBaseTableName();
                String al = bs ? j.getReferencedTableAlias() : j.getBaseTableAlias();
                alias(al, name);
                sb.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(tableRef(name, al)).append(" ON ");
                for (int i = 0; i < j.getNumberOfColumns(); i++) {
                    if (i > 0) sb.append(" AND ");
                    sb.append(q(j.getBaseTableAlias())).append('.').append(q(j.getBaseTableColumn(i))).append(" = ")
                      .append(q(j.getReferencedTableAlias())).append('.').append(q(j.getReferencedTableColumn(i)));
                }
                seen.add(al.toLowerCase());
                it.remove();
                progress = true;
            }
        }
        if (!pending.isEmpty()) throw new IllegalArgumentException("joins not connected to the query's tables: " + pending);
    }

    /** The tail: WHERE, GROUP BY, ORDER BY, LIMIT. */
    public void tail(SelectQuery query, boolean withOrder) {
        if (query.getCriteria() != null) { sb.append(" WHERE "); criteria(query.getCriteria()); }
        List g = query.getGroupByColumns();
        for (int i = 0; i < g.size(); i++) sb.append(i == 0 ? " GROUP BY " : ", ").append(expr((Column) g.get(i), false));
        List s = query.getSortColumns();
        for (int i = 0; withOrder && i < s.size(); i++) {
            SortColumn sc = (SortColumn) s.get(i);
            sb.append(i == 0 ? " ORDER BY " : ", ").append(expr(sc.getColumn(), false)).append(sc.isAscending() ? " ASC" : " DESC");
        }
        Range r = query.getRange();
        if (r != null) {
            int off = Math.max(r.getStartIndex() - 1, 0);
            if (r.getNumberOfObjects() > 0) sb.append(" LIMIT ").append(off).append(", ").append(r.getNumberOfObjects());
            else if (off > 0) sb.append(" LIMIT ").append(off).append(", 18446744073709551615");
        }
    }

    /** The SQL of a query as the callers' columns ask (aliases, aggregates). */
    public static Sql select(SelectQuery query, List params) {
        Sql s = new Sql(params);
        Sql from = new Sql(params == null ? null : new ArrayList());
        from.from(query);
        s.aliases.putAll(from.aliases);
        s.sb.append("SELECT ");
        List cols = query.getSelectColumns();
        if (cols.isEmpty()) s.sb.append('*');
        for (int i = 0; i < cols.size(); i++) {
            Column c = (Column) cols.get(i);
            if (i > 0) s.sb.append(", ");
            s.sb.append(expr(c, true));
            if (c.hasColumnAlias() && !c.getColumnName().equals("*")) s.sb.append(" AS ").append(q(c.getColumnAlias()));
        }
        s.sb.append(from.sb);
        if (params != null) params.addAll(from.params);
        s.tail(query, true);
        return s;
    }

    // ---------------------------------------------------------------- select into rows

    /** One selected column for a DataObject: table alias, table, column definition. */
    public static class Slot {
        public String alias, table;
        public ColumnDefinition column;
        Slot(String alias, String table, ColumnDefinition column) { this.alias = alias; this.table = table; this.column = column; }
    }

    /**
     * The SQL that fills a DataObject: every column of the tables selected with '*' (of every table
     * when the query names no column), the columns named, and the primary keys and join columns of
     * those tables (slots receives what each position holds).
     */
    public static Sql selectRows(SelectQuery query, List params, List slots) {
        Sql s = new Sql(params);
        Sql from = new Sql(new ArrayList());
        from.from(query);
        s.aliases.putAll(from.aliases);
        List tl = new ArrayList(query.getTableList());
        for (int i = 0; i < query.getJoins().size(); i++) {
            Join j = (Join) query.getJoins().get(i);
            Table t = new Table(j.getBaseTableName(), j.getBaseTableAlias());
            if (!tl.contains(t)) tl.add(t);
        }
        List cols = query.getSelectColumns();
        for (int i = 0; i < tl.size(); i++) {
            Table t = (Table) tl.get(i);
            TableDefinition td = Db.table(t.getTableName());
            if (td == null) continue;
            LinkedHashSet want = new LinkedHashSet();
            for (int k = 0; k < cols.size(); k++) {
                Column c = (Column) cols.get(k);
                if (c.getFunction() != null && !c.getFunction().equals("DISTINCT")) continue;
                boolean mine = c.getTableAlias() == null ? (c.getColumnName().equals("*") || i == 0)
                    : c.getTableAlias().equalsIgnoreCase(t.getTableAlias());
                if (!mine) continue;
                if (c.getColumnName().equals("*")) want.addAll(td.getColumnNames());
                else if (td.getColumnDefinitionByName(c.getColumnName()) != null)
                    want.add(td.getColumnDefinitionByName(c.getColumnName()).getColumnName());
            }
            if (cols.isEmpty()) want.addAll(td.getColumnNames());
            if (want.isEmpty()) continue;
            if (td.getPrimaryKey() != null) want.addAll(td.getPrimaryKey().getColumnList());
            for (int k = 0; k < query.getJoins().size(); k++) { // the join columns, for navigation
                Join j = (Join) query.getJoins().get(k);
                for (int n = 0; n < j.getNumberOfColumns(); n++) {
                    String cn = j.getBaseTableAlias().equalsIgnoreCase(t.getTableAlias()) ? j.getBaseTableColumn(n)
                        : j.getReferencedTableAlias().equalsIgnoreCase(t.getTableAlias()) ? j.getReferencedTableColumn(n) : null;
                    if (cn != null && td.getColumnDefinitionByName(cn) != null) want.add(td.getColumnDefinitionByName(cn).getColumnName());
                }
            }
            for (Iterator it = want.iterator(); it.hasNext();) {
                String cn = (String) it.next();
                s.sb.append(slots.isEmpty() ? "SELECT " : ", ").append(q(t.getTableAlias())).append('.').append(q(cn));
                slots.add(new Slot(t.getTableAlias(), td.getTableName(), td.getColumnDefinitionByName(cn)));
            }
        }
        if (slots.isEmpty()) return null;
        s.sb.append(from.sb);
        s.tail(query, true);
        return s;
    }

    /** A column value as the Java type of its column type. */
    public static Object read(ResultSet rs, int i, String type) throws SQLException {
        Object v;
        if ("BIGINT".equals(type)) v = new Long(rs.getLong(i));
        else if ("INTEGER".equals(type)) v = new Integer(rs.getInt(i));
        else if ("BOOLEAN".equals(type)) v = Boolean.valueOf(rs.getBoolean(i));
        else if ("FLOAT".equals(type)) v = new Float(rs.getFloat(i));
        else if ("DOUBLE".equals(type)) v = new Double(rs.getDouble(i));
        else if ("DATE".equals(type)) v = rs.getDate(i);
        else if ("DATETIME".equals(type)) v = rs.getTimestamp(i);
        else if ("CHAR".equals(type)) v = rs.getString(i);
        else if ("BLOB".equals(type)) v = rs.getBytes(i);
        else v = rs.getObject(i);
        return rs.wasNull() ? null : v;
    }

    public static PreparedStatement prepare(java.sql.Connection c, String sql, List params, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? c.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = Values.plain(params.get(i));
            if (v instanceof UniqueValue) throw new SQLException("a generated key copied from a row that was never saved: " + v);
            if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date))
                v = new Timestamp(((java.util.Date) v).getTime());
            if (v instanceof Object[]) v = java.util.Arrays.asList((Object[]) v).toString();
            if (v instanceof java.io.InputStream) ps.setBinaryStream(i + 1, (java.io.InputStream) v);
            else ps.setObject(i + 1, v);
        }
        return ps;
    }
}
