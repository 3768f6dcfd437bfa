/*
 * Handles a public web form post that turns request parameters into a support case. When an orgId
 * is given, it reads the first web-case settings row and collects each case field flagged for web
 * entry from the request. It then fills defaults and resolves an owner and login name. If the
 * settings enable the feature, it may create or reuse a contact, inserts the case and can send a
 * template mail; otherwise it mails the collected values to the owner. Any exception ends in a 500
 * error; otherwise the client is redirected to the return URL.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebtoCaseServlet extends HttpServlet {
    Logger logger = Logger.getLogger(WebtoCaseServlet.class.getName());
    /**
     * Path under the web application root; it is resolved to a file on disk for each request and
     * used as the inline image of the disabled-feature mail.
     */
    public static final String LOGO_FILE = "images/loginlogo.gif";


    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        boolean isEnabled = false;
        boolean createContact = false;
        String returnURL = null;
        String loginName = null;
        // The resolved logo path is stored as a JVM-wide system property, shared by every request
        // and servlet, and is read back only in the disabled branch below.
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        System.setProperty("logo.file", logofile);
        String target = "success";
        Long ownerId = null;
        Long createdbyId = null;
        Long emailTemplateId = null;
        Long id = null;
        RequestDispatcher rd = null;
        try {
            Long orgId = null;
            Long orgUserId = null;
            returnURL = request.getParameter("returnURL");
            if (returnURL != null && (!returnURL.startsWith("/") || returnURL.startsWith("//") || returnURL.startsWith("/\\"))) {
                returnURL = request.getContextPath() + "/";
            }

            // Without orgId nothing is read or stored, and the request just redirects.
            if (request.getParameter("orgId") != null) {
                orgId = new Long(request.getParameter("orgId"));
                orgUserId = CommonDBService.getUserFromOrg(orgId);
                DataObject webCaseObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmWebCaseSettings", (Criteria) null);
                Row webcaseRow = null;
                // Only the first settings row is read. With an empty table the feature stays
                // disabled and all ids stay null. When a row is present, its stored return URL
                // replaces the request's value.
                if (webCaseObj.containsTable("CrmWebCaseSettings")) {
                    webcaseRow = webCaseObj.getFirstRow("CrmWebCaseSettings");
                    isEnabled = ((Boolean) webcaseRow.get("ISENABLED")).booleanValue();
                    createContact = ((Boolean) webcaseRow.get("CREATECONTACT")).booleanValue();
                    returnURL = (String) webcaseRow.get("RETURNURL");
                    ownerId = (Long) webcaseRow.get("OWNERID");
                    createdbyId = (Long) webcaseRow.get("CREATEDBYID");
                    emailTemplateId = (Long) webcaseRow.get("EMAILTEMPLATEID");
                }

                HashMap caseMap = new HashMap();
                DataObject caseColumnObj = CommonDBService.getFieldObject("Cases");

                // Selects the case fields whose WEBTOCASE flag is true; each field's label doubles
                // as the request parameter name.
                Criteria cr = new Criteria(new Column("CrmField", "WEBTOCASE"), new Boolean(true), 0);
                Iterator iter = caseColumnObj.getRows("CrmField", cr);
                while (iter != null && iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String fieldLabel = (String) row.get("FIELDLABEL");
                    String value = request.getParameter(fieldLabel);
                    int uiType = ((Integer) row.get("UITYPE")).intValue();
                    if (value == null) {
                        value = "";
                    }
                    // Fields of UI type 24 must parse strictly as MM/dd/yyyy; with leniency off, a
                    // month of 13 fails. A failing value is stored as empty instead of aborting
                    // the request.
                    if (uiType == 24) {
                        try {
                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                            df.setLenient(false);
                            df.parse(value);
                        } catch (Exception e) {
                            logger.finer("Date parsing error.");
                            value = "";
                        }
                    }
                    caseMap.put(fieldLabel, value);
                }


                // Defaults are applied after the loop, so they also cover fields that were posted
                // blank.
                if (caseMap.get("Subject") == null || caseMap.get("Subject").equals("")) {
                    caseMap.put("Subject", "Web to Case");
                }
                if (caseMap.get("Status") == null || caseMap.get("Status").equals("")) {
                    caseMap.put("Status", "New");
                }
                caseMap.put("Case Origin", "Web");

                // The owner falls back to the settings' creator; with neither, no ownerId entry is
                // added and loginName stays null.
                if (ownerId == null) {
                    ownerId = createdbyId;
                }
                if (ownerId != null) {
                    Criteria cr1 = new Criteria(new Column("AaaLogin", "USER_ID"), ownerId, 0);
                    DataObject ownerObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("AaaLogin", cr1);
                    if (ownerObj.containsTable("AaaLogin")) {
                        loginName = (String) ownerObj.getFirstValue("AaaLogin", "NAME");
                    }
                    caseMap.put("ownerId", ownerId.toString());
                }


                if (isEnabled) {
                    String contactName = request.getParameter("Reported By");
                    String email = request.getParameter("Email");
                    String phone = request.getParameter("Phone");
                    // A contact is made only when the settings allow it and both name and email
                    // are non-blank. An existing contact with the same email is reused, and its id
                    // links the case through "Related To".
                    if (contactName != null && !contactName.trim().equals("") && email != null && !email.trim().equals("") && createContact) {
                        HashMap contactMap = new HashMap();
                        contactMap.put("Last Name", contactName);
                        contactMap.put("Email", email);
                        contactMap.put("Phone", phone);
                        contactMap.put("Lead Source", "Web Cases");
                        contactMap.put("ownerId", ownerId.toString());
                        id = (Long) CommonDBService.validateContact(email);
                        if (id == null) {
                            DataObject contactColumnObj = CommonDBService.getFieldObject("Contacts");
                            id = SalesPowerUtil.insertSalesEntity(contactMap, contactColumnObj, loginName, "Contacts");
                        }
                        if (id != null) {
                            caseMap.put("Related To", id);
                        }

                    }
                    // id is reused here, so from this point it holds the new case id, not the
                    // contact id.
                    id = SalesPowerUtil.insertSalesEntity(caseMap, caseColumnObj, loginName, "Cases");
                    String toAddress = (String) caseMap.get("Email");
                    // The confirmation goes to the Email field of the case form, and only when the
                    // insert returned an id and a template is configured.
                    if (id != null && emailTemplateId != null && toAddress != null && !toAddress.equals("")) {
                        LeadDBService.webToLeadMail(emailTemplateId, id, loginName, toAddress, "Cases");
                    }

                } else {
                    // When the feature is disabled no case is stored; the collected fields are
                    // mailed to the owner's login name instead, with the logo as an inline image.
                    MailReport send = new MailReport(CommonDBService.getSmtpServerName());
                    String fromAddress = "info@crm-notify.example";
                    String[] toAddress = new String[]{loginName};
                    String subject = "Zoho CRM Web To Case Disabled Alert";
                    String body = "<html>" + constructBody(caseMap) + "</html>";
                    String caseOwner = CommonDBService.getSalesManName(ownerId);
                    String logo = System.getProperty("logo.file");
                    DataSource[] adsImages = new DataSource[]{new FileDataSource(logo)};
                    String htmlMesg = CommonDBService.getHtmlMesg("WebCase Notification", caseOwner, body, "ZohoCrm");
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
     * Lists each map entry as an escaped "key : value" line after a fixed notice. HashMap order is
     * unspecified, so the field order in the mail can vary; String.valueOf lets Long values such
     * as "Related To" print.
     */
    private String constructBody(HashMap caseMap) {
        String body = "";
        body = " Web to Case has been disabled for your Company." + "<br> So Zoho CRM is unable to create Case in your Organization.        <br> You can create Case from following details. <br> <br> ";
        Iterator iter = caseMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            body = body + "<br>" + escapeHtml(key) + "  :  " + escapeHtml(String.valueOf(caseMap.get(key)));
        }
        return body;
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b & 'c'" becomes "a&lt;b
     * &amp; &#39;c&#39;" and posted text cannot add markup to the mail.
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


}
