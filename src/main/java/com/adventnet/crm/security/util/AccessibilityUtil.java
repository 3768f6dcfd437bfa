/*
 * Records, reads and checks which users and roles may open a configuration row, held as
 * CrmAccessibility rows in a DataObject. collectAccessibilityDetails turns request parameters into
 * a selection string. updateAllowedUserDetails replaces a configuration's CrmAccessibility rows
 * with rows built from that string, and getAccessibilityDetails, getAccessibleUsers and
 * isAccessible read them back. An ACCESSIBILEBY of -1 stands for everyone, ACCESSORTYPE 1 and 2
 * hold user ids and 0 holds role ids. Under a personal account every public method treats access
 * as open to all.
 */
package com.adventnet.crm.security.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AccessibilityUtil
{
    /**
     * Maps the allowedUsers choice to the string that updateAllowedUserDetails expects. "allUsers"
     * gives "-1", "noUsers" gives the current user's id alone, and any other choice returns
     * selUsers unchanged. The allowedUsers parameter must be present, since equals is called on
     * it.
     */
    public static String collectAccessibilityDetails(HttpServletRequest request) throws Exception
    {
        //personal
        if(SecurityUtil.isPersonalAccount())
            return "-1";
        String allowedUsers = request.getParameter("allowedUsers");
        if(allowedUsers.equals("allUsers"))
        {
            return "-1";
        }
        else if(allowedUsers.equals("noUsers"))
        {
            return ""+AuthUtil.getUserCredential().getUserId()+"";
        }
        else
        {
            return request.getParameter("selUsers");
        }
    }
    
    // splits a ";" separated list of "role:<id>" / "user:<id>" tokens into user and role id lists
    private static HashMap collectAllowedIds(String idStr)
    {
        List users = new ArrayList();
        List roles = new ArrayList();
        // Tokens with neither prefix are dropped, and a non-numeric id after a prefix makes
        // Long.valueOf throw. For example "user:5;role:3;user:7" gives users [5, 7] and roles [3].
        List aList = ReportCustomizationUtil.parseString(idStr, ";");
        for (int i = 0; i < aList.size() ; i++ )
        {
            String aStr = (String) aList.get(i);
            if (aStr.startsWith("role:"))
            {
                Long userId = Long.valueOf(aStr.substring("role:".length()));
                roles.add(userId);
            }
            else if (aStr.startsWith("user:"))
            {
                Long userId = Long.valueOf(aStr.substring("user:".length()));
                users.add(userId);
            }
        }
        // Both keys are always present, though either list may be empty.
        HashMap map = new HashMap();
        map.put("user",users);
        map.put("role",roles);
        
        return map;
    }

    /**
     * Removes every CrmAccessibility row linked to aRow from confDo, then adds new rows, each
     * copying aRow's CONFIGID.
     */
    public static void updateAllowedUserDetails(DataObject confDo, String allowedUsers, Row aRow) throws Exception
    {
        //delete all rows
        Iterator crmAccessRows = confDo.getRows("CrmAccessibility",aRow);
        // The rows are gathered first so that the iterator is not walked while confDo is being
        // changed.
        List rowsToDelete = new ArrayList();
        while(crmAccessRows != null && crmAccessRows.hasNext())
            rowsToDelete.add((Row)crmAccessRows.next());
        for (int i = 0 ; i < rowsToDelete.size() ; i++ )
        {
            confDo.deleteRow((Row) rowsToDelete.get(i));
        }
        if(SecurityUtil.isPersonalAccount()) // single row with -1
        {
            Row accessibilityRow = new Row("CrmAccessibility");
            accessibilityRow.set("CONFIGID",aRow.get("CONFIGID"));
            accessibilityRow.set("ACCESSIBILEBY",new Long(-1));
            accessibilityRow.set("ACCESSORTYPE",new Integer(1));
            confDo.addRow(accessibilityRow);
            return;
        }           
        // A value without ':' holds a single entry. "-1" or a blank gives the everyone row (-1,
        // type 1). Otherwise the trimmed text must parse as one user id, so "42" gives
        // ACCESSIBILEBY 42 with type 2.
        if(allowedUsers.equals("-1") || allowedUsers.indexOf(":") == -1) //did not have role support
        {
            Row accessibilityRow = new Row("CrmAccessibility");
            accessibilityRow.set("CONFIGID",aRow.get("CONFIGID"));
            if(allowedUsers.equals("-1") || allowedUsers.trim().equals(""))
            {
                accessibilityRow.set("ACCESSIBILEBY",new Long(-1));
                accessibilityRow.set("ACCESSORTYPE",new Integer(1));
            }
            else
            {
                accessibilityRow.set("ACCESSIBILEBY",new Long(allowedUsers.trim()));
                accessibilityRow.set("ACCESSORTYPE",new Integer(2));
            }
            confDo.addRow(accessibilityRow);

        }
        else
        {
            String ids = "";
            // Each user id becomes a type 1 row and each role id a type 0 row. A string such as
            // "x:1" has ':' but no valid token, so it ends with no rows at all.
            HashMap allowedIds = collectAllowedIds(allowedUsers);
            List l = (List) allowedIds.get("user");
            for (int i = 0; i < l.size() ; i++ )
            {
                Row accessibilityRow = new Row("CrmAccessibility");
                accessibilityRow.set("CONFIGID",aRow.get("CONFIGID"));
                accessibilityRow.set("ACCESSIBILEBY",l.get(i));
                accessibilityRow.set("ACCESSORTYPE",new Integer(1));
                confDo.addRow(accessibilityRow);
            }
            l = (List) allowedIds.get("role");
            for (int i = 0; i < l.size() ; i++ )
            {
                Row accessibilityRow = new Row("CrmAccessibility");
                accessibilityRow.set("CONFIGID",aRow.get("CONFIGID"));
                accessibilityRow.set("ACCESSIBILEBY",l.get(i));
                accessibilityRow.set("ACCESSORTYPE",new Integer(0));
                confDo.addRow(accessibilityRow);
            }
        }
        
    }
    
    /**
     * Walks the first CrmConfig row's CrmAccessibility rows. It returns "-1" on any -1 row, or the
     * id as a String on any type 2 row, and either return drops the ids read so far. Otherwise it
     * returns a map whose "user" list holds type 1 ids and whose "role" list holds ids of every
     * other type, so callers must test the result with instanceof.
     */
    public static Object getAccessibilityDetails(DataObject confDo) throws Exception
    {
        //personal
        if(SecurityUtil.isPersonalAccount())
            return "-1";
        HashMap map = new HashMap();
        List userList = new ArrayList();
        List roleList = new ArrayList();
        Row confRow = confDo.getFirstRow("CrmConfig");
        Iterator crmAccessRows = confDo.getRows("CrmAccessibility",confRow);
        int size = 0 ;
        while(crmAccessRows != null && crmAccessRows.hasNext())
        {
            Row row = (Row) crmAccessRows.next();
            size++;
            if(row.get("ACCESSIBILEBY").equals(new Long(-1)))
                return "-1";
            if(row.get("ACCESSORTYPE").equals(new Integer(2)))
                return row.get("ACCESSIBILEBY")+"";
            if(row.get("ACCESSORTYPE").equals(new Integer(1)))
                userList.add((Long) row.get("ACCESSIBILEBY"));
            else
                roleList.add((Long) row.get("ACCESSIBILEBY"));
        }
        map.put("user",userList);
        map.put("role",roleList);
        return map;
    }
    
    /**
     * Returns "-1" as soon as a -1 row appears, otherwise a flat list of user ids. Type 1 and 2
     * rows add their id directly, and any other row is expanded through its AaaAuthorizedRole rows
     * to AaaAccount, then AaaLogin, then USER_ID. A user reached by two routes is listed twice.
     */
    public static Object getAccessibleUsers(DataObject confDo,Row confRow) throws Exception
    {
        //personal
        if(SecurityUtil.isPersonalAccount())
            return "-1";
        List userList = new ArrayList();
        Iterator crmAccessRows = confDo.getRows("CrmAccessibility",confRow);
        while(crmAccessRows != null && crmAccessRows.hasNext())
        {
            Row row = (Row) crmAccessRows.next();
            if(row.get("ACCESSIBILEBY").equals(new Long(-1)))
                return "-1";
            if(row.get("ACCESSORTYPE").equals(new Integer(1)) || row.get("ACCESSORTYPE").equals(new Integer(2)))
                userList.add(row.get("ACCESSIBILEBY"));
            else
            {
                Iterator userRows = confDo.getRows("AaaAuthorizedRole",row);
                while(userRows != null && userRows.hasNext())
                {
                    Row userRow = (Row)userRows.next();
                    // confDo must already hold the AaaAccount and AaaLogin rows joined to each
                    // authorized role row.
                    Row accountRow = confDo.getFirstRow("AaaAccount",userRow);
                    Row loginRow = confDo.getFirstRow("AaaLogin",accountRow);
                    Object userId = loginRow.get("USER_ID");
                    userList.add((Long) userId);
                }
            }
        }
        return userList;
    }
    
    /**
     * Checks in order: admin or personal account, then the CREATEDBY creator, then the everyone
     * setting, then membership in getAccessibleUsers. For example, user 7 on a row created by user
     * 3 with the list [5, 7] passes at the contains check.
     */
    public static boolean isAccessible(DataObject confDo,Row confRow) throws Exception
    {
        //Admin or personal account
        if(SecurityUtil.isAdminLogin() || SecurityUtil.isPersonalAccount())
            return true;
        long userId = AuthUtil.getUserCredential().getUserId();
        Long createdBy = (Long) confRow.get("CREATEDBY");
        if(createdBy!= null && createdBy.longValue() == userId)
            return true;
        Object retVal = getAccessibleUsers(confDo,confRow);
        if(retVal instanceof String && retVal.equals("-1"))
            return true;
        // Any result other than "-1" is a List, so this cast holds.
        List users = (List) retVal;
        if(users.contains(new Long(userId)))
            return true;
        return false;
    }
    
    
    
}
