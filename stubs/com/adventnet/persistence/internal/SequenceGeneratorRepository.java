// Stand-in for the framework's data layer (sequence generators), written from the project's callers.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Generators named "Table.COLUMN" for generated primary keys. nextValue() inserts a row into the
 * table (on the thread's transaction connection, if any) and returns the generated key.
 */
public class SequenceGeneratorRepository {
    private static final Map generators = new HashMap();

    /** null until initGeneratorValues has run for the table. */
    public static synchronized SequenceGenerator get(String name) {
        return (SequenceGenerator) generators.get(name.toLowerCase());
    }

    public static synchronized void initGeneratorValues(TableDefinition td) throws DataAccessException {
        if (td == null) throw new DataAccessException("no table definition");
        final String col = td.getGeneratedColumn();
        if (col == null) throw new DataAccessException(td.getTableName() + " has no generated key");
        final String table = td.getTableName();
        generators.put((table + "." + col).toLowerCase(), new SequenceGenerator() {
            public Object nextValue() throws DataAccessException {
                Connection c = null;
                try {
                    c = Db.connection();
                    PreparedStatement ps = c.prepareStatement("INSERT INTO " + Sql.q(table) + " () VALUES ()",
                                                              java.sql.Statement.RETURN_GENERATED_KEYS);
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    rs.next();
                    Long v = new Long(rs.getLong(1));
                    ps.close();
                    return v;
                } catch (SQLException e) {
                    throw new DataAccessException("sequence " + table + "." + col + ": " + e.getMessage(), e);
                } finally {
                    Db.close(c);
                }
            }
        });
    }
}
