/*
 * Shows one CRM record's related lists from inside a JSP body tag. A list of list ids is read from
 * a page-visible attribute, and each body pass handles one id. For that id, the tag reads the
 * list's definition row and finds which module the current record belongs to. It then builds a
 * query and column labels for the related records and stores the resulting table model and labels
 * in page scope under a key built from pcId and the pass index. doStartTag resets the state,
 * doInitBody runs the first pass, and doAfterBody runs each later one.
 */
package crm;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The tag's state lives in instance fields that carry across body passes. counter indexes into
 * list, totalRows bounds it, and pcId and key come from tag attributes set before doStartTag.
 */
public class RelatedListCustomization extends BodyTagSupport {

    /**
     * Index of the list entry the current body pass renders. It starts at 0, is advanced only in
     * doAfterBody, and also forms the suffix of each pass's model key.
     */
    public int counter = 0;
    /**
     * Number of entries in list, or 0 when no attribute is found under key. Every pass compares
     * counter against it before touching list.
     */
    public int totalRows = 0;
    /**
     * Holds CrmListsRelation LISTSEQUENCE values, one per related list. Each element is cast to
     * Long, so an element of another type fails its pass through the catch-all handler in
     * evalBody.
     */
    List list = null;
    /**
     * Matched against CrmListsRelation TABID in every definition lookup and used as the prefix of
     * the page-scope model keys, so tags with different pcId values write different keys.
     */
    long pcId = 0;
    /**
     * Name of the attribute holding the id list. PageContext.findAttribute searches page, request,
     * session and application scope in that order.
     */
    String key = null;
    static Logger logger =
            Logger.getLogger("crm.RelatedListCustomization.class");

    public void setKey(String key) {
        this.key = key;
    }

    public long getPcId() {
        return pcId;
    }

    public void setPcId(long pcId) {
        this.pcId = pcId;
    }

    /**
     * counter and totalRows are reset on every start because a container may reuse a tag handler
     * instance, which would otherwise keep the previous tag's values. A missing attribute leaves
     * totalRows at 0, so every later evalBody call falls through without querying.
     */
    @Override
    public int doStartTag() throws JspTagException {

        counter = 0;
        totalRows = 0;
        list = (List) pageContext.findAttribute(key);
        if (list != null) {
            totalRows = list.size();
        }
        return (BodyTagSupport.EVAL_PAGE);
    }

    /**
     * Runs the first pass, for index 0, before the body is evaluated. Its return value is
     * discarded, so a failed first pass shows only as missing page attributes.
     */
    @Override
    public void doInitBody() {
        evalBody();
    }

