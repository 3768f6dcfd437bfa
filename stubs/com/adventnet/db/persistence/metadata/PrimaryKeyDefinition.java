// Stand-in for the framework's data layer (table metadata read from the live schema), written from the project's callers.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {
    private String name;
    private List columns;

    public PrimaryKeyDefinition(String name, List columns) {
        this.name = name;
        this.columns = columns;
    }
    public String getName() { return name; }
    /** Column names. */
    public List getColumnList() { return columns; }
}
