/*
 * Struts action that opens the duplicate search for one lead, for users with the lead manage role.
 * It loads the lead by id and prefills the FindDuplicatesForm with its name, company, email and
 * phone, along with default operators and a match mode. It then runs the duplicate lookup. The
 * resulting model and the module name maps go on the request for the page.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.FindDuplicatesForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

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

public class DuplicateLeads extends Action
{
	static Logger logger = Logger.getLogger(DuplicateLeads.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response ) throws IOException,ServletException
	{
		String target = "";
		Long id = null;
		// This is fetched before the try block so the security error branch can still read module
		// names; index 0 is published as modulemap and supplies the title parameter, and index 1
		// is published as singular_modmap.
		LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();    
		try {
			String reqdRole="Crm_Implied_Manage_Leads";
			if(! request.isUserInRole(reqdRole)){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			String module = request.getParameter("module");
			// The id request parameter wins over an id request attribute; a non-numeric parameter
			// throws NumberFormatException, which ends in the failure forward.
			if (request.getParameter("id")!=null) {
				id = new Long(request.getParameter("id"));
			}
			else {
				id = (Long)request.getAttribute("id");
			}

			request.setAttribute("module",module);
			DataObject leadObj = LeadDBService.getLeadObject(id);
			// To get properties to duplicate records
			Row leadProp = leadObj.getFirstRow("CrmLeadDetails");
			Row leadAddressProp = leadObj.getFirstRow("CrmLeadAddress");

			String firstName = (String) leadProp.get("FIRSTNAME");
			String lastName = (String) leadProp.get("LASTNAME");
			String leadName = firstName + " " + lastName;
			String company = (String)leadProp.get("COMPANY");
			String email = (String)leadProp.get("EMAIL");
			String phone = (String)leadAddressProp.get("PHONE");
			FindDuplicatesForm findDup = (FindDuplicatesForm)form;
			findDup.setProperty("First Name", firstName);
			findDup.setProperty("Last Name", lastName);
			findDup.setProperty("Company", company);
			// A blank or missing email sets the operator to "-None-", which makes
			// FindDuplicateLeads leave that field out of the search; phone below follows the same
			// rule.
			if(email != null && email.trim().length() > 0) {
				findDup.setProperty("Email", email);
				findDup.setProperty("Email_select", "is");
			}
			else{
				findDup.setProperty("Email_select", "-None-");
			}
			if(phone != null && phone.trim().length() > 0){
				findDup.setProperty("Phone", phone);
				findDup.setProperty("Phone_select", "is");
			}
			else{
				findDup.setProperty("Phone_select", "-None-");
			}
			// A match mode already on the form is kept; otherwise it defaults to "101", and
			// FindDuplicateLeads treats any value but "100" as OR.
			if(findDup.getProperty("Match") == null){
				findDup.setProperty("Match", "101");
			}
			else{
				findDup.setProperty("Match", findDup.getProperty("Match"));
			}

			// The name and company fields are always preset to a prefix search, so "Jo" matches
			// "John" and "Joan".
			findDup.setProperty("FirstName_select", "starts with");
			findDup.setProperty("LastName_select", "starts with");
			findDup.setProperty("Company_select", "starts with");
			
			TableNavigatorModel duplicateLeads = LeadDBService.getMatchingDuplicateLeads(firstName, lastName, company, email, phone);
			request.setAttribute("modulemap",modulemap[0]);
			request.setAttribute("singular_modmap", modulemap[1]);
			request.setAttribute("DuplicateLeads",duplicateLeads);
			request.setAttribute("title_key", "crm.lead.duplicate.title");
			// The title parameter is the module-map entry for the module request parameter.
			request.setAttribute("title_param_key", (String)modulemap[0].get(module));

			target = "success";
		}
		catch(AuthorizationException e){
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key", "crm.lead.duplicate.title.security.error");
			// The security page always shows the Leads name, because the module parameter is not
			// read before the role check fails.
			request.setAttribute("title_param_key", (String)modulemap[0].get("Leads"));
			return mapping.findForward(target);
		}
		catch(Exception e){
			// Other errors only print a stack trace, and no title attributes are set before the
			// failure forward.
			e.printStackTrace();
			target = "failure";
		}

		return mapping.findForward(target);
	}
	
	private void recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		saveErrors(request,errors);
	}
}
