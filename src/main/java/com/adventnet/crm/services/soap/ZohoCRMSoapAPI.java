/*
 * Serves a set of XML-over-HTTP actions for contacts, cases and attachments. doPost reads the
 * olAction parameter, takes the caller's login from the request principal, calls one worker method
 * and writes its XML string to the response, or writes a fixed error element when the worker
 * returns an empty string. The readers query contact tables and build a fresh DOM that the
 * utility's writeXML turns into text. The writers parse client XML with external entities and DTD
 * loading switched off, turn element text into field-label maps and hand them to SalesPowerUtil.
 * Each worker prints and rethrows its exception, so any exception ends up in doPost's catch as an
 * escaped error element.
 */
package com.adventnet.crm.services.soap;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.security.util.LicenseUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fs.FileStore;
import com.adventnet.fs.StoreManager;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles every action in one doPost. The two static string checks are private and every other
 * helper is a public instance method; none of them reads the request, so each can be called with
 * plain strings. The only field is the logger, so no request state is shared between calls.
 */
public class ZohoCRMSoapAPI extends HttpServlet {

    Logger logger = Logger.getLogger(ZohoCRMSoapAPI.class.getName());

    /**
     * GET is routed into doPost, so the same parameters work from a query string as from a form
     * body.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            doPost(req, res);
    }

    /**
     * Most branches follow the same shape: read the principal's name, produce no output when that
     * name is empty, call one worker, set text/xml in UTF-8, then print either the worker's XML or
     * a fixed error element when the worker returned an empty string. Workers that return a bare
     * id are wrapped in an element named after the action. For example, createCase returning 1001
     * prints <return><addmsgtozohocrm>1001</addmsgtozohocrm></return>.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            // A missing parameter and an unknown value both throw, so either case reaches the
            // catch below and the client gets an error element carrying the exception text.
            String olAction= request.getParameter("olAction");

            if (olAction == null) {
                throw new Exception("No proper olAction exist in the Request");

            } else if (olAction.equals("SEARCHBYEMAIL")) {             // For Searching Contacts by Email Id

                // With no authenticated user, getUserPrincipal returns null and getName throws
                // NullPointerException. The outer catch turns that into an error element, so every
                // branch needs a logged-in caller before it does anything.
                Principal userPrincipal = request.getUserPrincipal();
                String loginId = userPrincipal.getName();
                PersistenceCacheUtil.getUserId(loginId);

                // An empty login name leaves the response body empty: no content type is set and
                // nothing is printed, here and in every other branch.
                if (!loginId.equals("")) {

                    // The emailId parameter goes straight to the query builder. The fallback error
                    // text prints only when the worker returns an empty string, not when the list
                    // of matches is empty.
                    String result = getContactsByEmail(loginId, request.getParameter("emailId"));
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println(result);
                    } else {
                        out.println("<return><error>Error while getting contacts</error></return>");
                    }
                }

            } else if (olAction.equals("ADDMSGTOZOHOCRM")) {           //For MailMerge1- Add Message for Related To...

                Principal userPrincipal = request.getUserPrincipal();
                String login = userPrincipal.getName();
                PersistenceCacheUtil.getUserId(login);

                if (!login.equals("")) {

                    // xmlMsg must carry the related entity id, subject and body as the first,
                    // second and fourth child nodes of its root; see createCase.
                    String result = createCase(login, request.getParameter("xmlMsg"));
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println("<return><addmsgtozohocrm>" + result +
                            "</addmsgtozohocrm></return>");
                    } else {
                        out.println(
                            "<return><error>Error while creating case to contact</error></return>");
                    }

                }

            } else if (olAction.equals("ADDATTACHSTOCASE")) {          //For MailMerge1- Add Attachments for Related To...

                Principal userPrincipal = request.getUserPrincipal();
                String loginId = userPrincipal.getName();
                // Unlike most branches, this one keeps the numeric user id, because the attachment
                // rows and the file store name are keyed on it.
                Long curUserId = PersistenceCacheUtil.getUserId(loginId);
                String entityId = request.getParameter("eid");
                String fileName = request.getParameter("fname");
                String fileSize = request.getParameter("fsize");
                String fileContent = request.getParameter("fcontent");


                if (!loginId.equals("")) {

                    // fcontent is Base64 text. fsize is stored as given and is never compared with
                    // the decoded length.
                    String result = addAttachmentsToCase(curUserId.toString(), loginId, entityId,
                            fileName, fileSize, fileContent);
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println("<return><addattachstocase>" + result +
                            "</addattachstocase></return>");
                    } else {
                        out.println(
                            "<return><error>Error while adding attachment to case</error></return>");
                    }

                }

            } else if (olAction.equals("GETCONTACTS")) {                // Get Contacts...
                Principal userPrincipal = request.getUserPrincipal();
                String loginId = userPrincipal.getName();
                Long curUserId = PersistenceCacheUtil.getUserId(loginId);

                if (!loginId.equals("")) {

                    // The reply is the full contact list from getContacts, printed as is without
                    // an extra wrapper element.
                    String result = getContacts(curUserId.toString());
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println(result);
                    } else {
                        out.println(
                            "<return><error>Error while getting contacts from ZohoCRM</error></return>");
                    }

                }
            } else if (olAction.equals("DELCONTACTS")) {                // Delete Contacts...

                Principal userPrincipal = request.getUserPrincipal();

                String loginId = userPrincipal.getName();
                PersistenceCacheUtil.getUserId(loginId);

                if (!loginId.equals("")) {

                    // eid is the contact id to move to the recycle bin. On success it is echoed
                    // back inside the delcontacts element.
                    String result = delContacts(request.getParameter("eid"));
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println("<return><delcontacts>" + result +
                            "</delcontacts></return>");
                    } else {
                        out.println(
                            "<return><error>Error while deleting contacts from ZohoCRM</error></return>");
                    }

                }

            } else if (olAction.equals("ADDCONTACTS")) {                // Add Contacts...

                Principal userPrincipal = request.getUserPrincipal();

                String loginId = userPrincipal.getName();
                PersistenceCacheUtil.getUserId(loginId);

                if (!loginId.equals("")) {

                    // xmlCnts holds a single contact element. The reply echoes the client's
                    // entryid next to the new entity id.
                    String result = addContacts(loginId,request.getParameter("xmlCnts"));
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println(result);
                    } else {
                        out.println(
                            "<return><error>Error while creating contacts from ZohoCRM</error></return>");
                    }

                }
            } else if (olAction.equals("UPDATECONTACTS")) {             // Update Contacts

                Principal userPrincipal = request.getUserPrincipal();

                String loginId = userPrincipal.getName();
                PersistenceCacheUtil.getUserId(loginId);

                if (!loginId.equals("")) {

                    // The payload has the same shape as in ADDCONTACTS, but its root must also
                    // carry an entityid attribute naming the contact to change.
                    String result = updateContacts(loginId,request.getParameter("xmlCnts"));
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (!result.equals("")) {
                        out.println(result);
                    } else {
                        out.println(
                            "<return><error>Error while updating contacts from ZohoCRM</error></return>");
                    }

                }
            } else if(olAction.equals("LICENSECHECK")){                   //OL Paid or Not
                    Principal userPrincipal = request.getUserPrincipal();

                String loginId = userPrincipal.getName();
                PersistenceCacheUtil.getUserId(loginId);

                if (!loginId.equals("")) {

                    // Only the license state is checked, with the login acting as the gate. The
                    // reply is ALLOWED or NOTALLOWED.
                    boolean result = LicenseUtil.isPaidUser();
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    if (result) {
                        out.println("<return><licensecheck>ALLOWED</licensecheck></return>");
                    } else {
                        out.println("<return><licensecheck>NOTALLOWED</licensecheck></return>");
                    }

                } 
            } else {
                throw new Exception("No proper olAction exist in the Request");
            }

        } catch(Exception e) {
            // Exception text can contain <, & or quotes, for example in a parser message, so it is
            // escaped before it is placed inside the error element. This path sets the content
            // type but not the character encoding.
            e.printStackTrace();
            response.setContentType("text/xml");
            PrintWriter out = response.getWriter();
            out.println("<return><error>" + escapeXml(e.toString()) + "</error></return>");
        }

    }
    
    /**
     * Replaces the five XML special characters with entity references and copies every other
     * character unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
     * argument throws NullPointerException at s.length().
     */
    private static String escapeXml(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c == '\'') sb.append("&apos;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Turns a missing row value into an empty string, so the element builders always get text. Any
     * other value goes through its toString, so a Long or Timestamp comes out in its default
     * string form.
     */
    public String CheckNull(Object strValue) {

         if (strValue == null)
            return "";
        else
            return strValue.toString();
    }

    /**
     * Creates an element named nodeName under objEntityElmnt, holding nodeValue as a single text
     * node. Both elements must belong to objDoc, because appending a node created by another
     * document throws a DOMException.
     */
    public void AddChildElement(Document objDoc,Element objEntityElmnt,String nodeName,String nodeValue) {
                Element objElmnt = objDoc.createElement(nodeName);
                Node objNode = objDoc.createTextNode(nodeValue);
                objElmnt.appendChild(objNode);
                objEntityElmnt.appendChild(objElmnt);
    }

     /**
      * Stores one attachment for entity entityId and returns the new attachment id as text, or an
      * empty string when the storage check reports no free space. zohoUserId must be a decimal
      * user id, since it is parsed with new Long and also names the file store. Database rows are
      * added before the file is written, so an exception during the file write propagates after
      * the rows already exist.
      */
     public String addAttachmentsToCase(String zohoUserId, String zohoId, String entityId,String fileName, String fileSize, String msgContent) throws Exception {
                boolean result = true;
                OutputStream out = null;
                BufferedOutputStream bos = null;
                try {
                    // Rejects a name that contains either kind of slash or equals . or .., so the
                    // name stays a single path segment under the entity folder.
                    if (!isPlainFileName(fileName)) {
                        throw new IllegalArgumentException("Invalid file name");
                    }
                    // Decoding comes first so the space check below sees the real byte count. For
                    // example, 8 Base64 characters decode to at most 6 bytes.
                    byte[] attachContent = Base64.decode(msgContent);
                    HashMap havailspace = new HashMap();
                    havailspace = CommonDBService.isStorageSpaceAvail(new Long(attachContent.length));
                    // The map's result entry must hold a Boolean; a missing entry throws
                    // NullPointerException when it is unboxed.
                    result = ((Boolean)havailspace.get("result")).booleanValue();
                    if (result) {
                        DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        // Three rows go into one data object: a sales entity of type Attachments,
                        // the attachment record, and the link to the target entity. The later rows
                        // take their id values from the earlier rows, which ties them together
                        // inside the single data object that add receives.
                        Row salesEntityRow = new Row("CrmSalesEntity");
                        salesEntityRow.set("SMCREATORID", new Long(zohoUserId));
                        salesEntityRow.set("SMOWNERID", new Long(zohoUserId));
                        salesEntityRow.set("MODIFIEDBY", new Long(zohoUserId));
                        salesEntityRow.set("SETYPE", "Attachments");
                        // One timestamp is used for the created, modified and viewed times, so all
                        // three are equal on a new attachment.
                        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
                        salesEntityRow.set("CREATEDTIME", currentTime);
                        salesEntityRow.set("MODIFIEDTIME", currentTime);
                        salesEntityRow.set("VIEWEDTIME", currentTime);
                        salesEntityRow.set("VERSION",new Long(1));
                        dataobject.addRow(salesEntityRow);
                        Row newRow=new Row("CrmAttachments");
                        newRow.set("NAME", fileName);
                        newRow.set("ATTACHMENTSID",salesEntityRow.get("SEID"));
                        newRow.set("ATTACHMENTSIZE", fileSize);
                        dataobject.addRow(newRow);
                        Row sar=new Row("CrmSeAttachmentsRel");
                        // entityId must be a decimal id. A non-numeric value throws
                        // NumberFormatException here, before anything is stored.
                        sar.set("SEID",new Long(entityId));
                        sar.set("ATTACHMENTSID",newRow.get("ATTACHMENTSID"));
                        dataobject.addRow(sar);
                        DataObject dob = PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataobject);
                        // The id returned to the caller is read from the data object that add
                        // hands back, not from the rows built above.
                        Long eid = (Long)dob.getFirstRow("CrmAttachments").get("ATTACHMENTSID");
                        // The file store and its config are named after the user id. For example,
                        // user id 42 gives store 42 and config conf42, so all attachments of one
                        // user share a store.
                        String filestorename = zohoUserId;
                        filestorename=filestorename.trim();
                        String conf = "conf"+filestorename;
                        // Whether the store exists is recorded before the config lookup. The
                        // config row is added before addFileStore, which is given the config name.
                        boolean fsexist = StoreManager.doesExist(filestorename);
                        SelectQuery sqfsc =new SelectQueryImpl(new Table("FileStoreConfig"));
                        sqfsc.addSelectColumn( new Column(null,"*"));
                        Criteria crfsc = new Criteria(new Column("FileStoreConfig","NAME"),conf,0);
                        sqfsc.setCriteria(crfsc);
                        DataObject confobj = DataAccess.get(sqfsc);
                        Row fscrow = new Row("FileStoreConfig");
                        if(confobj.isEmpty()){
                            fscrow.set("NAME",conf);
                            // 104857600 is 100 × 1024 × 1024.
                            fscrow.set("MAXSIZE",new Long("104857600"));
                            fscrow.set("AUTOCREATEDIRS",new Boolean(true));
                            DataObject fscdobj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                            fscdobj.addRow(fscrow);
                            DataAccess.add(fscdobj);
                        }
                        // The store is registered only when it did not exist at the start, so
                        // later uploads for the same user reuse it.
                        if(!fsexist){
                            StoreManager.addFileStore(filestorename,conf);
                        }
                        filestorename = filestorename.trim();
                        FileStore fhandle = FileStore.getStore(filestorename);
                        // The path is /<entityId>/<fileName>. For example, entity 7 with name
                        // a.pdf gives /7/a.pdf.
                        out = fhandle.write("/"+entityId+"/"+fileName);
                        bos = new BufferedOutputStream(out);
                        out.write(attachContent);
                        // The return runs the finally block first, so the streams are flushed and
                        // closed before the id reaches doPost.
                        return eid.toString();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }finally{
                    // Runs on success, on the no-space path and on exceptions. On the no-space
                    // path both streams are still null, so nothing is flushed.
                    if(bos!= null)
                        bos.flush();
                    if(out != null){
                        out.flush();
                        out.close();
                    }
                }
                // Reached only when the space check reported no room; doPost turns this empty
                // string into the add-attachment error element.
                return "";
        }

    /**
     * For a non-null name, accepts it only when it has no / or \ and is not . or ... For example,
     * report.pdf passes, while ../x and a/b fail.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }



    /**
     * Looks up contacts by email through the utility's query builder and returns them as XML: one
     * entity element per row, each with id and type attributes and fullname, companyname and
     * emailaddress children. The DOM is built before the try, so a builder failure is thrown
     * without the stack-trace print.
     */
    public String getContactsByEmail(String ZohoLoginId, String EmailId) throws Exception {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document objDoc = db.newDocument();
                try {
                    //Getting Contacts based on Email
                    TableModel tableModel =  ZohoCRMUtil.getModel(ZohoCRMUtil.getSelectQueryForContact(EmailId));
                    Vector vResultSet = ZohoCRMUtil.getResultSet(tableModel);
                    Element objRoot = objDoc.createElement("zohocrmentities");

                    for (int i = 0; i < vResultSet.size(); i++) {

                        // The full name joins first and last names with one space through
                        // CheckNull, so a contact with only the last name Lee yields " Lee" with a
                        // leading space.
                        HashMap hmResult = (HashMap)vResultSet.get(i);
                        Element objEntityElmnt = objDoc.createElement("entity");
                        // CONTACTID is converted with toString directly rather than through
                        // CheckNull, so each row must carry it.
                        objEntityElmnt.setAttribute("id",hmResult.get("CONTACTID").toString());
                        objEntityElmnt.setAttribute("type","Contact");

                        //Full Name
                        AddChildElement(objDoc,objEntityElmnt,"fullname",CheckNull(hmResult.get("FIRSTNAME"))
                                                                            + " "
                                                                            + CheckNull(hmResult.get("LASTNAME")));

                        //Company Name
                        AddChildElement(objDoc,objEntityElmnt,"companyname",CheckNull(hmResult.get("ACCOUNTNAME")));

                        //Email Address
                        AddChildElement(objDoc,objEntityElmnt,"emailaddress",CheckNull(hmResult.get("EMAIL")));

                        objRoot.appendChild(objEntityElmnt);
                    }

                    // The root is attached once, after the loop; with no rows the result is an
                    // empty root element.
                    objDoc.appendChild(objRoot);
                    String xmlStr = ZohoCRMUtil.writeXML(objDoc);
                    return xmlStr;

                } catch (Exception e) {

                    e.printStackTrace();
                    throw e;
                }
            }

    /**
     * Adds the 28 columns that getContacts reads back by bare column name, taken from contact
     * details, account, sub-details, address and the sales entity description. Returns the same
     * query object it was given, after changing it.
     */
    public SelectQuery getContactSqCols(SelectQuery sqcontacts)throws Exception {
        try
        {
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "CONTACTID"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "SALUTATION"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "LASTNAME"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "EMAIL"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "PHONE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "MOBILE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "FAX"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "TITLE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "DEPARTMENT"));
                     sqcontacts.addSelectColumn(new Column("CrmContactDetails", "REPORTSTO"));
                     sqcontacts.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));
                     sqcontacts.addSelectColumn(new Column("CrmContactSubDetails", "HOMEPHONE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactSubDetails", "OTHERPHONE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactSubDetails", "BIRTHDAY"));
                     sqcontacts.addSelectColumn(new Column("CrmContactSubDetails", "ASSISTANT"));
                     sqcontacts.addSelectColumn(new Column("CrmContactSubDetails", "ASSISTANTPHONE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "MAILINGSTREET"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "MAILINGCITY"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "MAILINGSTATE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "MAILINGZIP"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "MAILINGCOUNTRY"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "OTHERSTREET"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "OTHERCITY"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "OTHERSTATE"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "OTHERZIP"));
                     sqcontacts.addSelectColumn(new Column("CrmContactAddress", "OTHERCOUNTRY"));
                     sqcontacts.addSelectColumn(new Column("CrmSalesEntity", "DESCRIPTION"));

        return sqcontacts;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
            }

