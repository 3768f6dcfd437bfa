/*
 * Lists all events as a paged, sortable table. One SelectQuery runs from CrmSalesEntity through
 * CrmActivity to CrmEvent and joins the activity-relation tables and each related module's table,
 * so a row can carry the name and id of its linked account, lead, contact and so on. Sort column
 * and order come from request parameters, with defaults. The row window comes from
 * FROM_INDEX/TO_INDEX request attributes when "mod" is present. The query runs through the custom
 * view manager, and the resulting TableNavigatorModel is stored with the sort state for the page.
 * Any exception leads to the Failure forward with an error title.
 */
package com.adventnet.crm.activities.events.actions;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This is ViewAllEvents action class.
 */

public class ViewAllEventsAction extends Action
{
    private static Logger logger = Logger.getLogger(ViewAllEventsAction.class.getName());

    /**
     * get the events and display
     * @param Actionmapping, ActionForm, HttpServletRequest, HttpServletResponse
     * @return ActionForward this forward to given paths based on result 
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {
        String target = null;
        // By default the query range starts at row 1 with an upper bound of 20.
        long FROM_INDEX = 1;
        long TO_INDEX = 20;
        try
        {
            // getUserPrincipal returns null for an unauthenticated request. The resulting
            // exception is caught below and ends at Failure.
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            PersistenceCacheUtil.getUserId(loginName);
            String sortEventColumnString = request.getParameter("sortEventColumnString");
            String sortEventOrderString = request.getParameter("sortEventOrderString");
            // By default the list is sorted by event start time, newest first.
            if (sortEventColumnString == null || sortEventColumnString.length() == 0) 
                sortEventColumnString = "EVENTSTARTDATETIME";
            if (sortEventOrderString == null || sortEventOrderString.length() == 0) 
                sortEventOrderString = "sort_desc";
            // Any order string other than "sort_desc" sorts ascending.
            boolean event_asc = true;
            if (sortEventOrderString != null && sortEventOrderString.equals("sort_desc")) 
                event_asc = false;
            SelectQuery eventSQ = new SelectQueryImpl(new Table("CrmSalesEntity"));
            eventSQ.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmActivity"),new String[] {"SEID"},new String[] {"ACTIVITYID"},2));
            eventSQ.addJoin(new Join(new Table("CrmActivity"),new Table("CrmEvent"),new String[] {"ACTIVITYID"},new String[] {"EVENTID"},2));

            // CrmSeActivityRel links an activity to the record it concerns. Its SEID is matched
            // against the id column of each module table below, so only the matching table
            // supplies values for a relation row.
            eventSQ.addJoin(new Join(new Table("CrmActivity"),new Table("CrmSeActivityRel"),new String[] {"ACTIVITYID"},new String[] {"ACTIVITYID"},1));
            //LEFT JOIN FOR SEE CHECK 'CrmSeActivityRel','SEID'
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmAccount"),new String[] {"SEID"},new String[] {"ACCOUNTID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmLeadDetails"),new String[] {"SEID"},new String[] {"LEADID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmPotential"),new String[] {"SEID"},new String[] {"POTENTIALID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCampaign"),new String[] {"SEID"},new String[] {"CAMPAIGNID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmProducts"),new String[] {"SEID"},new String[] {"PRODUCTID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCase"),new String[] {"SEID"},new String[] {"CASEID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmVendors"),new String[] {"SEID"},new String[] {"VENDORID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmQuote"),new String[] {"SEID"},new String[] {"QUOTEID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmSalesOrder"),new String[] {"SEID"},new String[] {"SALESORDERID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmPurchaseOrder"),new String[] {"SEID"},new String[] {"PURCHASEORDERID"},1));
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmInvoice"),new String[] {"SEID"},new String[] {"INVOICEID"},1));
            
            // Contacts are reached separately: CrmCntActivityRel is joined on ACTIVITYID from the
            // relation table, then to CrmContactDetails by CONTACTID.
            eventSQ.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCntActivityRel"),new String[] {"ACTIVITYID"},new String[] {"ACTIVITYID"},1));

            eventSQ.addJoin(new Join(new Table("CrmCntActivityRel"),new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1));

            // Each row gets the activity id and subject, the event start time, and a name and id
            // for every related table. These feed the table's link columns.
            eventSQ.addSelectColumn(new Column("CrmActivity","ACTIVITYID"));
            eventSQ.addSelectColumn(new Column("CrmActivity","SUBJECT"));

            eventSQ.addSelectColumn(new Column("CrmEvent","EVENTSTARTDATETIME"));

            eventSQ.addSelectColumn(new Column("CrmAccount","ACCOUNTNAME"));
            eventSQ.addSelectColumn(new Column("CrmAccount","ACCOUNTID"));

            eventSQ.addSelectColumn(new Column("CrmPotential","POTENTIALNAME"));
            eventSQ.addSelectColumn(new Column("CrmPotential","POTENTIALID"));

            eventSQ.addSelectColumn(new Column("CrmCampaign","CAMPAIGNNAME"));
            eventSQ.addSelectColumn(new Column("CrmCampaign","CAMPAIGNID"));

            eventSQ.addSelectColumn(new Column("CrmProducts","PRODUCTNAME"));
            eventSQ.addSelectColumn(new Column("CrmProducts","PRODUCTID"));

            eventSQ.addSelectColumn(new Column("CrmCase","CASESUBJECT"));
            eventSQ.addSelectColumn(new Column("CrmCase","CASEID"));
            
            eventSQ.addSelectColumn(new Column("CrmVendors","VENDORNAME"));
            eventSQ.addSelectColumn(new Column("CrmVendors","VENDORID"));
            
            eventSQ.addSelectColumn(new Column("CrmQuote","QUOTESUBJECT"));
            eventSQ.addSelectColumn(new Column("CrmQuote","QUOTEID"));
            
            eventSQ.addSelectColumn(new Column("CrmSalesOrder","SALESORDERSUBJECT"));
            eventSQ.addSelectColumn(new Column("CrmSalesOrder","SALESORDERID"));
            
            eventSQ.addSelectColumn(new Column("CrmPurchaseOrder","PURCHASEORDERSUBJECT"));
            eventSQ.addSelectColumn(new Column("CrmPurchaseOrder","PURCHASEORDERID"));
            
            eventSQ.addSelectColumn(new Column("CrmInvoice","INVOICESUBJECT"));
            eventSQ.addSelectColumn(new Column("CrmInvoice","INVOICEID"));

            // Leads and contacts both have FIRSTNAME and LASTNAME, so aliases keep the two pairs
            // apart in the result.
            eventSQ.addSelectColumn(new Column("CrmLeadDetails","FIRSTNAME","LEADFNAME"));
            eventSQ.addSelectColumn(new Column("CrmLeadDetails","LASTNAME","LEADLNAME"));
            eventSQ.addSelectColumn(new Column("CrmLeadDetails","LEADID"));

            eventSQ.addSelectColumn(new Column("CrmContactDetails","FIRSTNAME","CNTFNAME"));
            eventSQ.addSelectColumn(new Column("CrmContactDetails","LASTNAME","CNTLNAME"));
            eventSQ.addSelectColumn(new Column("CrmContactDetails","CONTACTID"));

            // SUBJECT lives on CrmActivity. Any other sort column name is looked up on CrmEvent,
            // so it must exist there.
            String sortEventTable = null;
            if (sortEventColumnString.equals("SUBJECT")) 
                sortEventTable = "CrmActivity";
            else
                sortEventTable = "CrmEvent";

            eventSQ.addSortColumn(new SortColumn(new Column(sortEventTable, sortEventColumnString), event_asc));

            // Only entities whose PRESENCE is true are listed.
            Criteria cr1 = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);

            eventSQ.setCriteria(cr1);
            // When paging, the query range is widened to the requested TO_INDEX so the model holds
            // rows up to the page being shown. The attribute must be a String, or the cast throws
            // and the request ends at Failure.
            if (request.getParameter("mod") != null && request.getAttribute("TO_INDEX") != null)
                TO_INDEX = Long.parseLong((String)request.getAttribute("TO_INDEX"));
            // The long is cast to int for Range, so only values within int range keep their
            // meaning.
            eventSQ.setRange(new Range(1,(int)TO_INDEX));

            CustomViewRequest custviewrequest1 = new CustomViewRequest(eventSQ);

            // The custom view manager returns ViewData whose model is the TableNavigatorModel that
            // the page renders.
            ViewData viewaccountdata1 = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest1);

            TableNavigatorModel evtablenavigmodel = (TableNavigatorModel)viewaccountdata1.getModel();  
            // With "mod", the visible window narrows to FROM_INDEX..TO_INDEX. For example,
            // attributes "21" and "40" fetch rows 1 to 40 and show 21 to 40. Without "mod", the
            // model keeps its default view.
            if((request.getParameter("mod"))!=null)
            {
                if (request.getAttribute("FROM_INDEX") != null)
                     FROM_INDEX = Long.parseLong((String)request.getAttribute("FROM_INDEX"));
                if (request.getAttribute("TO_INDEX") != null)
                    TO_INDEX = Long.parseLong((String)request.getAttribute("TO_INDEX"));
                evtablenavigmodel.showRange(FROM_INDEX,TO_INDEX);
            }    
            // The previous sort column and order are returned so the page can keep or toggle them
            // on the next click.
            request.setAttribute("AllEventsModel",evtablenavigmodel);
            request.setAttribute("title_key","crm.title.view.all.events");
            request.setAttribute("previous_sort_column_event",sortEventColumnString);
            request.setAttribute("previous_sort_order_event",sortEventOrderString);
            request.setAttribute("module","Activities");
            target = "success";
        }   
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
            request.setAttribute("title_key","crm.title.view.all.events.error");
            target = "Failure";
        }
        return mapping.findForward(target);
    }
}
