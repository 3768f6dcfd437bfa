// Stand-in for the framework's data layer (connections, transactions, schema bootstrap, metadata), written from the project's callers.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * JDBC access for the data layer: a small connection pool over DriverManager (system properties
 * crm.db.url / crm.db.user / crm.db.password), a thread-bound JTA TransactionManager, the
 * bootstrap of an empty database from schema.sql + seed.sql on the classpath, and table metadata
 * read from information_schema with the CamelCase table names of schema.sql.
 */
public final class Db {
    private Db() {}

    private static final LinkedList idle = new LinkedList();
    private static String bootedUrl; // the database booted (a new crm.db.url starts over)

    // ---------------------------------------------------------------- connections

    static String url() { return System.getProperty("crm.db.url", "jdbc:mariadb://127.0.0.1:3306/crm"); }

    private static Connection raw() throws SQLException {
        return DriverManager.getConnection(url(), System.getProperty("crm.db.user", "crm"),
                                           System.getProperty("crm.db.password", "crm"));
    }

    /** A pooled connection (autocommit on); close() gives it back to the pool. */
    public static Connection open() throws SQLException {
        boot();
        Connection c = null;
        synchronized (idle) {
            while (c == null && !idle.isEmpty()) {
                Connection x = (Connection) idle.removeFirst();
                try {
                    if (x.isValid(2)) c = x; else x.close();
                } catch (SQLException e) { /* dropped */ }
            }
        }
        if (c == null) c = raw();
        return wrap(c, true);
    }