    /**
     * Returns every contact matched by the query below as XML: one contactitems element per row,
     * with 29 children in a fixed order, of which middlename and category are always empty. Row
     * values come from the utility's getResultSet as one HashMap per row, read by column name.
     */
    public String getContacts(String zohoUserId) throws Exception {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document objDoc = db.newDocument();
                try {

                    //Query to get Contacts
                    Table SALESENTITY = new Table("CrmSalesEntity");
                    Table CONTACTDETAILS = new Table("CrmContactDetails");
                    Table CONTACTSUBSCRIPTIONDETAILS = new Table("CrmContactSubDetails");
                    Table CONTACTADDRESS = new Table("CrmContactAddress");
                    Table ACCOUNT = new Table("CrmAccount");
                    Table AaaUser = new Table("AaaUser");
                    SelectQuery sq = new SelectQueryImpl(SALESENTITY);
                    // The sales entity is the base table. Contact details and the owning user are
                    // joined with one join kind, and sub-details, address and account with
                    // another; the sub-tables match on the contact id and the account on
                    // ACCOUNTID.
                    sq.addJoin(new Join(SALESENTITY, CONTACTDETAILS, new String[]{"SEID"}, new String[]{"CONTACTID"}, 2));
                    sq.addJoin(new Join(CONTACTDETAILS, CONTACTSUBSCRIPTIONDETAILS, new String[]{"CONTACTID"}, new String[]{"CONTACTSUBSCRIPTIONID"}, 1));
                    sq.addJoin(new Join(CONTACTDETAILS, CONTACTADDRESS, new String[]{"CONTACTID"}, new String[]{"CONTACTADDRESSID"}, 1));
                    sq.addJoin(new Join(CONTACTDETAILS, ACCOUNT, new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, 1));
                    sq.addJoin(new Join(SALESENTITY, AaaUser, new String[]{"SMOWNERID"}, new String[]{"USER_ID"}, 2));
                    // Only sales entities whose PRESENCE matches "1" are returned.
                    Criteria cq = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), "1", 0);
                    sq.setCriteria(cq);

