/*
 * Handles one request about the rules that assign leads to users, and picks a branch by the
 * "action" parameter. Each branch first checks a container role: viewing needs
 * Crm_Implied_ViewAdminConfig and every change needs Crm_Implied_Leads_Manage_LAR. The branch then
 * reads request parameters, calls LARUtil to read or change rules and their entries, and names a
 * forward target. After a branch succeeds, module maps from CommonDBService are stored for the
 * page title. At the end, redirecting forwards to the two listings get a query string so the
 * listing reloads.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CriteriaUtil;
import com.adventnet.crm.common.util.LARUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LARAction extends Action
{
	private static Logger logger = Logger.getLogger(ImportWizardAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String target = "";
		String action = request.getParameter("action");
		LinkedHashMap[] modulemap = null;
		// Declared outside the try so the redirect code at the end can append it; it stays null in
		// branches that never parse a ruleId.
		Long ruleId = null;

		try
		{
			// Loaded before any branch because both the closing attribute block and the
			// AuthorizationException handler read modulemap[1]; index 0 is stored as modulemap and
			// index 1 as singular_modmap.
			modulemap = CommonDBService.getModuleHashMap();

			if (action.equals("viewRules")) //To view the rules
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_ViewAdminConfig";
				// A failed role check throws, which skips the rest of the branch and the title
				// block and routes to SecurityError.
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				target = "ViewRules";

			} // end of viewRules

			else if(action.equals("deleteRule")) //To delete the rule
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				

				// Long.valueOf throws NumberFormatException when ruleId is missing or not numeric,
				// which the generic handler below catches.
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				String ruleName = request.getParameter("ruleName");

				LARUtil.deleteRule(ruleId);

				target = "ViewRules";

			} // end of deleteRule

			else if (action.equals("newRule"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				target = "NewRule";

			} //end of newRule

			//To change order of the rules
			else if (action.equals("changeOrder"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				ruleId = Long.valueOf(request.getParameter("ruleId"));

				// LARUtil.changeOrder reads its own parameters from the request; ruleId is parsed
				// here only so the redirect can reopen this rule's entries.
				LARUtil.changeOrder(request);

				target = "ViewRuleEntries";

			} // end of changeOrder

			else if (action.equals("rename"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				target = "Rename";

			}// end of rename

			else if (action.equals("updateRuleName"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				String ruleName = request.getParameter("ruleName");
				ruleId = Long.valueOf(request.getParameter("ruleId"));

				// Any DataAccessException from the rename is reported as a duplicate rule name and
				// the user is sent back to the Rename form.
				try
				{
					LARUtil.updateRuleName(ruleId, ruleName);

					// The caller picks where to return, either ViewRules or ViewRuleEntries, and
					// the redirect handling below applies to either.
					target = request.getParameter("target"); //ViewRules or ViewRuleEntries
				}

				catch (DataAccessException dae)
				{
					dae.printStackTrace();

					recordErrors(request,
							"crm.lar.duplicate.rulename");

					target = "Rename";
				}

			} //end of updateRuleName

			else if (action.equals("createEmptyRule"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				Principal userPrincipal = request.getUserPrincipal();
				String userName = userPrincipal.getName();
				String ruleName = request.getParameter("ruleName");

				try
				{
					// The id of the new rule is kept in ruleId so the redirect opens that rule's
					// empty entry list.
					ruleId = LARUtil.createNewRule(ruleName, userName);

					target = "ViewRuleEntries";
				}
				catch (DataAccessException dae)
				{
					dae.printStackTrace();

					recordErrors(request,
							"crm.lar.duplicate.rulename");

					target = "NewRule";

				}

			}//end of createEmptyRule

			else if(action.equals("viewRuleEntries")) //To view the rule entries
			{

				// Check for Privilege
				String reqdRole = "Crm_Implied_ViewAdminConfig";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				ruleId = Long.valueOf(request.getParameter("ruleId"));

				target = "ViewRuleEntries";

			} //end of viewRuleEntries

			else if (action.equals("createRuleEntry"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				// The filtered Leads field map feeds the entry form's field choices.
				HashMap leadFieldsList = getLeadFields();
				request.setAttribute("leadFields", leadFieldsList);
				target = "CreateRuleEntry";

			}// end of createRuleEntry

			else if (action.equals("addRuleEntry"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				HashMap crtDetails = CriteriaUtil.getCriteriaInput(request);

				Vector crtVector = CriteriaUtil.convertIntoCriteria(crtDetails);

				// Only the first Criteria built from the submitted input is used for the entry.
				Criteria crt = (Criteria) crtVector.elementAt(0);
				Long assignToUser = Long.valueOf(request
						.getParameter("assignToId"));

				String ruleName = request.getParameter("ruleName");
				String userName = request.getParameter("assignTo");
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				String wfTask = request.getParameter("assignTask");
				Long wfTaskId = null;
				// The task id is optional: a missing or empty assignTaskId leaves wfTaskId null.
				if (request.getParameter("assignTaskId") != null
						&& !request.getParameter("assignTaskId").equals(""))
					wfTaskId = Long.valueOf(request
							.getParameter("assignTaskId"));
				// chkTask is passed as a string, and any value other than exactly "true" becomes
				// "false".
				String chkTask = "false";
				if (request.getParameter("chkTask") != null
						&& request.getParameter("chkTask").equals("true"))
					chkTask = "true";
				LARUtil.addRuleEntry(ruleId, crt, userName, assignToUser,
						wfTask, wfTaskId, chkTask);

				target = "ViewRuleEntries";

			}//end of addRuleEntry

			else if (action.equals("editRuleEntry"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				Long entryId = Long.valueOf(request.getParameter("entryId"));
				String ruleName = request.getParameter("ruleName");

				HashMap leadFieldsList = getLeadFields();
				request.setAttribute("leadFields", leadFieldsList);

				// As used here, index 0 holds the entry's Criteria, which may be null, index 1 the
				// assigned user's name and index 2 that user's id.
				Object[] entryDetails = LARUtil.getRuleEntry(ruleId, entryId);

				HashMap crtDetails = new HashMap();

				if (entryDetails[0] != null)
				{
					// The empty list is put into the map before getCriteriaDetails fills it; the
					// "criteria" attribute is set only when the entry has a Criteria.
					List criterias = new ArrayList();
					crtDetails.put("criterias", criterias);

					CriteriaUtil.getCriteriaDetails((Criteria) entryDetails[0],
							criterias, crtDetails);

					request.setAttribute("criteria", crtDetails);
				}

				request.setAttribute("userName", entryDetails[1]);
				request.setAttribute("userId", entryDetails[2]);

				target = "CreateRuleEntry";

			} //end of editRuleEntry

			else if (action.equals("updateRuleEntry"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				HashMap crtDetails = CriteriaUtil.getCriteriaInput(request);

				Vector crtVector = CriteriaUtil.convertIntoCriteria(crtDetails);

				Criteria crt = (Criteria) crtVector.elementAt(0);
				Long assignToUser = Long.valueOf(request
						.getParameter("assignToId"));

				String ruleName = request.getParameter("ruleName");
				String userName = request.getParameter("assignTo");
				Long wfTaskId = null;
				String wfTask = request.getParameter("assignTask");
				// Unlike addRuleEntry, the literal text "null" is also treated as no task id here.
				if (request.getParameter("assignTaskId") != null
						&& !request.getParameter("assignTaskId").equals("")
						&& !request.getParameter("assignTaskId").equals("null"))
					wfTaskId = Long.valueOf(request
							.getParameter("assignTaskId"));
				String chkTask = "false";
				if (request.getParameter("chkTask") != null
						&& request.getParameter("chkTask").equals("true"))
					chkTask = "true";
				ruleId = Long.valueOf(request.getParameter("ruleId"));
				Long entryId = Long.valueOf(request.getParameter("entryId"));
				LARUtil.updateRuleEntry(ruleId, entryId, crt, userName,assignToUser, wfTask, wfTaskId, chkTask);

				target = "ViewRuleEntries";

			} //end of updateRuleEntry

			else if (action.equals("deleteRuleEntry"))
			{
				// Check for Privilege
				String reqdRole = "Crm_Implied_Leads_Manage_LAR";
				if (!request.isUserInRole(reqdRole))
					throw new AuthorizationException(
							"Insufficient Previlleges to perform this operation.");
				
				String ruleName = request.getParameter("ruleName");

				ruleId = Long.valueOf(request.getParameter("ruleId"));
				Long entryId = Long.valueOf(request.getParameter("entryId"));
				LARUtil.deleteRuleEntry(ruleId, entryId);

				target = "ViewRuleEntries";

			}// end of deleteRuleEntry

            // Reached only when no branch threw, so error paths set their own title attributes.
            request.setAttribute("title_key", "crm.title.lead.assign.rule");
			request.setAttribute("title_param_key",modulemap[1].get("Leads"));
			request.setAttribute("modulemap",modulemap[0]);
			request.setAttribute("singular_modmap",modulemap[1]);
		}
		catch (AuthorizationException e) {
		   e.printStackTrace();
		   recordErrors(request,"crm.security.error");
	
		   request.setAttribute(
					"title_key",
					"crm.title.lar.security.error");
		  request.setAttribute("title_param_key", modulemap[1]
						.get("Leads"));
		  target = "SecurityError";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			recordErrors(request, "error.unexpected");
		}
		ActionForward fwd = mapping.findForward(target);
		// Request attributes do not survive a redirect, so the listing's action and ruleId are
		// rebuilt into the path; with ruleId 42 the path becomes
		// path?action=viewRuleEntries&ruleId=42. Non-redirect forwards are returned as configured.
		if (target.equals("ViewRuleEntries") && fwd.getRedirect())
		{
			return new ActionForward(
					mapping.findForward(target).getPath()
							+ "?action=viewRuleEntries&ruleId=" + ruleId, true);
		}
		else if (target.equals("ViewRules") && fwd.getRedirect())
		{
			return new ActionForward(
					mapping.findForward(target).getPath()
							+ "?action=viewRules", true);
		}
		return mapping.findForward(target);
	}
	
	private void recordErrors(HttpServletRequest request,String key)
	{
	   // Wraps one message key as a global error and stores it with Action.saveErrors so the
	   // forwarded page can show it.
	   ActionErrors errors = new ActionErrors();
	   errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
	   saveErrors(request,errors);
	}
	
	//Method to get lead related fields
	private static HashMap getLeadFields() throws Exception
	{
		// ReportDBUtil.getSections returns module, then section, then field label to a value of
		// the form table:column; after this method only fields from the four lead tables listed
		// below remain in each section.
		List module = new ArrayList();
		module.add("Leads");
		//Get the Lead Details, Lead Address, Lead Sub Details cutomfields from DB through API
		HashMap leadFieldsList = ReportDBUtil.getSections(module);

		leadFieldsList = (HashMap) leadFieldsList
				.get("Leads");

		// Keys are copied into arrays first so that fields.remove inside the loop does not disturb
		// iteration over the maps.
		Object[] sections = leadFieldsList.keySet().toArray();
		for (int i = 0; i < sections.length; i++)
		{
			HashMap fields = (HashMap) leadFieldsList.get(sections[i]);

			String[] fieldLabels = (String[]) fields.keySet().toArray(
					new String[0]);

			for (int j = 0; j < fieldLabels.length; j++)
			{
				String value = (String) fields.get(fieldLabels[j]);
				// For a value "A:B", token 0 is the table A, which alone decides whether the field
				// is kept.
				List tokens = ReportCustomizationUtil.parseString(value, ":");
				String table = (String) tokens.get(0);
				String column = (String) tokens.get(1);
				if (!table.equals("CrmLeadDetails")
						&& !table.equals("CrmLeadAddress")
						&& !table.equals("CrmLeadSubDetails")
						&& !table.equals("CrmLeadsNewCF"))
				{
					fields.remove(fieldLabels[j]);
				}
			}
		}

		return leadFieldsList;

	}// end of getLeadFields
}