    /**
     * Builds the related list for entry counter and publishes it to page scope. It returns
     * EVAL_BODY_AGAIN after storing a model or after deciding the list is skipped. It returns
     * EVAL_PAGE when counter has reached totalRows, when the definition row cannot be read, or
     * when any step throws. Example: with three ids, the calls for counter 0, 1 and 2 build
     * models, and the call with counter 3 returns EVAL_PAGE at once.
     */
    public int evalBody() {

        DataObject dataObject = null;
        if (counter < totalRows) {
            try {
                // First query: the CrmListsRelation row for this list id within tab pcId. The
                // variable is reused below for the related-record query. A branch that never
                // reassigns it leaves this lookup in place, which is enough to pass the null check
                // that decides whether the list is skipped.
                SelectQuery selectQ = new SelectQueryImpl(new Table("CrmListsRelation"));

                Long id = (Long) list.get(counter);
                // The list id and pcId are each matched with comparison code 0, and PRESENCE is
                // tested against 0 with code 5. All three conditions are ANDed into one criterion.
                Criteria crit1 = new Criteria(new Column("CrmListsRelation", "LISTSEQUENCE"), id, 0);
                Criteria crit3 = new Criteria(new Column("CrmListsRelation", "TABID"), new Long(pcId), 0);
                String tableName = "CrmListsRelation";
                crit3 = crit3.and(new Criteria(new Column(tableName, "PRESENCE"), new Long(0), 5));
                crit1 = crit1.and(crit3);
                selectQ.setCriteria(crit1);
                selectQ.addSelectColumn(new Column(null, "*"));

                DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
                Row row = null;

                // If reading the first row throws, the pass ends with EVAL_PAGE instead of
                // EVAL_BODY_AGAIN, without setting NAME, VISIBILITY or a model for this entry.
                try {
                    row = dataObj.getFirstRow("CrmListsRelation");
                } catch (Exception e) {
                    row = null;
                    return (BodyTagSupport.EVAL_PAGE);
                }
                // This personality name selects every branch below. Each comparison calls equals
                // on it, so a null NAME fails the pass through the outer handler.
                String personalityname = (String) row.get("NAME");

                // NAME and VISIBILITY are overwritten on each pass, so the body sees only the
                // values for the current entry.
                pageContext.setAttribute("NAME", personalityname);
                pageContext.setAttribute("VISIBILITY", (Long) row.get("PRESENCE"));

                HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
                HttpSession session = request.getSession();
                // aList holds the column labels in display order, and mytable maps database column
                // names to those labels. Whichever branch matches fills both;
                // addSelectColumnsForPersonality reads mytable, and aList is stored for the page.
                ArrayList aList = new ArrayList();
                Hashtable mytable = new Hashtable();
                Criteria crit2 = null;
                Criteria crDateChk = null;
                Long reqid = null;
                // The record id comes from the id request parameter, then from an id request
                // attribute, which must already be a Long, then from the actId parameter. If none
                // is present, new Long(null) throws NumberFormatException and the outer handler
                // ends the pass with EVAL_PAGE. A non-numeric parameter ends it the same way.
                if (request.getParameter("id") != null) {
                    reqid = new Long(request.getParameter("id"));
                } else {
                    if (request.getAttribute("id") != null) {
                        reqid = (Long) request.getAttribute("id");
                    } else {
                        reqid = new Long(request.getParameter("actId"));
                    }
                }
                // entityModule is null when no personality matches. The first module comparison
                // below then throws NullPointerException, which the outer handler turns into
                // EVAL_PAGE.
                String entityModule = this.identifyEntityBelonging(reqid);

                // Product lists for every module except Vendors are driven by that module's
                // multi-relation table. The helper fills aList and mytable in place and returns
                // the id criterion. Vendors is excluded; its own branch below matches products
                // through CrmProducts VENDORID.
                if (personalityname.equals("PRODUCTSPERSONALITY") && !entityModule.equals("Vendors")) {
                    crit2 = doForProductPersonality(entityModule, reqid, aList, mytable);
                }

                // Both activity personalities share one query over CrmSeActivityRel, joined with
                // join type 1 to the sales entity, account, potential, contact, activity, task and
                // event tables. The alias CrmSalesEntity1 is a second copy of CrmSalesEntity
                // reached through the activity id. Its PRESENCE and SMOWNERID therefore belong to
                // the activity row, not to the record joined through SEID.
                if ((personalityname.equals("ACTIVITYPERSONALITY")) || (personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                    Table ownerTable = new Table("CrmSalesEntity", "CrmSalesEntity1");
                    selectQ = new SelectQueryImpl(new Table("CrmSeActivityRel"));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmSalesEntity"), new String[]{"SEID"}, new String[]{"SEID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmAccount"), new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmPotential"), new String[]{"SEID"}, new String[]{"POTENTIALID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmCntActivityRel"), new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmCntActivityRel"), new Table("CrmContactDetails"), new String[]{"CONTACTID"}, new String[]{"CONTACTID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmActivity"), new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmTask"), new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, 1));
                    selectQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmEvent"), new String[]{"ACTIVITYID"}, new String[]{"EVENTID"}, 1));
                    // The join on ACTIVITYID = SEID reaches the activity's own sales-entity row
                    // under the alias. The next join uses that row's SMOWNERID to bring in the
                    // owner's AaaUser names and id.
                    selectQ.addJoin(new Join(new Table("CrmActivity"), ownerTable, new String[]{"ACTIVITYID"}, new String[]{"SEID"}, 1));
                    selectQ.addJoin(new Join(ownerTable, new Table("AaaUser"), new String[]{"SMOWNERID"}, new String[]{"USER_ID"}, 1));

                    // crDateChk ORs two alternatives, and each also requires the activity's own
                    // PRESENCE to be true. One compares the event start time with the current
                    // time; the other compares the task status with Completed. The two
                    // personalities share this shape and differ only in the comparison codes: 4
                    // and 3 here, 7 and 0 in the other branch.
                    if (personalityname.equals("ACTIVITYPERSONALITY")) {

                        // The current time is read on each pass, so each list in a request is
                        // compared against the moment its own pass ran.
                        long currentTime = System.currentTimeMillis();
                        crDateChk = new Criteria(new Column("CrmEvent", "EVENTSTARTDATETIME"), new Timestamp(currentTime), 4);
                        crDateChk = crDateChk.and(new Criteria(new Column("CrmSalesEntity1", "PRESENCE"), new Boolean(true), 0));
                        Criteria crTaskCompChk = new Criteria(new Column("CrmTask", "STATUS"), ("Completed"), 3);
                        crTaskCompChk = crTaskCompChk.and(new Criteria(new Column("CrmSalesEntity1", "PRESENCE"), new Boolean(true), 0));
                        crDateChk = crDateChk.or(crTaskCompChk);

                    } else {
                        long currentTime = System.currentTimeMillis();
                        crDateChk = new Criteria(new Column("CrmEvent", "EVENTSTARTDATETIME"), new Timestamp(currentTime), 7);
                        crDateChk = crDateChk.and(new Criteria(new Column("CrmSalesEntity1", "PRESENCE"), new Boolean(true), 0));
                        Criteria crTaskCompChk = new Criteria(new Column("CrmTask", "STATUS"), ("Completed"), 0);
                        crTaskCompChk = crTaskCompChk.and(new Criteria(new Column("CrmSalesEntity1", "PRESENCE"), new Boolean(true), 0));
                        crDateChk = crDateChk.or(crTaskCompChk);

                    }

                    // LAST_NAME is labelled Owner Name and FIRST_NAME First Name, the same labels
                    // given later to the AaaUser owner columns.
                    aList.add("Subject");
                    aList.add("Activity Type");
                    aList.add("Status");
                    aList.add("Due Date");
                    aList.add("First Name");
                    aList.add("Owner Name");
                    aList.add("User Id");

                    mytable.put("SUBJECT", "Subject");
                    mytable.put("ACTIVITYTYPE", "Activity Type");
                    mytable.put("STATUS", "Status");
                    mytable.put("DUEDATE", "Due Date");
                    mytable.put("FIRST_NAME", "First Name");
                    mytable.put("LAST_NAME", "Owner Name");
                    mytable.put("USER_ID", "User Id");

                }

