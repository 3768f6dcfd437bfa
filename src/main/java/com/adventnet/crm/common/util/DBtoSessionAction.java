/*
 * Copies the module, fieldId, fieldName and fieldLength request parameters into request
 * attributes, sets a title key, then picks a Struts forward by role. Users with
 * Crm_Implied_CustomizeRole go to edit when actionType is edit and to success otherwise. Other
 * users get a crm.security.error message and the SecurityError forward, and any other exception
 * leads to failure.
 */
package com.adventnet.crm.common.util;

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

public class DBtoSessionAction extends Action
{
	static Logger logger = Logger.getLogger( DBtoSessionAction.class.getName() );

	public DBtoSessionAction()
	{
	}
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        request.getSession();
        String module = request.getParameter("module");
        String fieldId = request.getParameter("fieldId");
        String fieldLabel = request.getParameter("fieldName");
        String action = request.getParameter("actionType");
        request.setAttribute("module",module);
        request.setAttribute("fieldId",fieldId);
        request.setAttribute("fieldName",fieldLabel);
        request.setAttribute("title_key","crm.title.new.custom.field");
        request.setAttribute("fieldLength",request.getParameter("fieldLength"));
        String target = "success";
       	try
       	{
       		if (request.isUserInRole("Crm_Implied_CustomizeRole"))
           	{
       			if(action!=null && action.equals("edit"))
       			{
       				target = "edit";
       			}
           	}
       		else
           	{
       			// Throwing here sends a missing role to the AuthorizationException handler, which
       			// records the message and selects SecurityError.
       			throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
           	}
        }
        catch(AuthorizationException e)
       	{
            recordErrors(request,"crm.security.error");
       		target = "SecurityError";
       	}
        catch ( Exception ex )
        {
        	ex.printStackTrace();
        	target="failure";
        }
        return ( mapping.findForward(target) );
    }

	 /**
	  * Stores one global error for the message key through Struts saveErrors so the target page
	  * can display it.
	  */
	 private void recordErrors( HttpServletRequest request,String key )
	 {
		ActionErrors errors = new ActionErrors();
		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( key ) );
		saveErrors( request,errors );
	 }
}
