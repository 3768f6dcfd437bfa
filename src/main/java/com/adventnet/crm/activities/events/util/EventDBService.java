/*
 * Builds and saves calendar events for a CRM user from a submitted activity form and the servlet
 * request, and emails the assigned owner when notification is asked for. insertEvent assembles a
 * new DataObject holding a sales-entity row, an activity row, an event row and relation rows that
 * tie the event to its owner and, when given, to a parent record and a contact, then adds it
 * through the non-cached persistence handle. updateEvent edits the rows of an already loaded
 * DataObject in place, rewires its owner and link relations, and writes it back. Both methods read
 * the login from the request principal, parse the start with the user's date pattern plus "HH:mm",
 * and pass the subject through escapeHtml before putting it in the HTML mail body.
 */
package com.adventnet.crm.activities.events.util;

import com.adventnet.crm.common.actions.CreateActivityForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SendMail;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EventDBService {

    /**
     * Shared by all methods; persistence and mail failures are logged here at WARNING with their
     * stack traces.
     */
    static Logger logger = Logger.getLogger(EventDBService.class.getName());

    /**
     * Replaces the five HTML-significant characters with entity references so the subject can sit
     * inside the mail's link text; for example "A<B & C" becomes "A&lt;B &amp; C". A null input
     * returns null, and every other character is copied unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The input length is only the starting capacity; the buffer grows as entities lengthen
        // the text.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns the EVENTID read back from the object that add returns, or null when anything inside
     * the try block throws, because that exception is logged and swallowed. The id argument is the
     * parent record to link to; null means no link. The principal, the numeric salesManId and the
     * "module" request attribute are read before the try, so a missing principal, a non-numeric
     * owner id or an unset attribute throws to the caller.
     */
    public static Long insertEvent(CreateActivityForm createevent, Long id, HttpServletRequest request) {

        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        Long userID = PersistenceCacheUtil.getUserId(loginName);

        Long ownerId = new Long((String) createevent.getProperty("salesManId"));
        String module = null;
        Long eventId = null;
        // A "Home" module attribute wins even when a parent id is given; otherwise, with a parent
        // id, the property(module) parameter is preferred over the request attribute, and without
        // one the module is "Home".
        if (request.getAttribute("module").equals("Home")) {
            module = "Home";
        }
        else if (id != null) {
            String modStr1 = request.getParameter("property(module)");
            if (modStr1 != null && modStr1.length() != 0) {
                module = modStr1;
            }
            else {
                module = (String) request.getAttribute("module");
            }
        }
        else {
            module = "Home";
        }
        // One timestamp serves as both created and modified time, so a new event starts with equal
        // values.
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        String subj = request.getParameter("property(subject)");
        String commt = request.getParameter("property(comments)");
        try {
            // Every row goes into this single DataObject, so the sales entity, activity, event and
            // relation rows are all handed to persistence in the one add call below.
            DataObject newEvent = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            Row seRow = new Row("CrmSalesEntity");
            seRow.set("SETYPE", "Event");
            seRow.set("CREATEDTIME", currentTime);
            seRow.set("MODIFIEDTIME", currentTime);
            seRow.set("SMOWNERID", ownerId);
            seRow.set("MODIFIEDBY", userID);
            seRow.set("SMCREATORID", userID);
            seRow.set("VERSION", new Long(1));
            seRow.set("DESCRIPTION", createevent.getProperty("comments"));
            newEvent.addRow(seRow);
            Row actRow = new Row("CrmActivity");
            // ACTIVITYID copies the sales-entity row's SEID, and EVENTID and the relation rows
            // copy it in turn, so every row carries the key value held by the sales-entity row.
            actRow.set("ACTIVITYID", seRow.get("SEID"));
            actRow.set("SUBJECT", createevent.getProperty("subject"));
            actRow.set("ACTIVITYTYPE", "Event");
            actRow.set("SEMODULE", module);
            newEvent.addRow(actRow);
            // The flag is stored as the string "true" or "false"; either "true" or the checkbox
            // value "on" turns it on.
            String snotify = "false";
            String notifyStr1 = request.getParameter("property(notify)");
            if (notifyStr1 != null && (notifyStr1.equals("true") || notifyStr1.equals("on"))) {
                snotify = "true";
            }
            Row eventRow = new Row("CrmEvent");
            eventRow.set("EVENTID", actRow.get("ACTIVITYID"));
            String eventtime = (String) createevent.getProperty("time");
            // A time with no colon is taken as whole hours, so "14" becomes "14:00" and fits the
            // HH:mm part of the pattern.
            if (eventtime.indexOf(":") < 0) {
                eventtime = eventtime + ":00";
            }
            String date = (String) createevent.getProperty("date");
            // The user's own date pattern is extended with a time part; for example "dd-MM-yyyy"
            // becomes "dd-MM-yyyy HH:mm", and the form's date and time are joined with one space
            // to match it.
            String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
            datePatternStr = datePatternStr + " " + "HH:mm";
            String dateTime = date + " " + eventtime;
            // A null or empty date leaves EVENTSTARTDATETIME unset; text that does not fit the
            // pattern throws ParseException, which the outer catch logs, so nothing is saved and
            // null is returned.
            if (date != null && date.length() != 0) {
                eventRow.set("EVENTSTARTDATETIME", new Timestamp(new java.text.SimpleDateFormat(datePatternStr).parse(dateTime).getTime()));
            }
            // Both durations must be integer strings; a blank or non-numeric value throws
            // NumberFormatException and aborts the insert the same way.
            eventRow.set("DURATIONHRS", new Integer((String) createevent.getProperty("durationhrs")));
            eventRow.set("DURATIONMINS", new Integer((String) createevent.getProperty("durationmins")));
            eventRow.set("ALLDAYEVENT", new Boolean(false));
            eventRow.set("LOCATION", createevent.getProperty("location"));
            eventRow.set("SENDNOTIFICATION", snotify);
            newEvent.addRow(eventRow);
            // Relation rows are added only when there is a parent id. It always gets a
            // CrmSeActivityRel row; a Contacts parent is also linked as the contact, and for the
            // listed record modules a contact link is added only when leContModId is non-empty and
            // not "0".
            if (id != null) {
                Row slsEntActRelRow = new Row("CrmSeActivityRel");
                slsEntActRelRow.set("SEID", id);
                slsEntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
                newEvent.addRow(slsEntActRelRow);
                if (module.equals("Contacts")) {
                    Row cntActRelRow = new Row("CrmCntActivityRel");
                    cntActRelRow.set("CONTACTID", id);
                    cntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
                    newEvent.addRow(cntActRelRow);
                }
                else if (module.equals("Accounts") || module.equals("Potentials") || module.equals("Campaigns")
                        || module.equals("Cases") || module.equals("Products") || module.equals("Vendors")
                        || module.equals("Quotes") || module.equals("SalesOrders") || module.equals("PurchaseOrders")
                        || module.equals("Invoices")) {
                    String leContIdStr1 = request.getParameter("property(leContModId)");
                    if (leContIdStr1 != null && leContIdStr1.length() != 0 && !leContIdStr1.equals("0")) {
                        Long accPotMappedContactId = new Long(leContIdStr1);
                        Row cntActRelRow1 = new Row("CrmCntActivityRel");
                        cntActRelRow1.set("CONTACTID", accPotMappedContactId);
                        cntActRelRow1.set("ACTIVITYID", actRow.get("ACTIVITYID"));
                        newEvent.addRow(cntActRelRow1);
                    }
                }
            }
            // The owner link is added whether or not there is a parent record.
            Row slsManEvtRelRow = new Row("CrmSalesmanEventRel");
            slsManEvtRelRow.set("SMID", ownerId);
            slsManEvtRelRow.set("EVENTID", eventRow.get("EVENTID"));
            newEvent.addRow(slsManEvtRelRow);
            DataObject returnObject = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newEvent);
            // The saved key is read from the first CrmEvent row of the object that add returns.
            eventId = (Long) returnObject.getFirstRow("CrmEvent").get("EVENTID");
            // The link uses the request's host name and port, always with the http scheme, and the
            // saved event id.
            String url = "http://" + request.getServerName() + ":" + request.getServerPort()
                    + "/crm/events/ShowEventInfo.do?activityId=" + eventId;
            // The subject line uses the raw subject, while the HTML body below uses the escaped
            // one.
            String mailSubject = "A New Event (" + subj + ") is scheduled to you";
            String mesg = "A New Event (<a href='" + url + "'>" + escapeHtml(subj) + "</a>) is scheduled to you";
            // Mail goes only once the event has a key and notification is on; it is sent from the
            // current user's address to the owner's address.
            if (eventId != null && snotify.equals("true")) {
                String salesManEmail = CommonDBService.getSalesManEmail(ownerId);
                String fromAdd = CommonDBService.getSalesManEmail(userID);
                String name = CommonDBService.getSalesManName(ownerId);
                String curUserName = CommonDBService.getSalesManName(userID);
                StringBuffer buf = new StringBuffer("Dear " + name + "" + ",\n\n");
                buf.append(mesg + "\n\n");
                buf.append("Regards,\n");
                buf.append(curUserName);
                String htmlMesg = CommonDBService.getHtmlMesg("Event Schedule", name, mesg, curUserName);
                commt = buf.toString();

                // Sending has its own catch, so a mail failure is only logged and the already
                // stored event id is still returned.
                try {
                    SendMail.sendMail(fromAdd, salesManEmail, mailSubject, htmlMesg);
                }
                catch (Exception e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }
        catch (Exception e) {
            // Any failure in building, saving or mailing ends here, leaving eventId as null unless
            // the add had already set it.
            e.printStackTrace();
            logger.log(Level.WARNING, e.toString(), e);
        }
        return eventId;
    }

    /**
     * Links to no parent, so the module always resolves to "Home". Exceptions raised before the
     * inner try, such as a missing principal or a non-numeric owner id, are caught here too, so
     * this overload returns null instead of throwing.
     */
    public static Long insertEvent(CreateActivityForm createevent, HttpServletRequest request) {
        Long eventId = null;
        try {
            eventId = insertEvent(createevent, null, request);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
        }
        return eventId;

    }

    /**
     * Applies the form to an event already loaded in actObj, which must hold CrmActivity, its
     * CrmSalesEntity, CrmEvent and CrmSalesmanEventRel rows; id is the event's key, used in the
     * mail link and in any new relation rows. Unlike insertEvent, failures in the try block are
     * logged and rethrown as RuntimeException.
     */
    public static void updateEvent(CreateActivityForm createEvent, DataObject actObj, Long id, HttpServletRequest request) {
        String url = "http://" + request.getServerName() + ":" + request.getServerPort()
                + "/crm/events/ShowEventInfo.do?activityId=" + id;

        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        Long userID = PersistenceCacheUtil.getUserId(loginName);
        Long ownerId = new Long((String) createEvent.getProperty("salesManId"));
        String module = null;
        String actModule = null;
        Long entMapId = null;
        Long accPotMappedCntId = null;
        String modStr = request.getParameter("property(module)");
        if (modStr != null && modStr.length() != 0) {
            module = modStr;
        }
        else {
            module = (String) request.getAttribute("module");
        }
        String actModStr = request.getParameter("property(actModule)");
        if (actModStr != null && actModStr.length() != 0) {
            actModule = actModStr;
        }
        // Work out which entity (and contact) the event is linked to; fall back to "Home" when none is given
        if (module != null) {
            String leContIdStr = request.getParameter("property(leContModId)");
            String modIdStr = request.getParameter("property(modid)");
            // For Leads, leContModId is the linked record's id; a blank value or "0" drops the
            // link by switching to "Home", and no contact link is kept.
            if (module.equals("Leads")) {
                if (leContIdStr != null && leContIdStr.length() != 0) {
                    if (!leContIdStr.equals("0")) {
                        entMapId = new Long(leContIdStr);
                    }
                    else {
                        module = "Home";
                    }
                }
                else {
                    module = "Home";
                }
            }
            else if (module.equals("Accounts") || module.equals("Potentials") || module.equals("Campaigns")
                    || module.equals("Cases") || module.equals("Products") || module.equals("Vendors")
                    || module.equals("Quotes") || module.equals("SalesOrders") || module.equals("PurchaseOrders")
                    || module.equals("Invoices")) {

                // modid is the parent record's id. If it is 0 the module falls back to "Home", but
                // a valid contact id then turns the link into a contact link: modid "0" with
                // leContModId "42" gives module "Contacts" and entity and contact both 42, while
                // modid "7" with "42" keeps the module, links entity 7 and contact 42.
                if (modIdStr != null && modIdStr.length() != 0) {
                    entMapId = new Long(modIdStr);
                    if (entMapId.longValue() == 0) {
                        module = "Home";
                    }
                    if (leContIdStr != null && leContIdStr.length() != 0 && !leContIdStr.equals("0")) {
                        accPotMappedCntId = new Long(leContIdStr);
                        if (module.equals("Home")) {
                            module = "Contacts";
                            entMapId = accPotMappedCntId;
                        }
                    }
                }
                else if (leContIdStr != null && leContIdStr.length() != 0 && !leContIdStr.equals("0")) {
                    module = "Contacts";
                    entMapId = new Long(leContIdStr);
                    accPotMappedCntId = entMapId;
                }
                else {
                    module = "Home";
                }
            }
            else if (module.equals("Contacts")) {
                if (leContIdStr != null && leContIdStr.length() != 0) {
                    if (!leContIdStr.equals("0")) {
                        entMapId = new Long(leContIdStr);
                        accPotMappedCntId = entMapId;
                    }
                    else {
                        module = "Home";
                    }
                }
                else {
                    module = "Home";
                }
            }
        }
        String subj = request.getParameter("property(subject)");
        String mailSubject = "A New Event (" + subj + ") is scheduled to you";
        String mesg = "A New Event (<a href='" + url + "'>" + escapeHtml(subj) + "</a>) is scheduled to you";
        String commt = request.getParameter("property(comments)");
        Long eventId = null;
        try {
            // The sales-entity row is the one related to the activity row, not simply the first in
            // the object.
            Row activityRow = actObj.getFirstRow("CrmActivity");
            Row seRow = actObj.getFirstRow("CrmSalesEntity", activityRow);
            // The version goes up by one on each update, so 3 becomes 4; a null version throws and
            // is rethrown below.
            Long newActVer = (Long) seRow.get("VERSION");
            Long newVer = new Long(newActVer.longValue() + 1);
            activityRow.set("SUBJECT", createEvent.getProperty("subject"));
            seRow.set("MODIFIEDBY", userID);
            seRow.set("VERSION", newVer);
            Timestamp currentTime = new Timestamp(System.currentTimeMillis());
            seRow.set("MODIFIEDTIME", currentTime);
            seRow.set("SMOWNERID", ownerId);
            // The module stored is the one resolved above, which may now be "Home" or "Contacts"
            // instead of the submitted value.
            activityRow.set("SEMODULE", module);
            seRow.set("DESCRIPTION", createEvent.getProperty("comments"));
            actObj.updateRow(seRow);
            actObj.updateRow(activityRow);
            String snotify = "false";
            String notifyStr = request.getParameter("property(notify)");
            if (notifyStr != null && (notifyStr.equals("true") || notifyStr.equals("on"))) {
                snotify = "true";
            }
            Row eventRow = actObj.getFirstRow("CrmEvent");
            String eventtime = (String) createEvent.getProperty("time");
            if (eventtime.indexOf(":") < 0) {
                eventtime = eventtime + ":00";
            }
            String date = (String) createEvent.getProperty("date");
            String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
            datePatternStr = datePatternStr + " " + "HH:mm";
            String dateTime = date + " " + eventtime;
            if (date != null && date.length() != 0) {
                eventRow.set("EVENTSTARTDATETIME", new Timestamp(new java.text.SimpleDateFormat(datePatternStr).parse(dateTime).getTime()));
            }
            eventRow.set("DURATIONHRS", new Integer((String) createEvent.getProperty("durationhrs")));
            eventRow.set("DURATIONMINS", new Integer((String) createEvent.getProperty("durationmins")));
            eventRow.set("ALLDAYEVENT", new Boolean(false));
            eventRow.set("SENDNOTIFICATION", snotify);
            eventRow.set("LOCATION", createEvent.getProperty("location"));
            actObj.updateRow(eventRow);
            // The owner link is replaced by deleting the old row and adding a new one keyed by id,
            // not by editing it.
            Row slsManEvtRelRow = actObj.getFirstRow("CrmSalesmanEventRel");
            actObj.deleteRow(slsManEvtRelRow);
            Row slsManEvtRelRowNew = new Row("CrmSalesmanEventRel");
            slsManEvtRelRowNew.set("EVENTID", id);
            slsManEvtRelRowNew.set("SMID", ownerId);
            actObj.addRow(slsManEvtRelRowNew);
            // An existing record link is pointed at the new record, or has its SEID set to null
            // when there is none; a new link is added only for a non-zero record id.
            if (actObj.containsTable("CrmSeActivityRel")) {
                Row slsEntActRelRow1 = actObj.getFirstRow("CrmSeActivityRel");
                if (entMapId != null && entMapId.longValue() != 0) {
                    slsEntActRelRow1.set("SEID", entMapId);
                    actObj.updateRow(slsEntActRelRow1);
                }
                else {
                    slsEntActRelRow1.set("SEID", null);
                    actObj.updateRow(slsEntActRelRow1);
                }
            }
            else {
                if (entMapId != null && entMapId.longValue() != 0) {
                    Row slsEntActRelRow = new Row("CrmSeActivityRel");
                    slsEntActRelRow.set("SEID", entMapId);
                    slsEntActRelRow.set("ACTIVITYID", id);
                    actObj.addRow(slsEntActRelRow);
                }
            }
            // An existing contact link is updated when a contact id was resolved and deleted
            // otherwise; a new one is created only when a contact id is known.
            if (actObj.containsTable("CrmCntActivityRel")) {
                Row cntActRelRow2 = actObj.getFirstRow("CrmCntActivityRel");
                if (accPotMappedCntId != null) {
                    cntActRelRow2.set("CONTACTID", accPotMappedCntId);
                    actObj.updateRow(cntActRelRow2);
                }
                else {
                    actObj.deleteRow(cntActRelRow2);
                }
            }
            else {
                if (accPotMappedCntId != null) {
                    Row cntActRelRow = new Row("CrmCntActivityRel");
                    cntActRelRow.set("CONTACTID", accPotMappedCntId);
                    cntActRelRow.set("ACTIVITYID", id);
                    actObj.addRow(cntActRelRow);
                }
            }
            // All the row changes are written in this one update call, and mail is sent only after
            // it returns.
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(actObj);
            // Mail is sent whenever notification is on, even if nothing else changed, using the
            // same owner and sender lookups as insertEvent.
            if (snotify.equals("true")) {
                String salesManEmail = CommonDBService.getSalesManEmail(ownerId);
                String fromAdd = CommonDBService.getSalesManEmail(userID);
                String ownerName = CommonDBService.getSalesManName(ownerId);
                String curUserName = CommonDBService.getSalesManName(userID);
                StringBuffer buf = new StringBuffer("Dear " + ownerName + "" + ",\n\n");
                buf.append(mesg + "\n\n");
                buf.append("Regards,\n");
                buf.append(curUserName);
                commt = buf.toString();
                String htmlMesg = CommonDBService.getHtmlMesg("Event Schedule", ownerName, mesg, curUserName);
                // A mail failure is only logged, so the saved update stands and nothing is thrown
                // for it.
                try {
                    SendMail.sendMail(fromAdd, salesManEmail, mailSubject, htmlMesg);
                }
                catch (Exception e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            // Wrapping and rethrowing lets the caller see that the update failed.
            throw new RuntimeException(e);
        }
    }

}
