// Stand-in for the framework's data layer (sequence generators), written from the project's callers.
package com.adventnet.db.persistence;

public interface SequenceGenerator {
    /** The next value, a Long. */
    Object nextValue() throws com.adventnet.persistence.DataAccessException;
}
