/*
 * Drives the workflow rule screens as a Struts action. execute reads the "step" parameter, checks
 * the manage-workflow role in most branches, and calls WorkFlowRuleUtil to create, edit, delete or
 * show rules and to link or unlink tasks and alerts. Creation takes two steps: newRuleStep1 picks
 * a module, then newRuleStep2 shows the form for it. createRule or updateRule then read the name,
 * description, flags and criteria from the request. Authorization failures go to SecurityError and
 * any other exception to failure; otherwise the chosen forward is returned, and a redirect forward
 * gets the rule id in its query.
 */
package com.adventnet.crm.workflow.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CriteriaUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.workflow.util.WorkFlowRuleUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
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

public class WorkFlowRuleAction extends Action {

	private static Logger logger = Logger.getLogger(WorkFlowRuleAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String target = "";
		String step = request.getParameter("step");
		Long ruleId = null ;
		// The login name is mapped to a user id before the try, so an error here does not reach
		// the failure forward; the id is used only when tasks are linked to a rule.
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		Long userId = PersistenceCacheUtil.getUserId(loginName);

		try
		{
			if((step != null) && step.equals("showAllRules"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				request.setAttribute("title_key","crm.title.workflow.all.rule");
				target = "showAllRules";
			}
			else if((step != null) && step.equals("newRuleStep1"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				request.setAttribute("title_key","crm.title.workflow.new.rule.step1");
				target = "newRuleStep1";
			}
			else if((step != null) && step.equals("newRuleStep2"))
			{
				// Runs without the role check; module is passed on so the step-two page can build
				// the form for that module.
				String  module  = request.getParameter("module");
				request.setAttribute("module",module);
				request.setAttribute("title_key","crm.title.workflow.new.rule.step2");
				target = "newRuleStep2";
			}
			else if((step != null) && step.equals("editRule"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				// Index 2 of the returned array is read as the module name; the whole array goes
				// to the page, and editing reuses the step-two form.
				Object [] ruleDetails = WorkFlowRuleUtil.getRuleDetails(ruleId);
				request.setAttribute("module", (String)ruleDetails[2]);
				request.setAttribute("ruleDetails",ruleDetails);
				request.setAttribute("title_key","crm.title.workflow.edit.rule");
				target = "newRuleStep2";
			}
			else if((step != null) && step.equals("updateRule"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				String  module  = request.getParameter("module");
				String  ruleName = request.getParameter("ruleName");
				String  ruleDesc = request.getParameter("ruleDesc");
				String activeStr = request.getParameter("active");
				boolean active = false;
				// A ticked checkbox sends "on", so a missing active parameter means false.
				if((activeStr != null) && (activeStr.equals("on")))
				{
					active = true;
				}
				String newRecordOnlyStr  = request.getParameter("newRecordOnly");
				boolean newRecordOnly = false;
				// newRecordOnly is compared directly, so it must be present; any value other than
				// "true" means false.
				if(newRecordOnlyStr.equals("true"))
				{
					newRecordOnly = true;
				}

				// CriteriaUtil reads the criteria rows from the request into a map, which is
				// passed to the update unchanged.
				HashMap crtDetails = CriteriaUtil.getCriteriaInput(request);
				ruleId = new Long(request.getParameter("ruleId"));

				// The id returned by updateRule replaces the submitted one and is what the
				// showRule page receives.
				ruleId = WorkFlowRuleUtil.updateRule(ruleId,module,ruleName,ruleDesc,active,newRecordOnly,crtDetails);
				request.setAttribute("ruleId",ruleId);

                request.setAttribute("title_key","crm.title.workflow.show.rule");
				target = "showRule";
			}
			else if((step != null) && step.equals("delRule"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				request.setAttribute("title_key","crm.title.workflow.all.rule");
				WorkFlowRuleUtil.deleteRule(ruleId);
				target = "showAllRules";
			}
			else if((step != null) && step.equals("showRule"))
			{
				// Viewing a rule runs without the role check.
				ruleId = Long.valueOf(request.getParameter("ruleId"));
                request.setAttribute("title_key","crm.title.workflow.show.rule");
				target = "showRule";
			}
			else if((step != null) && step.equals("createRule"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				String  module  = request.getParameter("module");
				String  ruleName = request.getParameter("ruleName");
				String  ruleDesc = request.getParameter("ruleDesc");
				String activeStr = request.getParameter("active");
				boolean active = false;
				if((activeStr != null) && (activeStr.equals("on")))
				{
					active = true;
				}
				String newRecordOnlyStr  = request.getParameter("newRecordOnly");
				boolean newRecordOnly = false;
				if(newRecordOnlyStr.equals("true"))
				{
					newRecordOnly = true;
				}
				HashMap crtDetails = CriteriaUtil.getCriteriaInput(request);

				// Takes the same inputs as updateRule; the new rule's id is returned and exposed
				// as the ruleId attribute.
				ruleId = WorkFlowRuleUtil.createRule(module,ruleName,ruleDesc,active,newRecordOnly,crtDetails);
				request.setAttribute("ruleId",ruleId);
                request.setAttribute("title_key","crm.title.workflow.show.rule");
				target = "showRule";
			}
			else if((step != null) && step.equals("selectTask"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				target = "selectTask";
			}
			else if((step != null) && step.equals("selectAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				target = "selectAlert";
			}
			else if((step != null) && step.equals("removeAlert"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				Long alertId = Long.valueOf(request.getParameter("alertId"));
				// Both ids must parse as longs; after the alert is removed the rule page is shown
				// again.
				WorkFlowRuleUtil.removeAlert(ruleId, alertId);
				request.setAttribute("ruleId",ruleId);
				target = "showRule";
			}
			else if((step != null) && step.equals("removeTask"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				Long taskId = Long.valueOf(request.getParameter("taskId"));
				WorkFlowRuleUtil.removeTask(ruleId, taskId);
				request.setAttribute("ruleId",ruleId);
				target = "showRule";
			}
			else if((step != null) && step.equals("relateTaskToRule"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				// The "id" parameter lists task ids joined by semicolons, so "12;15" becomes [12,
				// 15]; a token that is not a number throws and leads to the failure forward.
				String selList = request.getParameter("id");
				List taskIds = new ArrayList();
				List recpts = parseString(selList, ";");
				for(int i=0; i<recpts.size(); i++)
				{
					Long taskId = Long.valueOf((String)recpts.get(i));
					taskIds.add(taskId);
				}
				// The user id from the login is passed along with the task ids, and the result
				// goes to the ajaxRule forward.
				WorkFlowRuleUtil.associateTasksToRule(ruleId, taskIds, userId);
				request.setAttribute("ruleId",ruleId);
				target="ajaxRule";
			}	
			else if((step != null) && step.equals("relateAlertToRule"))
			{
				if(!request.isUserInRole("Crm_Implied_Manage_Workflow"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				String selList = request.getParameter("id");
				List alertIds = new ArrayList();
				List recpts = parseString(selList, ";");
				for(int i=0; i<recpts.size(); i++)
				{
					Long alertId = Long.valueOf((String)recpts.get(i));
					alertIds.add(alertId);
				}
				// Unlike tasks, alerts are linked without a user id, and the result goes to the
				// alertRule forward.
				WorkFlowRuleUtil.associateAlertsToRule(ruleId, alertIds);
				request.setAttribute("ruleId",ruleId);
				target="alertRule";
			}
		}
		catch(AuthorizationException e)
		{
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.workflow.rule.security");
			return mapping.findForward(target);
		}
		catch(Exception e)
		{
			// Any other exception is printed and sends the user to the failure page with a generic
			// error title.
			e.printStackTrace();
			target = "failure";
			request.setAttribute("title_key","crm.title.create.entity.error");
			return mapping.findForward(target);
		}

		ActionForward fwd = mapping.findForward(target);
		boolean redirect = fwd.getRedirect();
		// Attributes do not survive a redirect, so ruleId and title_key go into the query string;
		// ruleId is concatenated as is and becomes the text null for steps that set none.
		if(redirect){
			return new ActionForward(fwd.getPath()+"?ruleId="+ruleId+"&title_key=crm.title.workflow.show.rule",true);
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
	 * Splits str on each character in sep and drops empty tokens, so "3;;5" yields [3, 5]; a null
	 * str makes StringTokenizer throw NullPointerException.
	 */
	private List parseString(String str, String sep)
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
}
