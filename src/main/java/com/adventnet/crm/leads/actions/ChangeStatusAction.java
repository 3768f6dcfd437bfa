/*
 * Struts action that sets a new status on one or more leads, then picks where to go next. Ids come
 * from the form's listofids field or, when that is empty, from the request's id parameter. They
 * are turned into a Long array, loaded as one DataObject and updated with the form's leadstatus.
 * The form's target names the forward. After a successful update, viewentity is swapped for the
 * module name, any exception selects failure, and a MassRecords target parameter overrides both.
 * Forwards not configured as redirects are rebuilt as redirects whose path carries the module and,
 * when a custom view is shown, its name, cvid and range.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.leads.util.ChangeStatusDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/*
 * Handles the action when Change status bulk action from the listview,viewentity  is invoked.
 * 
 */

public class ChangeStatusAction extends Action
{
	static Logger logger = Logger.getLogger(ChangeStatusAction.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException
	{
		String target = "listview";
		DynaActionForm dyform = (DynaActionForm) form;

		String id = (String)dyform.get("listofids");
		String setRangeString = (String)dyform.get("range_value");
		// The literal text "null" counts as absent, as does an empty value. A value such as 20
		// becomes "&range_value=20", ready to be appended to a redirect path, while anything else
		// leaves an empty suffix that appends nothing.
		if(setRangeString !=null && (!setRangeString.equals("null")) && (setRangeString.length()!=0) ){
			setRangeString = "&range_value="+setRangeString;
		}else{
			setRangeString="";
		}

		if(id == null || id.equals(""))
		{
			id = request.getParameter("id");
		}

		target = (String)dyform.get("target");    	
		String module = (String)dyform.get("module");
		String leadstatus = (String)dyform.get("leadstatus");
		String display_cust_view_name = (String) dyform.get("display_cust_view_name");
		String cvid = (String) dyform.get("cvid");
		request.setAttribute("module",module);
		request.setAttribute("display_cust_view_name",display_cust_view_name);
		request.setAttribute("cvid",cvid);

		try
		{

			Principal pr = request.getUserPrincipal();
			String user = pr.getName();  
			Long ids[] = CommonDBService.convertStringToLongArray(id); 
			DataObject leadObj = ChangeStatusDBService.getLeadObject(ids);
			ChangeStatusDBService.updateLeadStatus(leadObj,leadstatus,request);         
			// This mapping happens only after the update returns, so a failed update keeps target
			// as failure rather than the module name.
			if(target.equals("viewentity")){
				target = module;
			}
		}

		catch(Exception e)
		{
			target = "failure";
			e.printStackTrace();
		}
		
		if((request.getParameter("target") !=null) && (request.getParameter("target").equals("MassRecords"))){
			target = request.getParameter("target");
		}
		
		if(target.equals("MassRecords"))
		{
			return mapping.findForward(target);
		}
		
		ActionForward frwd = mapping.findForward(target);
		boolean redirect = frwd.getRedirect();
		
		
		// A forward already configured as a redirect is returned unchanged, without the module and
		// view parameters.
		if(redirect)
		{
			return frwd;
		}

		
		// Parameters are joined with an ampersand, so they extend a query string in the configured
		// path. For example, a path ending in ?x=1 with module Leads and no view name gives
		// ?x=1&module=Leads.
		if(display_cust_view_name!=null && display_cust_view_name.length()!=0){
			return new ActionForward(mapping.findForward(target).getPath() + "&module="+module+"&display_cust_view_name="+display_cust_view_name+"&cvid="+cvid+setRangeString,true);
		}else{
			return new ActionForward(mapping.findForward(target).getPath() + "&module="+module,true);
		}
	}
}
