/*
 * Lists the fields of a module for administrators who hold the ViewAdminConfig role. It takes the
 * module from the request parameter, falling back to a request attribute, and loads the module
 * maps before the role check. This lets every branch, including the error ones, set a title
 * parameter from the second map. The field list comes back as a TableNavigatorModel and is stored
 * for the page.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EntityFieldCustomize extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
	
		String target = "";
		
		String module = request.getParameter("module");
		// The fallback lets another action forward here after putting the module in a request
		// attribute instead of a parameter.
		if(module==null)
			module = (String)request.getAttribute("module");
		
		LinkedHashMap [] modulemap = null;
				
        try{
        	// This is loaded before the role check so both catch blocks can still look up the
        	// title parameter.
        	modulemap = CommonDBService.getModuleHashMap();
        	
        	if (!request.isUserInRole("Crm_Implied_ViewAdminConfig")) 
        		throw new AuthorizationException ("Insufficient Previlleges to perform this operation."); 
        	
			TableNavigatorModel entityFieldList = CommonDBService.getModuleFields(module);
			request.setAttribute("EntityFieldList",entityFieldList);
			request.setAttribute("module",module);
			request.setAttribute("title_key","crm.title.entity.field.list");
			// The second map is keyed by module, and its value for this module becomes the title
			// parameter.
			request.setAttribute("title_param_key", modulemap[1].get(module));
		    		
    		target = "success";
    	}catch(AuthorizationException e){
    		recordErrors(request, "crm.security.error");
    		request.setAttribute("title_key","crm.title.entity.field.list.security.error");
			request.setAttribute("title_param_key", modulemap[1].get(module));
    		target = "SecurityError";
		}catch(Exception e){
    		e.printStackTrace();
			request.setAttribute("title_key","crm.title.entity.field.list.error");
			request.setAttribute("title_param_key", modulemap[1].get(module));
    		target = "failure";
		}
      	return mapping.findForward(target);
    }
    /**
     * Saves one global error under the given key so the SecurityError page can show it.
     */
    private void recordErrors(HttpServletRequest request, String key){
	  ActionErrors errors = new ActionErrors();
	  errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
	  saveErrors(request, errors);
    }
}
