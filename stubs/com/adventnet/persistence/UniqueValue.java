// Stand-in for the framework's data layer (generated-key placeholder), written from the project's callers.
package com.adventnet.persistence;

import java.io.Serializable;

/**
 * The value a new Row carries in a primary key that the database generates. Rows copy it before
 * they are saved; once the owner row is inserted it holds the generated Long, and every Row that
 * holds it reads that Long.
 */
public final class UniqueValue implements Serializable {
    private transient Row owner;
    private Long value;

    UniqueValue(Row owner) { this.owner = owner; }

    public Row getOwner() { return owner; }
    public Long getValue() { return value; }
    public boolean isResolved() { return value != null; }
    public void resolve(Long v) { value = v; }

    public String toString() { return value != null ? value.toString() : "UniqueValue@" + Integer.toHexString(hashCode()); }
}
