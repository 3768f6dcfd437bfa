/*
 * Loads one activity by id, copies its fields into a CreateActivityForm, and forwards to a view
 * named after the activity's type. The id is read from the "activityId" request attribute, then
 * the "activityId" parameter, then the "id" parameter. The fetched DataObject is checked table by
 * table. First come the activity, owner and sales-entity rows, then task or event details, then
 * the first related record found (lead, account, contact and so on), then a direct contact link.
 * On success the activity is recorded as recently viewed for the current user and title attributes
 * are set. Authorization errors forward to "SecurityError" and other exceptions to "failure".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.ActivityDBService;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowActivityInfoAction extends Action
{
	static Logger logger = Logger.getLogger (ShowActivityInfoAction.class.getName ());

	public ActionForward execute (ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String target = "";
		DataObject actDataObj = null;
		Long actId = null;
		// The attribute is checked before either parameter. If neither "activityId" is present,
		// "id" is parsed, and a missing or non-numeric value throws NumberFormatException here,
		// before the try block begins.
		if(request.getAttribute("activityId") != null)actId = (Long)request.getAttribute("activityId");
		else if( request.getParameter( "activityId" ) != null )
			actId = new Long(request.getParameter("activityId"));
			else
				actId = new Long( request.getParameter( "id" ) );

		// Declared outside the try so the catch blocks can pass it as title_param_key; it is still
		// null if the failure happens before the type is read.
		String actType = null;
		try {

			actDataObj = ActivityDBService.getActivityObject( actId );
			// The current user's date pattern is used below for the task due date and the event
			// date, but not for the created and modified times.
			String datePatternStr = DateTimeUtils.getUserDatePattern(AuthUtil.getUserCredential().getUserId());
			CreateActivityForm actForm = (CreateActivityForm)form;
			// If the activity table is absent, the form is left untouched and actType stays null,
			// so the forward name at the end is null.
			if(actDataObj.containsTable("CrmActivity"))
			{
				Row activityRow = actDataObj.getFirstRow("CrmActivity");
				Row aaaUserRow = actDataObj.getFirstRow("AaaUser");
				Row seRow = actDataObj.getFirstRow("CrmSalesEntity");

				// The sales-entity row is read without a null check; creator and modifier ids are
				// turned into display names through getSalesManName.
				String modBy = com.adventnet.crm.common.util.CommonDBService.getSalesManName((Long)seRow.get("MODIFIEDBY"));
				actForm.setProperty("salesManId",aaaUserRow.get("USER_ID"));
				actForm.setProperty("ModifiedId",seRow.get("MODIFIEDBY"));
				actForm.setProperty("modifiedBy",modBy);

				String crBy = com.adventnet.crm.common.util.CommonDBService.getSalesManName((Long)seRow.get("SMCREATORID"));
				actForm.setProperty("CreatedId",seRow.get("SMCREATORID"));
				actForm.setProperty("createdBy",crBy);

				// The timestamp's millis survive the java.sql.Date wrapper, so the default-locale
				// date-time format still prints the time of day.
				actForm.setProperty("createdTime",DateFormat.getDateTimeInstance().format(new java.sql.Date(((Timestamp)(seRow.get("CREATEDTIME"))).getTime())).toString());
				actForm.setProperty("modifiedTime",DateFormat.getDateTimeInstance().format(new java.sql.Date(((Timestamp)(seRow.get("MODIFIEDTIME"))).getTime())).toString());

				// Builds "first last", for example "Ana" and "Ruiz" give "Ana Ruiz"; with only a
				// last name it gives "Ruiz", and with only a first name it gives "Ana " with a
				// trailing space.
				StringBuffer nameSb = new StringBuffer();
				if( aaaUserRow.get( "FIRST_NAME" ) != null ) {
					nameSb.append( aaaUserRow.get( "FIRST_NAME" ) );
					nameSb.append( " " );//No I18n
				}
				if( aaaUserRow.get( "LAST_NAME" ) != null )
					nameSb.append( aaaUserRow.get( "LAST_NAME" ) );

				// The StringBuffer itself is stored as the property value, not its String.
				actForm.setProperty( "assignedto" , nameSb );
				actForm.setProperty("activityId",activityRow.get("ACTIVITYID"));
				actForm.setProperty("module",activityRow.get("SEMODULE"));
				actForm.setProperty("actModule",activityRow.get("SEMODULE"));
				actForm.setProperty("subject",activityRow.get("SUBJECT"));
				actForm.setProperty("comments",seRow.get("DESCRIPTION"));

				// This type string later becomes both the forward name and the title parameter.
				actType = (String)activityRow.get("ACTIVITYTYPE");
				request.setAttribute("module","Activities");

				// Task and event are exclusive here: a task row is checked first, and event fields
				// are filled only when no task table is present.
				if(actDataObj.containsTable("CrmTask"))
				{
					Row taskRow = actDataObj.getFirstRow("CrmTask");
					actForm.setProperty("status",taskRow.get("STATUS"));
					actForm.setProperty("priority",taskRow.get("PRIORITY"));
					// The due date is optional and is reformatted with the user's own pattern.
					if(taskRow.get("DUEDATE") != null){
						actForm.setProperty("duedate",
							new SimpleDateFormat(datePatternStr).format(new java.sql.Date(((java.sql.Date)(taskRow.get("DUEDATE"))).getTime())));
					}
				}
				else if(actDataObj.containsTable("CrmEvent"))
				{
					Row eventRow = actDataObj.getFirstRow("CrmEvent");
					// The event start is read without a null check and split into a date in the
					// user's pattern and a 24-hour time, for example 14:05.
					Timestamp dateTime = (Timestamp)eventRow.get("EVENTSTARTDATETIME");
					String date = new SimpleDateFormat(datePatternStr).format(dateTime);
					String time = new SimpleDateFormat("HH:mm").format(dateTime);
					actForm.setProperty("date",date);
					actForm.setProperty("time",time);
					actForm.setProperty("durationhrs",eventRow.get("DURATIONHRS"));
					actForm.setProperty("durationmins",eventRow.get("DURATIONMINS"));
					actForm.setProperty("location",eventRow.get("LOCATION"));
				}

				// Only the first table matched in this else-if chain is used, so the order decides
				// which related record wins if several are present. Leads and contacts fill
				// leContModId and leContModName; the other modules fill modid and modname.
				if(actDataObj.containsTable("CrmSeActivityRel"))
				{
					Row slsEntActRow = actDataObj.getFirstRow("CrmSeActivityRel");
					actForm.setProperty("preEntityId",slsEntActRow.get("SEID"));

					if(actDataObj.containsTable("CrmLeadDetails"))
					{
						Row leadDetRow = actDataObj.getFirstRow("CrmLeadDetails");
						// The address row is fetched before its table is checked, but it is used
						// only once containsTable confirms the table exists.
						Row leadAddRow = actDataObj.getFirstRow("CrmLeadAddress");
						actForm.setProperty("leContModId",leadDetRow.get("LEADID"));
						StringBuffer leadSb = new StringBuffer();
						if( leadDetRow.get( "FIRSTNAME" ) != null ) {
							leadSb.append(leadDetRow.get("FIRSTNAME"));
							leadSb.append(" ");//No I18n
						}
						if( leadDetRow.get( "LASTNAME" ) != null )
							leadSb.append(leadDetRow.get("LASTNAME"));
						actForm.setProperty("leContModName",leadSb);
						actForm.setProperty("email",leadDetRow.get("EMAIL"));
						if(actDataObj.containsTable("CrmLeadAddress"))
							actForm.setProperty("phone",leadAddRow.get("PHONE"));
					}
					else if(actDataObj.containsTable("CrmAccount"))
					{
						Row acctRow = actDataObj.getFirstRow("CrmAccount");
						actForm.setProperty("modid",acctRow.get("ACCOUNTID"));
						actForm.setProperty("modname",acctRow.get("ACCOUNTNAME"));
						actForm.setProperty("phone",acctRow.get("PHONE"));
					}
					else if(actDataObj.containsTable("CrmPotential"))
					{
						Row potRow = actDataObj.getFirstRow("CrmPotential");
						actForm.setProperty("modid",potRow.get("POTENTIALID"));
						actForm.setProperty("modname",potRow.get("POTENTIALNAME"));
					}
					else if(actDataObj.containsTable("CrmCampaign"))
					{
						Row campRow = actDataObj.getFirstRow("CrmCampaign");
						actForm.setProperty("modid",campRow.get("CAMPAIGNID"));
						actForm.setProperty("modname",campRow.get("CAMPAIGNNAME"));
					}
					else if(actDataObj.containsTable("CrmCase"))
					{
						Row caseRow = actDataObj.getFirstRow("CrmCase");
						actForm.setProperty("modid",caseRow.get("CASEID"));
						actForm.setProperty("modname",caseRow.get("CASESUBJECT"));
					}
					else if(actDataObj.containsTable("CrmProducts"))
					{
						Row prodRow = actDataObj.getFirstRow("CrmProducts");
						actForm.setProperty("modid",prodRow.get("PRODUCTID"));
						actForm.setProperty("modname",prodRow.get("PRODUCTNAME"));
					}
					else if(actDataObj.containsTable("CrmVendors"))
					{
						Row prodRow = actDataObj.getFirstRow("CrmVendors");
						actForm.setProperty("modid",prodRow.get("VENDORID"));
						actForm.setProperty("modname",prodRow.get("VENDORNAME"));
					}
					else if(actDataObj.containsTable("CrmQuote"))
					{
						Row prodRow = actDataObj.getFirstRow("CrmQuote");
						actForm.setProperty("modid",prodRow.get("QUOTEID"));
						actForm.setProperty("modname",prodRow.get("QUOTESUBJECT"));
					}
					else if(actDataObj.containsTable("CrmSalesOrder"))
					{
						Row prodRow = actDataObj.getFirstRow("CrmSalesOrder");
						actForm.setProperty("modid",prodRow.get("SALESORDERID"));
						actForm.setProperty("modname",prodRow.get("SALESORDERSUBJECT"));
					}
					else if(actDataObj.containsTable("CrmPurchaseOrder"))
					{
						Row prodRow = actDataObj.getFirstRow("CrmPurchaseOrder");
						actForm.setProperty("modid",prodRow.get("PURCHASEORDERID"));
						actForm.setProperty("modname",prodRow.get("PURCHASEORDERSUBJECT"));
					}
					else if(actDataObj.containsTable("CrmInvoice"))
					{
						Row invoiceRow = actDataObj.getFirstRow("CrmInvoice");
						actForm.setProperty("modid",invoiceRow.get("INVOICEID"));
						actForm.setProperty("modname",invoiceRow.get("INVOICESUBJECT"));
					}
					else if(actDataObj.containsTable("CrmContactDetails"))
					{
						Row cntRow = actDataObj.getFirstRow("CrmContactDetails");
						actForm.setProperty("leContModId",cntRow.get("CONTACTID"));
						StringBuffer contactSb = new StringBuffer();
						if( cntRow.get( "FIRSTNAME" ) != null ) {
							contactSb.append(cntRow.get("FIRSTNAME"));
							contactSb.append(" ");//No I18n
						}
						if( cntRow.get( "LASTNAME" ) != null )
							contactSb.append(cntRow.get("LASTNAME"));
						actForm.setProperty("leContModName",contactSb);
						actForm.setProperty("phone",cntRow.get("PHONE"));
						actForm.setProperty("email",cntRow.get("EMAIL"));
					}
				}

				// Handled independently after the sales-entity branch, so a direct contact link
				// overwrites any leContModId, name, email and phone set above. getRows uses the
				// relation row to select the matching contact details, and only the first match is
				// used.
				if(actDataObj.containsTable("CrmCntActivityRel"))
				{
					Row cntActRelRow = actDataObj.getFirstRow("CrmCntActivityRel");
					actForm.setProperty("leContModId",cntActRelRow.get("CONTACTID"));
					Iterator iter = actDataObj.getRows("CrmContactDetails",cntActRelRow);
					if(iter != null && iter.hasNext())
					{
						Row cntDetRow = (Row)iter.next();
						StringBuffer contactSb = new StringBuffer();
						if( cntDetRow.get( "FIRSTNAME" ) != null ) {
							contactSb.append(cntDetRow.get("FIRSTNAME"));
							contactSb.append(" ");//No I18n
						}
						if( cntDetRow.get( "LASTNAME" ) != null )
							contactSb.append(cntDetRow.get("LASTNAME"));
						actForm.setProperty("leContModName",contactSb);
						actForm.setProperty("email",cntDetRow.get("EMAIL"));
						actForm.setProperty("phone",cntDetRow.get("PHONE"));
					}
				}
			}

			// The forward name equals the activity type, so the mapping needs one forward per type
			// value.
			target = actType;
			/****update recent viewed entity table****/
			CommonDBService.insertRecentEntity(AuthUtil.getUserCredential().getUserId(),actId,"Activities");//No I18n
			request.setAttribute("title_key", "crm.title.view.activity");//No I18n
			request.setAttribute("title_param_key", actType);//No I18n
		}
		catch (AuthorizationException e)
		{
			// A directly thrown AuthorizationException is caught here; one wrapped as a cause
			// reaches the generic handler below.
			e.printStackTrace();
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key", "crm.title.view.activity.security.error");//No I18n
			request.setAttribute("title_param_key", actType);//No I18n
			return mapping.findForward(target);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(e.getCause() instanceof AuthorizationException)
			{
				// For a wrapped authorization error the method returns without setting the title
				// attributes that the direct case sets.
				recordErrors(request, "crm.security.error");
				target = "SecurityError";
				return mapping.findForward(target);
			}
			request.setAttribute("title_key", "crm.title.view.activity.error");//No I18n
			request.setAttribute("title_param_key", actType);//No I18n
			target = "failure";
		}
		return mapping.findForward(target);

	}
	/**
	 * Stores a single global message under the given key in the request, using Struts saveErrors,
	 * for the error page to show.
	 */
	private void recordErrors(HttpServletRequest request, String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);
	}
}