                    // Column selection lives in getContactSqCols. A column added there appears in
                    // the XML only if the loop below also reads it.
                    sq = getContactSqCols(sq);

                    TableModel tableModel =  ZohoCRMUtil.getModel(sq);
                    Vector vResultSet = ZohoCRMUtil.getResultSet(tableModel);
                    Element objRoot = objDoc.createElement("zohocrm");

                    for (int i = 0; i < vResultSet.size(); i++) {

                        HashMap hmResult = (HashMap)vResultSet.get(i);
                        Element objEntityElmnt = objDoc.createElement("contactitems");

                        // The contact id goes into the entityid attribute, which updateContacts
                        // expects back on the root it parses.
                        objEntityElmnt.setAttribute("entityid",CheckNull(hmResult.get("CONTACTID")));

                        //Title
                        AddChildElement(objDoc,objEntityElmnt,"title",CheckNull(hmResult.get("SALUTATION")));

                        //First Name
                        AddChildElement(objDoc,objEntityElmnt,"firstname",CheckNull(hmResult.get("FIRSTNAME")));

                        //Middle Name
                        AddChildElement(objDoc,objEntityElmnt,"middlename","");

                        //Last Name
                        AddChildElement(objDoc,objEntityElmnt,"lastname",CheckNull(hmResult.get("LASTNAME")));

                        //Birth Date
                        AddChildElement(objDoc,objEntityElmnt,"birthdate",CheckNull(hmResult.get("BIRTHDAY")));

                        //Email Address
                        AddChildElement(objDoc,objEntityElmnt,"emailaddress",CheckNull(hmResult.get("EMAIL")));

                        //Job Title
                        AddChildElement(objDoc,objEntityElmnt,"jobtitle",CheckNull(hmResult.get("TITLE")));

                        //Department
                        AddChildElement(objDoc,objEntityElmnt,"department",CheckNull(hmResult.get("DEPARTMENT")));

                        //Account Name
                        AddChildElement(objDoc,objEntityElmnt,"accountname",CheckNull(hmResult.get("ACCOUNTNAME")));

                        //Office Phone
                        AddChildElement(objDoc,objEntityElmnt,"officephone",CheckNull(hmResult.get("PHONE")));

                        //Home Phone
                        AddChildElement(objDoc,objEntityElmnt,"homephone",CheckNull(hmResult.get("HOMEPHONE")));

                        //Other Phone
                        AddChildElement(objDoc,objEntityElmnt,"otherphone",CheckNull(hmResult.get("OTHERPHONE")));

                        //Fax
                        AddChildElement(objDoc,objEntityElmnt,"fax",CheckNull(hmResult.get("FAX")));

                        //Mobile
                        AddChildElement(objDoc,objEntityElmnt,"mobile",CheckNull(hmResult.get("MOBILE")));

                        //Asst Name
                        AddChildElement(objDoc,objEntityElmnt,"asstname",CheckNull(hmResult.get("ASSISTANT")));

                        //Asst Phone
                        AddChildElement(objDoc,objEntityElmnt,"asstphone",CheckNull(hmResult.get("ASSISTANTPHONE")));

                        //Reports To
                        AddChildElement(objDoc,objEntityElmnt,"reportsto",CheckNull(hmResult.get("REPORTSTO")));

                        //Mailing Street
                        AddChildElement(objDoc,objEntityElmnt,"mailingstreet",CheckNull(hmResult.get("MAILINGSTREET")));

                        //Mailing City
                        AddChildElement(objDoc,objEntityElmnt,"mailingcity",CheckNull(hmResult.get("MAILINGCITY")));

                        //Mailing State
                        AddChildElement(objDoc,objEntityElmnt,"mailingstate",CheckNull(hmResult.get("MAILINGSTATE")));

                        //Mailing Zip
                        AddChildElement(objDoc,objEntityElmnt,"mailingzip",CheckNull(hmResult.get("MAILINGZIP")));

                        //Mailing Country
                        AddChildElement(objDoc,objEntityElmnt,"mailingcountry",CheckNull(hmResult.get("MAILINGCOUNTRY")));

                        //Other Street
                        AddChildElement(objDoc,objEntityElmnt,"otherstreet",CheckNull(hmResult.get("OTHERSTREET")));

                        //Other City
                        AddChildElement(objDoc,objEntityElmnt,"othercity",CheckNull(hmResult.get("OTHERCITY")));

                        //Other State
                        AddChildElement(objDoc,objEntityElmnt,"otherstate",CheckNull(hmResult.get("OTHERSTATE")));

                        //Other Zip
                        AddChildElement(objDoc,objEntityElmnt,"otherzip",CheckNull(hmResult.get("OTHERZIP")));

                        //Other Country
                        AddChildElement(objDoc,objEntityElmnt,"othercountry",CheckNull(hmResult.get("OTHERCOUNTRY")));

                        //Description
                        AddChildElement(objDoc,objEntityElmnt,"description",CheckNull(hmResult.get("DESCRIPTION")));
                        
                        //Category
                        AddChildElement(objDoc,objEntityElmnt,"category","");

                        objRoot.appendChild(objEntityElmnt);
                    }

