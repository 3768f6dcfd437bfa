/*
 * Prefills a create-entity form with the values of an existing Quote, SalesOrder or Account,
 * chosen by the fillUpModule request parameter, and then forwards to the mapping named by the
 * operation parameter. The source record's ID comes from a lookup property on the form, or from
 * the entityid parameter when that property is absent. It also sets the page title keys from the
 * operation and from the module-name map.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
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

public class FillEntityObjectAction extends Action {

	static Logger logger = Logger.getLogger(FillEntityObjectAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		CreateEntityForm cfForm = (CreateEntityForm) form;
		// The form's "module" property takes priority over the module request parameter. Note that
		// the request parameter "fillUpModule" feeds lookUpModule, not this variable.
		String fillUpModule = (String)cfForm.getProperty("module");
		if(fillUpModule == null) {
			fillUpModule = request.getParameter("module");
		}
		String lookUpModule = request.getParameter("fillUpModule");
		String operation = request.getParameter("operation");

		request.setAttribute("fillUpModule", fillUpModule);

		DataObject invObj = null;
		Long entityID = null;

		// lookUpModule must be non-null, because equals is called on it. Any other value skips all
		// three branches and leaves the form unfilled.
		if( lookUpModule.equals("Quotes") )
		{
			// The lookup property holds the ID as a string. A non-numeric value throws outside the
			// try block and aborts the request.
			if(cfForm.getProperty("quoteName:Quote Name") != null)
				entityID = new Long((String)cfForm.getProperty("quoteName:Quote Name"));
			else
				entityID = new Long(request.getParameter("entityid"));

			invObj = CreateCommonModuleAction.getCommonModuleObject(entityID,"Quotes");
			try{
				// Errors while filling are printed and swallowed, so the forward still happens
				// with whatever the form already holds.
				CommonDBService.insertCreateEntityForm(cfForm, "Quotes", entityID, invObj, request, "FILLOPERATION");
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
				
		else if( lookUpModule.equals("SalesOrders") )
		{
			if(cfForm.getProperty("salesorder:Sales Order") != null)
				entityID = new Long((String)cfForm.getProperty("salesorder:Sales Order"));
			else
				entityID = new Long(request.getParameter("entityid"));

			invObj = CreateCommonModuleAction.getCommonModuleObject(entityID,"SalesOrders");
			try{
				CommonDBService.insertCreateEntityForm(cfForm, "SalesOrders", entityID, invObj, request, "FILLOPERATION");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		else if( lookUpModule.equals("Accounts") )
		{
			if(cfForm.getProperty("actName:Account Name") != null)
				entityID = new Long((String)cfForm.getProperty("actName:Account Name"));
			else
				entityID = new Long(request.getParameter("entityid"));

			invObj = AccountDBService.getAccountObject(entityID);
			try{
				CommonDBService.insertCreateEntityForm(cfForm, "Accounts", entityID, invObj, request, "FILLOPERATION");
				HashMap createForm = cfForm.getHashMap();
				// For accounts, the Description entry is removed after filling, so it is not
				// carried into the new entity.
				createForm.remove("Description");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
		request.setAttribute("title_key","crm.title."+operation+".entity");
		// Index 1 of the module maps is looked up by module name to get the title parameter.
		request.setAttribute("title_param_key",modulemap[1].get(fillUpModule));
	
		// The operation value is both the forward name and part of the title key; for example,
		// "create" gives "crm.title.create.entity".
		return mapping.findForward(operation);
	}

	/**
	 * Wraps a single message key in a global ActionErrors and stores it on the request for the
	 * next page.
	 */
	private void recordErrors(HttpServletRequest request, String key )
	{
		ActionErrors errors = new  ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request,errors);
	}

}
