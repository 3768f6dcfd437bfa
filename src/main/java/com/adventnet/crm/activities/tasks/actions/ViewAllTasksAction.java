/*
 * Builds the All Tasks list: one query starts from sales entities joined to activities and tasks,
 * with further joins to each kind of related record and to contacts, so a row can show a task and
 * what it belongs to. Sorting comes from sortTaskColumnString and sortTaskOrderString, defaulting
 * to due date descending; searchCr picks a preset filter, searchString adds a subject match, and a
 * PRESENCE check is always added. The query runs through the custom view manager, and the
 * TableNavigatorModel it returns is narrowed to a page when the mod parameter is present. The
 * model and the applied sort settings go into request attributes for the success view.
 */
package com.adventnet.crm.activities.tasks.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.security.Principal;
import java.sql.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewAllTasksAction extends Action {

    // Get the instance of logger for errors
    private static Logger logger = Logger.getLogger(ViewAllTasksAction.class.getName());

    /**
     * Every outcome is a forward: "success" after the model is built, "Failure" for any exception
     * raised while building the query or reading the data.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response)
            throws ServletException, IOException {

        String target = null;
        // Default page bounds; without mod and without a TO_INDEX attribute the query fetches
        // records 1 to 20.
        long FROM_INDEX = 1;
        long TO_INDEX = 20;
        try {
            // Getting the current logged in username
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            // The user id is used only by the MyOpenTasks and MyClosedTasks filters, which match
            // it against the owner column.
            Long userID = PersistenceCacheUtil.getUserId(loginName);

            /***** The code to retrieve the sorting column and sorting order *****/

            String searchCr = request.getParameter("searchCr");
            String searchString = request.getParameter("searchString");
            String sortTaskColumnString = request.getParameter("sortTaskColumnString");
            String sortTaskOrderString = request.getParameter("sortTaskOrderString");

            if (sortTaskColumnString == null || sortTaskColumnString.length() == 0) { //No I18N
                sortTaskColumnString = "DUEDATE"; // No I18N
            }
            if (sortTaskOrderString == null || sortTaskOrderString.length() == 0) {
                sortTaskOrderString = "sort_desc"; // No I18N
            }
            // Only the exact text "sort_desc" sorts descending; any other value, such as
            // "sort_asc" or a typo, sorts ascending.
            boolean task_asc = true;

            if (sortTaskOrderString != null) {
                if (sortTaskOrderString.equals("sort_desc")) { // No I18N
                    task_asc = false;
                }
            }
            // The base table is CrmSalesEntity, whose SEID is matched to CrmActivity's ACTIVITYID,
            // so every row is an activity that also has a sales entity row carrying PRESENCE and
            // the owner.
            SelectQuery taskSQ = new SelectQueryImpl(new Table("CrmSalesEntity"));        // No I18N
            // Only the joins to CrmActivity and CrmTask use join type 2; all other joins use type
            // 1.
            taskSQ.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmActivity"), new String[]{"SEID"}, new String[]{"ACTIVITYID"}, 2));
            taskSQ.addJoin(new Join(new Table("CrmActivity"), new Table("CrmTask"), new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, 2));
            // CrmSeActivityRel gives the activity a related SEID, and the joins that follow match
            // that one SEID against each module's id column, so whichever module table holds it
            // supplies the name and id columns.
            taskSQ.addJoin(new Join(new Table("CrmActivity"), new Table("CrmSeActivityRel"), new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmAccount"), new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmLeadDetails"), new String[]{"SEID"}, new String[]{"LEADID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmPotential"), new String[]{"SEID"}, new String[]{"POTENTIALID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmCampaign"), new String[]{"SEID"}, new String[]{"CAMPAIGNID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmProducts"), new String[]{"SEID"}, new String[]{"PRODUCTID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmCase"), new String[]{"SEID"}, new String[]{"CASEID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmVendors"), new String[]{"SEID"}, new String[]{"VENDORID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmQuote"), new String[]{"SEID"}, new String[]{"QUOTEID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmSalesOrder"), new String[]{"SEID"}, new String[]{"SALESORDERID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmPurchaseOrder"), new String[]{"SEID"}, new String[]{"PURCHASEORDERID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmInvoice"), new String[]{"SEID"}, new String[]{"INVOICEID"}, 1));
            // Contacts are reached through their own relation table keyed by ACTIVITYID rather
            // than through CrmSeActivityRel.
            taskSQ.addJoin(new Join(new Table("CrmActivity"), new Table("CrmCntActivityRel"), new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, 1));
            taskSQ.addJoin(new Join(new Table("CrmCntActivityRel"), new Table("CrmContactDetails"), new String[]{"CONTACTID"}, new String[]{"CONTACTID"}, 1));

            // The select list holds the activity and task fields first, then a name and id pair
            // for each related module so the view can both show and link the record.
            taskSQ.addSelectColumn(new Column("CrmActivity", "ACTIVITYID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmTask", "DUEDATE")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmActivity", "SUBJECT")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmTask", "PRIORITY")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmTask", "STATUS")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmAccount", "ACCOUNTID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmPotential", "POTENTIALNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmPotential", "POTENTIALID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmProducts", "PRODUCTNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmProducts", "PRODUCTID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmCase", "CASESUBJECT")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmCase", "CASEID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmVendors", "VENDORNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmVendors", "VENDORID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmQuote", "QUOTESUBJECT")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmQuote", "QUOTEID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmSalesOrder", "SALESORDERSUBJECT")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmSalesOrder", "SALESORDERID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmPurchaseOrder", "PURCHASEORDERSUBJECT")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmPurchaseOrder", "PURCHASEORDERID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmInvoice", "INVOICESUBJECT")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmInvoice", "INVOICEID")); // No I18N
            // Leads and contacts both have FIRSTNAME and LASTNAME, so aliases such as LEADFNAME
            // and CNTFNAME keep the four values apart in one row.
            taskSQ.addSelectColumn(new Column("CrmLeadDetails", "FIRSTNAME", "LEADFNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmLeadDetails", "LASTNAME", "LEADLNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmLeadDetails", "LEADID")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME", "CNTFNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmContactDetails", "LASTNAME", "CNTLNAME")); // No I18N
            taskSQ.addSelectColumn(new Column("CrmContactDetails", "CONTACTID")); // No I18N

            // task query
            String sortTaskTable = null;
            // SUBJECT is the one sort column read from CrmActivity; any other name is looked up on
            // CrmTask, so sortTaskColumnString must name a CrmTask column unless it is SUBJECT.
            if (sortTaskColumnString.equals("SUBJECT")) { // No I18N
                sortTaskTable = "CrmActivity";
            }
            // To add the sort column in the select query for the AllTasks
            else{
                sortTaskTable = "CrmTask";
            }
            taskSQ.addSortColumn(new SortColumn(new Column(sortTaskTable, sortTaskColumnString), task_asc));

            // cr1 collects the filters with and; null means no filter has been added yet.
            Criteria cr1 = null;
            // Search Criteria
            if ((searchCr != null) && !(searchCr.length() == 0)) {

                // Open and Closed differ only in the comparison code used against "Completed", and
                // the My variants add a match of the owner against the current user.
                if (searchCr.equals("Open")) { // No I18N

                    cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 3); // No I18N
                } else if (searchCr.equals("Closed")) { // No I18N
                    cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 2); // No I18N
                } else if (searchCr.equals("MyOpenTasks")) { // No I18N
                    cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 3); // No I18N
                    cr1 = cr1.and(new Criteria(new Column("CrmSalesEntity", "SMOWNERID"), userID, 0)); // No I18N
                } else if (searchCr.equals("MyClosedTasks")) { // No I18N
                    cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 2); // No I18N
                    cr1 = cr1.and(new Criteria(new Column("CrmSalesEntity", "SMOWNERID"), userID, 0)); // No I18N

                } else {
                    // One timestamp is taken so all date filters in this request compare against
                    // the same moment.
                    long currentTime = System.currentTimeMillis(); // No I18N
                    if (searchCr.equals("todayPlusOD")) { // No I18N
                        // Due date < or = today
                        cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 3); // No I18N
                        cr1 = cr1.and(new Criteria(new Column("CrmTask", "DUEDATE"), new java.sql.Date(currentTime), 6)); // No I18N
                    } else if (searchCr.equals("nextSevenDaysplusOD")) { // No I18N
                        // Due date <= next seven days
                        cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 3); // No I18N
                        // 7 * 24 * 3600 * 1000 is 604,800,000 ms, which still fits in an int, so
                        // the product does not overflow before the cast to long.
                        cr1 = cr1.and(new Criteria(new Column("CrmTask", "DUEDATE"), new java.sql.Date(currentTime + (long) (7 * 24 * 3600 * 1000)), 6)); // No I18N
                    } else if (searchCr.equals("Overdue")) { // No I18N
                        // Due date is < today
                        cr1 = new Criteria(new Column("CrmTask", "STATUS"), "Completed", 3); // No I18N
                        // A searchCr value matching none of these names leaves cr1 null, so only
                        // the search string and presence checks apply.
                        cr1 = cr1.and(new Criteria(new Column("CrmTask", "DUEDATE"), new java.sql.Date(currentTime), 7)); // No I18N
                    }
                }
            }
            // Search String
            if ((searchString != null) && !(searchString.length() == 0)) {
                if (cr1 != null) {
                    // The text is wrapped in asterisks, for example "call" becomes "*call*", and
                    // is joined to any preset filter with and.
                    cr1 = cr1.and(new Criteria(new Column("CrmActivity", "SUBJECT"), "*" + searchString + "*", 2)); // No I18N
                } else {
                    cr1 = new Criteria(new Column("CrmActivity", "SUBJECT"), "*" + searchString + "*", 2); // No I18N
                }
            }
            // The presence check is always added last, so rows whose sales entity has PRESENCE
            // false never appear whatever other filters apply.
            Criteria presence_cr = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
            if (cr1 != null) {
                cr1 = cr1.and(presence_cr);
            } else {
                cr1 = presence_cr;
            }
            taskSQ.setCriteria(cr1);

            // The query fetches records 1 to TO_INDEX. showRange below only moves
            // within the model it returns.
            if (request.getParameter("mod") != null && request.getAttribute("TO_INDEX") != null) {
                // TO_INDEX comes from a request attribute, not a parameter, and must be a String
                // holding a number; otherwise the cast or the parse throws and the result is the
                // Failure forward.
                TO_INDEX = Long.parseLong((String) request.getAttribute("TO_INDEX")); // No I18N
            }
            // The range always starts at 1, so asking for records 21 to 40 fetches 1 to 40; the
            // long is cast to int here.
            taskSQ.setRange(new Range(1, (int) TO_INDEX));
            CustomViewRequest custviewrequest1 = new CustomViewRequest(taskSQ);
            // getData runs the query; the model it returns holds every fetched row up to TO_INDEX.
            ViewData viewaccountdata1 = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest1);

            // Table Navigator model for pagination
            TableNavigatorModel tablenavigmodel1 = (TableNavigatorModel) viewaccountdata1.getModel();

            // We make the model show the records within the range requested, only when the "mod" parameter is present
            if (request.getParameter("mod") != null) {

                // Setting the FROM_INDEX and TO_INDEX from the request attributes
                if (request.getAttribute("FROM_INDEX") != null) {
                    // Both bounds are read again here; with FROM_INDEX "21" and TO_INDEX "40" the
                    // model holds rows 1 to 40 and showRange shows rows 21 to 40.
                    FROM_INDEX = Long.parseLong((String) request.getAttribute("FROM_INDEX")); // No I18N
                }
                if (request.getAttribute("TO_INDEX") != null) {
                    TO_INDEX = Long.parseLong((String) request.getAttribute("TO_INDEX")); // No I18N
                }

                //Used to return the records within the range specified
                tablenavigmodel1.showRange(FROM_INDEX, TO_INDEX);
            }
            // The effective sort column and order, including the defaults chosen above, are stored
            // so the view sees what was actually applied.
            request.setAttribute("AllTasksModel", tablenavigmodel1); // No I18N
            request.setAttribute("title_key", "crm.title.view.all.tasks");
            request.setAttribute("previous_sort_column_task", sortTaskColumnString); // No I18N
            request.setAttribute("previous_sort_order_task", sortTaskOrderString); // No I18N
            request.setAttribute("module", "Activities");
            target = "success";
        }
        catch (Exception e) {
            // Uses "Failure" as the forward name and a separate error title key so the error page
            // can show its own title.
            target = "Failure";
            request.setAttribute("title_key", "crm.title.view.all.tasks.error");
            logger.log(Level.WARNING,e.toString(),e);
        }
        // On both paths target is set before this line, so the lookup always uses "success" or
        // "Failure".
        return mapping.findForward(target);
    }
}