                    objDoc.appendChild(objRoot);
                    String xmlStr = ZohoCRMUtil.writeXML(objDoc);
                    return xmlStr;

                } catch (Exception e) {

                    e.printStackTrace();
                    throw e;
                }
            }

    /**
     * Moves one contact to the recycle bin in two steps. The first call takes the contact id and
     * returns a list of ids, which the second call receives, so the two calls cannot be swapped.
     * Returns the id it was given, not that list.
     */
    public String delContacts(String entityId) throws Exception {
            try {
                String list_of_ids = CommonDBService.moveEntToRecycleBin("Contacts", entityId, "delete");
                CommonDBService.moveToRecycleBin("Contacts", list_of_ids, "delete");
                return entityId;
            } catch (Exception e) {

                e.printStackTrace();
                throw e;
            }
        }

    /**
     * Returns the text of the first element named nodeName anywhere below objElmnt, in document
     * order. A nested element with the same name that comes earlier in the tree therefore wins
     * over a later direct child.
     */
    public String getElmntValueByTag(Element objElmnt,String nodeName) throws Exception {
            try {
                NodeList ObjRoot_NodeList = objElmnt.getElementsByTagName(nodeName);
                Node objNode = ObjRoot_NodeList.item(0);
                String nodeValue = ZohoCRMUtil.getElementValue(objNode);
                return nodeValue;
            } catch (Exception e) {

                e.printStackTrace();
                throw e;
            }
    }

    /**
     * Creates one contact from the client's XML and returns an XML reply naming it. The document
     * element itself is treated as the single contact, and each child tag is mapped to a
     * field-label key. For example, officephone becomes Phone and birthdate becomes Date of Birth.
     */
    public String addContacts(String zohoLoginId,String xmlContacts) throws Exception {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Client-supplied XML: no external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // objDoc is the empty reply document, made by the same builder that parses the
                // request.
                Document objDoc = db.newDocument();

                try {

                    // Building Xml Document from String
                    ByteArrayInputStream bais = new ByteArrayInputStream(xmlContacts.getBytes("UTF-8"));
                    Document xmlDoc = db.parse(new InputSource(bais));
                    // The one-slot array makes the loop below run exactly once, on the document
                    // element.
                    Element[] objNewElmnt = new Element[1];
                    objNewElmnt[0] = xmlDoc.getDocumentElement();

                    //Adding Contacts

                    Element objRoot = objDoc.createElement("zohocrmcontacts");
                    Element[] elmns = new Element[1];
                    for (int i = 0; i < objNewElmnt.length; i++) {

                        Element objElmnt = objNewElmnt[i];
                        if(getElmntValueByTag(objElmnt,"lastname") != "") {

                            HashMap cntshmap = new HashMap();
                            // The login is resolved to a user id only for the account lookup;
                            // insertSalesEntity receives the login itself.
                            Long userId = PersistenceCacheUtil.getUserId(zohoLoginId);
                            cntshmap.put("saltName",getElmntValueByTag(objElmnt,"title"));
                            cntshmap.put("First Name",getElmntValueByTag(objElmnt,"firstname"));
                            cntshmap.put("Last Name",getElmntValueByTag(objElmnt,"lastname"));
                            if(getElmntValueByTag(objElmnt,"accountname") != "") {
                                // A non-empty account name is turned into an account entity id by
                                // validateAccount. That id, not the name, is stored under the
                                // actName:Account Name key.
                                Long acntEntId = (Long) CommonDBService.validateAccount(userId,getElmntValueByTag(objElmnt,"accountname"),true,null,null);
                                cntshmap.put("actName:Account Name",acntEntId);
                            }
                            cntshmap.put("Email",getElmntValueByTag(objElmnt,"emailaddress"));
                            cntshmap.put("Title",getElmntValueByTag(objElmnt,"jobtitle"));
                            cntshmap.put("Department",getElmntValueByTag(objElmnt,"department"));
                            cntshmap.put("Phone",getElmntValueByTag(objElmnt,"officephone"));
                            cntshmap.put("Home Phone",getElmntValueByTag(objElmnt,"homephone"));
                            cntshmap.put("Other Phone",getElmntValueByTag(objElmnt,"otherphone"));
                            cntshmap.put("Fax",getElmntValueByTag(objElmnt,"fax"));
                            cntshmap.put("Mobile",getElmntValueByTag(objElmnt,"mobile"));
                            cntshmap.put("Date of Birth",getElmntValueByTag(objElmnt,"birthdate"));
                            cntshmap.put("Assistant",getElmntValueByTag(objElmnt,"asstname"));
                            cntshmap.put("Asst Phone",getElmntValueByTag(objElmnt,"asstphone"));
                            cntshmap.put("Reports To",getElmntValueByTag(objElmnt,"reportsto"));
                            cntshmap.put("Mailing Street",getElmntValueByTag(objElmnt,"mailingstreet"));
                            cntshmap.put("Mailing City",getElmntValueByTag(objElmnt,"mailingcity"));
                            cntshmap.put("Mailing State",getElmntValueByTag(objElmnt,"mailingstate"));
                            cntshmap.put("Mailing Zip",getElmntValueByTag(objElmnt,"mailingzip"));
                            cntshmap.put("Mailing Country",getElmntValueByTag(objElmnt,"mailingcountry"));
                            cntshmap.put("Other Street",getElmntValueByTag(objElmnt,"otherstreet"));
                            cntshmap.put("Other City",getElmntValueByTag(objElmnt,"othercity"));
                            cntshmap.put("Other State",getElmntValueByTag(objElmnt,"otherstate"));
                            cntshmap.put("Other Zip",getElmntValueByTag(objElmnt,"otherzip"));
                            cntshmap.put("Other Country",getElmntValueByTag(objElmnt,"othercountry"));
                            cntshmap.put("Description",getElmntValueByTag(objElmnt,"description"));

                            DataObject dobject = CommonDBService.getFieldObject("Contacts");
                            Long cntsEntId=SalesPowerUtil.insertSalesEntity(cntshmap ,dobject,zohoLoginId,"Contacts");

                            // The reply root echoes the client's entryid and adds the new
                            // entityid; when the lastname check fails, it has no attributes.
                            objRoot.setAttribute("entryid",objElmnt.getAttribute("entryid"));
                            objRoot.setAttribute("entityid",cntsEntId.toString());
                        }
                    }

                    objDoc.appendChild(objRoot);
                    String xmlStr = ZohoCRMUtil.writeXML(objDoc);
                    return xmlStr;

                } catch (Exception e) {

                    e.printStackTrace();
                    throw e;
                }
            }

    /**
     * Updates one existing contact from the client's XML. The XML has the same child tags as in
     * addContacts plus an entityid attribute on the root naming the contact. The tag-to-label
     * mapping matches addContacts key for key, so a change to one mapping usually belongs in both
     * methods.
     */
    public String updateContacts(String zohoLoginId,String xmlContacts) throws Exception {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Client-supplied XML: no external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document objDoc = db.newDocument();

                try {

                    // Building Xml Document from String
                    ByteArrayInputStream bais = new ByteArrayInputStream(xmlContacts.getBytes("UTF-8"));
                    Document xmlDoc = db.parse(new InputSource(bais));
                    Element[] objUpdateElmnt = new Element[1];
                    objUpdateElmnt[0] = xmlDoc.getDocumentElement();

                    //Updating Contacts

                    Element objRoot = objDoc.createElement("zohocrmcontacts");
                    Element[] elmns = new Element[1];
                    for (int i = 0; i < objUpdateElmnt.length; i++) {

                        Element objElmnt = objUpdateElmnt[i];
                        if(getElmntValueByTag(objElmnt,"lastname") != "") {

                            HashMap cntshmap = new HashMap();
                            Long userId = PersistenceCacheUtil.getUserId(zohoLoginId);
                            cntshmap.put("saltName",getElmntValueByTag(objElmnt,"title"));
                            cntshmap.put("First Name",getElmntValueByTag(objElmnt,"firstname"));
                            cntshmap.put("Last Name",getElmntValueByTag(objElmnt,"lastname"));
                            if(getElmntValueByTag(objElmnt,"accountname") != "") {
                                Long acntEntId = (Long) CommonDBService.validateAccount(userId,getElmntValueByTag(objElmnt,"accountname"),true,null,null);
                                cntshmap.put("actName:Account Name",acntEntId);
                            }
                            cntshmap.put("Email",getElmntValueByTag(objElmnt,"emailaddress"));
                            cntshmap.put("Title",getElmntValueByTag(objElmnt,"jobtitle"));
                            cntshmap.put("Department",getElmntValueByTag(objElmnt,"department"));
                            cntshmap.put("Phone",getElmntValueByTag(objElmnt,"officephone"));
                            cntshmap.put("Home Phone",getElmntValueByTag(objElmnt,"homephone"));
                            cntshmap.put("Other Phone",getElmntValueByTag(objElmnt,"otherphone"));
                            cntshmap.put("Fax",getElmntValueByTag(objElmnt,"fax"));
                            cntshmap.put("Mobile",getElmntValueByTag(objElmnt,"mobile"));
                            cntshmap.put("Date of Birth",getElmntValueByTag(objElmnt,"birthdate"));
                            cntshmap.put("Assistant",getElmntValueByTag(objElmnt,"asstname"));
                            cntshmap.put("Asst Phone",getElmntValueByTag(objElmnt,"asstphone"));
                            cntshmap.put("Reports To",getElmntValueByTag(objElmnt,"reportsto"));
                            cntshmap.put("Mailing Street",getElmntValueByTag(objElmnt,"mailingstreet"));
                            cntshmap.put("Mailing City",getElmntValueByTag(objElmnt,"mailingcity"));
                            cntshmap.put("Mailing State",getElmntValueByTag(objElmnt,"mailingstate"));
                            cntshmap.put("Mailing Zip",getElmntValueByTag(objElmnt,"mailingzip"));
                            cntshmap.put("Mailing Country",getElmntValueByTag(objElmnt,"mailingcountry"));
                            cntshmap.put("Other Street",getElmntValueByTag(objElmnt,"otherstreet"));
                            cntshmap.put("Other City",getElmntValueByTag(objElmnt,"othercity"));
                            cntshmap.put("Other State",getElmntValueByTag(objElmnt,"otherstate"));
                            cntshmap.put("Other Zip",getElmntValueByTag(objElmnt,"otherzip"));
                            cntshmap.put("Other Country",getElmntValueByTag(objElmnt,"othercountry"));
                            cntshmap.put("Description",getElmntValueByTag(objElmnt,"description"));

                            DataObject dobject = CommonDBService.getFieldObject("Contacts");
                            // getAttribute returns an empty string when the attribute is absent,
                            // so a missing entityid throws NumberFormatException here, before
                            // anything changes.
                            Long sentityId = new Long(objElmnt.getAttribute("entityid"));
                            DataObject dinfobject = ContactDBService.getContactObject(sentityId);
                            Row seContactRow = dinfobject.getFirstRow("CrmSalesEntity");
                            // The current owner is read from the stored contact's sales entity
                            // row. It is passed in the map as a string under ownerId, together
                            // with the loaded data object and the id.
                            Long ownerId= (Long)seContactRow.get("SMOWNERID");
                            cntshmap.put("ownerId",ownerId.toString());
                            SalesPowerUtil.updateSalesEntity(cntshmap ,dobject,zohoLoginId,"Contacts",dinfobject,sentityId);
                            // The reply root carries only the entityid that was updated.
                            objRoot.setAttribute("entityid",objElmnt.getAttribute("entityid"));
                        }
                    }

                    objDoc.appendChild(objRoot);
                    String xmlStr = ZohoCRMUtil.writeXML(objDoc);
                    return xmlStr;

                } catch (Exception e) {

                    e.printStackTrace();
                    throw e;
                }
            }

    /**
     * Creates a case from a message whose root child nodes are read by position: 0 is the related
     * entity id, 1 the subject and 3 the body, while 2 and 4 are read and discarded. getChildNodes
     * also counts whitespace text nodes, so whitespace between those elements shifts every
     * position. Returns the new case id as text.
     */
    public String createCase(String zohoLoginId, String xmlMsg) throws Exception {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Client-supplied XML: no external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            try {
                    Document ObjDoc = db.parse(new InputSource(new StringReader(xmlMsg)));
                    Element ObjRoot_Elmnt = ObjDoc.getDocumentElement();

                    NodeList ObjRoot_NodeList = ObjRoot_Elmnt.getChildNodes();
                    Node ObjRoot_Node = ObjRoot_NodeList.item(0);
                    String sEntityId = ZohoCRMUtil.getElementValue(ObjRoot_Node);
                    ObjRoot_Node = ObjRoot_NodeList.item(1);
                    String sSubject = ZohoCRMUtil.getElementValue(ObjRoot_Node);
                    ObjRoot_Node = ObjRoot_NodeList.item(2);
                    ZohoCRMUtil.getElementValue(ObjRoot_Node);
                    ObjRoot_Node = ObjRoot_NodeList.item(3);
                    String sBody = ZohoCRMUtil.getElementValue(ObjRoot_Node);
                    ObjRoot_Node = ObjRoot_NodeList.item(4);
                    ZohoCRMUtil.getElementValue(ObjRoot_Node);
                    HashMap casehmap = new HashMap();
                    // Origin and status are fixed, so every case made here is an Email case put On
                    // Hold, related to the entity id from the message.
                    casehmap.put("Subject",sSubject);
                    casehmap.put("Case Origin","Email");
                    casehmap.put("Status","On Hold");
                    casehmap.put("Description",sBody);
                    casehmap.put("Related To",sEntityId);
                    DataObject dobject = CommonDBService.getFieldObject("Cases");
                    Long casesEntId=SalesPowerUtil.insertSalesEntity(casehmap ,dobject,zohoLoginId,"Cases");
                    return casesEntId.toString();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
}
