/*
 * Struts action that only checks the lead manage role and then forwards. Without the role, it
 * records a global security error and returns SecurityError. It changes no lead data itself.
 */
package com.adventnet.crm.leads.actions;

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

public class MassChangeStatusLeadAction extends Action
{
	private static Logger logger = Logger.getLogger(MassChangeStatusLeadAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response ) throws IOException,ServletException
	{
		// The target starts as success, so a user who passes the role check goes straight to the
		// success forward.
		String target = "success";
		try {
			String reqdRole="Crm_Implied_Manage_Leads";
			if(! request.isUserInRole(reqdRole)){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
		}
		catch(AuthorizationException e){
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
		}
		catch(Exception e) {
			e.printStackTrace();
			target ="failure";
		}

		return mapping.findForward(target);
	}

	/**
	 * Wraps the message key in one global ActionError and stores it on the request with
	 * Action.saveErrors.
	 */
	private void  recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));      
		saveErrors(request,errors);
	}
}
