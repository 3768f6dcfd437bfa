// Stand-in for the framework's data layer (table metadata read from the live schema), written from the project's callers.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.internal.Db;

import java.util.List;

public class MetaDataUtil {
    /** The table's definition (names in any case), or null when there is no such table. */
    public static TableDefinition getTableDefinitionByName(String table) throws MetaDataException {
        try {
            return Db.table(table);
        } catch (RuntimeException e) {
            throw new MetaDataException(e.getMessage(), e);
        }
    }

    /** Foreign keys of other tables (slaves) that reference this one. */
    public static List getReferringForeignKeyDefinitions(String table) throws MetaDataException {
        try {
            return Db.referringForeignKeys(table);
        } catch (RuntimeException e) {
            throw new MetaDataException(e.getMessage(), e);
        }
    }

    /** Foreign keys between the two tables: those of the second referencing the first, then the reverse. */
    public static List getForeignKeys(String master, String slave) throws MetaDataException {
        try {
            return Db.foreignKeysBetween(slave, master);
        } catch (RuntimeException e) {
            throw new MetaDataException(e.getMessage(), e);
        }
    }
}
