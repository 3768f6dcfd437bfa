/*
 * Creates and updates CRM task records from a CreateActivityForm plus request parameters, then
 * optionally emails the task owner. insertTask builds linked CrmSalesEntity, CrmActivity and
 * CrmTask rows, plus relation rows when a related entity id is given, in a fresh DataObject and
 * persists them with one add call. updateTask edits the rows of a DataObject the caller has
 * already loaded for the task, works out the related entity and contact from request parameters,
 * and writes everything with one update call. Both methods take the acting user from the request
 * principal, parse the due date with that user's date pattern, and send mail only when the notify
 * parameter is "true" or "on". escapeHtml guards the values placed into the HTML mail body.
 */
package com.adventnet.crm.activities.tasks.util;

import com.adventnet.crm.common.actions.CreateActivityForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SendMail;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskDBService {

    static Logger logger = Logger.getLogger(TaskDBService.class.getName());

    /**
     * Returns the task id read back after persisting, or null when the guarded block fails first,
     * because exceptions inside it are logged rather than rethrown. The principal lookup and the
     * salesManId parse run before that block, so their exceptions reach the caller. When bulk is
     * true, the owner is taken from entity id rather than from the form.
     */
    public static Long insertTask(CreateActivityForm createtask, Long id, HttpServletRequest request, boolean bulk) throws Exception{

        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        Long userID = PersistenceCacheUtil.getUserId(loginName);

        // salesManId must be a decimal string, because a NumberFormatException here propagates to
        // the caller. With bulk set, the value is still parsed and then replaced by the owner of
        // entity id.
        Long ownerId=new Long((String)createtask.getProperty("salesManId"));
        if(bulk==true)
        {
            ownerId=CommonDBService.getEntityOwnerId(id);
        }
        String module = null;
        Long taskId = null;
        // A "Home" request attribute always wins. With an id, the property(module) parameter is
        // used, falling back to the module attribute when that parameter is empty. For example,
        // id=5, an empty parameter and the attribute "Accounts" give "Accounts". Without an id the
        // module is always "Home".
        if(request.getAttribute("module") != null && request.getAttribute("module").equals("Home"))
        {
            module = "Home";
        }
        else if(id != null)
        {
            String modStr = request.getParameter("property(module)");
            if(modStr != null && modStr.length() != 0)
            {
                module = modStr;
            }
            else
            {
                module = (String)request.getAttribute("module");
            }
        }
        else
        {
            module = "Home";
        }
        String subj = request.getParameter("property(subject)");
        String commt = request.getParameter("property(comments)");

        try{
            // Rows added to this DataObject are stored together by the single add call further
            // down.
            DataObject newTask = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();

            Row seRow = new Row("CrmSalesEntity");
            seRow.set("SETYPE","Task");
            Timestamp currentTime = new Timestamp(System.currentTimeMillis());
            seRow.set("CREATEDTIME", currentTime);
            seRow.set("MODIFIEDTIME", currentTime);
            seRow.set("SMOWNERID", ownerId);
            seRow.set("MODIFIEDBY",userID);
            seRow.set("SMCREATORID", userID);
            seRow.set("VERSION",new Long(1));
            seRow.set("DESCRIPTION", createtask.getProperty("comments"));
            newTask.addRow(seRow);

            Row actRow = new Row("CrmActivity");
            // Each of these rows copies its key from the row before it, chaining SEID to
            // ACTIVITYID to TASKID, so all of them share the sales-entity key.
            actRow.set("ACTIVITYID",seRow.get("SEID"));
            actRow.set("SUBJECT", createtask.getProperty("subject"));
            actRow.set("ACTIVITYTYPE","Task");
            actRow.set("SEMODULE", module);
            newTask.addRow(actRow);

            String snotify = "false";
            // Only the literal values "true" or "on" (checkbox style) enable notification. A
            // missing or other value leaves it "false". The string is both stored in
            // SENDNOTIFICATION and used to gate the mail below.
            String notifyStr = request.getParameter("property(notify)");
            if(notifyStr != null && (notifyStr.equals("true") || notifyStr.equals("on")))
            {
                snotify = "true";
            }
            Row taskRow = new Row("CrmTask");
            taskRow.set("TASKID", actRow.get("ACTIVITYID"));
            taskRow.set("PRIORITY", createtask.getProperty("priority"));
            taskRow.set("STATUS", createtask.getProperty("status"));

            String dueDate = (String)createtask.getProperty("duedate");
            // An empty or absent due date leaves DUEDATE unset. Text that does not match the
            // user's pattern throws ParseException, which the outer catch swallows, so nothing is
            // saved and null is returned.
            String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
            if(dueDate != null && dueDate.length() != 0)
                taskRow.set("DUEDATE", new java.sql.Date(new SimpleDateFormat(datePatternStr).parse(dueDate).getTime()));
            taskRow.set("SENDNOTIFICATION", snotify);
            newTask.addRow(taskRow);

            // Relation rows are built only when a related entity id is given. CrmSeActivityRel
            // always links the task to that id, and the contact link below depends on the module.
            if(id != null)
            {
                Row slsEntActRelRow = new Row("CrmSeActivityRel");
                slsEntActRelRow.set("SEID", id);
                slsEntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
                newTask.addRow(slsEntActRelRow);

                // also relate the task to the contact, either directly or via the entity's mapped contact
                if (module.equals("Contacts"))
                {
                    Row cntActRelRow = new Row("CrmCntActivityRel");
                    cntActRelRow.set("CONTACTID",id);
                    cntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
                    newTask.addRow(cntActRelRow);
                }

                else if(module.equals("Accounts") || module.equals("Potentials") || module.equals("Campaigns") || module.equals("Cases") || module.equals("Products") || module.equals("Vendors") || module.equals("Quotes") || module.equals("SalesOrders") || module.equals("PurchaseOrders") || module.equals("Invoices"))
                {
                    String leContIdStr = request.getParameter("property(leContModId)");
                    // A leContModId of "0" is treated the same as an absent one, so no contact
                    // relation is added.
                    if(leContIdStr != null && leContIdStr.length() != 0 && !leContIdStr.equals("0"))
                    {
                        Long accPotMappedContactId = new Long(leContIdStr);
                        Row cntActRelRow = new Row("CrmCntActivityRel");
                        cntActRelRow.set("CONTACTID",accPotMappedContactId);
                        cntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
                        newTask.addRow(cntActRelRow);
                    }
                }
            }
            // The DataObject returned by add is the one consulted for the stored TASKID.
            DataObject dobj= PersistenceCacheUtil.getNonCachePersistenceHandle().add(newTask);

            taskId = (Long)(dobj.getFirstRow("CrmTask").get("TASKID"));

            // The task page link points back at the host and port this request arrived on, and is
            // embedded in the mail body.
            String url = "http://"+request.getServerName()+":"+request.getServerPort()+"/crm/tasks/ShowTaskInfo.do?activityId="+taskId;

            String mailSubject = "A New Task (Subject: "+ subj +") is assigned to you";
            String mesg = "A New Task is assigned to you with the following information<br><br>";
            // The mail body is HTML, so the link and the values are passed through escapeHtml. A
            // missing subject or due date shows as the text "null".
            mesg += "<b>Subject:</b>&nbsp;<a href=\""+escapeHtml(url)+"\">"+ escapeHtml(subj) +"</a><br>";
            mesg += "<b>Due Date:</b>&nbsp;"+escapeHtml(dueDate);

            // Mail needs both a stored task id and notification enabled. The sender is the current
            // user's address and the recipient is the owner's.
            if(taskId != null && snotify.equals("true"))
            {
                String salesManEmail = CommonDBService.getSalesManEmail(ownerId);
                String fromAdd = CommonDBService.getSalesManEmail(userID);
                String name = CommonDBService.getSalesManName(ownerId);
                String curUserName=CommonDBService.getSalesManName(userID);

                StringBuffer buf = new StringBuffer("Dear "+name+",\n\n");
                buf.append(mesg + "\n\n");
                buf.append("Regards,\n");
                buf.append(curUserName);

                // Only this HTML message is mailed. getHtmlMesg wraps mesg with a title, the
                // owner's name and the current user's name.
                String htmlMesg=CommonDBService.getHtmlMesg("Task Assignment",name,mesg,curUserName);

                commt = buf.toString();
                // Mail failures are caught here on their own, so a saved task still returns its
                // id.
                try
                {
                    SendMail.sendMail(fromAdd, salesManEmail, mailSubject, htmlMesg);
                }
                catch(Exception e)
                {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }catch(Exception e){

            // Failures after the add call (for example an email lookup) still return the
            // already-set taskId. Failures before it return null.
            e.printStackTrace();
            logger.log(Level.WARNING, e.toString(), e);
        }
        return taskId;

    }
    /**
     * Passes no entity id and bulk false, so the module is always "Home" and no relation rows are
     * created. Exceptions from the full method, including a bad salesManId, are logged here and
     * turned into a null result.
     */
    public static Long insertTask(CreateActivityForm createtask,HttpServletRequest request) throws Exception
    {

        Long taskId = null;
        try
        {
            taskId = insertTask(createtask,null,request,false);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        return taskId;
    }

    /**
     * actObj must already hold this task's CrmActivity, CrmSalesEntity and CrmTask rows, and id is
     * the task's activity id. Unlike insertTask, failures other than mail delivery are rethrown
     * wrapped in RuntimeException after logging.
     */
    public static void updateTask(CreateActivityForm createtask,DataObject actObj,Long id,HttpServletRequest request){

        String url = "http://"+request.getServerName()+":"+request.getServerPort()+"/crm/tasks/ShowTaskInfo.do?activityId="+id;

        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        Long userID = PersistenceCacheUtil.getUserId(loginName);
        Long ownerId=new Long((String)createtask.getProperty("salesManId"));
        String module = null;
        String actModule=null;
        Long entMapId = null;
        Long accPotMappedCntId = null;
        String modStr = request.getParameter("property(module)");
        if(modStr != null && modStr.length() != 0)
        {
            module = modStr;
        }
        else
        {
            module = (String)request.getAttribute("module");
        }
        String actModStr = request.getParameter("property(actModule)");
        if(actModStr != null && actModStr.length() != 0)
        {
             actModule = actModStr;
        }
        // resolve the related entity and contact; falls back to "Home" when nothing is linked
         if(module != null)
         {
            // Worked cases: Accounts with modid "17" and leContModId "42" keeps Accounts, with
            // entity 17 and contact 42. Accounts with modid "0" and leContModId "42" becomes
            // Contacts, with entity 42 and contact 42. Leads with leContModId "42" gets entity 42
            // but no contact. A module not listed keeps its name with no entity and no contact.
            String leContIdStr = request.getParameter("property(leContModId)");
            String modIdStr = request.getParameter("property(modid)");
            if(module.equals("Leads"))
            {
                if(leContIdStr != null && leContIdStr.length() != 0  && !leContIdStr.equals("0") )
                    entMapId = new Long(leContIdStr);
                else
                    module = "Home";
            }
            else if(module.equals("Accounts") || module.equals("Potentials") || module.equals("Campaigns") || module.equals("Cases") || module.equals("Products") || module.equals("Vendors") || module.equals("Quotes") || module.equals("SalesOrders") || module.equals("PurchaseOrders") || module.equals("Invoices"))
            {
                if(modIdStr != null && modIdStr.length() != 0)
                {
                    entMapId = new Long(modIdStr);
                    if( entMapId.longValue() == 0 )
                    {
                        module = "Home";
                    }
                    if(leContIdStr != null && leContIdStr.length() != 0  && !leContIdStr.equals("0") )
                    {
                        accPotMappedCntId = new Long(leContIdStr);
                        if(module.equals("Home"))
                        {
                            module = "Contacts";
                            entMapId = accPotMappedCntId;
                        }
                    }
                }
                else if(leContIdStr != null && leContIdStr.length() != 0  && !leContIdStr.equals("0") )
                {
                    module = "Contacts";
                    entMapId = new Long(leContIdStr);
                    accPotMappedCntId = entMapId;
                }
                else
                    module = "Home";
            }
            else if(module.equals("Contacts"))
            {
                if(leContIdStr != null && leContIdStr.length() != 0  && !leContIdStr.equals("0") )
                {
                    entMapId = new Long(leContIdStr);
                    accPotMappedCntId = entMapId;
                }
                else
                    module = "Home";
            }
        }

        String subj = request.getParameter("property(subject)");
        // These defaults describe an assignment. They are replaced below when the status is
        // "Completed".
        String mailSubject = "A New (Subject: "+ createtask.getProperty("subject") +") is assigned to you";
        String mesg = "A New Task is assigned to you with the following information<br><br>";
        mesg += "<b>Subject:</b>&nbsp;<a href=\""+escapeHtml(url)+"\">"+ escapeHtml(createtask.getProperty("subject")) +"</a><br>";
        mesg += "<b>Due Date:</b>&nbsp;"+escapeHtml(createtask.getProperty("duedate"));

        String commt = request.getParameter("property(comments)");
        Long taskId = null;
        try{
            Row activityRow =  actObj.getFirstRow("CrmActivity");
            Row seRow = actObj.getFirstRow("CrmSalesEntity",activityRow);

            Long newActVer = (Long)seRow.get("VERSION");

            // The stored version is bumped by one, e.g. 3 becomes 4. A null VERSION would throw
            // and end the update with a RuntimeException.
            Long newVer = new Long(newActVer.longValue()+1);
            activityRow.set("SUBJECT",createtask.getProperty("subject"));
            seRow.set("MODIFIEDBY", userID);
            seRow.set("VERSION",newVer);
            Timestamp currentTime = new Timestamp(System.currentTimeMillis());
            seRow.set("MODIFIEDTIME", currentTime);
            seRow.set("SMOWNERID", ownerId);
            activityRow.set("SEMODULE", module);
            seRow.set("DESCRIPTION",createtask.getProperty("comments"));
            // updateRow only marks the rows as changed inside actObj. Nothing is written until the
            // update call after the relation rows are settled.
            actObj.updateRow(seRow);
            actObj.updateRow(activityRow);
            String snotify = "false";
            String notifyStr = request.getParameter("property(notify)");
            if(notifyStr != null && (notifyStr.equals("true") || notifyStr.equals("on")))
            {
                snotify = "true";
            }
            Row taskRow = actObj.getFirstRow("CrmTask");
            taskRow.set("PRIORITY",createtask.getProperty("priority"));
            String taskStatus = (String)createtask.getProperty("status");
            // The status must not be null, since equals is called on it. A "Completed" status
            // switches the mail to a completion notice built from the request's subject parameter.
            if(taskStatus.equals("Completed"))
            {
                mailSubject = "The Task (Subject: "+subj+") has been completed.";
                mesg = "The Task (<a href=\""+escapeHtml(url)+"\">Subject: "+escapeHtml(subj)+"</a>) has been completed.";
            }

            taskRow.set("STATUS",taskStatus);
            String dueDate = (String)createtask.getProperty("duedate");
            String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
            // Unlike insertTask, an empty due date here clears any stored DUEDATE to null.
            if(dueDate != null && dueDate.length() != 0)
                taskRow.set("DUEDATE", new java.sql.Date(new SimpleDateFormat(datePatternStr).parse(dueDate).getTime()));
            else
                taskRow.set("DUEDATE", null);
            taskRow.set("SENDNOTIFICATION", snotify);
            actObj.updateRow(taskRow);
            // An existing entity relation is kept, with its SEID either set to the resolved entity
            // or cleared to null when the entity is absent or 0. A new relation row is added only
            // for a non-zero entity. Only the first row of the table is examined.
            if(actObj.containsTable("CrmSeActivityRel"))
            {
                Row slsEntActRelRow1 =  actObj.getFirstRow("CrmSeActivityRel");
                if(entMapId != null && entMapId.longValue() != 0L)
                {
                    slsEntActRelRow1.set("SEID",entMapId);
                    actObj.updateRow(slsEntActRelRow1);
                }
                else
                {
                    slsEntActRelRow1.set("SEID",null);
                    actObj.updateRow(slsEntActRelRow1);
                }
            }
            else
            {
                if(entMapId != null && entMapId.longValue() != 0L)
                {
                    Row slsEntActRelRow = new Row("CrmSeActivityRel");
                    slsEntActRelRow.set("SEID", entMapId);
                    slsEntActRelRow.set("ACTIVITYID", id);
                    actObj.addRow(slsEntActRelRow);
                }
            }
            // The contact relation is updated when a contact was resolved and deleted when none
            // was, or added when no row existed and a contact is present.
            if(actObj.containsTable("CrmCntActivityRel"))
            {
                Row cntActRelRow2 = actObj.getFirstRow("CrmCntActivityRel");
                if(accPotMappedCntId != null)
                {
                    cntActRelRow2.set("CONTACTID",accPotMappedCntId);
                    actObj.updateRow(cntActRelRow2);
                }
                else
                    actObj.deleteRow(cntActRelRow2);
            }
            else
            {
                if(accPotMappedCntId != null)
                {
                    Row cntActRelRow = new Row("CrmCntActivityRel");
                    cntActRelRow.set("CONTACTID",accPotMappedCntId);
                    cntActRelRow.set("ACTIVITYID", id);
                    actObj.addRow(cntActRelRow);
                }
            }
            // One update call writes all the row changes marked above. The mail is only attempted
            // after it succeeds.
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(actObj);

           if(snotify.equals("true"))
            {
                String salesManEmail = CommonDBService.getSalesManEmail(ownerId);
                String fromAdd = CommonDBService.getSalesManEmail(userID);
                String name = CommonDBService.getSalesManName(ownerId);
                String curUserName=CommonDBService.getSalesManName(userID);
                StringBuffer buf = new StringBuffer("Dear "+name+",\n\n");
                buf.append(mesg + "\n\n");
                buf.append("Regards,\n");
                buf.append(curUserName);
                commt = buf.toString();

                String htmlMesg="";

                // The mail title follows the saved status, "Task Completed" or "Task Assignment".
                // The subject and body were chosen earlier to match it.
                if(taskStatus.equals("Completed"))
                    htmlMesg=CommonDBService.getHtmlMesg("Task Completed",name,mesg,curUserName);
                else
                    htmlMesg=CommonDBService.getHtmlMesg("Task Assignment",name,mesg,curUserName);

                try
                {
                    SendMail.sendMail(fromAdd, salesManEmail, mailSubject,htmlMesg);
                }
                catch(Exception e)
                {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }catch(Exception e){

            logger.log(Level.WARNING, e.toString(), e);
            // Wrapping in an unchecked exception lets this method keep a signature without throws
            // while still failing the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Escapes the five HTML-special characters in one pass, so an existing "&lt;" becomes
     * "&amp;lt;" and is never decoded. A null value is rendered as the text "null".
     */
    private static String escapeHtml(Object value)
    {
        String text = String.valueOf(value);
        // The buffer starts at the input length and grows as entities are appended. For example,
        // a<b becomes a&lt;b.
        StringBuffer out = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Each character is mapped once and its output is never rescanned, so the ampersand of
            // an inserted entity is not escaped a second time.
            switch(c)
            {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
