/*
 * Handles a form submission that either updates an existing record or inserts a new one for the
 * module named in the request, then sends the browser on. Form values arrive as a HashMap from
 * CreateEntityForm, and a "campName:" entry is turned into a Long under "Campaign Source" before
 * the map goes to SalesPowerUtil. ActionType chooses between edit and create, and each path is
 * gated by a role built from the module name. The id, a title key and the module's display name
 * are set as request attributes, and the chosen forward is returned, rebuilt with query parameters
 * unless it is already a redirect.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.CreateEntityForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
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

public class CreateLeadAction extends Action
{
	static Logger logger = Logger.getLogger(CreateLeadAction.class.getName());

	public static final String LOGO_FILE = "images/loginlogo.gif";

	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String target = "";
		Long id = null;
		String type = "";
		LinkedHashMap[] modulemap  = null;
		// The real file path of the logo, along with the server name and port, is published as
		// JVM-wide system properties, so any code reading System properties sees the values from
		// the latest request.
		String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
		System.setProperty("logo.file",logofile);
		System.setProperty("serverName",String.valueOf(request.getServerName()));
		System.setProperty("serverPort",String.valueOf(request.getServerPort()));

		String searchModule = request.getParameter("searchModule");

		String fldName = request.getParameter("fldName");
		String fldId = request.getParameter("fldId");
		String fldLabel = request.getParameter("fldLabel");
		String prodId = request.getParameter("productId");

		String module = request.getParameter("module");
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		String username=PersistenceCacheUtil.getUserName(loginName);
		request.setAttribute("module",module);
		String actiontype = request.getParameter("ActionType");
		try {
			modulemap = CommonDBService.getModuleHashMap();
			CreateEntityForm createlead = (CreateEntityForm)form;
			HashMap leadMap = createlead.getHashMap();

			DataObject leadColumObject = CommonDBService.getColumnObject(module);
			//If campaignName comes to empty string 
			String keys[] = (String[])leadMap.keySet().toArray(new String[0]);
			// Only the first key starting with "campName:" is handled. Its value replaces
			// "Campaign Source", for example "42" becomes 42L, and an empty value removes
			// "Campaign Source". A non-numeric value throws NumberFormatException, which ends in
			// "failure". The loop walks a copied key array, so removing entries does not disturb
			// it.
			for(int i=0; i< keys.length; i++){

				if(keys[i].startsWith("campName:")){
					Object val = leadMap.get(keys[i]);
					leadMap.remove(keys[i]);
					if(val != null && !val.equals(""))
						leadMap.put("Campaign Source", Long.valueOf((String)val));
					else
						leadMap.remove("Campaign Source");

					break;
				}
			}

			long startTime = 0;
			long diff = 0l;
			// Any ActionType other than "Edit", including a missing one, creates a record. The
			// required role is built from the module name: for "Leads" it is
			// "Crm_Implied_Edit_Leads".
			if(actiontype!=null && actiontype.equals("Edit")) {
				String reqdRole="Crm_Implied_Edit_"+module;
				if(! request.isUserInRole(reqdRole)){
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				// The form's "id" entry must hold a numeric string. A missing or malformed value
				// throws and falls into the generic catch.
				id = new Long((String)leadMap.get("id"));
				DataObject leadObj = LeadDBService.getLeadObject(id);

				startTime = System.currentTimeMillis();
				SalesPowerUtil.updateSalesEntity(leadMap, leadColumObject, loginName, module,leadObj,id);
				diff = System.currentTimeMillis() - startTime;
				type="modify";		 


			}
			else
			{
				String reqdRole="Crm_Implied_Create_"+module;
				if(! request.isUserInRole(reqdRole)){
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}

				startTime = System.currentTimeMillis();
				id = SalesPowerUtil.insertSalesEntity(leadMap, leadColumObject, loginName, module);
				diff = System.currentTimeMillis() - startTime;
				type = "insert";		  
			}
			request.setAttribute("id",id);
			request.setAttribute("title_key", "crm.title.create.entity");
			request.setAttribute("title_param_key", modulemap[1].get(module));
			target ="success";
			// A non-empty searchModule that is not the literal text "null" switches the target
			// from "success" to "search".
			if(searchModule!=null && !searchModule.equals("") && !searchModule.equals("null")) {
				target ="search";

			}


		}
		catch(AuthorizationException e){
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.create.entity.security.error");
			request.setAttribute("title_param_key", modulemap[1].get(module));
			return mapping.findForward(target);

		}
		catch(Exception e){
			e.printStackTrace();
			target = "failure";
			request.setAttribute("title_key","crm.title.create.entity.error");
			request.setAttribute("title_param_key", modulemap[1].get(module));
			return mapping.findForward(target);
		}

		ActionForward frwrd = mapping.findForward(target);
		boolean redirect = frwrd.getRedirect();
		// A redirect forward is returned as configured, with no parameters appended.
		if(redirect){
			return frwrd;
		}

		String append = mapping.findForward(target).getPath();
		if (searchModule != null && ! (searchModule.equals("null")) && ! (searchModule.equals("") )){
			// Null request parameters are appended as the text "null".
			append += "?searchmodule="+searchModule+"&fldName="+fldName+"&fldId="+fldId+"&fldLabel="+fldLabel+"&fldValue=&user="+username+"&productId="+prodId;
		}
		else if(append.indexOf("quickcreate") < 0) {
			append += "&id="+id+"&type="+type+"&module="+module;
		}

		return new ActionForward(append,true);
	}
	/**
	 * Stores one global error under the given message key through Struts saveErrors, so the
	 * forwarded page can show it.
	 */
	private void  recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));   	
		saveErrors(request,errors);
	}

}
