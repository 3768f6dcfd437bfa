// Stand-in for the framework's data layer (stored select queries), written from the project's callers.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores a SelectQuery (columns, joins, criteria tree with comparators, values and case flags,
 * sort, group-by, range) as one row of the table SelectQuery: QUERYID (generated), TABLENAME
 * (the base table) and QUERYDEF (the query as the line-based text described below).
 */
public class QueryUtil {

    // ---- the stored text: one line per part, fields separated by '|', each URL-encoded, "~" for null:
    //   Q|1            T|table|alias            C|alias|column|columnAlias|function
    //   J|base|referenced|baseAlias|referencedAlias|type|baseColumns,...|referencedColumns,...
    //   W|<criteria in prefix order: AND|OR <left> <right>, or L|alias|column|function|comparator|caseSensitive(1/0)|value>
    //   S|alias|column|function|ascending(1/0)   G|alias|column|function   R|start|count
    // Criteria values are stored as text (arrays comma-joined, dates yyyy-MM-dd HH:mm:ss) and come back as Strings.

    private static String enc(Object o) {
        if (o == null) return "~";
        try { return URLEncoder.encode(o.toString(), "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }

    private static String dec(String s) {
        if (s.equals("~")) return null;
        try { return URLDecoder.decode(s, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }

    private static String line(Object[] f) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.length; i++) b.append(i == 0 ? "" : "|").append(i == 0 ? f[0].toString() : enc(f[i]));
        return b.append('\n').toString();
    }

    private static String join(List l) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l.size(); i++) b.append(i == 0 ? "" : ",").append(text(l.get(i)));
        return b.toString();
    }

    private static String text(Object v) {
        if (v == null) return null;
        if (v instanceof java.util.Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        if (v instanceof Object[]) return join(Arrays.asList((Object[]) v));
        if (v instanceof Collection) return join(new ArrayList((Collection) v));
        return v.toString();
    }

    private static void crit(Criteria c, List out) {
        if (c.getOperator() != null) {
            out.add(c.getOperator().toUpperCase());
            crit(c.getLeftCriteria(), out);
            crit(c.getRightCriteria(), out);
            return;
        }
        Column col = c.getColumn();
        out.add("L"); out.add(col.getTableAlias()); out.add(col.getColumnName()); out.add(col.getFunction());
        out.add(String.valueOf(c.getComparator())); out.add(c.isCaseSensitive() ? "1" : "0"); out.add(text(c.getValue()));
    }

    /** The QUERYDEF text of a query, in the form described above. */
    private static String toText(SelectQuery q) {
        StringBuffer b = new StringBuffer(line(new Object[] {"Q", "1"}));
        for (Iterator it = q.getTableList().iterator(); it.hasNext();) {
            Table t = (Table) it.next();
            b.append(line(new Object[] {"T", t.getTableName(), t.getTableAlias()}));
            break; // the base table; the others come with the joins
        }
        for (Iterator it = q.getSelectColumns().iterator(); it.hasNext();) {
            Column c = (Column) it.next();
            b.append(line(new Object[] {"C", c.getTableAlias(), c.getColumnName(), c.hasColumnAlias() ? c.getColumnAlias() : null, c.getFunction()}));
        }
        for (Iterator it = q.getJoins().iterator(); it.hasNext();) {
            Join j = (Join) it.next();
            List bc = new ArrayList(), rc = new ArrayList();
            for (int i = 0; i < j.getNumberOfColumns(); i++) { bc.add(j.getBaseTableColumn(i)); rc.add(j.getReferencedTableColumn(i)); }
            b.append(line(new Object[] {"J", j.getBaseTableName(), j.getReferencedTableName(), j.getBaseTableAlias(),
                j.getReferencedTableAlias(), String.valueOf(j.getJoinType()), join(bc), join(rc)}));
        }
        if (q.getCriteria() != null) {
            List f = new ArrayList();
            f.add("W");
            crit(q.getCriteria(), f);
            b.append(line(f.toArray()));
        }
        for (Iterator it = q.getSortColumns().iterator(); it.hasNext();) {
            SortColumn s = (SortColumn) it.next();
            b.append(line(new Object[] {"S", s.getTableAlias(), s.getColumnName(), s.getColumn().getFunction(), s.isAscending() ? "1" : "0"}));
        }
        for (Iterator it = q.getGroupByColumns().iterator(); it.hasNext();) {
            Column c = (Column) it.next();
            b.append(line(new Object[] {"G", c.getTableAlias(), c.getColumnName(), c.getFunction()}));
        }
        if (q.getRange() != null) {
            b.append(line(new Object[] {"R", String.valueOf(q.getRange().getStartIndex()), String.valueOf(q.getRange().getNumberOfObjects())}));
        }
        return b.toString();
    }

    private static Column column(String alias, String name, String colAlias, String function) {
        Column c = new Column(alias, name, colAlias);
        if ("COUNT".equals(function)) c = c.count();
        else if ("SUM".equals(function)) c = c.summation();
        else if ("AVG".equals(function)) c = c.average();
        else if ("MIN".equals(function)) c = c.minimum();
        else if ("MAX".equals(function)) c = c.maximum();
        else if ("DISTINCT".equals(function)) c = c.distinct();
        if (function != null && colAlias != null) c.setColumnAlias(colAlias);
        return c;
    }

    private static Criteria crit(String[] f, int[] pos) {
        String k = f[pos[0]++];
        if (k.equals("AND") || k.equals("OR")) {
            Criteria l = crit(f, pos), r = crit(f, pos);
            return k.equals("AND") ? l.and(r) : l.or(r);
        }
        int i = pos[0];
        pos[0] += 6;
        return new Criteria(column(dec(f[i]), dec(f[i + 1]), null, dec(f[i + 2])), dec(f[i + 5]),
                            Integer.parseInt(dec(f[i + 3])), "1".equals(dec(f[i + 4])));
    }

    private static String[] split(String s) { return s.length() == 0 ? new String[0] : s.split(","); }

    static SelectQuery decode(String s) throws DataAccessException {
        if (s == null) return null;
        try {
            SelectQuery q = null;
            String[] lines = s.split("\r?\n");
            for (int n = 0; n < lines.length; n++) {
                if (lines[n].trim().length() == 0) continue;
                String[] f = lines[n].trim().split("\\|", -1);
                String k = f[0];
                if (k.equals("T")) q = new SelectQueryImpl(new Table(dec(f[1]), dec(f[2])));
                else if (k.equals("C")) q.addSelectColumn(column(dec(f[1]), dec(f[2]), dec(f[3]), dec(f[4])));
                else if (k.equals("J")) q.addJoin(new Join(dec(f[1]), dec(f[2]), split(dec(f[6])), split(dec(f[7])), dec(f[3]), dec(f[4]), Integer.parseInt(dec(f[5]))));
                else if (k.equals("W")) q.setCriteria(crit(f, new int[] {1}));
                else if (k.equals("S")) q.addSortColumn(new SortColumn(column(dec(f[1]), dec(f[2]), null, dec(f[3])), "1".equals(dec(f[4]))));
                else if (k.equals("G")) q.addGroupByColumn(column(dec(f[1]), dec(f[2]), null, dec(f[3])));
                else if (k.equals("R")) q.setRange(new Range(Integer.parseInt(dec(f[1])), Integer.parseInt(dec(f[2]))));
            }
            if (q == null) throw new IllegalArgumentException("no T line");
            return q;
        } catch (RuntimeException e) {
            throw new DataAccessException("cannot read the stored query: " + e + "\n" + s, e);
        }
    }

    private static void fill(Row row, SelectQuery q) {
        row.set("TABLENAME", ((Table) q.getTableList().get(0)).getTableName());
        row.set("QUERYDEF", toText(q));
    }

    /** Adds a new SelectQuery row for the query to the DataObject and returns it (QUERYID generated on save). */
    public static Row addSelectQueryIntoDO(SelectQuery q, DataObject d) throws DataAccessException {
        Row row = new Row("SelectQuery");
        fill(row, q);
        d.addRow(row);
        return row;
    }

    public static DataObject getSelectQueryDO(Long queryId) throws DataAccessException {
        return PersistenceImpl.getInstance().get("SelectQuery", new Criteria(new Column("SelectQuery", "QUERYID"), queryId, Criteria.EQUAL));
    }

    /** null when there is no such query. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        SelectQuery[] q = getSelectQueryFromDO(getSelectQueryDO(queryId));
        return q.length == 0 ? null : q[0];
    }

    public static SelectQuery[] getSelectQueryFromDO(DataObject d) throws DataAccessException {
        List out = new ArrayList();
        for (Iterator it = d.getRows("SelectQuery"); it.hasNext();) out.add(decode((String) ((Row) it.next()).get("QUERYDEF")));
        return (SelectQuery[]) out.toArray(new SelectQuery[0]);
    }

    /** Writes the query into the DataObject's SelectQuery row with that QUERYID (saved by the next update). */
    public static void updateDOWithSelectQuery(DataObject d, SelectQuery q, Long queryId) throws DataAccessException {
        for (Iterator it = d.getRows("SelectQuery"); it.hasNext();) {
            Row r = (Row) it.next();
            if (queryId != null && queryId.equals(r.get("QUERYID"))) {
                fill(r, q);
                d.updateRow(r);
                return;
            }
        }
        throw new DataAccessException("no SelectQuery row " + queryId + " in the DataObject");
    }

    /** A copy of the criteria with "${name}" values replaced from the map. */
    public static Criteria getTemplateReplacedCriteria(Criteria c, Map values) throws DataAccessException {
        return replace(c, values, null);
    }

    /** A copy of the criteria with "${Table.COLUMN}" values replaced by the DataObject's first row's value. */
    public static Criteria getTemplateReplacedCriteria(Criteria c, DataObject values) throws DataAccessException {
        return replace(c, null, values);
    }

    private static Criteria replace(Criteria c, Map map, DataObject d) throws DataAccessException {
        if (c == null) return null;
        if (c.getOperator() != null) {
            Criteria l = replace(c.getLeftCriteria(), map, d), r = replace(c.getRightCriteria(), map, d);
            return "OR".equalsIgnoreCase(c.getOperator()) ? l.or(r) : l.and(r);
        }
        Object v = c.getValue();
        if (v instanceof String && ((String) v).indexOf("${") >= 0) {
            String s = (String) v;
            int a = s.indexOf("${"), b = s.indexOf('}', a);
            if (b > a) {
                String key = s.substring(a + 2, b);
                Object rep = null;
                boolean found = false;
                if (map != null && map.containsKey(key)) { rep = map.get(key); found = true; }
                else if (d != null && key.indexOf('.') > 0) {
                    rep = d.getFirstValue(key.substring(0, key.indexOf('.')), key.substring(key.indexOf('.') + 1));
                    found = true;
                }
                if (found) v = a == 0 && b == s.length() - 1 ? rep : s.substring(0, a) + rep + s.substring(b + 1);
            }
        }
        return new Criteria(c.getColumn(), v, c.getComparator(), c.isCaseSensitive());
    }
}
