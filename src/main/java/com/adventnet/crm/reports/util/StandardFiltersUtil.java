package com.adventnet.crm.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Resolves the standard date filters that reports and custom views offer to a start and an end
 * day, both inclusive, written in the current user's date pattern (MM/dd/yyyy when there is no
 * user, as in a scheduled run).
 *
 * Filter names (case, spaces, '_' and '-' are ignored):
 * today, yesterday, tomorrow;
 * thisweek, lastweek, nextweek; thismonth, lastmonth, nextmonth;
 * thisquarter, lastquarter, nextquarter; thisyear, lastyear, nextyear
 * ("current" may stand for "this" and "previous" for "last");
 * lastNdays and nextNdays (e.g. last7days: the 7 days up to and including today);
 * currentfq, previousfq, nextfq, currentfy, previousfy, nextfy (fiscal quarter and year, starting
 * at the month stored in CrmFiscal).
 */
public class StandardFiltersUtil {

    private StandardFiltersUtil() {
    }

    /**
     * Returns {start, end} of the named filter as dates in the user's pattern.
     * @throws IllegalArgumentException for an unknown filter name
     */
    public static String[] getDateRange(String filter) {
        // Null becomes "", which matches no filter and so throws. Example: "Last_7 Days" becomes
        // "last7days".
        String name = filter == null ? "" : filter.toLowerCase().replaceAll("[\\s_\\-]", "");
        // Only a leading word is replaced: "currentfq" becomes "thisfq" and "previousfy" becomes
        // "lastfy".
        name = name.replaceAll("^current", "this").replaceAll("^previous", "last");

        Calendar start = today();
        Calendar end = today();

        if (name.equals("today")) {
            // start and end stay today
        }
        else if (name.equals("yesterday")) {
            start.add(Calendar.DATE, -1);
            end.add(Calendar.DATE, -1);
        }
        else if (name.equals("tomorrow")) {
            start.add(Calendar.DATE, 1);
            end.add(Calendar.DATE, 1);
        }
        else if (name.endsWith("week") && offset(name, "week") != null) {
            // Days since the locale's first day of the week, 0 to 6. Example: weeks start on
            // Sunday (1) and today is Wednesday (4), so (4 - 1 + 7) % 7 = 3.
            int sinceWeekStart = (start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7;
            start.add(Calendar.DATE, -sinceWeekStart + 7 * offset(name, "week").intValue());
            end = (Calendar) start.clone();
            end.add(Calendar.DATE, 6);
        }
        else if (name.endsWith("month") && offset(name, "month") != null) {
            // The day is set to 1 before months are added, so a start on the 31st cannot be
            // clamped to a shorter month's last day.
            start.set(Calendar.DAY_OF_MONTH, 1);
            start.add(Calendar.MONTH, offset(name, "month").intValue());
            end = lastDay(start, 1);
        }
        else if (name.endsWith("quarter") && offset(name, "quarter") != null) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            // Maps a zero-based month to the first month of its quarter: August (7) gives 6, which
            // is July.
            start.set(Calendar.MONTH, (start.get(Calendar.MONTH) / 3) * 3);
            start.add(Calendar.MONTH, 3 * offset(name, "quarter").intValue());
            end = lastDay(start, 3);
        }
        else if (name.endsWith("year") && offset(name, "year") != null) {
            start.set(Calendar.DAY_OF_YEAR, 1);
            start.add(Calendar.YEAR, offset(name, "year").intValue());
            end = lastDay(start, 12);
        }
        else if (name.endsWith("fq") && offset(name, "fq") != null) {
            start = fiscalPeriodStart(3);
            start.add(Calendar.MONTH, 3 * offset(name, "fq").intValue());
            end = lastDay(start, 3);
        }
        else if (name.endsWith("fy") && offset(name, "fy") != null) {
            start = fiscalPeriodStart(12);
            start.add(Calendar.YEAR, offset(name, "fy").intValue());
            end = lastDay(start, 12);
        }
        else if (name.matches("(last|next)[0-9]{1,4}days")) {
            // Strips "last" or "next" and "days": "last30days" gives 30. The pattern allows at
            // most four digits, so the parse cannot overflow.
            int days = Integer.parseInt(name.substring(4, name.length() - 4));
            if (name.startsWith("last")) {
                // The range includes today: last7days on the 10th runs from the 4th to the 10th.
                start.add(Calendar.DATE, -(days - 1));
            }
            else {
                end.add(Calendar.DATE, days - 1);
            }
        }
        else {
            throw new IllegalArgumentException("Unknown date filter: " + filter);
        }

        SimpleDateFormat sdf = new SimpleDateFormat(getDatePattern());
        return new String[] { sdf.format(start.getTime()), sdf.format(end.getTime()) };
    }

    /**
     * -1, 0 or 1 for a name "last", "this" or "next" followed by the unit, else null.
     */
    private static Integer offset(String name, String unit) {
        // The name ends with unit, so this substring is always valid. A bare "week" gives "" and
        // so null.
        String prefix = name.substring(0, name.length() - unit.length());
        if (prefix.equals("this")) {
            return new Integer(0);
        }
        if (prefix.equals("last")) {
            return new Integer(-1);
        }
        if (prefix.equals("next")) {
            return new Integer(1);
        }
        return null;
    }

    /**
     * Midnight today in the default time zone, so added days and months land on day boundaries.
     */
    private static Calendar today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * The last day of the period of the given number of months that begins on start.
     */
    private static Calendar lastDay(Calendar start, int months) {
        // Start plus the months, less one day. From February 1 over 1 month gives March 1, then
        // the last day of February.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, months);
        end.add(Calendar.DATE, -1);
        return end;
    }

    /**
     * The first day of the current fiscal period (a quarter for 3, a year for 12 months).
     */
    private static Calendar fiscalPeriodStart(int months) {
        // The one-based month the fiscal year starts in; 1 makes the fiscal year the calendar
        // year.
        int fiscalMonth = 1;
        try {
            fiscalMonth = PersistenceCacheUtil.getFiscal().intValue();
        }
        catch (Exception e) {
            // no fiscal setting: the calendar year
        }
        Calendar cal = today();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Months since the fiscal year began, 0 to 11.
        int sinceStart = (cal.get(Calendar.MONTH) - (fiscalMonth - 1) + 12) % 12;
        // Example: the fiscal year starts in April (4) and today is in August (7). sinceStart = (7
        // - 3 + 12) % 12 = 4, so the quarter starts 4 % 3 = 1 month back (July 1) and the year 4
        // months back (April 1).
        cal.add(Calendar.MONTH, -(sinceStart % months));
        return cal;
    }

    private static String getDatePattern() {
        try {
            Long userID = AuthUtil.getUserCredential().getUserId();
            return DateTimeUtils.getUserDatePattern(userID);
        }
        catch (Exception ex) {
            // Any failure to read the user's pattern, as when no user is signed in, gives this
            // pattern.
            return "MM/dd/yyyy";
        }
    }
}