    private static Connection wrap(final Connection c, final boolean pooled) {
        return (Connection) Proxy.newProxyInstance(Db.class.getClassLoader(), new Class[] {Connection.class},
            new InvocationHandler() {
                boolean closed;
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    String n = m.getName();
                    if (n.equals("close")) {
                        if (!closed && pooled) release(c);
                        closed = true;
                        return null;
                    }
                    if (n.equals("isClosed")) return Boolean.valueOf(closed || c.isClosed());
                    if (closed) throw new SQLException("connection closed");
                    try { return labels(m.invoke(c, a), m.getReturnType()); } catch (InvocationTargetException e) { throw e.getCause(); }
                }
            });
    }

    /**
     * Statements, result sets and their metadata as JDBC gives them, except that
     * ResultSetMetaData.getColumnName answers the column's label (its SQL alias), which is what
     * JasperReports 1.0 looks fields up by.
     */
    static Object labels(final Object o, final Class type) {
        if (o == null || Proxy.isProxyClass(o.getClass())) return o;
        if (!(o instanceof Statement || o instanceof ResultSet || o instanceof ResultSetMetaData)) return o;
        return Proxy.newProxyInstance(Db.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                if (o instanceof ResultSetMetaData && m.getName().equals("getColumnName")) {
                    return ((ResultSetMetaData) o).getColumnLabel(((Integer) a[0]).intValue());
                }
                try { return labels(m.invoke(o, a), m.getReturnType()); } catch (InvocationTargetException e) { throw e.getCause(); }
            }
        });
    }

    private static void release(Connection c) {
        try {
            if (!c.getAutoCommit()) { c.rollback(); c.setAutoCommit(true); }
            synchronized (idle) {
                if (idle.size() < 20) { idle.addLast(c); return; }
            }
            c.close();
        } catch (SQLException e) {
            try { c.close(); } catch (SQLException e2) { /* ignore */ }
        }
    }

    /**
     * The connection for the caller's work: the thread's transaction connection (its close() does
     * nothing) or a new pooled one. Callers close what they get.
     */
    public static Connection connection() throws SQLException {
        Tx tx = (Tx) current.get();
        if (tx != null) return wrap(tx.con, false);
        return open();
    }

    public static boolean inTransaction() { return current.get() != null; }

    // ---------------------------------------------------------------- transactions

    private static final ThreadLocal current = new ThreadLocal();
    private static final TM TM = new TM();

    public static TransactionManager getTransactionManager() { return TM; }

    static class Tx implements Transaction {
        Connection con;
        int depth;
        boolean rollbackOnly;
        public void commit() throws RollbackException, SystemException { TM.commitTx(this); }
        public void rollback() throws SystemException { TM.rollbackTx(this); }
        /**
         * The stub accepts no XA resource: enlistResource and delistResource register nothing and
         * always return false. In JTA, enlistResource ties the resource to the transaction and
         * returns true when that succeeds, so work done through an enlisted resource would commit
         * or roll back with it.
         */
        public boolean delistResource(XAResource r, int f) { return false; }
        public boolean enlistResource(XAResource r) { return false; }
        public int getStatus() { return rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE; }
        /**
         * The Synchronization is dropped, so its beforeCompletion and afterCompletion are never
         * called. Under JTA, a registered synchronization is called before and after the
         * transaction completes.
         */
        public void registerSynchronization(Synchronization s) { }
        public void setRollbackOnly() { rollbackOnly = true; }
    }

    /** begin() on a thread that already has a transaction nests it: only the outer commit commits. */
    static class TM implements TransactionManager {
        public void begin() throws NotSupportedException, SystemException {
            Tx tx = (Tx) current.get();
            if (tx != null) { tx.depth++; return; }
            tx = new Tx();
            try {
                tx.con = open();
                tx.con.setAutoCommit(false);
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.toString()).initCause(e);
            }
            current.set(tx);
        }
        /**
         * On a thread with no transaction, commit does nothing in this stub. JTA's
         * TransactionManager.commit throws IllegalStateException in that case.
         */
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            Tx tx = (Tx) current.get();
            if (tx != null) commitTx(tx);
        }
        void commitTx(Tx tx) throws RollbackException, SystemException {
            if (tx.depth > 0) { tx.depth--; return; }
            if (tx.rollbackOnly) {
                rollbackTx(tx);
                throw new RollbackException("transaction was marked for rollback");
            }
            current.set(null);
            try {
                tx.con.commit();
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.toString()).initCause(e);
            } finally {
                close(tx.con);
            }
        }
        /**
         * On a thread with no transaction, rollback is a no-op here. JTA throws
         * IllegalStateException when the current thread has no transaction.
         */
        public void rollback() throws SystemException {
            Tx tx = (Tx) current.get();
            if (tx != null) rollbackTx(tx);
        }
        void rollbackTx(Tx tx) throws SystemException {
            if (current.get() == tx) current.set(null);
            try {
                tx.con.rollback();
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.toString()).initCause(e);
            } finally {
                close(tx.con);
            }
        }
        public int getStatus() {
            Tx tx = (Tx) current.get();
            return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
        }
        public Transaction getTransaction() { return (Tx) current.get(); }
        /**
         * With no current transaction, the call is silently ignored. JTA's setRollbackOnly throws
         * IllegalStateException when the thread has no transaction.
         */
        public void setRollbackOnly() {
            Tx tx = (Tx) current.get();
            if (tx != null) tx.rollbackOnly = true;
        }
        /**
         * The timeout is ignored, so transactions begun later never time out. In JTA,
         * setTransactionTimeout sets the timeout for transactions the thread begins afterwards.
         */
        public void setTransactionTimeout(int seconds) { }
        public Transaction suspend() {
            Tx tx = (Tx) current.get();
            current.set(null);
            return tx;
        }
        public void resume(Transaction t) throws InvalidTransactionException {
            if (t != null && !(t instanceof Tx)) throw new InvalidTransactionException("foreign transaction");
            current.set(t);
        }
    }

    public static void close(Connection c) {
        if (c != null) try { c.close(); } catch (SQLException e) { /* ignore */ }
    }

    // ---------------------------------------------------------------- bootstrap

    /** On the first connection: an empty database (no table CrmModules) gets schema.sql and seed.sql. */
    public static synchronized void boot() throws SQLException {
        if (url().equals(bootedUrl)) return;
        synchronized (idle) {
            while (!idle.isEmpty()) try { ((Connection) idle.removeFirst()).close(); } catch (SQLException e) { /* ignore */ }
        }
        tables = new HashMap();
        missing.clear();
        loaded = false;
        ranks = null;
        Connection c = raw();
        try {
            ResultSet rs = c.createStatement().executeQuery(
                "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND LOWER(TABLE_NAME) = 'crmmodules'");
            rs.next();
            if (rs.getInt(1) == 0) {
                runScript(c, "schema.sql");
                runScript(c, "seed.sql");
            }
            bootedUrl = url();
            synchronized (idle) { idle.addLast(c); }
            c = null;
        } finally {
            if (c != null) c.close();
        }
    }

    static InputStream resource(String name) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(name);
        return in != null ? in : Db.class.getClassLoader().getResourceAsStream(name);
    }

    /** Statements end with ';' at a line end; lines starting with -- or # and block comments are skipped. */
    public static List splitScript(String text) {
        text = text.replaceAll("(?s)/\\*.*?\\*/", "");
        List out = new ArrayList();
        StringBuffer cur = new StringBuffer();
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String t = lines[i].trim();
            if (t.startsWith("--") || t.startsWith("#") || t.length() == 0) continue;
            cur.append(lines[i]).append('\n');
            if (t.endsWith(";")) {
                String s = cur.toString().trim();
                out.add(s.substring(0, s.length() - 1));
                cur.setLength(0);
            }
        }
        if (cur.toString().trim().length() > 0) out.add(cur.toString().trim());
        return out;
    }

    static String readResource(String name) {
        InputStream in = resource(name);
        if (in == null) return null;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            r.close();
            return sb.toString();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs a classpath script; failing statements are reported on stderr and skipped. Returns the error count. */
    public static int runScript(Connection c, String name) throws SQLException {
        String text = readResource(name);
        if (text == null) {
            System.err.println("[data layer] " + name + " not found on the classpath");
            return 1;
        }
        List stmts = splitScript(text);
        Statement st = c.createStatement();
        st.execute("SET FOREIGN_KEY_CHECKS = 0");
        int errors = 0;
        for (int i = 0; i < stmts.size(); i++) {
            String s = (String) stmts.get(i);
            try {
                st.execute(s);
            } catch (SQLException e) {
                errors++;
                System.err.println("[data layer] " + name + " statement " + (i + 1) + " failed: " + e.getMessage()
                    + "\n    " + (s.length() > 300 ? s.substring(0, 300) + "..." : s));
            }
        }
        st.execute("SET FOREIGN_KEY_CHECKS = 1");
        st.close();
        return errors;
    }

    // ---------------------------------------------------------------- metadata

    private static Map canonical;              // lower-case -> CamelCase, from schema.sql
    private static Map tables = new HashMap();  // lower-case -> TableDefinition
    private static boolean loaded;
    private static java.util.Set missing = new java.util.HashSet(); // names looked up in vain
    private static Map ranks;

    /** The CamelCase name of schema.sql for a table name in any case (the name itself if unknown). */
    public static synchronized String canonical(String name) {
        if (name == null) return null;
        if (canonical == null) {
            canonical = new HashMap();
            String text = readResource("schema.sql");
            if (text != null) {
                Matcher m = Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"]?(\\w+)").matcher(text);
                while (m.find()) canonical.put(m.group(1).toLowerCase(), m.group(1));
            }
        }
        String c = (String) canonical.get(name.toLowerCase());
        if (c == null) {
            TableDefinition td = (TableDefinition) tables.get(name.toLowerCase());
            c = td != null ? td.getTableName() : name;
        }
        return c;
    }

    /** The live definition of a table, or null when the database has no such table. */
    public static synchronized TableDefinition table(String name) {
        if (name == null) return null;
        try {
            if (!loaded) { load(null); loaded = true; }
            TableDefinition td = (TableDefinition) tables.get(name.toLowerCase());
            if (td == null && !missing.contains(name.toLowerCase())) {
                load(name);
                td = (TableDefinition) tables.get(name.toLowerCase());
                if (td == null) missing.add(name.toLowerCase());
            }
            return td;
        } catch (SQLException e) {
            throw new RuntimeException("cannot read the table definitions: " + e, e);
        }
    }

    public static synchronized List allTables() {
        table("CrmModules");
        return new ArrayList(tables.values());
    }

    public static synchronized void forget(String name) {
        tables.remove(name.toLowerCase());
        missing.clear();
        ranks = null;
    }

    private static String typeOf(String dataType, String columnType) {
        String t = dataType.toLowerCase();
        if (t.equals("bigint")) return "BIGINT";
        if (t.equals("tinyint") && columnType.toLowerCase().startsWith("tinyint(1)")) return "BOOLEAN";
        if (t.equals("bit") || t.equals("boolean")) return "BOOLEAN";
        if (t.endsWith("int") || t.equals("integer")) return "INTEGER";
        if (t.equals("float")) return "FLOAT";
        if (t.equals("double") || t.equals("decimal") || t.equals("real")) return "DOUBLE";
        if (t.equals("date")) return "DATE";
        if (t.equals("datetime") || t.equals("timestamp")) return "DATETIME";
        if (t.endsWith("blob") || t.endsWith("binary")) return "BLOB";
        return "CHAR";
    }

    /** information_schema's COLUMN_DEFAULT as a value of the column's type (null for NULL and expressions). */
    private static Object defaultOf(String d, String type) {
        if (d == null || d.equalsIgnoreCase("NULL")) return null;
        if (d.startsWith("'") && d.endsWith("'") && d.length() >= 2) d = d.substring(1, d.length() - 1).replace("''", "'");
        else if (!d.matches("-?[0-9.]+") && !d.equalsIgnoreCase("true") && !d.equalsIgnoreCase("false")) return null;
        Object v = Values.toColumnType(d, type);
        return v instanceof String && !"CHAR".equals(type) ? null : v;
    }

    private static void load(String only) throws SQLException {
        Connection c = open();
        try {
            String f = only == null ? "" : " AND LOWER(TABLE_NAME) = ?";
            PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, "
                + "CHARACTER_MAXIMUM_LENGTH, EXTRA, COLUMN_DEFAULT FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = DATABASE()" + f + " ORDER BY TABLE_NAME, ORDINAL_POSITION");
            if (only != null) ps.setString(1, only.toLowerCase());
            ResultSet rs = ps.executeQuery();
            Map found = new LinkedHashMap();
            while (rs.next()) {
                String tn = canonical(rs.getString(1));
                if (only != null && tn.equalsIgnoreCase(only) && !tn.equals(only) && tn.equals(tn.toLowerCase())) tn = only;
                TableDefinition td = (TableDefinition) found.get(tn.toLowerCase());
                if (td == null) found.put(tn.toLowerCase(), td = new TableDefinition(tn));
                long len = rs.getLong(5);
                String extra = rs.getString(6);
                String type = typeOf(rs.getString(3), rs.getString(4));
                td.addColumnDefinition(new ColumnDefinition(tn, rs.getString(2), type,
                    (int) Math.min(len, Integer.MAX_VALUE),
                    extra != null && extra.toLowerCase().indexOf("auto_increment") >= 0, defaultOf(rs.getString(7), type)));
            }
            ps.close();
            ps = c.prepareStatement("SELECT k.TABLE_NAME, k.CONSTRAINT_NAME, t.CONSTRAINT_TYPE, k.COLUMN_NAME, "
                + "k.REFERENCED_TABLE_NAME, k.REFERENCED_COLUMN_NAME "
                + "FROM information_schema.KEY_COLUMN_USAGE k JOIN information_schema.TABLE_CONSTRAINTS t "
                + "ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.TABLE_NAME = k.TABLE_NAME AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME "
                + "WHERE k.TABLE_SCHEMA = DATABASE()" + f.replace("TABLE_NAME", "k.TABLE_NAME")
                + " ORDER BY k.TABLE_NAME, k.CONSTRAINT_NAME, k.ORDINAL_POSITION");
            if (only != null) ps.setString(1, only.toLowerCase());
            rs = ps.executeQuery();
            String lastKey = null;
            List cols = null, refCols = null;
            while (rs.next()) {
                TableDefinition td = (TableDefinition) found.get(rs.getString(1).toLowerCase());
                if (td == null) continue;
                String key = td.getTableName() + "." + rs.getString(2);
                String type = rs.getString(3);
                if (!key.equals(lastKey)) {
                    lastKey = key;
                    cols = new ArrayList();
                    refCols = new ArrayList();
                    if ("PRIMARY KEY".equals(type)) td.setPrimaryKey(new PrimaryKeyDefinition(rs.getString(2), cols));
                    else if ("UNIQUE".equals(type)) td.getUniqueKeys().add(new UniqueKeyDefinition(rs.getString(2), cols));
                    else if ("FOREIGN KEY".equals(type)) {
                        td.getForeignKeyList().add(new ForeignKeyDefinition(rs.getString(2), td.getTableName(),
                            canonical(rs.getString(5)), cols, refCols));
                    }
                }
                ColumnDefinition cd = td.getColumnDefinitionByName(rs.getString(4));
                cols.add(cd != null ? cd.getColumnName() : rs.getString(4));
                if ("FOREIGN KEY".equals(type)) refCols.add(rs.getString(6));
            }
            ps.close();
            tables.putAll(found);
            missing.clear();
            // column definitions of the foreign keys (master columns resolved when the master is known)
            for (Iterator it = found.values().iterator(); it.hasNext();) {
                TableDefinition td = (TableDefinition) it.next();
                for (Iterator f2 = td.getForeignKeyList().iterator(); f2.hasNext();) {
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) f2.next();
                    TableDefinition master = (TableDefinition) tables.get(fk.getMasterTableName().toLowerCase());
                    for (int i = 0; i < fk.getFkColumns().size(); i++) {
                        String rc = (String) fk.getFkRefColumns().get(i);
                        ColumnDefinition mcd = master == null ? null : master.getColumnDefinitionByName(rc);
                        if (mcd != null) fk.getFkRefColumns().set(i, mcd.getColumnName());
                        fk.getForeignKeyColumns().add(new ForeignKeyColumnDefinition(
                            td.getColumnDefinitionByName((String) fk.getFkColumns().get(i))));
                    }
                }
            }
            ranks = null;
        } finally {
            c.close();
        }
    }

    /** Foreign keys whose master is the given table. */
    public static synchronized List referringForeignKeys(String master) {
        List out = new ArrayList();
        for (Iterator it = allTables().iterator(); it.hasNext();) {
            TableDefinition td = (TableDefinition) it.next();
            for (Iterator f = td.getForeignKeyList().iterator(); f.hasNext();) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) f.next();
                if (fk.getMasterTableName().equalsIgnoreCase(master)) out.add(fk);
            }
        }
        return out;
    }

    /** Foreign keys between two tables, in either direction. */
    public static List foreignKeysBetween(String a, String b) {
        List out = new ArrayList();
        TableDefinition ta = table(a), tb = table(b);
        if (ta != null) addFks(out, ta, b);
        if (tb != null && !a.equalsIgnoreCase(b)) addFks(out, tb, a);
        return out;
    }

    private static void addFks(List out, TableDefinition slave, String master) {
        for (Iterator f = slave.getForeignKeyList().iterator(); f.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) f.next();
            if (fk.getMasterTableName().equalsIgnoreCase(master)) out.add(fk);
        }
    }

    /** Depth of a table in the foreign-key graph: masters have lower ranks than their slaves. */
    public static synchronized int rank(String table) {
        if (ranks == null) ranks = new HashMap();
        Integer r = (Integer) ranks.get(table.toLowerCase());
        if (r != null) return r.intValue();
        ranks.put(table.toLowerCase(), new Integer(0)); // cycle guard
        int max = 0;
        TableDefinition td = table(table);
        if (td != null) {
            for (Iterator f = td.getForeignKeyList().iterator(); f.hasNext();) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) f.next();
                if (fk.getMasterTableName().equalsIgnoreCase(table)) continue;
                max = Math.max(max, rank(fk.getMasterTableName()) + 1);
            }
        }
        ranks.put(table.toLowerCase(), new Integer(max));
        return max;
    }
}
