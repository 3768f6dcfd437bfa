/*
 * Struts action that prepares the change-owner page for a record of the given module. After the
 * change-owner role check, it builds a display name and a query-string fragment from the request's
 * name fields. It stores both as request attributes along with a title, then forwards to success.
 * Security failures go to SecurityError and other failures go to failure, and the title parameter
 * comes from the module map loaded first in the try block.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;

import java.io.IOException;
import java.util.LinkedHashMap;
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

public class ChangeOwnerAction extends Action {

	static Logger logger = Logger.getLogger(ChangeOwnerAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String target = "";		
		Long id = null;
		String appendingParameter = null;
		String module = request.getParameter("module");
		request.setAttribute("module", module);
		LinkedHashMap[] modulemap = null;

		if (request.getParameter("id") != null) {
			// This is parsed outside the try block, so a non-numeric id throws out of execute
			// instead of reaching the failure forward.
			id = new Long(request.getParameter("id"));
		}

		try {
			// The map is loaded before the role check so the security-error title can still name
			// the module.
			modulemap = CommonDBService.getModuleHashMap();		
			if (!request.isUserInRole("Crm_Implied_Change_Owner"))
			    throw new AuthorizationException("Insufficient Privileges to perform this operation.");  

			String entityname = null;
			// A null module throws NullPointerException here, which the generic catch turns into
			// the failure forward.
			if (module.equals("Accounts")) {
				entityname = request.getParameter("name");
				appendingParameter = "&name=" + entityname;
			} else if (module.equals("Leads")) {
				String firstName = request.getParameter("firstname");
				String lastName = request.getParameter("lastname");
				appendingParameter = "&firstname=" + firstName + "&lastname="
						+ lastName;
				// Leads and Contacts build a person name: firstname Ann and lastname Lee give Ann
				// Lee and &firstname=Ann&lastname=Lee. An empty or missing firstname gives just
				// Lee, while the fragment still carries both fields.
				if (firstName != null && firstName.length() != 0)
					entityname = firstName + " " + lastName;
				else
					entityname = lastName;
			} else if (module.equals("Contacts")) {
				String firstName = request.getParameter("firstname");
				String lastName = request.getParameter("lastname");
				appendingParameter = "&firstname=" + firstName + "&lastname="
						+ lastName;
				if (firstName != null && firstName.length() != 0)
					entityname = firstName + " " + lastName;
				else
					entityname = lastName;
			} else if (module.equals("Potentials")) {
				entityname = request.getParameter("name");
				appendingParameter = "&name=" + entityname;
			} else if (module.equals("Campaigns")) {
				entityname = request.getParameter("name");
				appendingParameter = "&name=" + entityname;
			} else {
				entityname = request.getParameter("name");
				appendingParameter = "&name=" + entityname;
			}

			target = "success";
			request.setAttribute("entityname", entityname);
			request.setAttribute("appendingParameter", appendingParameter);
            		request.setAttribute("title_key", "crm.title.change.owner");
			// Index 1 of the module map is looked up by module name to get the title parameter.
			request.setAttribute("title_param_key",modulemap[1].get(module));			
		}
		catch(AuthorizationException e)
		{
			recordErrors(request,"crm.security.error");
			request.setAttribute("title_key", "crm.title.change.owner.security.error");
			request.setAttribute("title_param_key",modulemap[1].get(module));
			target = "SecurityError";
            		return  mapping.findForward(target);
		}        
		catch (Exception ex) {
			target = "failure";	
			request.setAttribute("title_key", "crm.title.change.owner.error");
			request.setAttribute("title_param_key",modulemap[1].get(module));
			ex.printStackTrace();			
		}
		return mapping.findForward(target);
	}
	
	 private void recordErrors(HttpServletRequest request,String key){
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
         saveErrors(request, errors);
     }
}
