/*
 * Builds the data for a CRM home page as a Struts action: one list of tasks and one list of the
 * current day's events. Each list is a SelectQuery rooted at CrmSalesEntity, joined through
 * CrmActivity to the task or event table and to the related accounts, leads, contacts and similar
 * records. Request parameters choose the filter and the sort column and order, and the results are
 * fetched through the custom view manager. Both TableNavigatorModel results and the sort settings
 * go into request attributes before forwarding to "ShowHomePage", or to "failure" if anything in
 * the try block throws. Two private helpers fill the CrmYear table with seven consecutive years
 * when it holds no rows.
 */
package com.adventnet.crm.common.actions;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowHomePage extends Action {
    private static Logger logger = Logger.getLogger(ShowHomePage.class.getName());

	/**
	 * Runs both queries in turn and stores their models on the request. Any exception inside the
	 * try block, including a bad index attribute or a date parse failure, is caught and turned
	 * into the "failure" forward with an error title key.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String target = null;
		Long userid = null;
		String username = "";
		Hashtable custom_view_names = null;
		Principal pr = request.getUserPrincipal();
		String frm = "FROM_INDEX";
		String toIdx = "TO_INDEX";
		long frmIndex = 1;
		long toIndex = 10;
	    // This runs before the try block and needs an authenticated request. If there is no
	    // principal, the exception leaves execute instead of reaching the failure forward.
	    String loginName = pr.getName();
		try {
            // The login name is resolved to the owner id here, and the "MyOpenTasks" and
            // "MyClosedTasks" filters compare SMOWNERID against it.
            Long userID=PersistenceCacheUtil.getUserId(loginName);
            

            String searchCr = request.getParameter("searchCr");
            String searchString = request.getParameter("searchString");

			String sortTaskColumnString = request.getParameter("sortTaskColumnString");
			String sortTaskOrderString = request.getParameter("sortTaskOrderString");

		    // Missing or empty sort parameters default to DUEDATE with "sort_desc". Any order
		    // value other than exactly "sort_desc" gives ascending, so "sort_asc" and "xyz" both
		    // sort ascending.
		    if (sortTaskColumnString == null || sortTaskColumnString.length() == 0)
			{
				sortTaskColumnString = "DUEDATE";
			}
			if (sortTaskOrderString == null || sortTaskOrderString.length() == 0)
			{
    			sortTaskOrderString = "sort_desc";
			}
			boolean task_asc = true;
			if (sortTaskOrderString != null && sortTaskOrderString.equals("sort_desc"))
			{
	   			task_asc = false;
			}
			String sortEventColumnString = request.getParameter("sortEventColumnString");
			String sortEventOrderString = request.getParameter("sortEventOrderString");

		    if (sortEventColumnString == null || sortEventColumnString.length() == 0)
			{
				sortEventColumnString = "EVENTSTARTDATETIME";
			}
			if (sortEventOrderString == null || sortEventOrderString.length() == 0)
			{
    			sortEventOrderString = "sort_desc";
			}
			boolean event_asc = true;
			if (sortEventOrderString != null && sortEventOrderString.equals("sort_desc"))
			{
	   			event_asc = false;
			}
		
			// Builds the task query. The first two joins link each sales entity to its activity
			// and task, using join type 2. The rest use type 1 and hang the related records off
			// CrmSeActivityRel.
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			
			sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmActivity"),new String[]{"SEID"},new String[]{"ACTIVITYID"},2));
			sq.addJoin(new Join(new Table("CrmActivity"),new Table("CrmTask"),new String[]{"ACTIVITYID"},new String[]{"TASKID"},2));
						
			// Every related table is matched by its own id against the same CrmSeActivityRel.SEID,
			// so for one activity row only the table whose id equals that SEID supplies values.
			sq.addJoin(new Join(new Table("CrmActivity"),new Table("CrmSeActivityRel"),new String[] {"ACTIVITYID"},new String[] {"ACTIVITYID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmAccount"),new String[] {"SEID"},new String[] {"ACCOUNTID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmLeadDetails"),new String[] {"SEID"},new String[] {"LEADID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmPotential"),new String[] {"SEID"},new String[] {"POTENTIALID"},1));
							sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCntActivityRel"),new String[] {"ACTIVITYID"},new String[] {"ACTIVITYID"},1));
							sq.addJoin(new Join(new Table("CrmCntActivityRel"),new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCampaign"),new String[] {"SEID"},new String[] {"CAMPAIGNID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmProducts"),new String[] {"SEID"},new String[] {"PRODUCTID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCase"),new String[] {"SEID"},new String[] {"CASEID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmVendors"),new String[] {"SEID"},new String[] {"VENDORID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmQuote"),new String[] {"SEID"},new String[] {"QUOTEID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmSalesOrder"),new String[] {"SEID"},new String[] {"SALESORDERID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmPurchaseOrder"),new String[] {"SEID"},new String[] {"PURCHASEORDERID"},1));
					sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmInvoice"),new String[] {"SEID"},new String[] {"INVOICEID"},1));
			
			sq.addSelectColumn(new Column("CrmActivity","ACTIVITYID"));
			sq.addSelectColumn(new Column("CrmTask","DUEDATE"));
			sq.addSelectColumn(new Column("CrmActivity","SUBJECT"));
			sq.addSelectColumn(new Column("CrmTask","PRIORITY"));
			sq.addSelectColumn(new Column("CrmTask","STATUS"));
			sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));
			sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
			sq.addSelectColumn(new Column("CrmPotential", "POTENTIALNAME"));
			sq.addSelectColumn(new Column("CrmPotential", "POTENTIALID"));
			sq.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNNAME"));
			sq.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNID"));
			sq.addSelectColumn(new Column("CrmProducts", "PRODUCTNAME"));
			sq.addSelectColumn(new Column("CrmProducts", "PRODUCTID"));
			sq.addSelectColumn(new Column("CrmCase", "CASESUBJECT"));
			sq.addSelectColumn(new Column("CrmCase", "CASEID"));
			sq.addSelectColumn(new Column("CrmVendors", "VENDORNAME"));
			sq.addSelectColumn(new Column("CrmVendors", "VENDORID"));
			sq.addSelectColumn(new Column("CrmQuote", "QUOTESUBJECT"));
			sq.addSelectColumn(new Column("CrmQuote", "QUOTEID"));
			sq.addSelectColumn(new Column("CrmSalesOrder", "SALESORDERSUBJECT"));
			sq.addSelectColumn(new Column("CrmSalesOrder", "SALESORDERID"));
			sq.addSelectColumn(new Column("CrmPurchaseOrder", "PURCHASEORDERSUBJECT"));
			sq.addSelectColumn(new Column("CrmPurchaseOrder", "PURCHASEORDERID"));
			sq.addSelectColumn(new Column("CrmInvoice", "INVOICESUBJECT"));
			sq.addSelectColumn(new Column("CrmInvoice", "INVOICEID"));
			// Aliases keep the FIRSTNAME and LASTNAME columns of leads and contacts apart, because
			// both tables use the same column names in one result row.
			sq.addSelectColumn(new Column("CrmLeadDetails", "FIRSTNAME", "LEADFNAME"));
			sq.addSelectColumn(new Column("CrmLeadDetails", "LASTNAME", "LEADLNAME"));
			sq.addSelectColumn(new Column("CrmLeadDetails", "LEADID"));
			sq.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME", "CNTFNAME"));
			sq.addSelectColumn(new Column("CrmContactDetails", "LASTNAME", "CNTLNAME"));
			sq.addSelectColumn(new Column("CrmContactDetails", "CONTACTID"));

			// Only SUBJECT is looked up on CrmActivity. Any other sort column name is taken from
			// the request as given and qualified with CrmTask, so it must be a real CrmTask column
			// or the query fails and the page forwards to "failure".
			String sortTaskTable = null;
            if( sortTaskColumnString.equals("SUBJECT") )
			{
				sortTaskTable = "CrmActivity";
			}
			else
			{
	            sortTaskTable = "CrmTask";
			}
			sq.addSortColumn(new SortColumn(new Column(sortTaskTable,sortTaskColumnString),task_asc));
			
			Criteria cr1 = null;
			// currentTime is read once so that every date filter below uses the same instant. cal
			// is moved forward one day to give tomorrow's date for the "tomorrow" filter.
			long currentTime = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE,1);
			Date dueSqlDate = new Date( cal.getTime().getTime());
			// A searchCr value that matches none of the branches leaves cr1 null, so only the
			// search text and presence filters apply. A missing or empty searchCr falls to the
			// else branch and gets the same status filter as "Open".
			if(searchCr != null && searchCr.length() != 0)
		    {
					if(searchCr.equals("Open"))
					{
		 				cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
					}
					else if(searchCr.equals("Closed"))
					{
		 				cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",2);
					}
					else if(searchCr.equals("MyOpenTasks"))
					{
		 				// The "My" variants add an owner match on CrmSalesEntity.SMOWNERID to the
		 				// same status filters used by "Open" and "Closed".
		 				cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
						cr1 = cr1.and(new Criteria(new Column("CrmSalesEntity","SMOWNERID"),userID,0));
					}
					else if(searchCr.equals("MyClosedTasks"))
					{
		 				cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",2);
						cr1 = cr1.and(new Criteria(new Column("CrmSalesEntity","SMOWNERID"),userID,0));
					}
					else if(searchCr.equals("today"))
					{
		 				cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
						cr1 = cr1.and(new Criteria(new Column("CrmTask","DUEDATE"), new Date(currentTime),0));
					}
					else if(searchCr.equals("tomorrow"))
					{
						cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
						cr1 = cr1.and(new Criteria(new Column("CrmTask","DUEDATE"), dueSqlDate,0));
					}
					else if(searchCr.equals("todayPlusOD"))
					{
						cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
						// "todayPlusOD" and "nextSevenDaysplusOD" use the same comparator code and
						// differ only in the reference date: now, or now plus seven days.
						cr1 = cr1.and(new Criteria(new Column("CrmTask","DUEDATE"), new Date(currentTime),6));
					}
					else if(searchCr.equals("nextSevenDaysplusOD"))
					{
						cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
						// The offset is computed in int arithmetic: 24*60*60*1000 = 86,400,000 ms
						// per day, and times 7 gives 604,800,000. That still fits an int. A day
						// count of 25 or more would overflow before it is added to the long
						// currentTime.
						cr1 = cr1.and(new Criteria(new Column("CrmTask","DUEDATE"), new Date(currentTime+(24*60*60*1000*7)),6));
					}
					else if(searchCr.equals("Overdue"))
					{
		 				cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
						cr1 = cr1.and(new Criteria(new Column("CrmTask","DUEDATE"), new Date(currentTime),7));
					}
			}
			else
			{
		 		cr1 = new Criteria(new Column("CrmTask","STATUS"),"Completed",3);
			}
			// Free-text search wraps the text as "*text*" and matches it against the activity
			// subject. It is ANDed onto any status or date filter chosen above.
			if(searchString != null && searchString.length() != 0)
			{
				if(cr1 != null) 
				{
					cr1 = cr1.and(new Criteria(new Column("CrmActivity","SUBJECT"),"*"+searchString+"*",2));
				}
				else 
				{
					cr1 = new Criteria(new Column("CrmActivity","SUBJECT"),"*"+searchString+"*",2);
				}
			}
			// The PRESENCE = true condition is always ANDed onto the task criteria last. Each task
			// result is limited to present sales entities whatever filter was chosen.
			Criteria presence_cr = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);
			if(cr1 != null)
			{
				cr1 = cr1.and(presence_cr);
			}
			else
			{
				cr1 = presence_cr;
			}
			sq.setCriteria(cr1);
			
			// Limits the task query to Range(1,20). A later showRange call can narrow what the
			// model shows.
			sq.setRange(new Range(1,20));

			// Builds the event query along the same lines as the task query, with CrmEvent in
			// place of CrmTask and fewer related tables. Its sort column comes from the event sort
			// parameters.
			SelectQuery sq1 = new SelectQueryImpl(new Table("CrmSalesEntity"));
			
			sq1.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmActivity"),new String[]{"SEID"},new String[]{"ACTIVITYID"},2));
			sq1.addJoin(new Join(new Table("CrmActivity"),new Table("CrmEvent"),new String[]{"ACTIVITYID"},new String[]{"EVENTID"},2));
			sq1.addJoin(new Join(new Table("CrmActivity"),new Table("CrmSeActivityRel"),new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},1));
					sq1.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmAccount"),new String[]{"SEID"},new String[]{"ACCOUNTID"},1));
					sq1.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmLeadDetails"),new String[]{"SEID"},new String[]{"LEADID"},1));
					sq1.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmPotential"),new String[]{"SEID"},new String[]{"POTENTIALID"},1));
					sq1.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCampaign"),new String[]{"SEID"},new String[]{"CAMPAIGNID"},1));
					sq1.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmCntActivityRel"),new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},1));
					sq1.addJoin(new Join(new Table("CrmCntActivityRel"),new Table("CrmContactDetails"),new String[]{"CONTACTID"},new String[]{"CONTACTID"},1));
			
			sq1.addSelectColumn(new Column("CrmActivity","ACTIVITYID"));
			sq1.addSelectColumn(new Column("CrmActivity","SUBJECT"));
			sq1.addSelectColumn(new Column("CrmEvent","EVENTSTARTDATETIME"));
			sq1.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));
			sq1.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
			sq1.addSelectColumn(new Column("CrmPotential", "POTENTIALNAME"));
			sq1.addSelectColumn(new Column("CrmPotential", "POTENTIALID"));
			sq1.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNNAME"));
			sq1.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNID"));
			sq1.addSelectColumn(new Column("CrmLeadDetails", "FIRSTNAME", "LEADFNAME"));
			sq1.addSelectColumn(new Column("CrmLeadDetails", "LASTNAME", "LEADLNAME"));
			sq1.addSelectColumn(new Column("CrmLeadDetails", "LEADID"));
			sq1.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME", "CNTFNAME"));
			sq1.addSelectColumn(new Column("CrmContactDetails", "LASTNAME", "CNTLNAME"));
			sq1.addSelectColumn(new Column("CrmContactDetails", "CONTACTID"));
    
    
			// Only SUBJECT is qualified with CrmActivity. Any other value is qualified with
			// CrmEvent, with EVENTSTARTDATETIME as the default.
			String sortEventTable = null;
            if( sortEventColumnString.equals("SUBJECT") )
			{
				sortEventTable = "CrmActivity";
			}
			else
			{
	            sortEventTable = "CrmEvent";
			}
			sq1.addSortColumn(new SortColumn(new Column(sortEventTable,sortEventColumnString),event_asc));

			// Formatting today's date and parsing it back with the default date format drops the
			// time of day, so cal holds midnight at the start of today. This also overwrites the
			// one-day shift applied to cal earlier.
			String curDate = DateFormat.getDateInstance().format(new java.sql.Date(System.currentTimeMillis()));
			DateFormat df = DateFormat.getDateInstance();
			cal.setTime(df.parse(curDate));
			// Bounds the event start between midnight today and 86,400,000 ms later, which covers
			// one calendar day. PRESENCE = true is ANDed on, as in the task query.
			Criteria crt = new Criteria(new Column("CrmEvent","EVENTSTARTDATETIME"), new java.sql.Timestamp(cal.getTime().getTime()),4);
			crt = crt.and(new Criteria(new Column("CrmEvent","EVENTSTARTDATETIME"), new java.sql.Timestamp(cal.getTime().getTime()+(24*60*60*1000)),7));
			crt = crt.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
			sq1.setCriteria(crt);
			
			// The event query uses Range(1,25), separate from the task query's Range(1,20).
			sq1.setRange(new Range(1,25));

			// Both queries go through the same custom view manager. The returned view models are
			// cast to TableNavigatorModel, which the page attributes below rely on.
			CustomViewRequest custviewrequest = new CustomViewRequest(sq);
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			TableNavigatorModel tablenavigmodel = (TableNavigatorModel) viewaccountdata.getModel();
    
			CustomViewRequest custviewrequest1 = new CustomViewRequest(sq1);
			ViewData viewaccountdata1 = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest1);
			TableNavigatorModel tablenavigmodel1 = (TableNavigatorModel) viewaccountdata1.getModel();
	

			// When "mod" is present, the task model's visible range comes from the FROM_INDEX and
			// TO_INDEX request attributes, not from request parameters. A missing attribute keeps
			// its default of 1 or 10, and a non-numeric string throws and leads to "failure". Only
			// the task model is re-ranged.
			if(request.getParameter("mod")!=null)
		    {
				if(request.getAttribute(frm) != null)
				{
					frmIndex = Long.parseLong((String)request.getAttribute(frm));
				}
				if(request.getAttribute(toIdx) != null)
				{
					toIndex = Long.parseLong((String)request.getAttribute(toIdx));
				}
				tablenavigmodel.showRange(frmIndex,toIndex);
			}
			
			String range = (String)request.getAttribute("RANGE_VALUE");
			// The JSP side reads the two models and the four previous sort values under these
			// attribute names. The sort values are stored after defaulting, so a request with no
			// sort parameters stores DUEDATE, EVENTSTARTDATETIME and "sort_desc".
			request.setAttribute("AllTasksModel", tablenavigmodel);
			request.setAttribute("EventModel", tablenavigmodel1);
			request.setAttribute("previous_sort_column_event",sortEventColumnString);
			request.setAttribute("previous_sort_order_event",sortEventOrderString);
			request.setAttribute("previous_sort_column_task",sortTaskColumnString);
			request.setAttribute("previous_sort_order_task",sortTaskOrderString);
			target="ShowHomePage";

			request.setAttribute("title_key","crm.title.show.home");
		}
		catch(Exception e)
		{
			target= "failure";

			request.setAttribute("title_key","crm.title.show.home.error");

			e.printStackTrace();
		}
		// target is always set before this line: "ShowHomePage" on success, "failure" after any
		// caught exception.
		return mapping.findForward(target);
	}

	/**
	 * Seeds CrmYear only when checkIfEntryPresent finds no rows, so calling it again after the
	 * table is filled adds nothing. loginName is not read.
	 */
	private void populateYearTable( String loginName) throws Exception
	{
		if(!checkIfEntryPresent())
		{
			GregorianCalendar gc = new GregorianCalendar();
			int year = gc.get(GregorianCalendar.YEAR);
			// Starting two years back and adding seven rows covers the current year Y as Y-2
			// through Y+4.
			year = year-2;
	
			DataObject yearDO = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
	
			for(int i=0;i<7;i++)
			{
				Row yearRow = new Row("CrmYear");
				yearRow.set("CALYEAR",new Long(year));
	
				yearDO.addRow(yearRow);
				year++;
			}
			// The seven rows are written in one add call on the non-cached persistence handle, the
			// same handle the presence check reads from.
			PersistenceCacheUtil.getNonCachePersistenceHandle().add(yearDO);
		}
	}
	
	/**
	 * Fetches all CrmYear rows with a null criteria and reports whether there are any. One row of
	 * any year is enough to return true.
	 */
	private boolean checkIfEntryPresent() throws Exception
	{
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmYear",(Criteria)null);
		if(dobj.isEmpty())
		{
			return false;
		}
		return true;
	}
}
