// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A criteria tree: a leaf compares a Column with a value (comparator codes of QueryConstants;
 * LIKE takes '*' wildcards; a null value with EQUAL / NOT_EQUAL means IS NULL / IS NOT NULL),
 * an inner node joins two criteria with "AND" or "OR".
 */
public class Criteria implements QueryConstants, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left, right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }
    private Criteria(Criteria left, Criteria right, String operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria c) { return c == null ? this : new Criteria(this, c, "AND"); }
    public Criteria or(Criteria c) { return c == null ? this : new Criteria(this, c, "OR"); }
    public Criteria and(Column col, Object value, int comparator) { return and(new Criteria(col, value, comparator)); }
    public Criteria or(Column col, Object value, int comparator) { return or(new Criteria(col, value, comparator)); }

    public Column getColumn() { return column; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public int getComparator() { return comparator; }
    public boolean isCaseSensitive() { return caseSensitive; }
    public Criteria getLeftCriteria() { return left; }
    public Criteria getRightCriteria() { return right; }
    /** "AND" or "OR" on an inner node, null on a leaf. */
    public String getOperator() { return operator; }

    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (left != null) { c.left = (Criteria) left.clone(); c.right = (Criteria) right.clone(); }
            return c;
        } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
    }

    public boolean equals(Object o) { return o instanceof Criteria && toString().equals(o.toString()); }
    public int hashCode() { return toString().hashCode(); }

    public String toString() {
        if (operator != null) return "(" + left + " " + operator + " " + right + ")";
        Object v = value;
        if (v instanceof Object[]) v = java.util.Arrays.asList((Object[]) v);
        return "(" + column + " " + comparator + (caseSensitive ? "" : "i") + " " + v + ")";
    }
}
