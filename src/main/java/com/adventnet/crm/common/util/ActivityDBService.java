/*
 * Static helpers for activities, which are sales-entity rows extended by task or event rows.
 * getActivityInfo builds a paged list of the activities related to one record and stores it on the
 * request. getActivityObject loads one activity with its linked records. updateActivityOwner
 * reassigns an activity, rewrites its salesman link, bumps its version and can mail the new owner.
 * deleteActivity and deleteSelectedActivities remove activities by id. Every public method catches
 * Exception itself and only prints or logs it, so callers get no exception and must check results
 * such as a null DataObject.
 */
package com.adventnet.crm.common.util;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ActivityDBService 
{
	static Logger logger = Logger.getLogger(ActivityDBService.class.getName());

	/**
	 * Path of the logo image relative to the web application; updateActivityOwner resolves it
	 * through the servlet context before building a notification mail.
	 */
	public static final String LOGO_FILE = "images/loginlogo.gif";

	/**
	 * ID is matched against CrmSeActivityRel.SEID, so it is the id of the record whose related
	 * activities are listed.
	 */
	public static void getActivityInfo(Long ID,String module,HttpServletRequest request)
	{
		long FROM_INDEX = 1L;
		long TO_INDEX = 10;

		try
		{
			SelectQuery showactivity = new SelectQueryImpl(new Table("CrmSalesEntity"));

			showactivity.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmActivity"),new String[]{"SEID"},
                                              new String[]{"ACTIVITYID"}, 1));
			showactivity.addJoin(new Join(new Table("CrmActivity"), new Table("CrmTask"),new String[]{"ACTIVITYID"},
                                              new String[]{"TASKID"}, 1));
			showactivity.addJoin(new Join(new Table("CrmActivity"), new Table("CrmEvent"),new String[]{"ACTIVITYID"},
                                              new String[]{"EVENTID"}, 1));
			showactivity.addJoin(new Join(new Table("CrmActivity"), new Table("CrmSeActivityRel"),new String[]{"ACTIVITYID"},
                                              new String[]{"ACTIVITYID"}, 2));
			showactivity.addJoin(new Join(new Table("CrmSalesEntity"), new Table("AaaLogin"),new String[]{"SMOWNERID"},
                                              new String[]{"USER_ID"}, 2));

			//Criteria - Defines Constrains or Conditions
			Criteria cr=new Criteria(new Column("CrmSeActivityRel","SEID"), ID, 0);
			long currentTime = System.currentTimeMillis();
			Criteria crDateChk = new Criteria(new Column("CrmEvent", "EVENTSTARTDATETIME"),new Date(currentTime),4);
			Criteria crTaskCompChk = new Criteria(new Column("CrmTask", "STATUS"),"Completed",3);
			// The ID condition is ANDed with an OR of two tests: the event start date compared
			// with today's date, and the task status compared with "Completed". A row passes when
			// either test holds.
			crDateChk = crDateChk.or(crTaskCompChk);
			cr = cr.and(crDateChk);

			//to set the criteria for a SelectQuery object.
			showactivity.setCriteria(cr);

			//Selection of Columns From Tables by Creating Column Objects
			showactivity.addSelectColumn(new Column("CrmActivity", "ACTIVITYID"));
			showactivity.addSelectColumn(new Column("CrmActivity", "SUBJECT"));
			showactivity.addSelectColumn(new Column("CrmActivity", "ACTIVITYTYPE"));
			showactivity.addSelectColumn(new Column("CrmTask", "STATUS"));
			showactivity.addSelectColumn(new Column("CrmTask", "PRIORITY"));
			showactivity.addSelectColumn(new Column("CrmTask", "DUEDATE"));
			showactivity.addSelectColumn(new Column("CrmEvent", "EVENTSTARTDATETIME"));
			showactivity.addSelectColumn(new Column("AaaLogin", "NAME", "SMOWNERID"));

			/*CustomViewRequest - represents a custom view that contains name of the view and the corresponding
         SelectQuery object. */
			CustomViewRequest custviewrequest= new CustomViewRequest("TEMPORARY");
			//setselectquery is a method used to set the Select query for the SQL to show the Custom view.
			custviewrequest.setSelectQuery(showactivity);

			// The custom view manager runs the query, and its ViewData model is cast to
			// TableNavigatorModel. Any other model type would throw ClassCastException, which the
			// catch below only prints.
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);

			/*TableNavigatorModel - Contains Navigator Information including number of rows in the table,
       specific number of rows to be displayed per page and so on. */
			TableNavigatorModel tablenavigmodel = (TableNavigatorModel)viewaccountdata.getModel();
			// Paging is applied only when a "model" parameter is present, with bounds read from
			// request attributes and defaults of rows 1 to 10. For example, attributes "11" and
			// "20" show the second page of ten.
			if(request.getParameter("model") != null)
			{
				if(request.getAttribute("FROM_INDEX") != null)
				{
					FROM_INDEX = Long.parseLong((String) request.getAttribute("FROM_INDEX"));
				}
				if(request.getAttribute("TO_INDEX") != null)
				{
					TO_INDEX = Long.parseLong((String) request.getAttribute("TO_INDEX"));
				}
				/*showRange is a method of Table NavigatorModel that shows the range of
          activities per page*/
				tablenavigmodel.showRange(FROM_INDEX,TO_INDEX);

			}
			request.setAttribute("model",tablenavigmodel);
		}
		catch(Exception e)
		{e.printStackTrace();
		}
	}



	/**
	 * Loads one activity in a single query with every column selected. The result holds the sales
	 * entity, its task or event data, the salesman-event link, the owning user and linked
	 * contacts. It also holds each related record reachable through CrmSeActivityRel: lead with
	 * address, account, potential, campaign, case, product, vendor, quote, orders and invoice.
	 * Returns null when the query throws.
	 */
	public static DataObject getActivityObject(Long actId)
	{
		DataObject actDataObj = null;

		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));

			sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmActivity"),new String[]{"SEID"}, new String[]{"ACTIVITYID"}, 1));
			sq.addJoin(new Join(new Table("CrmActivity"), new Table("CrmTask"),new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, 1));
			sq.addJoin(new Join(new Table("CrmActivity"), new Table("CrmEvent"),new String[]{"ACTIVITYID"}, new String[]{"EVENTID"}, 1));
			sq.addJoin(new Join(new Table("CrmEvent"), new Table("CrmSalesmanEventRel"),new String[]{"EVENTID"}, new String[]{"EVENTID"}, 1));
			sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("AaaUser"),new String[]{"SMOWNERID"}, new String[]{"USER_ID"}, 2));
			sq.addJoin(new Join( new Table ("CrmActivity"),new Table("CrmCntActivityRel"),new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},1));
			sq.addJoin(new Join( new Table ("CrmCntActivityRel"),new Table ("CrmContactDetails"),new String[]{"CONTACTID"},new String[]{"CONTACTID"},1));

			sq.addJoin(new Join(new Table("CrmActivity"), new Table("CrmSeActivityRel"),new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, 1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmLeadDetails"),new String[]{"SEID"}, new String[]{"LEADID"}, 1));
			sq.addJoin(new Join(new Table("CrmLeadDetails"), new Table("CrmLeadAddress"),new String[]{"LEADID"}, new String[]{"LEADADDRESSID"}, 1));

			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmAccount"),new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmPotential"),new String[]{"SEID"}, new String[]{"POTENTIALID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmCampaign"),new String[]{"SEID"}, new String[]{"CAMPAIGNID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmCase"),new String[]{"SEID"}, new String[]{"CASEID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmProducts"),new String[]{"SEID"}, new String[]{"PRODUCTID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmVendors"),new String[]{"SEID"}, new String[]{"VENDORID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmQuote"),new String[]{"SEID"}, new String[]{"QUOTEID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmSalesOrder"),new String[]{"SEID"}, new String[]{"SALESORDERID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmPurchaseOrder"),new String[]{"SEID"}, new String[]{"PURCHASEORDERID"},1));
			sq.addJoin(new Join(new Table("CrmSeActivityRel"), new Table("CrmInvoice"),new String[]{"SEID"}, new String[]{"INVOICEID"},1));

			sq.addSelectColumn(new Column(null, "*"));
			Criteria actCr = new Criteria(new Column("CrmActivity","ACTIVITYID"), actId, 0);
			sq.setCriteria(actCr);
			actDataObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		} catch(Exception e)
		{e.printStackTrace();}

		return actDataObj;
	}




	/**
	 * Reassigns activity actId to the salesman in the SalesManId parameter and records the current
	 * user as modifier. When the notify parameter is "true", it also mails the new owner.
	 */
	public static void updateActivityOwner(Long actId,HttpServletRequest request)
	{

		try
		{
			SelectQuery actSQ = new SelectQueryImpl(new Table("CrmSalesEntity"));
			actSQ.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmActivity"),new String[]{"SEID"}, new String[]{"ACTIVITYID"},1));
			actSQ.addJoin(new Join(new Table("CrmActivity"), new Table("CrmSalesmanEventRel"),new String[]{"ACTIVITYID"}, new String[]{"EVENTID"},1));
			actSQ.addSelectColumn(new Column(null, "*"));
			Criteria cr=new  Criteria(new Column("CrmActivity","ACTIVITYID"), actId, 0);
			//setting criteria for SQ
			actSQ.setCriteria(cr);
			//Fetching the DataObject after execution of the SQ
			DataObject actDataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(actSQ);
			// A missing or non-numeric SalesManId throws here, before anything is changed, and the
			// outer catch only prints it.
			Long newSlsManId = new Long(request.getParameter("SalesManId"));

			Principal pr = request.getUserPrincipal();
			String loginName= pr.getName();
			// The acting user's id is looked up from the login name of the request principal. It
			// is used both as MODIFIEDBY and as the mail sender.
			Long userID = PersistenceCacheUtil.getUserId(loginName);

			if(actDataObj.containsTable("CrmActivity"))
			{
				Row actRow =actDataObj.getFirstRow("CrmActivity");
				// The sales-entity row is the one related to the activity row, because owner,
				// modification stamp and version are stored on CrmSalesEntity.
				Row seRow = actDataObj.getFirstRow("CrmSalesEntity",actRow);
				seRow.set("SMOWNERID",newSlsManId);

				String subj = (String)actRow.get("SUBJECT");
				String actType = (String)actRow.get("ACTIVITYTYPE");

				Timestamp currentTime = new Timestamp (System.currentTimeMillis());
				seRow.set("MODIFIEDTIME",currentTime);
				seRow.set("MODIFIEDBY",userID);

				// VERSION rises by one, e.g. 3 becomes 4. A null VERSION would throw here, before
				// anything is saved.
				Long newActVer = (Long)seRow.get("VERSION");
				Long newVer = new Long((newActVer.longValue())+1L);
				seRow.set("VERSION",newVer);
				actDataObj.updateRow(seRow);

				// The salesman link is replaced, not edited: the first CrmSalesmanEventRel row is
				// deleted and a new one is added with EVENTID set to actId and SMID set to the new
				// owner. The join yields such a row only when the activity id matches an event.
				// All changes sit in one DataObject, so the single update below writes them
				// together.
				if(actDataObj.containsTable("CrmSalesmanEventRel"))
				{
					Row slsManEvtRelRow = actDataObj.getFirstRow("CrmSalesmanEventRel");
					actDataObj.deleteRow(slsManEvtRelRow);
					Row slsManEvtRelRowNew = new Row("CrmSalesmanEventRel");
					slsManEvtRelRowNew.set("EVENTID",actId );
					slsManEvtRelRowNew.set("SMID",newSlsManId);
					actDataObj.addRow(slsManEvtRelRowNew);
				}

				PersistenceCacheUtil.getNonCachePersistenceHandle().update(actDataObj);

				// This runs after the update has been committed. A missing notify parameter throws
				// here, which leaves the reassignment saved but sends no mail.
				if(request.getParameter("notify").equals("true"))
				{

					String salesManEmail = CommonDBService.getSalesManEmail(newSlsManId);
					// The resolved logo path is published as the JVM-wide system property
					// logo.file before the HTML body is built and sent.
					String logofile= request.getSession().getServletContext().getRealPath(LOGO_FILE);
					System.setProperty("logo.file",logofile);
					String fromAdd = CommonDBService.getSalesManEmail(userID);

					String owner = CommonDBService.getSalesManName(newSlsManId);
					String fromName= CommonDBService.getSalesManName(userID);
					String mesg = "You have been assigned the Ownership of the "+actType+" (Subject: "+subj+")";
					String htmlMesg = CommonDBService.getHtmlMesg("Ownership Assignment",owner ,mesg, fromName);

					// Mail errors are caught separately, so a failed send only prints a stack
					// trace.
					try
					{SendMail.sendMail(fromAdd,salesManEmail,"A New "+actType+" (Subject: "+subj+") is assigned to you",htmlMesg);}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e)
		{e.printStackTrace();}
	}



	/**
	 * Deletes through a criteria on ACTIVITYID, so the persistence layer removes the matching
	 * rows. Failures are printed and logged as a warning, not rethrown.
	 */
	public static void deleteActivity(Long actId)
	{
		try
		{
			Criteria actCr = new  Criteria(new Column("CrmActivity","ACTIVITYID"), actId, 0);
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(actCr);
		}catch(Exception e)
		{e.printStackTrace();
		logger.log(Level.WARNING, "Problem in deleting the activity");
		}
	}





	/**
	 * Takes ids separated by semicolons. The first token starts the criteria and each later token
	 * is ORed on, so "5;8" matches activities 5 and 8 in one delete call. Ids are passed as
	 * unparsed strings, and any failure is logged as a warning.
	 */
	public static void deleteSelectedActivities(String list_of_ids)
	{
		try
		{
			StringTokenizer id_Separator = new StringTokenizer(list_of_ids,";");
			String actId = "";
			Criteria actCr = null;

			int actIdCount = 0;
			while(id_Separator.hasMoreTokens())
			{
				actId = id_Separator.nextToken();
				actIdCount++;
				if(actIdCount == 1)
				{
					actCr  =  new  Criteria(new Column("CrmActivity","ACTIVITYID"),actId, 0);
				}
				else
				{
					actCr = actCr.or(new Criteria(new Column("CrmActivity","ACTIVITYID"), actId, 0));
				}
			}
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(actCr);
		}catch(Exception e)
		{
			logger.log(Level.WARNING, e.toString(), e);
			logger.log(Level.WARNING, " Problem in Deleting selected Activities");
		}
	}
}
