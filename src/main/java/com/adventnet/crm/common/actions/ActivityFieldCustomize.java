/*
 * Struts action that sends an admin to the field-customization page for an activity type, after
 * checking the admin-configuration role. The actType value becomes the forward name and, for Task
 * or Event, picks the page title key. Authorization failures go to SecurityError and other errors
 * go to failure with an error title.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActivityFieldCustomize extends Action
{
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		String target ="";

		// Both module and actType fall back to request attributes, so the action also works when
		// another action forwards here instead of a browser request.
		String module = request.getParameter("module");
		if(module == null)
		{
			module = (String) request.getAttribute("module");
		}
		request.setAttribute("module", module);
		String actType = request.getParameter("actType");
		if(actType == null)
		{
			actType = (String) request.getAttribute("actType");
		}
		try
		{	
			if (!request.isUserInRole("Crm_Implied_ViewAdminConfig"))
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");

			// With no actType, the forward lookup uses the empty name.
			if(actType ==null || actType.length()==0)
			{
				return mapping.findForward(target);
			}
			else
			{
				if(actType.equals("Task"))
				{
					request.setAttribute("title_key", "crm.title.task.field.list");
				}
				else if(actType.equals("Event"))
				{
					request.setAttribute("title_key", "crm.title.event.field.list");
				}
				// Types other than Task and Event still forward by their own name, just without a
				// title key.
				target = actType;
			}
		}
		catch (AuthorizationException e)
		{
			recordErrors(request,"crm.security.error");
			target = "SecurityError";			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(actType ==null || actType.length()==0)
			{
				return mapping.findForward("failure");
			}
			else
				if(actType.equals("Task"))
				{
					request.setAttribute("title_key", "crm.title.task.field.list.error");
				}
				else if(actType.equals("Event"))
				{
					request.setAttribute("title_key", "crm.title.event.field.list.error");
				}
			// This line runs for any non-empty actType, whichever title branch ran.
			target = "failure";			
		}

		return mapping.findForward(target);
	}
	private void recordErrors(HttpServletRequest request,String key){
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);	
	}
}
