// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The rows of RelationalAPI.executeQuery; close() closes the statement, not the caller's connection. */
public class DataSet {
    private ResultSet rs;
    private Statement stmt;

    public DataSet(ResultSet rs, Statement stmt) {
        this.rs = rs;
        this.stmt = stmt;
    }
    public boolean next() throws SQLException { return rs.next(); }
    /** one-based */
    public Object getValue(int index) throws SQLException { return rs.getObject(index); }
    public int getColumnCount() throws SQLException { return rs.getMetaData().getColumnCount(); }
    public void close() throws SQLException {
        try { rs.close(); } finally { stmt.close(); }
    }
}
