/*
 * Handles the alert screens of the workflow module as a Struts action. execute picks a branch by
 * the "step" request parameter and checks the manage-workflow role in every branch except
 * showAlert. It then calls WorkFlowAlertUtil to create, read, update or delete an alert. Create
 * and update take the alert from the submitted AlertDetails form and fill its recipients from the
 * "sellist" parameter before saving. Each branch sets a forward name and a title_key attribute;
 * the forward is then resolved, and a redirect forward gets the alert id added to its path.
 */
package com.adventnet.crm.workflow.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.workflow.util.AlertDetails;
import com.adventnet.crm.workflow.util.WorkFlowAlertUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkFlowAlertAction extends Action {

	private static Logger logger = Logger.getLogger(WorkFlowRuleAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// If step is null or matches no branch, target stays empty and that empty name is looked
		// up in the mapping as is.
		String target = "";
		String step = request.getParameter("step");
		Long alertId = null ;

		try
		{
			if((step != null) && step.equals("showAllAlerts"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				target = "showAllAlerts";
				request.setAttribute("title_key","crm.title.workflow.all.alert");
			}
			else if((step != null) && step.equals("newAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
                                request.setAttribute("title_key","crm.title.workflow.new.alert");
				target = "newAlert";
			}
			else if((step != null) && step.equals("showAlert"))
			{
				// Long.valueOf throws NumberFormatException on a missing or non-numeric alertId;
				// only AuthorizationException is caught below, so that error leaves execute.
				alertId = Long.valueOf(request.getParameter("alertId"));
                                request.setAttribute("title_key","crm.title.workflow.show.alert");
				target = "showAlert";
			}
			else if((step != null) && step.equals("createAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
                // Recipients are added to the form before createAlert so they are saved with the
                // alert; the returned id is exposed to the view as the alertId attribute.
                AlertDetails alertDetails = (AlertDetails)form;
                setRecipientsDetails(request, alertDetails);
                alertId = WorkFlowAlertUtil.createAlert(alertDetails);
				request.setAttribute("alertId",alertId);
                request.setAttribute("title_key","crm.title.workflow.show.alert");
				target = "showAlert";
			}
			else if((step != null) && step.equals("editAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				alertId = Long.valueOf(request.getParameter("alertId"));
				AlertDetails alertDetails = WorkFlowAlertUtil.getAlertDetails(alertId);
				request.setAttribute("alertDetails",alertDetails);
                request.setAttribute("title_key","crm.title.workflow.edit.alert");
				// Editing reuses the newAlert page, which is filled from the stored details in the
				// alertDetails attribute.
				target = "newAlert";
			}
			else if((step != null) && step.equals("updateAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				alertId = Long.valueOf(request.getParameter("alertId"));
                AlertDetails alertDetails = (AlertDetails)form;
				// The id comes from the request rather than the form, so it is set on the form
				// before the update.
				alertDetails.setAlertId(alertId);
				setRecipientsDetails(request, alertDetails);
				WorkFlowAlertUtil.updateAlert(alertDetails);
				request.setAttribute("alertId",alertId);
                request.setAttribute("title_key","crm.title.workflow.show.rule");
				target = "showAlert";
			}
			else if((step != null) && step.equals("delAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				alertId = Long.valueOf(request.getParameter("alertId"));
				WorkFlowAlertUtil.deleteAlert(alertId);
				request.setAttribute("title_key","crm.title.workflow.all.alert");
				target = "showAllAlerts";
			}
		}
		catch(AuthorizationException e)
		{
			// The message is saved as a global error so the SecurityError page can show it.
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.workflow.alert.security");
			return mapping.findForward(target);
		}

		ActionForward frwrd = mapping.findForward(target);
		boolean redirect = frwrd.getRedirect();
		// Request attributes do not survive a redirect, so a fresh forward is built whose query
		// carries alertId and title_key; alertId is concatenated as is, so a step that set none
		// writes the text null.
		if(redirect){
			return new ActionForward(mapping.findForward(target).getPath()+"?alertId="+alertId+"&title_key=crm.title.workflow.show.rule",true);
		}
		else
		{
			return mapping.findForward(target);
		}
	}
	private void recordErrors(HttpServletRequest request, String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);
	}
	/**
	 * Splits str on any character of sep and skips empty tokens, so "user:4;;owner" gives [user:4,
	 * owner].
	 */
	private static List parseString(String str, String sep)
	{
		StringTokenizer tokenizer = new StringTokenizer(str, sep);
		List tokens = new ArrayList();
		while(tokenizer.hasMoreTokens())
        	{
			String token = tokenizer.nextToken();
			tokens.add(token);
        	}
		return tokens;
	}
	/**
	 * Reads "sellist", a semicolon list such as "user:4;role:7;owner", and applies each entry to
	 * the form. For "user:4;role:7;owner", user 4 and role 7 are added and the owner flag is set;
	 * creator entries set their own flag, and any other entry is ignored.
	 */
	private static void setRecipientsDetails(HttpServletRequest request, AlertDetails alertDetails) throws Exception
	{
		String selList = request.getParameter("sellist");
		List recpts = parseString(selList, ";");
		for(int i=0; i<recpts.size(); i++)
		{
			String name = (String) recpts.get(i);
			if(name.startsWith("user"))
			{
				// Everything after the five-character "user:" prefix must parse as a long, or
				// NumberFormatException ends the save.
				Long userId = Long.valueOf(name.substring("user:".length()));
				alertDetails.addRecptUser(userId);
			}
			else if(name.startsWith("role"))
			{
				Long roleId = Long.valueOf(name.substring("role:".length()));
				alertDetails.addRecptRole(roleId);
			}
			else if(name.startsWith("owner"))
			{
				alertDetails.setNotifyOwner(true);
			}
			else if(name.startsWith("creator"))
			{
				alertDetails.setNotifyCreator(true);
			}
		}
	}
}