                // From here, one branch per module picks the criterion crit2, the labels and
                // possibly a replacement query. Setting selectQ to null marks a personality as
                // having no list for that module. A module or personality with no matching case
                // leaves crit2 as it was: null, or the product criterion from above.
                if (entityModule.equals("Leads")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {
                        // selectQ here still holds the CrmListsRelation lookup, which serves only
                        // the later null check; QueryConstructor builds the real query from crit2.
                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("LEADSPERSONALITY")) {
                            // Leads, accounts, contacts and potentials produce no list on a lead
                            // record; the null query makes this pass skip the entry.
                            selectQ = null;
                        } else if (personalityname.equals("ACCOUNTSPERSONALITY")) {
                            selectQ = null;

                        } else if (personalityname.equals("CONTACTSPERSONALITY")) {
                            selectQ = null;
                        } else if (personalityname.equals("POTENTIALSPERSONALITY")) {
                            selectQ = null;
                        }
                    } else {

                        // For activity lists the criterion is set directly on the joined activity
                        // query, because that query is kept rather than rebuilt by
                        // QueryConstructor. crDateChk narrows it with the personality's date and
                        // status check.
                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Accounts")) {

                    // Account child lists match the child table's ACCOUNTID column against the
                    // record id.
                    if (personalityname.equals("CONTACTSPERSONALITY")) {


                        crit2 = new Criteria(new Column("CrmContactDetails", "ACCOUNTID"), reqid, 0);
                        aList.add("First Name");
                        aList.add("Last Name");
                        aList.add("Phone");
                        aList.add("Email");
                        mytable.put("FIRSTNAME", "First Name");
                        mytable.put("LASTNAME", "Last Name");
                        mytable.put("PHONE", "Phone");
                        mytable.put("EMAIL", "Email");

                    } else if (personalityname.equals("POTENTIALSPERSONALITY")) {

                        crit2 = new Criteria(new Column("CrmPotential", "ACCOUNTID"), reqid, 0);
                        aList.add("Potential Name");
                        aList.add("Amount");
                        aList.add("Stage");
                        aList.add("Closing Date");
                        mytable.put("POTENTIALNAME", "Potential Name");
                        mytable.put("AMOUNT", "Amount");
                        mytable.put("STAGE", "Stage");
                        mytable.put("CLOSINGDATE", "Closing Date");
                    } else if ((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY")) {

                        // An account's activities are those linked to the account itself, to a
                        // sales entity with that id, or to any potential or contact whose
                        // ACCOUNTID is the account. That OR is then ANDed with the date/status
                        // check and again with the activity's own PRESENCE, which crDateChk
                        // already requires on each alternative.
                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        Criteria critAct = new Criteria(new Column("CrmSalesEntity", "SEID"), reqid, 0);
                        critAct = critAct.or(new Criteria(new Column("CrmPotential", "ACCOUNTID"), reqid, 0));
                        critAct = critAct.or(new Criteria(new Column("CrmContactDetails", "ACCOUNTID"), reqid, 0));
                        crit2 = crit2.or(critAct);
                        crit2 = crit2.and(crDateChk);
                        crit2 = crit2.and(new Criteria(new Column("CrmSalesEntity1", "PRESENCE"), new Boolean(true), 0));
                        selectQ.setCriteria(crit2);
                        // This * column does not last: addSelectColumnsForPersonality removes
                        // every select column before adding the personality's own columns.
                        selectQ.addSelectColumn(new Column(null, "*"));

                    } else if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                        // Replacing selectQ only keeps it non-null; QueryConstructor replaces it
                        // again from crit2 further on.
                        selectQ = new SelectQueryImpl(new Table("CrmSeAttachmentsRel"));
                        crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                        aList.add("File Name");
                        aList.add("Size");
                        aList.add("Modified Time");
                        mytable.put("NAME", "File Name");
                        mytable.put("ATTACHMENTSIZE", "Size");
                        mytable.put("MODIFIEDTIME", "Modified Time");

                    } else if (personalityname.equals("NOTESPERSONALITY")) {

                        selectQ = new SelectQueryImpl(new Table("CrmSalesEntityNotes"));
                        crit2 = new Criteria(new Column("CrmSalesEntityNotes", "SEID"), reqid, 0);
                        aList.add("Title");
                        aList.add("Note Content");
                        aList.add("Modified Time");
                        mytable.put("TITLE", "Title");
                        mytable.put("NOTECONTENT", "Note Content");
                        mytable.put("MODIFIEDTIME", "Modified Time");

                    } else if (personalityname.equals("ACCOUNTSPERSONALITY")) {

                        selectQ = null;

                    } else if (personalityname.equals("LEADSPERSONALITY")) {

                        // Leads related to an account are found in two steps. First the
                        // CrmLeadAcctRel rows for the account are read, then one CrmLeadDetails
                        // LEADID match per row is ORed together. Example: rows with LEADID 11 and
                        // 12 give LEADID = 11 OR LEADID = 12. With no rows, crit2 keeps the
                        // CrmLeadAcctRel ACCOUNTID criterion and no labels are added.
                        selectQ = new SelectQueryImpl(new Table("CrmLeadAcctRel"));
                        crit2 = new Criteria(new Column("CrmLeadAcctRel", "ACCOUNTID"), reqid, 0);
                        selectQ.setCriteria(crit2);
                        selectQ.addSelectColumn(new Column("CrmLeadAcctRel", "*"));
                        dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
                        Iterator iterator = dataObject.getRows("CrmLeadAcctRel");
                        if (iterator.hasNext()) {
                            try {
                                crit2 = null;
                                while (iterator.hasNext()) {
                                    Row laRow = (Row) iterator.next();
                                    Long leadId = (Long) laRow.get("LEADID");
                                    Criteria leadCrit = new Criteria(new Column("CrmLeadDetails", "LEADID"), leadId, 0);
                                    // The first match starts the chain and each later one is ORed
                                    // on, so crit2 is non-null once a row has been read.
                                    crit2 = (crit2 == null) ? leadCrit : crit2.or(leadCrit);
                                }
                                aList.add("First Name");
                                aList.add("Last Name");
                                aList.add("Industry");
                                mytable.put("FIRSTNAME", "First Name");
                                mytable.put("LASTNAME", "Last Name");
                                mytable.put("INDUSTRY", "Industry");
                            } catch (Exception e) {
                                // A failure while reading the rows is logged at FINER. The pass
                                // continues with whatever crit2 and labels were set before the
                                // failure.
                                logger.log(Level.FINER, "==no data available ==== " + e);
                            }

                        }

                    } else if (personalityname.equals("QUOTESPERSONALITY")) {

                        crit2 = new Criteria(new Column("CrmQuote", "ACCOUNTID"), reqid, 0);
                        aList.add("Subject");
                        aList.add("Quote Stage");
                        aList.add("Valid Till");
                        mytable.put("QUOTESUBJECT", "Subject");
                        mytable.put("QUOTESTAGE", "Quote Stage");
                        mytable.put("VALIDTILL", "Valid Till");

                    } else if (personalityname.equals("SALESORDERSPERSONALITY")) {

                        crit2 = new Criteria(new Column("CrmSalesOrder", "ACCOUNTID"), reqid, 0);
                        aList.add("Subject");
                        aList.add("Status");
                        aList.add("Due Date");
                        mytable.put("SALESORDERSUBJECT", "Subject");
                        mytable.put("STATUS", "Status");
                        mytable.put("DUEDATE", "Due Date");

                    } else if (personalityname.equals("INVOICESPERSONALITY")) {

                        crit2 = new Criteria(new Column("CrmInvoice", "ACCOUNTID"), reqid, 0);
                        aList.add("Subject");
                        aList.add("Status");
                        aList.add("Due Date");
                        mytable.put("INVOICESUBJECT", "Subject");
                        mytable.put("STATUS", "Status");
                        mytable.put("DUEDATE", "Due Date");

                    }
                } else if (entityModule.equals("Contacts")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {


                            // The attachment query object only keeps selectQ non-null; the query
                            // that runs comes from QueryConstructor.
                            selectQ = new SelectQueryImpl(new Table("CrmSeAttachmentsRel"));
                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);

                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("NOTESPERSONALITY")) {

                            selectQ = new SelectQueryImpl(new Table("CrmSalesEntityNotes"));
                            crit2 = new Criteria(new Column("CrmSalesEntityNotes", "SEID"), reqid, 0);
                            aList.add("Title");
                            aList.add("Note Content");
                            aList.add("Modified Time");
                            mytable.put("TITLE", "Title");
                            mytable.put("NOTECONTENT", "Note Content");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("CONTACTSPERSONALITY")) {
                            selectQ = null;
                        } else if (personalityname.equals("LEADSPERSONALITY")) {
                            // Same two-step lead lookup as for accounts, here through
                            // CrmLeadContRel keyed by CONTACTID.
                            selectQ = new SelectQueryImpl(new Table("CrmLeadContRel"));
                            crit2 = new Criteria(new Column("CrmLeadContRel", "CONTACTID"), reqid, 0);
                            selectQ.setCriteria(crit2);
                            selectQ.addSelectColumn(new Column("CrmLeadContRel", "*"));
                            dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
                            Iterator iterator = dataObject.getRows("CrmLeadContRel");
                            if (iterator.hasNext()) {

                                try {
                                    crit2 = null;
                                    while (iterator.hasNext()) {
                                        Row laRow = (Row) iterator.next();
                                        Long leadId = (Long) laRow.get("LEADID");
                                        Criteria leadCrit = new Criteria(new Column("CrmLeadDetails", "LEADID"), leadId, 0);
                                        crit2 = (crit2 == null) ? leadCrit : crit2.or(leadCrit);
                                    }
                                    aList.add("First Name");
                                    aList.add("Last Name");
                                    aList.add("Phone");
                                    aList.add("Email");
                                    mytable.put("FIRSTNAME", "First Name");
                                    mytable.put("LASTNAME", "Last Name");
                                    mytable.put("PHONE", "Phone");
                                    mytable.put("EMAIL", "Email");

                                } catch (Exception e) {
                                    logger.log(Level.FINER, "===no data available== " + e);
                                }
                            }
                        } else if (personalityname.equals("ACCOUNTSPERSONALITY")) {

                            // The contact's own row supplies its ACCOUNTID, and the account list
                            // becomes a single CrmAccount match on that id. If no contact row is
                            // found, crit2 stays the CONTACTID criterion on CrmContactDetails and
                            // no labels are set.
                            selectQ = new SelectQueryImpl(new Table("CrmContactDetails"));
                            crit2 = new Criteria(new Column("CrmContactDetails", "CONTACTID"), reqid, 0);
                            selectQ.setCriteria(crit2);
                            selectQ.addSelectColumn(new Column("CrmContactDetails", "*"));
                            dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
                            Iterator iterator = dataObject.getRows("CrmContactDetails");
                            if (iterator.hasNext()) {
                                try {
                                    Row laRow = dataObject.getFirstRow("CrmContactDetails");
                                    Long accountId = (Long) laRow.get("ACCOUNTID");
                                    crit2 = new Criteria(new Column("CrmAccount", "ACCOUNTID"), accountId, 0);
                                    aList.add("Account Name");
                                    aList.add("Rating");
                                    aList.add("Industry");
                                    mytable.put("ACCOUNTNAME", "Account Name");
                                    mytable.put("RATING", "Rating");
                                    mytable.put("INDUSTRY", "Industry");

                                } catch (Exception e) {
                                    logger.log(Level.FINER, "===no data available === " + e);
                                }
                            }
                        } else if (personalityname.equals("POTENTIALSPERSONALITY")) {
                            // Potentials come from the contact's CrmContPotentialRel rows, ORed
                            // into CrmPotential POTENTIALID matches the same way as the lead
                            // lists.
                            selectQ = new SelectQueryImpl(new Table("CrmContPotentialRel"));
                            crit2 = new Criteria(new Column("CrmContPotentialRel", "CONTACTID"), reqid, 0);
                            selectQ.setCriteria(crit2);
                            selectQ.addSelectColumn(new Column("CrmContPotentialRel", "*"));
                            dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
                            Iterator iterator = dataObject.getRows("CrmContPotentialRel");
                            if (iterator.hasNext()) {
                                try {

                                    crit2 = null;
                                    while (iterator.hasNext()) {
                                        Row laRow = (Row) iterator.next();
                                        Long potentialId = (Long) laRow.get("POTENTIALID");
                                        Criteria potCrit = new Criteria(new Column("CrmPotential", "POTENTIALID"), potentialId, 0);
                                        crit2 = (crit2 == null) ? potCrit : crit2.or(potCrit);
                                    }
                                    aList.add("Potential Name");
                                    aList.add("Amount");
                                    aList.add("Stage");
                                    aList.add("Closing Date");
                                    mytable.put("POTENTIALNAME", "Potential Name");
                                    mytable.put("AMOUNT", "Amount");
                                    mytable.put("STAGE", "Stage");
                                    mytable.put("CLOSINGDATE", "Closing Date");

                                } catch (Exception e) {
                                    logger.log(Level.FINER, "===no data available === " + e);
                                }
                            }
                        } else if (personalityname.equals("CASESPERSONALITY")) {

                            // Cases link to the contact through their WHOID column.
                            crit2 = new Criteria(new Column("CrmCase", "WHOID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Case Origin");
                            aList.add("Status");
                            aList.add("Priority");
                            mytable.put("CASESUBJECT", "Subject");
                            mytable.put("CASEORIGIN", "Case Origin");
                            mytable.put("STATUS", "Status");
                            mytable.put("PRIORITY", "Priority");

                        } else if (personalityname.equals("QUOTESPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmQuote", "CONTACTID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Quote Stage");
                            aList.add("Valid Till");
                            mytable.put("QUOTESUBJECT", "Subject");
                            mytable.put("QUOTESTAGE", "Quote Stage");
                            mytable.put("VALIDTILL", "Valid Till");

                        } else if (personalityname.equals("SALESORDERSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSalesOrder", "CONTACTID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Due Date");
                            mytable.put("SALESORDERSUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("DUEDATE", "Due Date");

                        } else if (personalityname.equals("PURCHASEORDERSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmPurchaseOrder", "CONTACTID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Due Date");
                            aList.add("PO Number");
                            aList.add("Amount");
                            mytable.put("PURCHASEORDERSUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("DUEDATE", "Due Date");
                            mytable.put("PONUMBER", "PO Number");
                            mytable.put("GRANDTOTAL", "Amount");

                        }

                    } else {

                        // A contact's activities are those attached to it as a sales entity or
                        // listed for it in CrmCntActivityRel. The OR is built first and the
                        // date/status check is then ANDed onto the whole.
                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.or(new Criteria(new Column("CrmCntActivityRel", "CONTACTID"), reqid, 0));
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Potentials")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("COMPETITORSPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmPotCompetitorRel", "POTENTIALID"), reqid, 0);
                            aList.add("Competitor Name");
                            aList.add("Website");
                            aList.add("Strength");
                            aList.add("Weakness");
                            mytable.put("COMPETITORNAME", "Competitor Name");
                            mytable.put("WEBSITE", "Website");
                            mytable.put("STRENGTH", "Strength");
                            mytable.put("WEAKNESS", "Weakness");

                        } else if (personalityname.equals("ATTACHMENTSPERSONALITY")) {


                            selectQ = new SelectQueryImpl(new Table("CrmSeAttachmentsRel"));
                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);

                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("NOTESPERSONALITY")) {

                            selectQ = new SelectQueryImpl(new Table("CrmSalesEntityNotes"));
                            crit2 = new Criteria(new Column("CrmSalesEntityNotes", "SEID"), reqid, 0);
                            aList.add("Title");
                            aList.add("Note Content");
                            aList.add("Modified Time");
                            mytable.put("TITLE", "Title");
                            mytable.put("NOTECONTENT", "Note Content");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("POTSTAGEHISTPERSONALITY")) {

                            // Stage history is the one personality later exempted from the
                            // CrmSalesEntity PRESENCE condition.
                            crit2 = new Criteria(new Column("CrmPotStageHistory", "POTENTIALID"), reqid, 0);
                            aList.add("Stage");
                            aList.add("Amount");
                            aList.add("Expected Revenue");
                            aList.add("Probability");
                            aList.add("Closing Date");
                            mytable.put("STAGE", "Stage");
                            mytable.put("AMOUNT", "Amount");
                            mytable.put("EXPECTEDREVENUE", "Expected Revenue");
                            mytable.put("PROBABILITY", "Probability");
                            mytable.put("CLOSEDATE", "Closing Date");

                        } else if (personalityname.equals("QUOTESPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmQuote", "POTENTIALID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Quote Stage");
                            aList.add("Valid Till");
                            mytable.put("QUOTESUBJECT", "Subject");
                            mytable.put("QUOTESTAGE", "Quote Stage");
                            mytable.put("VALIDTILL", "Valid Till");

                        } else if (personalityname.equals("SALESORDERSPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmSalesOrder", "POTENTIALID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Due Date");
                            mytable.put("SALESORDERSUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("DUEDATE", "Due Date");

                        } else if (personalityname.equals("CONTACTSROLESPERSONALITY")) {

                            // Contact roles keep this hand-built query and are excluded from
                            // QueryConstructor below. It joins the relation table to the role and
                            // contact tables and to the contact's sales-entity row, so PRESENCE
                            // can be tested. Its criteria are fixed here, so the PRESENCE
                            // condition later ANDed onto crit2 does not reach it, and its * column
                            // is replaced when the personality's columns are added.
                            selectQ = new SelectQueryImpl(new Table("CrmContPotentialRel"));
                            selectQ.addSelectColumn(new Column(null, "*"));
                            selectQ.addJoin(new Join(new Table("CrmContPotentialRel"), new Table("CrmContactRole"), new String[]{"CNTROLEID"}, new String[]{"CNTROLEID"}, 1));
                            selectQ.addJoin(new Join(new Table("CrmContPotentialRel"), new Table("CrmContactDetails"), new String[]{"CONTACTID"}, new String[]{"CONTACTID"}, 1));
                            selectQ.addJoin(new Join(new Table("CrmContactDetails"), new Table("CrmSalesEntity"), new String[]{"CONTACTID"}, new String[]{"SEID"}, 1));

                            crit2 = new Criteria(new Column("CrmContPotentialRel", "POTENTIALID"), reqid, 0);
                            crit2 = crit2.and(new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0));
                            selectQ.setCriteria(crit2);

                            aList.add("First Name");
                            aList.add("Last Name");
                            aList.add("Phone");
                            aList.add("Email");
                            aList.add("Role Name");
                            mytable.put("FIRSTNAME", "First Name");
                            mytable.put("LASTNAME", "Last Name");
                            mytable.put("PHONE", "Phone");
                            mytable.put("EMAIL", "Email");
                            mytable.put("ROLENAME", "Role Name");

                        } else if (personalityname.equals("POTENTIALSPERSONALITY")) {

                            selectQ = null;
                        } else if (personalityname.equals("LEADSPERSONALITY")) {
                            selectQ = null;
                        } else if (personalityname.equals("ACCOUNTSPERSONALITY")) {


                            // The potential's ACCOUNTID is read with a one-column query and turned
                            // into a single account match. With no potential row, crit2 stays the
                            // POTENTIALID criterion on CrmPotential and no labels are set.
                            selectQ = new SelectQueryImpl(new Table("CrmPotential"));
                            crit2 = new Criteria(new Column("CrmPotential", "POTENTIALID"), reqid, 0);
                            selectQ.setCriteria(crit2);
                            selectQ.addSelectColumn(new Column("CrmPotential", "ACCOUNTID"));
                            dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
                            Iterator iterator = dataObject.getRows("CrmPotential");
                            if (iterator.hasNext()) {
                                try {

                                    Row laRow = dataObject.getFirstRow("CrmPotential");
                                    Long accountId = (Long) laRow.get("ACCOUNTID");
                                    crit2 = new Criteria(new Column("CRMACCOUNT", "ACCOUNTID"), accountId, 0);
                                    aList.add("Account Name");
                                    aList.add("Rating");
                                    aList.add("Industry");
                                    mytable.put("ACCOUNTNAME", "Account Name");
                                    mytable.put("RATING", "Rating");
                                    mytable.put("INDUSTRY", "Industry");

                                } catch (Exception e) {
                                    logger.log(Level.FINER, "===no data available === " + e);
                                }

                            }

                        }

                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Campaigns")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("LEADSPERSONALITY")) {

                            // Campaign leads are limited to those whose CONVERTED flag is false.
                            crit2 = new Criteria(new Column("CrmLeadDetails", "CAMPAIGNID"), reqid, 0);
                            crit2 = crit2.and(new Criteria(new Column("CrmLeadDetails", "CONVERTED"), new Boolean(false), 0));

                            aList.add("First Name");
                            aList.add("Last Name");
                            aList.add("Company");
                            aList.add("Industry");

                            mytable.put("FIRSTNAME", "First Name");
                            mytable.put("LASTNAME", "Last Name");
                            mytable.put("COMPANY", "Company");
                            mytable.put("INDUSTRY", "Industry");

                        } else if (personalityname.equals("POTENTIALSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmPotential", "CAMPAIGNID"), reqid, 0);
                            aList.add("Potential Name");
                            aList.add("Amount");
                            aList.add("Stage");
                            aList.add("Closing Date");
                            mytable.put("POTENTIALNAME", "Potential Name");
                            mytable.put("AMOUNT", "Amount");
                            mytable.put("STAGE", "Stage");
                            mytable.put("CLOSINGDATE", "Closing Date");

                        } else if (personalityname.equals("ATTACHMENTSPERSONALITY")) {


                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);

                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");
                        }

                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Products")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {
                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("CASESPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmCase", "PRODUCTID"), reqid, 0);
                            aList.add("Case Origin");
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Priority");
                            mytable.put("CASEORIGIN", "Case Origin");
                            mytable.put("CASESUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("PRIORITY", "Priority");

                        } else if (personalityname.equals("SOLUTIONSPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmSolution", "PRODUCTID"), reqid, 0);
                            aList.add("Solution Number");
                            aList.add("Solution Title");
                            aList.add("Status");
                            aList.add("Published");
                            mytable.put("SOLUTIONID", "Solution Number");
                            mytable.put("SOLUTIONTITLE", "Solution Title");
                            mytable.put("STATUS", "Status");
                            mytable.put("PUBLISHED", "Published");

                        } else if (personalityname.equals("CONTACTSPERSONALITY")) {
                            // A product's contacts and potentials are matched through the
                            // CrmPrdCtsRel and CrmPrdPtsRel relation tables by PRODUCTID.
                            crit2 = new Criteria(new Column("CrmPrdCtsRel", "PRODUCTID"), reqid, 0);
                            aList.add("First Name");
                            aList.add("Last Name");
                            aList.add("Phone");
                            aList.add("Email");
                            mytable.put("FIRSTNAME", "First Name");
                            mytable.put("LASTNAME", "Last Name");
                            mytable.put("PHONE", "Phone");
                            mytable.put("EMAIL", "Email");

                        } else if (personalityname.equals("POTENTIALSPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmPrdPtsRel", "PRODUCTID"), reqid, 0);
                            aList.add("Potential Name");
                            aList.add("Amount");
                            aList.add("Stage");
                            aList.add("Closing Date");
                            mytable.put("POTENTIALNAME", "Potential Name");
                            mytable.put("AMOUNT", "Amount");
                            mytable.put("STAGE", "Stage");
                            mytable.put("CLOSINGDATE", "Closing Date");

                        } else {
                            // Other modules related through a multi-relation table: columns come from the quick-create fields
                            String relatedModule = CommonDBService.getModuleName(personalityname);
                            // Any other personality is resolved through the product multi-relation
                            // metadata. Its relationship table gives the PRODUCTID criterion, and
                            // an optional CrmAttributes row adds one extra column.
                            DataObject info = CommonDBService.getInfo(entityModule, relatedModule);
                            String relTable = (String) info.getFirstValue("CrmMultiRelAttribute", "RELATIONSHIPTABLE");
                            crit2 = new Criteria(new Column(relTable, "PRODUCTID"), reqid, 0);

                            Row attr = null;
                            if (info.containsTable("CrmAttributes")) {
                                attr = info.getFirstRow("CrmAttributes");
                            }

                            // Labels come from the related module's quick-create fields. Each
                            // CrmField row for its base table with ISQUICKCREATE true adds its
                            // FIELDLABEL to aList and maps its COLUMNNAME to that label, in the
                            // order the rows are returned.
                            SelectQuery fields = new SelectQueryImpl(new Table("CrmField"));
                            fields.addSelectColumn(new Column(null, "*"));
                            Criteria cr = new Criteria(new Column("CrmField", "TABLENAME"), CommonDBService.getBaseTable(CommonDBService.getModuleInfo(), relatedModule), 0);
                            cr = cr.and(new Criteria(new Column("CrmField", "ISQUICKCREATE"), Boolean.TRUE, 0));
                            fields.setCriteria(cr);
                            DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(fields);
                            Iterator rows = doo.getRows("CrmField");

                            while (rows.hasNext()) {

                                Row fieldRow = (Row) rows.next();
                                String columnName = (String) fieldRow.get("COLUMNNAME");
                                String label = (String) fieldRow.get("FIELDLABEL");
                                aList.add(label);
                                mytable.put(columnName, label);

                            }

                            // The attribute column goes last in aList, after the quick-create
                            // labels. With no CrmAttributes table it is left out of both aList and
                            // mytable.
                            if (attr != null) {
                                aList.add(attr.get("DISPLAYNAME"));
                            }

                            if (attr != null) {
                                mytable.put(attr.get("COLUMNNAME"), attr.get("DISPLAYNAME"));

                            }

                        }
                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("PriceBooks")) {

                    // Price books show only an attachments list. Any other personality, the
                    // activity ones included, leaves crit2 as it was before this chain.
                    if (personalityname.equals("ATTACHMENTSPERSONALITY")) {


                        crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);

                        aList.add("File Name");
                        aList.add("Size");
                        aList.add("Modified Time");
                        mytable.put("NAME", "File Name");
                        mytable.put("ATTACHMENTSIZE", "Size");
                        mytable.put("MODIFIEDTIME", "Modified Time");
                    }

                } else if (entityModule.equals("Cases")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        }

                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Vendors")) {

                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || (personalityname.equals("ACTIVITYHISTORYPERSONALITY")))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("PURCHASEORDERSPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmPurchaseOrder", "VENDORID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Due Date");
                            aList.add("PO Number");
                            aList.add("Amount");
                            mytable.put("PURCHASEORDERSUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("DUEDATE", "Due Date");
                            mytable.put("PONUMBER", "PO Number");
                            mytable.put("GRANDTOTAL", "Amount");
                        } else if (personalityname.equals("PRODUCTSPERSONALITY")) {
                            crit2 = new Criteria(new Column("CrmProducts", "VENDORID"), reqid, 0);
                            aList.add("Product Name");
                            aList.add("Product Code");
                            aList.add("Unit Price");
                            mytable.put("PRODUCTNAME", "Product Name");
                            mytable.put("PRODUCTCODE", "Product Code");
                            mytable.put("UNITPRICE", "Unit Price");
                        }
                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                    // This contacts check sits outside the activity test. It can match only on the
                    // non-activity path, where none of the cases above applied, and then sets the
                    // VENDORID criterion on CrmContactDetails.
                    if (personalityname.equals("CONTACTSPERSONALITY")) {
                        crit2 = new Criteria(new Column("CrmContactDetails", "VENDORID"), reqid, 0);
                        aList.add("First Name");
                        aList.add("Last Name");
                        aList.add("Phone");
                        aList.add("Email");
                        mytable.put("FIRSTNAME", "First Name");
                        mytable.put("LASTNAME", "Last Name");
                        mytable.put("PHONE", "Phone");
                        mytable.put("EMAIL", "Email");
                    }
                } else if (entityModule.equals("Quotes")) {
                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("SALESORDERSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSalesOrder", "QUOTEID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Due Date");

                            mytable.put("SALESORDERSUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("DUEDATE", "Due Date");

                        }
                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("SalesOrders")) {
                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        } else if (personalityname.equals("INVOICESPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmInvoice", "SALESORDERID"), reqid, 0);
                            aList.add("Subject");
                            aList.add("Status");
                            aList.add("Due Date");
                            mytable.put("INVOICESUBJECT", "Subject");
                            mytable.put("STATUS", "Status");
                            mytable.put("DUEDATE", "Due Date");

                        }
                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("PurchaseOrders")) {
                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || (personalityname.equals("ACTIVITYHISTORYPERSONALITY")))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        }

                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Invoices")) {
                    if (!((personalityname.equals("ACTIVITYPERSONALITY")) || personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        if (personalityname.equals("ATTACHMENTSPERSONALITY")) {

                            crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);
                            aList.add("File Name");
                            aList.add("Size");
                            aList.add("Modified Time");
                            mytable.put("NAME", "File Name");
                            mytable.put("ATTACHMENTSIZE", "Size");
                            mytable.put("MODIFIEDTIME", "Modified Time");

                        }
                    } else {

                        crit2 = new Criteria(new Column("CrmSeActivityRel", "SEID"), reqid, 0);
                        crit2 = crit2.and(crDateChk);
                        selectQ.setCriteria(crit2);
                    }

                } else if (entityModule.equals("Solutions")) {

                    // Solutions, like price books, handle only the attachments personality; every
                    // other personality leaves crit2 unchanged.
                    if (personalityname.equals("ATTACHMENTSPERSONALITY")) {


                        crit2 = new Criteria(new Column("CrmSeAttachmentsRel", "SEID"), reqid, 0);

                        aList.add("File Name");
                        aList.add("Size");
                        aList.add("Modified Time");
                        mytable.put("NAME", "File Name");
                        mytable.put("ATTACHMENTSIZE", "Size");
                        mytable.put("MODIFIEDTIME", "Modified Time");
                    }

                }
                // A null query means this personality has no list for this module. Model_Key is
                // removed so it no longer names an earlier entry's model, and EVAL_BODY_AGAIN
                // moves on without storing a model for this index.
                if (selectQ == null) {
                    pageContext.removeAttribute("Model_Key");
                    return (BodyTagSupport.EVAL_BODY_AGAIN);
                }

                // Every list except stage history gets CrmSalesEntity PRESENCE = true. It is ANDed
                // onto crit2, or becomes the only criterion when no branch set one.
                if (!(personalityname.equals("POTSTAGEHISTPERSONALITY"))) {

                    if (crit2 == null) {
                        crit2 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
                    } else {
                        crit2 = crit2.and(new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0));
                    }
                }

                // Every personality except the two activity ones and contact roles gets a fresh
                // query from QueryConstructor, built from crit2, replacing whatever selectQ held.
                // The three excluded personalities keep their hand-built query and the criteria
                // set on it earlier, so changes to crit2 after that point do not reach them.
                if (!((personalityname.equals("ACTIVITYPERSONALITY")) || (personalityname.equals("ACTIVITYHISTORYPERSONALITY")) || personalityname.equals("CONTACTSROLESPERSONALITY"))) {
                    selectQ = QueryConstructor.getForPersonality(personalityname, crit2);
                }

                try {
                    // The previous sort choice is stored per personality in request scope under
                    // keys such as previous_sort_column_NOTESPERSONALITY. The column value is a
                    // display label such as Title, not a database column name.
                    String sortColumnString = (String) pageContext.getAttribute("previous_sort_column_" + personalityname, PageContext.REQUEST_SCOPE);
                    String sortOrderString = (String) pageContext.getAttribute("previous_sort_order_" + personalityname, PageContext.REQUEST_SCOPE);
                    boolean asc = true;
                    // Only sort_desc gives descending order; a missing or different value keeps
                    // ascending.
                    if ((sortOrderString != null) && (sortOrderString.equals("sort_desc"))) {
                        asc = false;
                    }

                    // A failure while adding columns or sorts is printed and skipped. The query
                    // then runs with whatever columns it held at that point.
                    addSelectColumnsForPersonality(selectQ, personalityname, mytable, sortColumnString, asc);
                    if ((personalityname.equals("ACTIVITYPERSONALITY")) || (personalityname.equals("ACTIVITYHISTORYPERSONALITY"))) {

                        // The owner columns reuse the labels of the USER_ID, FIRST_NAME and
                        // LAST_NAME entries in aList and mytable.
                        selectQ.addSelectColumn(new Column("AaaUser", "USER_ID", "User Id"));
                        selectQ.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "First Name"));
                        selectQ.addSelectColumn(new Column("AaaUser", "LAST_NAME", "Owner Name"));

                    }

                    // Product and price book lists shown on a product or price book also select
                    // the list price and both ids of the CrmPrdPriceBkRel row. List Price is not
                    // in mytable, so it is matched here directly for sorting.
                    if (((personalityname.equals("PRICEBOOKSPERSONALITY")) || (personalityname.equals("PRODUCTSPERSONALITY"))) && (entityModule.equals("Products") || (entityModule.equals("PriceBooks")))) {
                        selectQ.addSelectColumn(new Column("CrmPrdPriceBkRel", "LISTPRICE", "List Price"));
                        selectQ.addSelectColumn(new Column("CrmPrdPriceBkRel", "BOOKID"));
                        selectQ.addSelectColumn(new Column("CrmPrdPriceBkRel", "PRODUCTID"));
                        if (sortColumnString != null && sortColumnString.equals("List Price")) {
                            selectQ.addSortColumn(new SortColumn(new Column("CrmPrdPriceBkRel", "LISTPRICE"), asc));
                        }
                    }

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                // The range is set on the final query before it goes to the custom view manager,
                // whose view model becomes the table navigator model stored for the page.
                selectQ.setRange(new Range(1, 0));
                CustomViewRequest custviewrequest = new CustomViewRequest(selectQ);
                ViewData viewpersonalitydata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
                TableNavigatorModel tablenavigmodel = (TableNavigatorModel) viewpersonalitydata.getModel();
                // Keys are scoped per tag and per pass. For example, pcId 7 at counter 2 gives
                // model key 7_2 and label list key 7_2_userList. Model_Key names the model from
                // the latest pass that stored one.
                String modelKey = pcId + "_" + counter;
                String removeattribute = modelKey + "_userList";
                Enumeration ee = session.getAttributeNames();
                while (ee.hasMoreElements()) {
                    String name = (String) ee.nextElement();
                }
                // removeValue is the older servlet name for removeAttribute. It clears any session
                // attribute with the same name as the label list about to be stored in page scope.
                session.removeValue(removeattribute);
                pageContext.setAttribute(modelKey, tablenavigmodel);
                pageContext.setAttribute("Model_Key", modelKey);

                pageContext.setAttribute(modelKey + "_userList", aList);


                return (BodyTagSupport.EVAL_BODY_AGAIN);
            } catch (Exception eee) {
                eee.printStackTrace();
                return (BodyTagSupport.EVAL_PAGE);
            }
        } else {
            return (BodyTagSupport.EVAL_PAGE);
        }
    }

    /**
     * Returns the module name of the sales entity with the given SEID by testing it against
     * personalities in a fixed order. Leads, Accounts, Contacts, Potentials, Activities,
     * Attachments and Campaigns come first, then each CrmModules row, whose CrmTab NAME is
     * returned on a match. The first match wins, so an entity matching several personalities takes
     * the earliest one. Returns null when none match.
     */
    private String identifyEntityBelonging(Long id) throws Exception {
        // Only SEID is set on the probe row; each isInstanceOf call asks whether that key belongs
        // to the named personality.
        Row row = new Row("CrmSalesEntity");
        row.set("SEID", id);
        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "LEADSPERSONALITY")) {
            return "Leads";
        }
        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "ACCOUNTSPERSONALITY")) {
            return "Accounts";
        }
        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "CONTACTSPERSONALITY")) {
            return "Contacts";
        }
        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "POTENTIALSPERSONALITY")) {
            return "Potentials";
        }

        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "ACTIVITYPERSONALITY")) {
            return "Activities";
        }
        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "ATTACHMENTSPERSONALITY")) {
            return "Attachments";
        }
        if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, "CAMPAIGNSPERSONALITY")) {
            return "Campaigns";
        }
        DataObject moduleInfo = CommonDBService.getModuleInfo();
        Iterator moduleRows = moduleInfo.getRows("CrmModules");
        while (moduleRows.hasNext()) {
            Row moduleRow = (Row) moduleRows.next();
            String personalityName = (String) moduleRow.get("PERSONALITY");
            if (PersistenceCacheUtil.getNonCachePersistenceHandle().isInstanceOf(row, personalityName)) {
                // The tab row is looked up through its link to the matching module row, so its
                // NAME is the module name that evalBody compares.
                Row tabRow = moduleInfo.getFirstRow("CrmTab", moduleRow);
                return (String) tabRow.get("NAME");
            }
        }
        return null;
    }

    /**
     * Replaces every select column of sq with all columns of the personality's constituent tables,
     * in table order and then each table's column order. xx maps column names to display aliases,
     * and a column gets a sort entry when its alias equals sortColumnString. Example: xx maps
     * TITLE to Title and sortColumnString is Title, so TITLE is selected as Title and sorted on. A
     * column name found in several tables gets the same alias in each and, on a match, a sort
     * entry in each.
     */
    void addSelectColumnsForPersonality(SelectQuery sq, String personalityName, Hashtable xx, String sortColumnString, boolean asc) throws Exception {
        List tables = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        List selectColumns = sq.getSelectColumns();
        int colsSize = selectColumns.size();
        // Removing from the last index down keeps the remaining indices valid; removing upward
        // would shift later columns under the loop.
        for (int i = colsSize - 1; i > -1; i--) {
            sq.removeSelectColumn(i);
        }
        for (int i = 0; i < tables.size(); i++) {
            String tableName = (String) tables.get(i);
            TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName);
            List columnNames = tdef.getColumnNames();
            String key = null;
            for (int j = 0; j < columnNames.size(); j++) {
                String columnName = (String) columnNames.get(j);
                // With a null map no aliases or sorts are added. evalBody passes a newly created
                // table, so it is never null there.
                if (xx != null) {
                    String aliasName = (String) xx.get(columnName);
                    if (aliasName == null) {
                        sq.addSelectColumn(new Column(tableName, columnName));
                    } else {
                        sq.addSelectColumn(new Column(tableName, columnName, aliasName));
                    }
                    if (sortColumnString != null && aliasName != null && aliasName.equals(sortColumnString)) {
                        sq.addSortColumn(new SortColumn(new Column(tableName, columnName), asc));
                    }
                } else {
                    sq.addSelectColumn(new Column(tableName, columnName));
                }
            }
        }
    }

    /**
     * Advances to the next entry and builds it. Example with three ids: the passes for counter 1
     * and 2 run from here, and the call after pass 2 raises counter to 3, where evalBody returns
     * EVAL_PAGE. Once counter equals totalRows it is not incremented again.
     */
    public int doAfterBody() {
        if (counter < totalRows) {
            counter++;
            return evalBody();
        } else {
            return (BodyTagSupport.EVAL_PAGE);
        }
    }

    /**
     * Copies the buffered body output to the enclosing writer; when no body content was buffered,
     * nothing is written. A write failure is printed and the tag still returns EVAL_PAGE.
     */
    @Override
    public int doEndTag() throws JspTagException {
        if (bodyContent != null) {
            try {
                bodyContent.writeOut(bodyContent.getEnclosingWriter());
            } catch (Exception yy) {
                yy.printStackTrace();
            }
        }

        return (BodyTagSupport.EVAL_PAGE);
    }

    /**
     * Builds the product-list criterion for a record of entityModule. The relationship table comes
     * from the module-to-Products multi-relation info, and the column is the primary key of the
     * module's base table, matched against reqid. It appends three fixed product labels to aList
     * and mytable in place, plus the CrmAttributes column when that table is present.
     */
    Criteria doForProductPersonality(String entityModule, Long reqid, List aList, Hashtable mytable) throws Exception {
        DataObject info = CommonDBService.getInfo(entityModule, "Products");
        DataObject moduleInfo = CommonDBService.getModuleInfo(entityModule);
        String baseTable = (String) moduleInfo.getFirstValue("CrmModules", "BASETABLE");
        String pkColumn = CommonDBService.getPKColumn(baseTable);
        String relTable = (String) info.getFirstValue("CrmMultiRelAttribute", "RELATIONSHIPTABLE");
        Criteria cr = new Criteria(new Column(relTable, pkColumn), reqid, 0);
        Row attr = null;
        if (info.containsTable("CrmAttributes")) {
            attr = info.getFirstRow("CrmAttributes");
        }
        aList.add("Product Name");
        aList.add("Product Code");
        aList.add("Unit Price");
        // The attribute column comes after the three product labels, and is added to aList and
        // mytable only when CrmAttributes is present.
        if (attr != null) {
            aList.add(attr.get("DISPLAYNAME"));
        }
        mytable.put("PRODUCTNAME", "Product Name");
        mytable.put("PRODUCTCODE", "Product Code");
        mytable.put("UNITPRICE", "Unit Price");
        if (attr != null) {
            mytable.put(attr.get("COLUMNNAME"), attr.get("DISPLAYNAME"));

        }
        return cr;
    }
}
