// Stand-in for the framework's data layer (query construction from personalities and keys), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.Db;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryConstructor {

    /**
     * The personality's tables: the dominant one as the base, the others LEFT-joined along the
     * foreign keys; the second is joined INNER when its key is its foreign key to the dominant
     * table (CrmLeadDetails.LEADID = CrmSalesEntity.SEID): a row of it makes an instance.
     */
    public static SelectQuery getForPersonality(String personality, Criteria criteria) throws DataAccessException {
        return getForTables(PersonalityConfigurationUtil.getConstituentTables(personality), criteria, true);
    }

    /**
     * All columns of the tables (and of the tables the criteria name), the first as the base and the
     * others LEFT-joined along the schema's foreign keys.
     */
    public static SelectQuery getForTables(List tables, Criteria criteria, boolean innerSecond) throws DataAccessException {
        if (tables.isEmpty()) throw new DataAccessException("no tables");
        tables = new ArrayList(tables);
        addCriteriaTables(criteria, tables); // tables the criteria name, joined along their foreign keys
        SelectQuery q = new SelectQueryImpl(new Table(Db.canonical((String) tables.get(0))));
        List in = new ArrayList();
        in.add(Db.canonical((String) tables.get(0)));
        List pending = new ArrayList();
        for (int i = 1; i < tables.size(); i++) pending.add(Db.canonical((String) tables.get(i)));
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Iterator it = pending.iterator(); it.hasNext();) {
                String t = (String) it.next();
                if (in.contains(t)) { it.remove(); continue; }
                for (int k = 0; k < in.size(); k++) {
                    List fks = Db.foreignKeysBetween((String) in.get(k), t);
                    if (fks.isEmpty()) continue;
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) fks.get(0);
                    boolean fromSlave = fk.getSlaveTableName().equalsIgnoreCase((String) in.get(k));
                    List a = fromSlave ? fk.getFkColumns() : fk.getFkRefColumns();
                    List b = fromSlave ? fk.getFkRefColumns() : fk.getFkColumns();
                    int type = innerSecond && in.size() == 1 && isKey(t, b) ? Join.INNER_JOIN : Join.LEFT_JOIN;
                    q.addJoin(new Join((String) in.get(k), t, (String[]) a.toArray(new String[0]),
                                       (String[]) b.toArray(new String[0]), type));
                    in.add(t);
                    it.remove();
                    progress = true;
                    break;
                }
            }
        }
        if (!pending.isEmpty()) throw new DataAccessException("no foreign key links " + pending + " to " + in);
        q.addSelectColumn(new Column(null, "*"));
        q.setCriteria(criteria);
        return q;
    }

    /** True when the columns are the table's whole primary key (a one-to-one extension table). */
    private static boolean isKey(String table, List columns) {
        com.adventnet.db.persistence.metadata.TableDefinition td = Db.table(table);
        if (td == null || td.getPrimaryKey() == null) return false;
        List pk = td.getPrimaryKey().getColumnList();
        if (pk.size() != columns.size()) return false;
        for (int i = 0; i < columns.size(); i++) {
            boolean found = false;
            for (int k = 0; k < pk.size(); k++) found |= ((String) pk.get(k)).equalsIgnoreCase((String) columns.get(i));
            if (!found) return false;
        }
        return true;
    }

    private static void addCriteriaTables(Criteria c, List tables) {
        if (c == null) return;
        if (c.getOperator() != null) {
            addCriteriaTables(c.getLeftCriteria(), tables);
            addCriteriaTables(c.getRightCriteria(), tables);
            return;
        }
        String a = c.getColumn().getTableAlias();
        if (a == null || Db.table(a) == null) return;
        for (int i = 0; i < tables.size(); i++) if (((String) tables.get(i)).equalsIgnoreCase(a)) return;
        tables.add(Db.canonical(a));
    }

    /** master JOIN slave along the foreign key (LEFT). */
    public static Join getJoin(ForeignKeyDefinition fk) throws DataAccessException {
        return new Join(fk.getMasterTableName(), fk.getSlaveTableName(), (String[]) fk.getFkRefColumns().toArray(new String[0]),
                        (String[]) fk.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN);
    }

    /** Rows as patterns: OR over the rows of AND over each row's set columns. */
    public static Criteria formCriteria(ArrayList rows) throws DataAccessException {
        Criteria all = null;
        for (int i = 0; i < rows.size(); i++) {
            Criteria c = rowCriteria((Row) rows.get(i));
            if (c != null) all = all == null ? c : all.or(c);
        }
        return all;
    }

    static Criteria rowCriteria(Row row) {
        Criteria c = null;
        for (Iterator it = row.getSetColumns().iterator(); it.hasNext();) {
            String col = (String) it.next();
            Criteria one = new Criteria(new Column(row.getTableName(), col), row.get(col), Criteria.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }
}
