/*
 * Shows the tab-name edit page only to users who hold the customize role. On success it sets the
 * edit title and forwards to success. If the role is missing, it records a security error, sets an
 * error title and forwards to SecurityError.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;

import java.io.IOException;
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
 * Description: ALlows the user to edit Tab Name of a Module.
 */
public class EditTabNameAction extends Action {
	static Logger logger = Logger.getLogger(ViewTabList.class.getName());
	
	/**
	 * Processing method for this action.
	 * @param mapping ActionMapping
	 * @param form ActionForm
   	 * @param request HttpServletRequest
   	 * @param response HttpServletResponse
	 * @return ActionForward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The target starts as success and is replaced only when the role check fails.
		String target = "success";	   	   

		try{
			// Throwing here skips the normal title so only the error title is set.
			if (!request.isUserInRole("Crm_Implied_CustomizeRole"))
				  throw new AuthorizationException ("Insufficient Previlleges to perform this operation.");
			request.setAttribute("title_key","crm.title.tabname.edit");
    	}catch(AuthorizationException e){
    		recordErrors(request, "crm.security.error");
			request.setAttribute("title_key","crm.title.tabname.edit.error");
    		target = "SecurityError";
    	}  
    	return mapping.findForward(target);
	}
    /**
     * Saves one global error under the given key for display on the forwarded page.
     */
    private void recordErrors(HttpServletRequest request, String key){
	  ActionErrors errors = new ActionErrors();
	  errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
	  saveErrors(request, errors);
    }
}
