// Stand-in for the framework's data layer (table metadata read from the live schema), written from the project's callers.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ForeignKeyColumnDefinition implements Serializable {
    private ColumnDefinition local;

    public ForeignKeyColumnDefinition(ColumnDefinition local) {
        this.local = local;
    }
    public ColumnDefinition getLocalColumnDefinition() { return local; }
}
