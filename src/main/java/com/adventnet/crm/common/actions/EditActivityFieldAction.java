/*
 * Guards entry to activity field customization: a user without the "Crm_Implied_CustomizeRole"
 * role gets a recorded security error and the "SecurityError" forward. Otherwise the forward named
 * by the "actType" parameter is used, so each activity type can map to its own page.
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

public class EditActivityFieldAction extends Action {
	
	static Logger logger = Logger.getLogger(EditActivityFieldAction.class.getName());

	public ActionForward execute(
      ActionMapping mapping, ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException {
	 String module = request.getParameter("module");
    // The module is copied to the request before the role check, so the security error page sees
    // it as well.
    request.setAttribute("module",module);
	 String actType = request.getParameter("actType");
	 String target="";
	 try
	 {
		if(!request.isUserInRole("Crm_Implied_CustomizeRole")) //No I18N
      {
			throw new AuthorizationException("Insufficient Previlleges to perform this operation."); 
      }	
		// A null actType leaves the target as the empty string, and that name is what gets looked
		// up in the mapping.
		if(actType != null)
	 	{
           target=actType;
		}
	}		
  	catch(AuthorizationException e)
	{
		recordErrors(request,"crm.security.error"); //No I18N
		target="SecurityError"; //No I18N
	}
	catch(Exception ex)
	{
		ex.printStackTrace();	
		target = "failure"; //No I18N
	}
    return mapping.findForward(target);
	}

    /**
     * Adds a single global error for the key and saves it to the request for the error page.
     */
    private void recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		saveErrors(request,errors);
	}
}
