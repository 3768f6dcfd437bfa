// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;

/** start is one-based (0 is taken as the first row too); a count of 0 or less means all rows. */
public class Range implements Serializable {
    private static final long serialVersionUID = 1L;
    private int startIndex;
    private int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
    public int getStartIndex() { return startIndex; }
    public int getNumberOfObjects() { return numOfObjects; }
    public boolean equals(Object o) {
        return o instanceof Range && ((Range) o).startIndex == startIndex && ((Range) o).numOfObjects == numOfObjects;
    }
    public int hashCode() { return startIndex * 31 + numOfObjects; }
}
