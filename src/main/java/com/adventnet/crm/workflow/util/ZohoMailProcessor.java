/*
 * An incoming mail message is turned into CRM records. Support entries whose organisation or
 * product support address matches the To address are looked up, the sender is found or created as
 * a contact, and cases are created for the matching product support rows. Each attachment is
 * copied into the support owner's file store under each case and linked to it by three rows.
 * setMessage must be called before processEMail, which parses the message with ProcessMailMessage
 * and then reads the parsed values.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fs.FileStore;
import com.adventnet.fs.StoreManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.Message;

class ZohoMailProcessor {

    /**
     * This is the message that processEMail parses; it is set by setMessage, and one instance
     * handles one message at a time.
     */
    Message m         = null;
    Integer emailModeID = null;
    Integer defPriorityID = null;
    Integer defCategoryID = null;
    Integer defStatusID = null;
    Integer defLevelID = null;
    public boolean addUserThroEmail = true;
    public ZohoMailProcessor() {
    }

    public void setMessage(Message msg) {
        this.m = msg;
    }

    /**
     * Runs three phases in order: the contact, then the cases, then the attachments of each case.
     * The contact id from the first phase goes into every case as "Related To". Parse and
     * persistence errors propagate to the caller.
     */
    public boolean processEMail() throws Exception {
        ProcessMailMessage pmm = new ProcessMailMessage(m);
        pmm.processMailHeaders();
        pmm.processMail();

        String sendersName = pmm.getSendersName();
        String fromAddress = pmm.getFromAddress();

        String toAddress = pmm.getToAddress();

        pmm.getCCAddress();
        pmm.getBCCAddress();

        String subject = pmm.getSubject();
        pmm.getMailDate();

        String mailContent = pmm.getMailContent();
        pmm.getHtmlMailContent();

        String inReplyTo = pmm.getInReplyTo();
        Hashtable fileHash = pmm.getAttachedFilesHash();
        pmm.getAttachedFileNamesVec();
        Hashtable fileSizeHash = pmm.getAttachedFilesSizeHash();
        
        // One query holds both sides: CrmSupport rows joined by ORG_ID to CrmPrdSupport and by
        // PRODUCTID to CrmProducts. A row matches when either the organisation SUPPORTMAIL or the
        // product PRDSUPPORTMAILID is compared against toAddress.
        Criteria cr = new Criteria(new Column("CrmSupport", "SUPPORTMAIL"), toAddress, 2);
        cr = cr.or(new Criteria(new Column("CrmPrdSupport", "PRDSUPPORTMAILID"), toAddress, 2));
        SelectQuery sq = new SelectQueryImpl(new Table("CrmSupport"));
        sq.addJoin(new Join("CrmSupport", "CrmPrdSupport", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1));
        sq.addJoin(new Join("CrmPrdSupport", "CrmProducts", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, 1));
        sq.setCriteria(cr);
        DataObject dataobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

        if (inReplyTo == null) {
            inReplyTo = "Not Provided";
        }

        pmm.getUniqueMailID();
        pmm.getCharset();
        String emailPriority = pmm.getXPriority();
        if (emailPriority == null) {
            emailPriority = "Not Provided";
        }
        pmm.getMailSize();

        String fullName = null;
        Long contId = null;
        // The contact step runs once per matched CrmSupport row, and contId keeps the value from
        // the last row. An existing contact with the sender's address is reused instead of
        // creating a duplicate.
        if (dataobj.isEmpty() == false) {
            Iterator supportIter = dataobj.getRows("CrmSupport");
            while (supportIter != null && supportIter.hasNext()) {
                Row supportRow = (Row) supportIter.next();
                Long supportid = (Long) supportRow.get("SUPPORTOWNERID");
                final String supportowner = PersistenceCacheUtil.getOwnerEmailId(supportid);
                HashMap contMap = new HashMap();
                int namecounter = 0;
                String firstName = "";
                String lastName = "";
                // split the sender's name at the first space, else fall back to the mail's local part
                if(sendersName != null && !sendersName.equals("")){
                    if(sendersName.indexOf(" ") > 0){
                        firstName = sendersName.substring(0,sendersName.indexOf(" "));
                        lastName = sendersName.substring(sendersName.indexOf(" ")+1);
                    }else{
                        lastName = sendersName;
                    }
                }
                else{
                    // With no sender name, the last name is the part of the address before "@".
                    // fromAddress must contain "@", because substring(0, -1) throws.
                    lastName = fromAddress.substring(0,fromAddress.indexOf("@"));
                }                
                // With no space in the name, firstName stays "", so a sender name "Smith" gives
                // fullName " Smith".
                fullName = firstName+" "+lastName;
                final Long seid = CommonDBService.checkContactMail(fromAddress);
                if(seid == null){
                    contMap.put("First Name", firstName);
                    contMap.put("Last Name", lastName);
                    contMap.put("Email", fromAddress);
                        final DataObject contColumnObject = CommonDBService.getFieldObject("Contacts");
                    contId = SalesPowerUtil.insertSalesEntity(contMap, contColumnObject, supportowner, "Contacts");
                }else{
                    contId = seid;
                }

            }
        }
        // caseId stays null until the first case is created, which controls the skip check below.
        Long caseId = null;
        if (dataobj.isEmpty() == false) {
            Iterator iter = dataobj.getRows("CrmPrdSupport");
            final DataObject caseColumnObject = CommonDBService.getFieldObject("Cases");
            Long supportid = null;
            while (iter != null && iter.hasNext()) {
                Row row = (Row) iter.next();
                Row supportRow = dataobj.getRow("CrmSupport", row);
                // The product's own support owner takes precedence, and that owner creates the
                // case, owns it and holds the attachment files.
                supportid = (Long) row.get("PRDSUPPOWNERID");

                // The product's support owner is replaced by the organisation's support owner only
                // when PRDSUPPOWNERID is null.
                if (supportid == null) {
                    supportid = (Long) supportRow.get("SUPPORTOWNERID");
                }
                final String supportowner = PersistenceCacheUtil.getOwnerEmailId(supportid);
                Row prdSupportRow = dataobj.getRow("CrmPrdSupport", row);
                // After the first case, a later product row creates a case only if its
                // PRDSUPPORTMAILID equals the To address, ignoring case. For example, if the mail
                // matched the organisation address and products A and B follow, only A gets a
                // case, unless B's own address equals the recipient.
                if (caseId != null && !toAddress.equalsIgnoreCase((String) prdSupportRow.get("PRDSUPPORTMAILID"))) {
                    continue;
                }
                Long productId = (Long) prdSupportRow.get("PRODUCTID");

                HashMap seMap = new HashMap();
                seMap.put("Case Origin", "Email");
                seMap.put("Subject", subject);
                seMap.put("Email", fromAddress);
                seMap.put("Priority", "Medium");
                seMap.put("Description", mailContent);
                seMap.put("Reported By", fullName);
                seMap.put("Related To", contId);
                seMap.put("Product Name", productId);
                // caseId now points to the newest case, and the attachments below are stored under
                // and linked to this case.
                caseId = SalesPowerUtil.insertSalesEntity(seMap, caseColumnObject, supportowner, "Cases");
                DataObject attachObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                Enumeration enumeration = fileHash.keys();
                while (enumeration.hasMoreElements()) {
                    String fileName = (String) enumeration.nextElement();
                    // fileSizeHash is keyed by the same file names as fileHash; a size of 2048
                    // gives the text "2048 bytes".
                    final String fileSize = ((Integer) fileSizeHash.get(fileName)) + " bytes";
                    // Each value in fileHash must be a BufferedInputStream, and the same stream
                    // object is read again for every case this mail creates.
                    DataInputStream in = new DataInputStream((BufferedInputStream) fileHash.get(fileName));
                    // the data goes to the creator's file store under the case, where the attachments
                    // list reads it; the mark lets a second case of the same mail read it again
                    if (!StoreManager.doesExist(supportid.toString())) {
                        StoreManager.addFileStore(supportid.toString(), "UserSpace");
                    }
                    OutputStream out = FileStore.getStore(supportid.toString()).write("/" + caseId + "/" + fileName);
                    in.mark(Integer.MAX_VALUE);
                    byte[] array = new byte[4096];
                    // Copies the stream in 4096-byte chunks until read returns -1.
                    for (int bytesRead; (bytesRead = in.read(array)) != -1; ) {
                        out.write(array, 0, bytesRead);
                    }
                    out.close();
                    in.reset();
                    // Three rows are created per attachment. The first is a CrmSalesEntity of type
                    // Attachments. The second is a CrmAttachments row whose ATTACHMENTSID is that
                    // entity's SEID. The third is a CrmSeAttachmentsRel row linking the attachment
                    // to the case.
                    Row salesEntityRow = new Row("CrmSalesEntity");
                    salesEntityRow.set("SMCREATORID", supportid);
                    salesEntityRow.set("SMOWNERID", supportid);
                    salesEntityRow.set("MODIFIEDBY", supportid);
                    salesEntityRow.set("SETYPE", "Attachments");
                    final java.sql.Timestamp currentTime = new java.sql.Timestamp(new java.util.Date().getTime());
                    salesEntityRow.set("CREATEDTIME", currentTime);

                    salesEntityRow.set("MODIFIEDTIME", currentTime);
                    salesEntityRow.set("VIEWEDTIME", currentTime);
                    salesEntityRow.set("VERSION", new Long(1));
                    attachObj.addRow(salesEntityRow);

                    Row attachRow = new Row("CrmAttachments");
                    attachRow.set("NAME", fileName);
                    attachRow.set("ATTACHMENTSID", salesEntityRow.get("SEID"));
                    attachRow.set("ATTACHMENTSIZE", fileSize);
                    attachObj.addRow(attachRow);

                    Row seAttachRel = new Row("CrmSeAttachmentsRel");
                    seAttachRel.set("SEID", caseId);
                    seAttachRel.set("ATTACHMENTSID", attachRow.get("ATTACHMENTSID"));
                    attachObj.addRow(seAttachRel);
                }
                // All attachment rows for this case are added in one call, and the call is made
                // even when the mail had no attachments.
                PersistenceCacheUtil.getNonCachePersistenceHandle().add(attachObj);
            }
        }
        // The attachment streams are closed only here, after every case has finished reading them.
        Enumeration streams = fileHash.elements();
        while (streams.hasMoreElements()) {
            ((BufferedInputStream) streams.nextElement()).close();
        }
        

        // Every path that does not throw returns true.
        return true;
    }
}
