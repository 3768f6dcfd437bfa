/*
 * Struts action that sets up mail-to-case support addresses, choosing its work from the actionName
 * request parameter. It first fills the submitted MailDetails form with the caller's user id, the
 * company id looked up from the login name, and that company's name. It then does one of three
 * things: it loads the existing schedule to choose between the setup page and the view page; it
 * saves a submission by updating or creating a schedule; or it reloads the schedule for editing,
 * with the support address cut down to its local part. Any exception is printed and rethrown as a
 * ServletException.
 */
package com.adventnet.crm.cases.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.workflow.util.MailDetails;
import com.adventnet.crm.workflow.util.MailSchedulerUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MailToCaseAction extends Action 

{	static Logger logger = Logger.getLogger(MailToCaseAction.class.getName()); 

        public MailToCaseAction()
        {	
                super();
        }

        public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  
        {
                String target = null;
                Long userId = AuthUtil.getUserCredential().getUserId();
                String loginname = request.getUserPrincipal().getName();
                Long orgId = PersistenceCacheUtil.getCompanyId(loginname);
                String orgName = CommonDBService.getCompanyName(orgId);
                MailDetails mailDetails = (MailDetails)form;
                mailDetails.setOrgId(orgId);
                mailDetails.setUserId(userId);
                mailDetails.setOrgName(orgName);
                String action = request.getParameter("actionName");
                // Only the mailtocaseedit branch passes true when it loads the schedule details.
                boolean ommitDomain = false;
                try
                {
                	String supportId = mailDetails.getSupportId();
                	// An actionName that matches none of the three branches leaves target null
                	// when findForward runs.
                	if(action.equals("mailtocase"))
                	{	
                		mailDetails = MailSchedulerUtil.getMailScheduleDetails(mailDetails,orgId,ommitDomain);
                		HashMap prodSupportId = mailDetails.getProductSupportIdHashMap();
                		// When the form has no support id and no product support ids were loaded,
                		// nothing is configured yet, so the setup page is shown; otherwise the
                		// existing setup is shown in view mode.
                		if(supportId == null && (prodSupportId == null || prodSupportId.size() == 0))
                		{
                			target = "mailtocase";
                		 }
                		else
                		{
                		    mailDetails.setActionType("edit");
                			target = "mailtocaseview";
                		}
                	}
                	else if(action.equals("submailcase"))
                	{
                		String actionType = mailDetails.getActionType();
                		supportId = mailDetails.getSupportId();
                		// The edit action type is set by the mailtocase and mailtocaseedit
                		// branches. It selects an update of the existing schedule; any other
                		// value, including null, creates a new schedule.
                		if(actionType != null && actionType.equals("edit"))
                		{
                			MailSchedulerUtil.updateReportSchedule(mailDetails);
                			target = "mailtocaseview";
                		}
                		else
                		{
                			MailSchedulerUtil.createSupportMailSchedule(mailDetails);
                			target = "mailtocaseview";
                		}
                	}
                	else if(action.equals("mailtocaseedit"))
                	{

                		ommitDomain = true;
                		mailDetails = MailSchedulerUtil.getMailScheduleDetails(mailDetails,orgId,ommitDomain);
                		supportId = mailDetails.getSupportId();
                		// keep only the local part of the support address
                		supportId = supportId.substring(0,supportId.indexOf("@"));
                		mailDetails.setSupportId(supportId);

                		mailDetails.setActionType("edit");
                		target = "mailtocase";
                	}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw new ServletException(e);
				}
                return mapping.findForward(target);
        }
}
