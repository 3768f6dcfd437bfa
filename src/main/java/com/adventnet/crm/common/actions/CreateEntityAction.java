/*
 * Picks the page used to create a record in the requested module and checks that the user holds
 * the role "Crm_Implied_Create_" plus the module name. The module comes from the module parameter,
 * or from the fillUpModule request attribute. Invoices, Quotes, PurchaseOrders and SalesOrders go
 * to the Inventory forward, and modules shown in the menu go to CommonModule. Other modules go to
 * a forward named after the module. Without the role, a global error is saved and the
 * SecurityError forward is used instead.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.persistence.DataObject;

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

/* Generic action class for creation of all Entities
 *
 */

public class CreateEntityAction extends Action
{	
	static Logger logger=Logger.getLogger(CreateEntityAction.class.getName());
  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response ) throws IOException,ServletException 
    {
		
			String module=request.getParameter("module");
			if(module==null)
			{
				module=(String)request.getAttribute("fillUpModule"); //comes from the referrer and forwarder functions to add similar entities
			}
			//check whether the user has the previlleges to create a record in this module via "Implied" Roles
			String reqdRole="Crm_Implied_Create_"+module;
		// The forward defaults to the module's own name and stays so when the module lookup fails.
		String target=module;
		LinkedHashMap[] modulemap = null;
		try{
			try{
				DataObject moduleInfo = CommonDBService.getModuleInfo(module);
				if(module.equals("Invoices") || module.equals("Quotes") || module.equals("PurchaseOrders") || module.equals("SalesOrders")) target= "Inventory";
				else if(module.equals("Forecasts")) target=module;
				else if(moduleInfo.containsTable("CrmModules") && moduleInfo.getFirstValue("CrmModules", "SHOWMENU").equals(Boolean.TRUE)) target = "CommonModule";
				}
				catch(Exception e)
				{
				// A lookup failure is only printed; the role check below still runs.
				e.printStackTrace();
				}
				
				modulemap=CommonDBService.getModuleHashMap();
			if(request.isUserInRole(reqdRole))
			{
                           request.setAttribute("title_key","crm.title.create.entity");
                           // Element 1 of the module map array is read as the lookup from module
                           // name to title parameter.
                           request.setAttribute("title_param_key", modulemap[1].get(module));
			}
			else 
			{
				// Thrown only so that the outer catch builds the security error page; the module
				// map is already loaded by this point.
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}

		
		}
	catch(AuthorizationException e)
	{
    	recordErrors(request ,"crm.security.error");
    	request.setAttribute("title_key","crm.title.create.entity.security.error");
    	request.setAttribute("title_param_key", modulemap[1].get(module));
		target = "SecurityError";
	}
   return(mapping.findForward(target));
  }

	private void recordErrors(HttpServletRequest request ,String key)
	{
		// Stores one global error under the given message key for the error page to show.
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors( request , errors );
	}

}
