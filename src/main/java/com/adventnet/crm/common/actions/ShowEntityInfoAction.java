/*
 * Struts action that loads one CRM record for display and forwards to a view chosen by the
 * record's state. It first works out the module and record id from request attributes or
 * parameters. It then fetches the record's DataObject through a module-specific service and fills
 * the form and request attributes for the page. The request carries all shared state: sort
 * attributes, table models for contacts, opportunities and attachments, and title keys. The
 * converted-lead and deleted checks run before the form is filled. The recent-entity and
 * viewed-time updates happen only when the record is actually shown.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.campaigns.util.CampaignDBService;
import com.adventnet.crm.common.util.ActivityDBService;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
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

public class ShowEntityInfoAction extends Action
{
	/**
	 * Used only to log the exception in the general failure branch.
	 */
	static Logger logger = Logger.getLogger(ShowEntityInfoAction.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form,
		HttpServletRequest request,HttpServletResponse response)
							throws ServletException,IOException
	{
		// Forward name; it stays empty only on early returns, each of which picks its own forward.
		String target = "";
		// Default paging window of rows 1 to 10, used when a table is paged but the request has no
		// FROM_INDEX or TO_INDEX attribute; once parsed, the values carry over to later tables in
		// this call.
		long FROM_INDEX = 1;
		long TO_INDEX = 10;
		boolean del=false;
		Principal user = request.getUserPrincipal();
		String userName = user.getName();
		Long  userId = PersistenceCacheUtil.getUserId(userName);
		Long EntityID = null;
		DataObject EntityInfo = null;
		String action=request.getParameter("action");
		String module=null;
		// An attribute set by a forwarding action takes precedence over the request parameter.
		if(request.getAttribute("module") != null && request.getAttribute("module") != "null")
		{
			module = (String) request.getAttribute("module");
		}
		else
                {
			module = request.getParameter("module");
		}
		// Only the part before the first '#' names the module
		StringTokenizer tokens = new StringTokenizer(module, "#");
				// For example "Leads#notes" becomes "Leads"; a value with no tokens is left
				// unchanged.
				if(tokens.hasMoreTokens()) {

					module = tokens.nextToken();

				}
		// Publishes the trimmed name so views see it even if actModule later replaces the local
		// value.
		request.setAttribute("module",module);
		Hashtable userProp = null;
		LinkedHashMap modulemap[] = null;
		// Id order: the "id" parameter unless absent or the text "null", then the "id" attribute,
		// then "actId"; parsing happens before the try block, so a non-numeric value is not
		// handled by the catches below.
		if(request.getParameter("id") != null && !request.getParameter("id").equals("null"))
		{
			EntityID=new Long(request.getParameter("id"));


		}		
		else if(request.getAttribute("id") != null)
		{
			EntityID=new Long(request.getAttribute("id").toString());
		}
		else
		{
			EntityID=new Long(request.getParameter("actId"));
		}
		// When both are present, actModule and actId replace the module and id resolved above, and
		// this module value is not split on '#'.
		if(request.getParameter("actModule") != null && request.getParameter("actId") != null)
		{
			module	=	request.getParameter("actModule");
			EntityID =	new Long(request.getParameter("actId"));
		}
		String type = request.getParameter("type");
		
		// Copies each personality's current sort column and order into "previous_sort_" attributes
		// so the page can keep its earlier sorting.
		ArrayList personalityList = (ArrayList)CommonDBService.getPersonalityList(module);
		Iterator iter = personalityList.iterator();
		while(iter != null && iter.hasNext())
		{
				String personality_name = (String ) iter.next();
				String sortColumnString = request.getParameter("sortColumnString_"+personality_name);
		        String sortOrderString = request.getParameter("sortOrderString_"+personality_name);   
				request.setAttribute("previous_sort_column_"+personality_name,sortColumnString);  
				request.setAttribute("previous_sort_order_"+personality_name,sortOrderString);  

		}
		try
		{
			// Index 1 maps a module name to the parameter used with every title key set in this
			// method.
			modulemap = CommonDBService.getModuleHashMap();
			TableNavigatorModel attachmentmodel = null;
			if(module.equals("Leads"))
			{
				EntityInfo = LeadDBService.getLeadObject(EntityID);
				// Matches lead detail rows whose CONVERTED column is true; such a lead goes to its
				// own view and skips all later steps.
				Criteria convertedCr = new Criteria(new Column("CrmLeadDetails","CONVERTED"),new Boolean(true),0);
				if(!(EntityInfo.isEmpty()))
				{
					Row  convertedRow = EntityInfo.getRow("CrmLeadDetails",convertedCr);
					if(convertedRow != null)
					{
						target = "ConvertedLead";
						request.setAttribute("title_key","crm.title.show.converted.lead");
		                request.setAttribute("title_param_key",modulemap[1].get(module));
						return ( mapping.findForward(target) );			

					}
				}
			}
			else if(module.equals("Accounts"))
			{
				EntityInfo = AccountDBService.getAccountObject(EntityID);
				// Both tables are always published, but each is restricted to the paging window
				// only when its own parameter names it.
				TableNavigatorModel contactModel = AccountDBService.getAccountContacts(EntityID);
				if(request.getParameter("contactModel") != null)
				{
					if(request.getAttribute("FROM_INDEX") != null)
					{
						FROM_INDEX = Long.parseLong((String)(request.getAttribute("FROM_INDEX")));
					}
					if(request.getAttribute("TO_INDEX") != null)
					{
						TO_INDEX = Long.parseLong((String)(request.getAttribute("TO_INDEX")));
					}
					contactModel.showRange(FROM_INDEX,TO_INDEX);
				}
				request.setAttribute("contactModel",contactModel);

				TableNavigatorModel oppModel = AccountDBService.getAccountOpp(EntityID);
				if(request.getParameter("oppModel") != null)
				{
					if(request.getAttribute("FROM_INDEX") != null)
					{
						FROM_INDEX = Long.parseLong((String)(request.getAttribute("FROM_INDEX")));
					}
					if(request.getAttribute("TO_INDEX") != null)
					{
						TO_INDEX = Long.parseLong((String)(request.getAttribute("TO_INDEX")));
					}
					oppModel.showRange(FROM_INDEX,TO_INDEX);
				}
				request.setAttribute("oppModel",oppModel);
			}
			else if(module.equals("Contacts"))
			{
				EntityInfo = ContactDBService.getContactObject(EntityID);
			}
			else if(module.equals("Potentials"))
			{
				EntityInfo = PotentialDBService.getPotentialObject(EntityID);
			}
			else if(module.equals("Campaigns"))
			{
				EntityInfo = CampaignDBService.getCampaignObject(EntityID);
			}
			else
			{
				EntityInfo = CreateCommonModuleAction.getCommonModuleObject(EntityID, module);
			}
			// Built for every module, before the record is known to be present.
			attachmentmodel = CommonDBService.getAttachmentTableModel(EntityID);
			
			// Entities marked as not present are shown as deleted
			Criteria deletedCr = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0);
			// An empty DataObject means no record was found and leads to "failure".
			if(!(EntityInfo.isEmpty()))
			{
				Row  deletedRow = EntityInfo.getRow("CrmSalesEntity",deletedCr);
				if(deletedRow != null)
				{
					target = "deleted";
					return ( mapping.findForward(target) );			
				}
				else
				{
					CreateEntityForm createEntity = (CreateEntityForm)form;
					// Fills the form in show mode from the loaded record, then adds the record's
					// activity data to the request.
					CommonDBService.insertCreateEntityForm(createEntity,module,EntityID,EntityInfo,request,"SHOWOPERATION");				
					ActivityDBService.getActivityInfo(EntityID,module,request);

					if(request.getParameter("attachmenttable") != null)
					{
						if(request.getAttribute("FROM_INDEX") != null)
						{
							FROM_INDEX = Long.parseLong((String)(request.getAttribute("FROM_INDEX")));
						}
						if(request.getAttribute("TO_INDEX") != null)
						{
							TO_INDEX = Long.parseLong((String)(request.getAttribute("TO_INDEX")));
						}
						attachmentmodel.showRange(FROM_INDEX,TO_INDEX);
					}
					request.setAttribute("attachmenttable",attachmentmodel);
					request.setAttribute("module",module);
					target ="ShowEntityInfo";
					// Printing gives a separate view only for the four inventory modules; any
					// other module prints with the normal view.
					if(action!= null)
					{
						if(action.equals("print"))
						{
							if(module.equals("Quotes") ||module.equals("PurchaseOrders")
								|| module.equals("SalesOrders") || module.equals("Invoices"))
							{
								target = "InventoryPrint";
							}
						}
					}
					// Each successful show is added to the user's recent list, while the viewed
					// time is updated only when no "type" parameter is sent.
					CommonDBService.insertRecentEntity(userId,EntityID,module);
					if( type == null ) {

						CommonDBService.updateViewedTime(userId,EntityID,module);
					}

				}
			}
			else{
				target = "failure";
			}
		}
		catch(AuthorizationException e){
			e.printStackTrace();
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.show.entity.security.error");
                        request.setAttribute("title_param_key",modulemap[1].get(module));
			return ( mapping.findForward(target) );			
		}
		catch(Exception e){
			e.printStackTrace();
			if(e.getCause() instanceof AuthorizationException){
				recordErrors(request, "crm.security.error");
				target = "SecurityError";
				request.setAttribute("title_key","crm.title.show.entity.security.error");
    	        request.setAttribute("title_param_key",modulemap[1].get(module));
				return ( mapping.findForward(target) );	
			}
			else
			{
			// Unlike the security branch, this branch does not return; it continues to the shared
			// title setting below.
			target = "failure";
			request.setAttribute("title_key","crm.title.show.entity.error");
               request.setAttribute("title_param_key",modulemap[1].get(module));
			logger.log(Level.WARNING, e.toString(), e);
			}
		}
			// Runs for the show, empty-record and general-failure paths, and replaces any title
			// key set in the catch above.
			request.setAttribute("title_key","crm.title.show.entity");
            request.setAttribute("title_param_key",modulemap[1].get(module));

		return( mapping.findForward(target) );
	}
	/**
	 * Stores a single global error with the given message key on the request for the forwarded
	 * view to display.
	 */
	private void recordErrors(HttpServletRequest request, String key){
		ActionErrors errors = new ActionErrors();
		errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(key));
		saveErrors(request, errors);
	}
}
