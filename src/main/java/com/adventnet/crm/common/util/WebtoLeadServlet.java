/*
 * Handles a public web form post that turns request parameters into a lead. With an orgId, it
 * reads the first web-lead settings row and copies each web-enabled lead field into two places: a
 * label-keyed map used for insertion, and per-table rows used only for assignment-rule matching.
 * The owner comes from the settings, else from the first matching assignment rule, else from the
 * settings' creator. If the feature is enabled the lead is inserted and a template mail may
 * follow; otherwise the values are mailed to the owner. Any exception yields a 500, otherwise a
 * redirect.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebtoLeadServlet extends HttpServlet {
    Logger logger = Logger.getLogger(WebtoLeadServlet.class.getName());
    /**
     * Path under the web application root; it is resolved to a disk file for each request and
     * attached as the inline image of the disabled-feature mail.
     */
    public static final String LOGO_FILE = "images/loginlogo.gif";


    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean isEnabled = false;
        String returnURL = null;
        String loginName = null;
        String target = "success";
        // The resolved logo path is kept in a JVM-wide system property shared by all requests, and
        // is read back only in the disabled branch below.
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        System.setProperty("logo.file", logofile);
        Long ownerId = null;
        Long larId = null;
        Long createdbyId = null;
        Long emailTemplateId = null;
        Long id = null;
        RequestDispatcher rd = null;
        try {
            Long orgId = null;
            Long orgUserId = null;
            returnURL = request.getParameter("returnURL");
            // isLocalPath rejects null, so a missing returnURL also becomes the context root.
            if (!isLocalPath(returnURL)) {
                returnURL = request.getContextPath() + "/";
            }
            // Without orgId nothing is read or stored, and the request only redirects.
            if (request.getParameter("orgId") != null) {
                orgId = new Long(request.getParameter("orgId"));
                orgUserId = CommonDBService.getUserFromOrg(orgId);
                DataObject webleadObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmWebLeadSettings", (Criteria) null);
                Row webleadRow = null;
                // Only the first settings row is used. An empty table leaves the feature disabled
                // and all ids null. A present row replaces the checked request return URL with its
                // stored one.
                if (webleadObj.containsTable("CrmWebLeadSettings")) {
                    webleadRow = webleadObj.getFirstRow("CrmWebLeadSettings");
                    isEnabled = ((Boolean) webleadRow.get("ISENABLED")).booleanValue();
                    returnURL = (String) webleadRow.get("RETURNURL");
                    ownerId = (Long) webleadRow.get("OWNERID");
                    larId = (Long) webleadRow.get("LARID");
                    createdbyId = (Long) webleadRow.get("CREATEDBYID");
                    emailTemplateId = (Long) webleadRow.get("EMAILTEMPLATEID");
                }

                HashMap leadMap = new HashMap();
                DataObject leadColumnObj = CommonDBService.getFieldObject("Leads");

                // Selects the lead fields whose WEBTOLEAD flag is true; each field's label is also
                // the request parameter name.
                Criteria cr = new Criteria(new Column("CrmField", "WEBTOLEAD"), new Boolean(true), 0);
                Iterator iter = leadColumnObj.getRows("CrmField", cr);
                HashMap rowMap = new HashMap();
                Row temprow;
                // One empty row per lead table, keyed by table name, is prepared before the loop
                // so each field can be written into its own table's row.
                rowMap = constructRowHashMap(rowMap);
                while (iter != null && iter.hasNext()) {

                    Row row = (Row) iter.next();
                    String fieldLabel = (String) row.get("FIELDLABEL");
                    String value = request.getParameter(fieldLabel);
                    String columnName = (String) row.get("COLUMNNAME");
                    String destTable = (String) row.get("TABLENAME");
                    int uiType = ((Integer) row.get("UITYPE")).intValue();//To check for Date datatype.

                    if (value == null) {
                        value = "";
                    }
                    // Values of UI type 24 must parse strictly as MM/dd/yyyy; a month of 13 fails,
                    // and a failing value is stored as empty rather than aborting the request.
                    if (uiType == 24) {

                        try {
                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                            df.setLenient(false);
                            df.parse(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.finer("Date parsing error.");
                            value = "";
                        }
                    }
                    leadMap.put(fieldLabel, value);

                    // Every web-enabled field's TABLENAME must be a key of rowMap. Any other table
                    // yields null here, and the set throws, which turns the whole request into a
                    // 500.
                    temprow = (Row) rowMap.get(destTable);

                    temprow.set(columnName, value);
                }


                // These defaults go only into leadMap; the rule-matching rows keep the blank
                // values as posted.
                if (leadMap.get("Last Name") == null || leadMap.get("Last Name").equals("")) {
                    leadMap.put("Last Name", "not provided");
                }
                if (leadMap.get("Company") == null || leadMap.get("Company").equals("")) {
                    leadMap.put("Company", "not provided");
                }
                leadMap.put("Lead Source", "Web Download");
                leadMap.put("WebLead", "true");
                //  for Assigning the OwnerId for the  leads 
                if (ownerId == null) {
                    // Rules are consulted only when the settings name no owner. If no rule matches
                    // or the lookup fails, the creator is used: OWNERID null, no match and
                    // CREATEDBYID 5 give owner 5.
                    ownerId = userIdFromlarRule(larId, rowMap, orgUserId);
                    if (ownerId == null) {
                        ownerId = createdbyId;
                    }
                }
                // The owner's login name is used both as the inserting user and as the mail
                // recipient; it stays null if no login row exists.
                if (ownerId != null) {
                    Criteria cr1 = new Criteria(new Column("AaaLogin", "USER_ID"), ownerId, 0);
                    DataObject ownerObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("AaaLogin", cr1);
                    if (ownerObj.containsTable("AaaLogin")) {
                        loginName = (String) ownerObj.getFirstValue("AaaLogin", "NAME");
                    }
                    leadMap.put("ownerId", ownerId.toString());
                }
                // When enabled, the lead is inserted, and a template mail goes to the form's Email
                // only if the insert returned an id and a template is set.
                if (isEnabled) {
                    id = SalesPowerUtil.insertSalesEntity(leadMap, leadColumnObj, loginName, "Leads");
                    String toAddress = (String) leadMap.get("Email");
                    if (id != null && emailTemplateId != null && toAddress != null && !toAddress.equals("")) {
                        LeadDBService.webToLeadMail(emailTemplateId, id, loginName, toAddress, "Leads");
                    }

                } else {
                    // When disabled, no lead is stored; the collected values are mailed to the
                    // owner's login name with the logo inline.
                    MailReport send = new MailReport(CommonDBService.getSmtpServerName());
                    String fromAddress = "info@crm-notify.example";
                    String[] toAddress = new String[]{loginName};
                    String subject = "Zoho CRM Web To Lead Disabled Alert";
                    String body = "<html>" + constructBody(leadMap) + "</html>";
                    String leadOwner = CommonDBService.getSalesManName(ownerId);
                    String logo = System.getProperty("logo.file");
                    DataSource[] adsImages = new DataSource[]{new FileDataSource(logo)};
                    String htmlMesg = CommonDBService.getHtmlMesg("WebLead Notification", leadOwner, body, "ZohoCrm");
                    DataSource ads = new ByteArrayDataSource("Body", htmlMesg, "text/html");
                    send.send(toAddress, fromAddress, subject, ads, adsImages, new DataSource[]{});
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            target = "failure";

        } finally {
            // Exactly one response is sent: a 500 after any exception, otherwise a redirect.
            if (target.equals("failure")) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                response.sendRedirect(returnURL);
            }
        }
    }

    /**
     * Returns the owner of the first rule entry whose criteria match the prepared lead rows. It
     * returns null when larId is null, nothing matches, or any step throws. The rows are loaded
     * into a fresh DataObject so that each entry's Criteria, element 5, can be applied to
     * CrmLeadDetails; element 4 is taken as the owner id. Entries are tried in list order, so an
     * earlier entry wins over a later one.
     */
    private Long userIdFromlarRule(Long larId, HashMap leadMap, Long orgUserId) {
        Long returnId = null;
        if (larId != null) {
            try {
                List ruleEntries = LARUtil.getRuleEntries(larId, orgUserId);
                Object rows[] = leadMap.values().toArray();
                DataObject recordDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                for (int r = 0; r < rows.length; r++) {
                    recordDo.addRow((Row) rows[r]);
                }

                for (int i = 0; i < ruleEntries.size(); i++) {
                    Object[] ruleEntryData = (Object[]) ruleEntries.get(i);
                    Iterator matches = recordDo.getRows("CrmLeadDetails", (Criteria) ruleEntryData[5]);
                    if (matches != null && matches.hasNext()) {
                        returnId = (Long) ruleEntryData[4];
                        return returnId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return returnId;
    }

    private static boolean isLocalPath(String url) {
        if (url == null || !url.startsWith("/") || url.startsWith("//")) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '\\' || c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends each map entry as an escaped "key : value" line after a fixed notice. HashMap order
     * is unspecified, so the field order in the mail may vary.
     */
    private String constructBody(HashMap leadMap) {
        String body = "";
        body = " Web to Lead has been disabled for your Company." + "<br> So Zoho CRM is unable to create Lead in your Organization.        <br> You can create Lead from following details. <br> <br> ";
        Iterator iter = leadMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            body = body + "<br>" + escapeHtml(key) + "  :  " + escapeHtml(String.valueOf(leadMap.get(key)));
        }
        return body;
    }

    /**
     * Turns the five HTML-special characters into entities, so "x>y" becomes "x&gt;y" and posted
     * text stays literal in the mail.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds four empty rows to the given map, keyed by their table names, and returns the same map.
     * Each detail row takes its id from the lead row, which takes it from the new sales-entity
     * row, so all four carry the same key value.
     */
    private HashMap constructRowHashMap(HashMap rowMap) {
        Row slsEnt = new Row("CrmSalesEntity");
        Long seid = new Long(System.currentTimeMillis());
        Timestamp createdTime = new Timestamp(System.currentTimeMillis());
        /**  Lead Table   **/
        Row leadDet = new Row("CrmLeadDetails");
        leadDet.set("LEADID", slsEnt.get("SEID"));
        rowMap.put("CrmLeadDetails", leadDet);
        /**  Lead Address  **/
        Row leadAds = new Row("CrmLeadAddress");
        leadAds.set("LEADADDRESSID", leadDet.get("LEADID"));
        rowMap.put("CrmLeadAddress", leadAds);

        /**  Lead Subscription   **/
        Row leadSubDET = new Row("CrmLeadSubDetails");
        leadSubDET.set("LEADSUBSCRIPTIONID", leadDet.get("LEADID"));
        rowMap.put("CrmLeadSubDetails", leadSubDET);


        /**  Lead  Table Custom Field    **/
        Row leadCustom = new Row("CrmLeadsNewCF");
        leadCustom.set("LEADID", leadDet.get("LEADID"));
        rowMap.put("CrmLeadsNewCF", leadCustom);

        return rowMap;
    }


}
