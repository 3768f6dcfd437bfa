/*
 * Struts action that opens the change-owner page for an activity. It checks the change-owner role,
 * forwards by the value of the activitytype parameter, and passes that type as the title
 * parameter.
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

public class ChangeActivityOwnerAction extends Action {

	static Logger logger = Logger.getLogger(ChangeActivityOwnerAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		String target ="";
		Long activityId = null;
		String actType = request.getParameter("activitytype");
		try
		{
			if (!request.isUserInRole("Crm_Implied_Change_Owner"))
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");

			if(request.getParameter("activityId") != null)
			{
				// A non-numeric activityId throws NumberFormatException. Only
				// AuthorizationException is caught below, so this exception propagates out of
				// execute.
				activityId = new Long(request.getParameter("activityId"));
			}
			// The forward name is the activity type itself, so each type needs its own forward in
			// the mapping.
			target = actType;
			request.setAttribute("title_key", "crm.title.change.owner");
			request.setAttribute("title_param_key", actType);
		}
		catch(AuthorizationException e)
		{
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key", "crm.title.change.owner.security.error");
			request.setAttribute("title_param_key", actType);
			return  mapping.findForward(target);
		}
		return mapping.findForward(target);
	}
	/**
	 * Stores one global error under the given message key for the error page to show.
	 */
	private void recordErrors(HttpServletRequest request,String key){
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);	
	}
}
