// Stand-in for the framework's data layer (table metadata read from the live schema), written from the project's callers.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** slave(fkColumns) REFERENCES master(fkRefColumns). */
public class ForeignKeyDefinition implements Serializable {
    private String name, slaveTable, masterTable;
    private List fkColumns, fkRefColumns, fkColumnDefinitions = new ArrayList();

    public ForeignKeyDefinition(String name, String slaveTable, String masterTable, List fkColumns, List fkRefColumns) {
        this.name = name;
        this.slaveTable = slaveTable;
        this.masterTable = masterTable;
        this.fkColumns = fkColumns;
        this.fkRefColumns = fkRefColumns;
    }
    public String getName() { return name; }
    public String getSlaveTableName() { return slaveTable; }
    public String getMasterTableName() { return masterTable; }
    /** Column names in the slave table. */
    public List getFkColumns() { return fkColumns; }
    /** Column names in the master table, in the same order. */
    public List getFkRefColumns() { return fkRefColumns; }
    /** ForeignKeyColumnDefinition objects. */
    public List getForeignKeyColumns() { return fkColumnDefinitions; }
    public String toString() { return slaveTable + fkColumns + "->" + masterTable + fkRefColumns; }
}
