/*
 * Looks up a user's language and country codes in the AaaUserProfile table and turns them into a
 * short date pattern for that locale. getUserDatePattern calls both lookups, builds a Locale and
 * asks DateFormat for its SHORT pattern. It then rewrites that pattern so the year has four digits
 * and month and day two. Each lookup keeps its default ("en" or "US") when no profile row matches
 * or the query throws.
 */
package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Logger;

public class DateTimeUtils
{
    static Logger logger = Logger.getLogger(DateTimeUtils.class.getName());
    public static String getUserLangCode(Long userId) {
        String langCode = "en"; 
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUserProfile"));
            sq.addSelectColumn( new Column("AaaUserProfile", "LANGUAGE_CODE")); // NO I18N
            sq.addSelectColumn( new Column("AaaUserProfile", "USER_ID")); // NO I18N
            Criteria cr = new Criteria(new Column("AaaUserProfile", "USER_ID"), userId, 0);
            sq.setCriteria(cr);
            
            DataObject userProfDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
              
            // No table in the result means no profile row matched userId, so the default code is
            // returned.
            if (userProfDO.containsTable("AaaUserProfile")) {
                // Only the first matching row is read.
                Row userProfRow = userProfDO.getFirstRow("AaaUserProfile");
                langCode = (String)userProfRow.get("LANGUAGE_CODE");
            } 
        }
      

        catch(Exception e) {
            // Any failure is printed and swallowed, so callers always get a code back, the default
            // if the query failed.
            e.printStackTrace();

        }
        return langCode;
    }

    public static String getUserCountryCode(Long userId) {
        String countryCode = "US";
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUserProfile"));
            sq.addSelectColumn( new Column("AaaUserProfile", "COUNTRY_CODE")); // NO I18N
            sq.addSelectColumn( new Column("AaaUserProfile", "USER_ID")); // NO I18N
            Criteria cr = new Criteria(new Column("AaaUserProfile", "USER_ID"), userId, 0);
            sq.setCriteria(cr);

            DataObject userProfDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if (userProfDO.containsTable("AaaUserProfile")) {
                Row userProfRow = userProfDO.getFirstRow("AaaUserProfile");
                countryCode = (String)userProfRow.get("COUNTRY_CODE");
            }

        }


        catch(Exception e) {
            e.printStackTrace();

        }
        return countryCode;
    }

    // Builds the short date pattern of the user's locale, widened to a
    // four digit year and two digit month and day.
    public static String getUserDatePattern(Long userId)
    {
        String langCode = DateTimeUtils.getUserLangCode(userId);
        String countryCode = DateTimeUtils.getUserCountryCode(userId);

        // A user with no profile row gets the locale en_US from the two defaults.
        Locale userLocale = new Locale(langCode, countryCode);
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, userLocale);

        String sTemp = sdf.toPattern();
        int iLen = sTemp.length();
        // Adds "yy" right after the last 'y' unless the year already has four digits, so a two
        // digit year becomes four: "M/d/yy" gives "M/d/yyyy". With no 'y' at all, the index is 0
        // and "yy" is put in front.
        int i = sTemp.lastIndexOf('y') + 1;
        if (sTemp.indexOf("yyyy") == -1)
            sTemp = sTemp.substring(0, i) + "yy" + (i < iLen? sTemp.substring(i, iLen) : "");
        // Applying the pattern here checks the widened year pattern before month and day are
        // changed.
        sdf.applyPattern(sTemp);

        int mm = -1;
        int dd = -1;
        int mLen = sTemp.length();
        // Widens a single month letter by inserting another after the last 'M': "M/d/yyyy" has its
        // last 'M' at 0, so m is 1 and the result is "MM/d/yyyy". With no 'M', m is 0 and "M" is
        // put in front.
        if (sTemp.indexOf("MM") == -1)
        {
            int m = sTemp.lastIndexOf('M') + 1;
            sTemp = sTemp.substring(0, m) + "M" + sTemp.substring(m, mLen);
        }

        int dLen = sTemp.length();
        // Same step for the day: "MM/d/yyyy" becomes "MM/dd/yyyy".
        if (sTemp.indexOf("dd") == -1)
        {
            int d = sTemp.lastIndexOf('d') + 1;
            sTemp = sTemp.substring(0, d) + "d" + sTemp.substring(d, dLen);
        }

        // A pattern that started with a single 'y', such as "d.M.y", became "d.M.yyy" in the first
        // step, so one more 'y' is added here to reach four.
        if (sTemp.indexOf("yyyy") == -1)
        {
        	if (sTemp.indexOf("yyy") != -1)
        	{	
            	iLen = sTemp.length();
            	i = sTemp.lastIndexOf('y') + 1;
            	sTemp = sTemp.substring(0, i) + "y" + sTemp.substring(i, iLen);
            }
            
        }
        
        // The pattern is applied again and read back through toPattern, so the string returned is
        // the formatter's own form of the rewritten pattern.
        sdf.applyPattern(sTemp);
       String datePatternStr = sdf.toPattern();
        return(datePatternStr);
    }


}
