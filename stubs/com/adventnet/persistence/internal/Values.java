// Stand-in for the framework's data layer (value conversion and in-memory comparison), written from the project's callers.
package com.adventnet.persistence.internal;

import com.adventnet.persistence.UniqueValue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/** Conversions between the values callers pass and the column types, and the comparators 0..9. */
public final class Values {
    private Values() {}

    /** Resolved placeholders become their Long. */
    public static Object plain(Object v) {
        if (v instanceof UniqueValue && ((UniqueValue) v).isResolved()) return ((UniqueValue) v).getValue();
        return v;
    }

    /** Converts a value to the Java type of a column type (BIGINT Long, ...); unconvertible values stay. */
    public static Object toColumnType(Object v, String type) {
        v = plain(v);
        if (v == null || v instanceof UniqueValue || type == null) return v;
        if (v instanceof String && !type.equals("CHAR") && ((String) v).trim().length() == 0) return null;
        try {
            if (type.equals("BIGINT")) {
                if (v instanceof Number) return new Long(((Number) v).longValue());
                if (v instanceof String && ((String) v).trim().length() > 0) return new Long(((String) v).trim());
            } else if (type.equals("INTEGER")) {
                if (v instanceof Number) return new Integer(((Number) v).intValue());
                if (v instanceof Boolean) return new Integer(((Boolean) v).booleanValue() ? 1 : 0);
                if (v instanceof String && ((String) v).trim().length() > 0) return new Integer(((String) v).trim());
            } else if (type.equals("BOOLEAN")) {
                if (v instanceof Number) return Boolean.valueOf(((Number) v).intValue() != 0);
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if (s.equals("1")) return Boolean.TRUE;
                    if (s.equals("0")) return Boolean.FALSE;
                    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.valueOf(s);
                }
            } else if (type.equals("DOUBLE")) {
                if (v instanceof Number) return new Double(((Number) v).doubleValue());
                if (v instanceof String && ((String) v).trim().length() > 0) return new Double(((String) v).trim());
            } else if (type.equals("FLOAT")) {
                if (v instanceof Number) return new Float(((Number) v).floatValue());
                if (v instanceof String && ((String) v).trim().length() > 0) return new Float(((String) v).trim());
            } else if (type.equals("DATETIME")) {
                if (v instanceof java.util.Date && !(v instanceof Timestamp)) return new Timestamp(((java.util.Date) v).getTime());
                if (v instanceof Long) return new Timestamp(((Long) v).longValue());
                if (v instanceof String) { java.util.Date d = parseDate((String) v); if (d != null) return new Timestamp(d.getTime()); }
            } else if (type.equals("DATE")) {
                if (v instanceof java.util.Date && !(v instanceof java.sql.Date)) return new java.sql.Date(((java.util.Date) v).getTime());
                if (v instanceof String) { java.util.Date d = parseDate((String) v); if (d != null) return new java.sql.Date(d.getTime()); }
            } else if (type.equals("CHAR")) {
                if (v instanceof Number || v instanceof Boolean) return v.toString();
            }
        } catch (NumberFormatException e) {
            // left as given
        }
        return v;
    }

    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** yyyy-MM-dd[ HH:mm[:ss[.S]]] or epoch milliseconds. */
    public static java.util.Date parseDate(String s) {
        s = s.trim();
        if (s.matches("-?\\d{9,}")) return new java.util.Date(Long.parseLong(s));
        for (int i = 0; i < FORMATS.length; i++) {
            SimpleDateFormat f = new SimpleDateFormat(FORMATS[i]);
            f.setLenient(false);
            ParsePosition p = new ParsePosition(0);
            java.util.Date d = f.parse(s, p);
            if (d != null && p.getIndex() == s.length()) return d;
        }
        return null;
    }

    /** Criteria values of IN / NOT_IN as a list (arrays, collections, comma-separated strings). */
    public static List asList(Object v) {
        if (v instanceof Object[]) return Arrays.asList((Object[]) v);
        if (v instanceof Collection) return new ArrayList((Collection) v);
        if (v instanceof long[]) {
            List l = new ArrayList();
            long[] a = (long[]) v;
            for (int i = 0; i < a.length; i++) l.add(new Long(a[i]));
            return l;
        }
        if (v instanceof String && ((String) v).indexOf(',') >= 0) {
            String[] p = ((String) v).split(",");
            List l = new ArrayList();
            for (int i = 0; i < p.length; i++) l.add(p[i].trim());
            return l;
        }
        List l = new ArrayList();
        l.add(v);
        return l;
    }

    /** Equality after conversion (numbers by value, strings optionally ignoring case, placeholders by identity). */
    public static boolean same(Object a, Object b, boolean caseSensitive) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) return a == b;
        if (a instanceof UniqueValue || b instanceof UniqueValue) return a == b;
        Integer c = compare(a, b, caseSensitive);
        return c != null ? c.intValue() == 0 : a.equals(b);
    }

    /** Orders two non-null values, converting the second to the type of the first; null when not comparable. */
    public static Integer compare(Object a, Object b, boolean caseSensitive) {
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                Object x = toColumnType(a, "BOOLEAN"), y = toColumnType(b, "BOOLEAN");
                if (x instanceof Boolean && y instanceof Boolean) return new Integer(x.equals(y) ? 0 : ((Boolean) x).booleanValue() ? 1 : -1);
                return null;
            }
            if (a instanceof java.util.Date || b instanceof java.util.Date) {
                Object x = toColumnType(a, "DATETIME"), y = toColumnType(b, "DATETIME");
                if (x instanceof java.util.Date && y instanceof java.util.Date)
                    return new Integer(new Long(((java.util.Date) x).getTime()).compareTo(new Long(((java.util.Date) y).getTime())));
                return null;
            }
            if (a instanceof Number || b instanceof Number) {
                BigDecimal x = new BigDecimal(a.toString().trim()), y = new BigDecimal(b.toString().trim());
                return new Integer(x.compareTo(y));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String x = a.toString(), y = b.toString();
        return new Integer(caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y));
    }

    /** LIKE with '*' wildcards ('%' taken as a wildcard too). */
    public static boolean like(Object value, Object pattern, boolean caseSensitive) {
        if (value == null || pattern == null) return false;
        String p = pattern.toString();
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch == '*' || ch == '%') re.append(".*");
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(re.toString(), flags).matcher(plain(value).toString()).matches();
    }

    /** Evaluates one comparator (0 EQUAL .. 9 NOT_IN) of a row value against a criteria value. */
    public static boolean test(Object rowValue, Object critValue, int cmp, boolean caseSensitive) {
        rowValue = plain(rowValue);
        switch (cmp) {
            case 0:
                return critValue instanceof Object[] || critValue instanceof Collection
                    ? test(rowValue, critValue, 8, caseSensitive) : same(rowValue, critValue, caseSensitive);
            case 1:
                return !test(rowValue, critValue, 0, caseSensitive);
            case 2:
                return like(rowValue, critValue, caseSensitive);
            case 3:
                return rowValue == null || !like(rowValue, critValue, caseSensitive);
            case 8: {
                List l = asList(critValue);
                for (int i = 0; i < l.size(); i++) if (same(rowValue, l.get(i), caseSensitive)) return true;
                return false;
            }
            case 9:
                return rowValue != null && !test(rowValue, critValue, 8, caseSensitive);
            default: {
                if (rowValue == null || critValue == null) return false;
                Integer c = compare(rowValue, plain(critValue), caseSensitive);
                if (c == null) return false;
                int r = c.intValue();
                return cmp == 4 ? r >= 0 : cmp == 5 ? r > 0 : cmp == 6 ? r <= 0 : cmp == 7 && r < 0;
            }
        }
    }
}
