/*
 * Shows the login history to users in the Crm_Implied_Audit role. It loads a table model sorted by
 * sortColumnString, ascending unless sortOrderString is "sort_desc". When a "mod" parameter is
 * present, it shows rows from the FROM_INDEX to TO_INDEX request attributes, by default 1 to 20.
 * The sort values are echoed back so the page can build its next sort links.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.util.logging.Level;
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

public class LoginHistory extends Action
{
	static Logger logger = Logger.getLogger(LoginHistory.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String target = "";
		// Defaults used when the "mod" branch runs but the range attributes are absent.
		long FROM_INDEX = 1;
		long TO_INDEX = 20;
		
		try
		{
			// Check for Privilege
			if (!request.isUserInRole("Crm_Implied_Audit"))
				throw new AuthorizationException(
						"Insufficient Previlleges to perform this operation.");
			String sortColumnString = request.getParameter("sortColumnString");
			String sortOrderString = request.getParameter("sortOrderString");
			boolean asc = true;
			if (sortOrderString != null && sortOrderString.equals("sort_desc"))
			{
				asc = false;
			}

			TableNavigatorModel loginHist = CommonDBService.getLoginHistory(sortColumnString,asc);

			if (request.getParameter("mod") != null)
			{
				// These are request attributes, not parameters, and are cast to String; a
				// non-String or non-numeric value throws and leads to "failure".
				if (request.getAttribute("FROM_INDEX") != null)
					FROM_INDEX = Long.parseLong((String)request.getAttribute("FROM_INDEX"));

				if (request.getAttribute("TO_INDEX") != null)
					TO_INDEX = Long.parseLong((String)request.getAttribute("TO_INDEX"));

				loginHist.showRange(FROM_INDEX, TO_INDEX);
			}
			
			request.setAttribute("LoginHistoryModel", loginHist);
			request.setAttribute("title_key", "crm.title.login.history");
			request.setAttribute("previous_sort_column",sortColumnString);
			request.setAttribute("previous_sort_order",sortOrderString);
			target = "success";
		}
		catch(AuthorizationException e){
        		// Returns at once with its own title, so the success attributes are never set.
        		recordErrors(request,"crm.security.error");
        		target =  "SecurityError";
        		request.setAttribute("title_key", "crm.title.login.history.security.error");
        		return mapping.findForward(target);
        	}		
		catch (Exception e)
		{
			target = "failure";
			request.setAttribute("title_key", "crm.title.login.history.error");
			logger.log(Level.WARNING, e.toString(), e);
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
