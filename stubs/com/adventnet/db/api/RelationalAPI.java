// Stand-in for the framework's data layer (SQL-level API), written from the project's callers.
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.Db;
import com.adventnet.persistence.internal.Sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** A connection the caller closes: the thread's transaction connection (close() leaves it open) or a pooled one. */
    public Connection getConnection() throws SQLException { return Db.connection(); }

    /**
     * The query as MariaDB text: SELECT once, backtick-quoted identifiers, the columns' aliases,
     * values as literals, then WHERE, GROUP BY, ORDER BY and LIMIT as the query has them.
     */
    public String getSelectSQL(SelectQuery query) { return Sql.select(query, null).toString(); }

    /** Runs the query on the caller's connection; values come back as the driver boxes them. */
    public DataSet executeQuery(SelectQuery query, Connection c) throws SQLException {
        Sql s = Sql.select(query, new ArrayList());
        PreparedStatement ps = Sql.prepare(c, s.toString(), s.getParams(), false);
        return new DataSet(ps.executeQuery(), ps);
    }

    public void dropTable(String table, boolean cascade, List unused) throws SQLException {
        Connection c = Db.connection();
        try {
            Statement st = c.createStatement();
            st.execute("DROP TABLE IF EXISTS " + Sql.q(table) + (cascade ? " CASCADE" : ""));
            st.close();
        } finally {
            c.close();
            Db.forget(table);
        }
    }

    /** The select columns with each '*' spelled out as the columns of its table(s). */
    public static List getSelectColumns(SelectQuery query) {
        List out = new ArrayList();
        List tables = new ArrayList(query.getTableList());
        for (int i = 0; i < query.getJoins().size(); i++) {
            Join j = (Join) query.getJoins().get(i);
            Table t = new Table(j.getBaseTableName(), j.getBaseTableAlias());
            if (!tables.contains(t)) tables.add(t);
        }
        List cols = query.getSelectColumns();
        for (int i = 0; i < cols.size(); i++) {
            Column c = (Column) cols.get(i);
            if (!c.getColumnName().equals("*") || c.getFunction() != null) { out.add(c); continue; }
            for (int k = 0; k < tables.size(); k++) {
                Table t = (Table) tables.get(k);
                if (c.getTableAlias() != null && !c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) continue;
                TableDefinition td = Db.table(t.getTableName());
                List names = td == null ? new ArrayList() : td.getColumnNames();
                for (int n = 0; n < names.size(); n++) out.add(new Column(t.getTableAlias(), (String) names.get(n)));
            }
        }
        return out;
    }
}
