package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.ActivityDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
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

/**
 * Loads an activity and fills the activity form for editing. Task or event fields are filled
 * depending on which table the activity has, along with its linked lead, contact or other record.
 */
public class EditActivityAction extends Action {

   static Logger logger = Logger.getLogger(EditActivityAction.class.getName());

/**
 *
 * @param mapping The ActionMapping used to select this instance.
 * @param form The optional ActionForm bean for this request (if any).
 * @param request The HTTP request that is being processed.
 * @param response The HTTP response that is being generated.
 *
 * @throws IOException if an input/output error occurs
 * @throws ServletException if a servlet exception occurs
 *
 */
   public ActionForward execute(
      ActionMapping mapping, ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
         throws IOException, ServletException {

	   String target="";
      String actType = request.getParameter("actType");
      String module = request.getParameter("module");
      String selectedcvid = null;
      selectedcvid = request.getParameter("selectedcvid");
      // Echoed back so the view keeps the selected custom view.
      request.setAttribute("selectedcvid",selectedcvid);
     	// This runs outside the try block, so a failure here is not turned into the "failure"
     	// forward.
     	Long userID = AuthUtil.getUserCredential().getUserId();
		String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
		try
		{
			
		   // The role name is the activity type plus "s": actType "Task" needs
		   // "Crm_Implied_Edit_Tasks".
		   String reqdRole = "Crm_Implied_Edit_" + actType + "s"; // No I18N
		   if(!request.isUserInRole(reqdRole))
		   {
				
			  throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			Long actId = null; 
			// The parameter takes precedence over an "activityId" attribute set by a forwarding
			// action. A non-numeric value throws NumberFormatException and ends in the "failure"
			// forward.
			if(request.getParameter("activityId") != null) {
           actId = new Long(request.getParameter("activityId"));
        } else {
           actId = (Long)request.getAttribute("activityId");
        }
			
				
			CreateActivityForm actForm = (CreateActivityForm)form;
			DataObject actDataObj = ActivityDBService.getActivityObject(actId); //No I18N
			
			// Without a CrmActivity row the form is left as it is, and the request still forwards
			// to actType.
			if(actDataObj.containsTable("CrmActivity")) //No I18N
			{
				Row activityRow  = actDataObj.getFirstRow("CrmActivity"); //No I18N
            Row seRow = actDataObj.getFirstRow("CrmSalesEntity"); //No I18N
				Row aaaUserRow = actDataObj.getFirstRow("AaaUser"); //No I18N
				// The owner's name becomes "First Last". The first name and the space are added
				// only when present. A StringBuffer, not a String, is put into the form.
				StringBuffer nameSb = new StringBuffer(); //No I18N
				if(aaaUserRow.get("FIRST_NAME") != null)
				{
					nameSb.append(aaaUserRow.get("FIRST_NAME")); //No I18N
					nameSb.append(" "); //No I18N
				}
				if(aaaUserRow.get("LAST_NAME") != null)
				{
					nameSb.append(aaaUserRow.get("LAST_NAME")); //No I18N	
				}
				actForm.setProperty("assignedto",nameSb); //No I18N
				actForm.setProperty("salesManId",aaaUserRow.get("USER_ID")); //No I18N
				actForm.setProperty("activityId",activityRow.get("ACTIVITYID")); //No I18N
            actForm.setProperty("module",activityRow.get("SEMODULE")); //No I18N
				actForm.setProperty("actModule", activityRow.get("SEMODULE")); //No I18N
				actForm.setProperty("subject",activityRow.get("SUBJECT")); //No I18N
				actForm.setProperty("comments", seRow.get("DESCRIPTION")); //No I18N
 
            // The view always gets "Activities" here, whatever module was requested.
            request.setAttribute("module","Activities"); //No I18N
            
            String statChange = request.getParameter("statChange");//No I18N
				if(actDataObj.containsTable("CrmTask")) //No I18N
				{
					
					Row taskRow = actDataObj.getFirstRow("CrmTask");//No I18N
               // statChange "Completed" opens the form with the status already set to completed.
               // Any other value keeps the stored status.
               if(statChange != null && statChange.equals("Completed")) { //No I18N
					actForm.setProperty("status","Completed"); //No I18N
                  }
               else {
					actForm.setProperty("status",taskRow.get("STATUS")); //No I18N
               }
					actForm.setProperty("priority",taskRow.get("PRIORITY")); //No I18N
					// The due date is shown in the user's date pattern. A null due date leaves the
					// field unset.
					if(taskRow.get("DUEDATE") != null)
                  actForm.setProperty("duedate",new SimpleDateFormat(datePatternStr).format(new java.sql.Date(((Date)taskRow.get("DUEDATE")).getTime()))); //No I18N
																														
				}
				else if(actDataObj.containsTable("CrmEvent")) //No I18N
				{
					Row eventRow = actDataObj.getFirstRow("CrmEvent"); //No I18N
					// The event start is split into a date in the user's pattern and a 24-hour
					// time such as "14:05". Both formatters use the JVM default time zone.
					Timestamp dateTime = (Timestamp)eventRow.get("EVENTSTARTDATETIME"); //No I18N
					String date = new SimpleDateFormat(datePatternStr).format(dateTime);
					String time = new SimpleDateFormat("HH:mm").format(dateTime);
					actForm.setProperty("date",date); //No I18N
					actForm.setProperty("time",time); //No I18N
					actForm.setProperty("durationhrs",eventRow.get("DURATIONHRS")); //No I18N
					actForm.setProperty("durationmins",eventRow.get("DURATIONMINS")); //No I18N
					actForm.setProperty("location",eventRow.get("LOCATION")); //No I18N
				}
				// These values can be replaced below when lead or contact details are found
				// through CrmSeActivityRel, because those are set later.
				if(actDataObj.containsTable("CrmCntActivityRel")) //No I18N
				{
					Row cntActRelRow = actDataObj.getFirstRow("CrmCntActivityRel"); //No I18N
               actForm.setProperty("leContModId",cntActRelRow.get("CONTACTID")); //No I18N
               Row cntDetRow1 = actDataObj.getFirstRow("CrmContactDetails"); //No I18N
               StringBuffer cnSb = new StringBuffer(); //No I18N
               if(cntDetRow1.get("FIRSTNAME") != null)
					{
						cnSb.append(cntDetRow1.get("FIRSTNAME")); //No I18N	
						cnSb.append(" "); //No I18N	
					}
					cnSb.append(cntDetRow1.get("LASTNAME")); //No I18N	
					actForm.setProperty("leContModName",cnSb); //No I18N
					actForm.setProperty("email",cntDetRow1.get("EMAIL"));
					actForm.setProperty("phone",cntDetRow1.get("PHONE"));

            }
				// Only the first matching table in this chain applies. A lead needs both its
				// details and its address rows. CrmContactDetails is used only when none of the
				// other entity tables are present.
				if(actDataObj.containsTable("CrmSeActivityRel")) //No I18N
				{
					Row slsEntActRow = actDataObj.getFirstRow("CrmSeActivityRel"); //No I18N
					actForm.setProperty("preEntityId",slsEntActRow.get("SEID")); //No I18N
			
					if(actDataObj.containsTable("CrmLeadDetails") && actDataObj.containsTable("CrmLeadAddress")) //No I18N //No I18N
					{
						Row leadDetRow = actDataObj.getFirstRow("CrmLeadDetails"); //No I18N
						Row leadAddRow = actDataObj.getFirstRow("CrmLeadAddress"); //No I18N
						actForm.setProperty("leContModId",leadDetRow.get("LEADID")); //No I18N
						StringBuffer leSb = new StringBuffer(); //No I18N
						if(leadDetRow.get("FIRSTNAME") != null)
						{
							leSb.append(leadDetRow.get("FIRSTNAME")); //No I18N	
							leSb.append(" "); //No I18N	
						}
						leSb.append(leadDetRow.get("LASTNAME")); //No I18N	
						actForm.setProperty("leContModName",leSb); //No I18N
						actForm.setProperty("phone",leadAddRow.get("PHONE")); //No I18N
						actForm.setProperty("email",leadDetRow.get("EMAIL")); //No I18N
					}
					else if(actDataObj.containsTable("CrmAccount")) //No I18N
					{
						Row acctRow = actDataObj.getFirstRow("CrmAccount"); //No I18N		
						actForm.setProperty("modid",acctRow.get("ACCOUNTID")); //No I18N
						actForm.setProperty("modname",acctRow.get("ACCOUNTNAME")); //No I18N
						
					}
					else if(actDataObj.containsTable("CrmPotential")) //No I18N
					{
						Row potRow = actDataObj.getFirstRow("CrmPotential"); //No I18N
						
						actForm.setProperty("modid",potRow.get("POTENTIALID")); //No I18N
						actForm.setProperty("modname",potRow.get("POTENTIALNAME")); //No I18N
					}
					else if(actDataObj.containsTable("CrmCampaign")) //No I18N
               {
                  Row campRow = actDataObj.getFirstRow("CrmCampaign"); //No I18N
                  
                  actForm.setProperty("modid",campRow.get("CAMPAIGNID")); //No I18N
                  actForm.setProperty("modname",campRow.get("CAMPAIGNNAME")); //No I18N
               }
               else if(actDataObj.containsTable("CrmCase")) //No I18N
               {
                  Row caseRow = actDataObj.getFirstRow("CrmCase"); //No I18N
                 
                  actForm.setProperty("modid",caseRow.get("CASEID")); //No I18N
                  actForm.setProperty("modname",caseRow.get("CASESUBJECT")); //No I18N
               }
               else if(actDataObj.containsTable("CrmProducts")) //No I18N
               {
                  Row prodRow = actDataObj.getFirstRow("CrmProducts"); //No I18N
                 
                  actForm.setProperty("modid",prodRow.get("PRODUCTID")); //No I18N
                  actForm.setProperty("modname",prodRow.get("PRODUCTNAME")); //No I18N
               }
               else if(actDataObj.containsTable("CrmVendors")) //No I18N
               {
                  Row prodRow = actDataObj.getFirstRow("CrmVendors"); //No I18N
                 
                  actForm.setProperty("modid",prodRow.get("VENDORID")); //No I18N
                  actForm.setProperty("modname",prodRow.get("VENDORNAME")); //No I18N
               }
               else if(actDataObj.containsTable("CrmQuote")) //No I18N
               {
                  Row prodRow = actDataObj.getFirstRow("CrmQuote"); //No I18N
                 
                  actForm.setProperty("modid",prodRow.get("QUOTEID")); //No I18N
                  actForm.setProperty("modname",prodRow.get("QUOTESUBJECT")); //No I18N
               }
               else if(actDataObj.containsTable("CrmSalesOrder")) //No I18N
               {
                  Row prodRow = actDataObj.getFirstRow("CrmSalesOrder"); //No I18N
                 
                  actForm.setProperty("modid",prodRow.get("SALESORDERID")); //No I18N
                  actForm.setProperty("modname",prodRow.get("SALESORDERSUBJECT")); //No I18N
               }
               else if(actDataObj.containsTable("CrmPurchaseOrder")) //No I18N
               {
                  Row prodRow = actDataObj.getFirstRow("CrmPurchaseOrder"); //No I18N
                 
                  actForm.setProperty("modid",prodRow.get("PURCHASEORDERID")); //No I18N
                  actForm.setProperty("modname",prodRow.get("PURCHASEORDERSUBJECT")); //No I18N
               }
               else if(actDataObj.containsTable("CrmInvoice")) //No I18N
               {
                  Row caseRow = actDataObj.getFirstRow("CrmInvoice"); //No I18N
                 
                  actForm.setProperty("modid",caseRow.get("INVOICEID")); //No I18N
                  actForm.setProperty("modname",caseRow.get("INVOICESUBJECT")); //No I18N
               }
					else if(actDataObj.containsTable("CrmContactDetails")) //No I18N
					{
						Row cntRow = actDataObj.getFirstRow("CrmContactDetails"); //No I18N
						actForm.setProperty("leContModId",cntRow.get("CONTACTID")); //No I18N
						StringBuffer cntSb = new StringBuffer(); //No I18N
						if(cntRow.get("FIRSTNAME") != null)
						{
							cntSb.append(cntRow.get("FIRSTNAME")); //No I18N
							cntSb.append(" "); //No I18N
						}
						cntSb.append(cntRow.get("LASTNAME")); //No I18N
						actForm.setProperty("leContModName",cntSb); //No I18N
						actForm.setProperty("phone",cntRow.get("PHONE")); //No I18N
						actForm.setProperty("email",cntRow.get("EMAIL")); //No I18N
						
					}
				}
			}
			// The forward is named after the activity type.
			target = actType;
			request.setAttribute("title_key","crm.title.edit.activity");
         request.setAttribute("title_param_key",actType);
			
		}
		catch(AuthorizationException e)
		{
			recordErrors(request,"crm.security.error");  //No I18N
			target="SecurityError";
			request.setAttribute("title_key","crm.title.edit.activity.security.error"); //No I18N
         request.setAttribute("title_param_key",actType);
         return mapping.findForward(target);
		}
		catch(Exception e)
		{
			// Every failure other than authorization is reported under the same message key.
			e.printStackTrace();
			logger.log(Level.WARNING,"Error in editing the activity"); //No I18N
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.duplicate"));  //No I18N
				
					// Report any errors we have discovered back to the original form
			if (!errors.empty()) 
			{
				saveErrors(request, errors);
			}
			request.setAttribute("title_key","crm.title.edit.activity.error"); //No I18N
         request.setAttribute("title_param_key",actType); //No I18N
			target = "failure";	
		}
	
      return mapping.findForward(target);
	}

   /**
    * Stores a single global error under the given message key for the forwarded page.
    */
   private void recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key)); //No I18N
		saveErrors(request,errors);
	}

}
