/*
 * Deletes one or more records of a module for a Struts request, then decides where to send the
 * user. It first checks that the caller holds the Crm_Implied_Delete role for the module, or for
 * actModule when module is MultiValued. It then either deletes relationship rows inside a
 * transaction or hands the id list to RecycleBinUtil. After a successful delete it picks a forward
 * name from module metadata and request parameters. When that forward is a redirect, it rebuilds
 * the query string so the list, custom view or activity page reopens with the same filters.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.RecycleBinUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CannotProceedException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MassDeleteAction extends Action {
	
	static Logger  logger = Logger.getLogger(MassDeleteAction.class.getName());
    
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
    
	// Echoed into the request for the next view; a missing module parameter makes module.equals
	// throw at the role check, and that exception lands in the generic catch and forwards to
	// failure.
	String module = request.getParameter("module");
	request.setAttribute("module", module);
	
	String actModule = request.getParameter("actModule");
	Long actId = null;
	// Parsed only when present; this runs outside any try, so a non-numeric actId throws
	// NumberFormatException straight out of execute.
	if(request.getParameter("actId")!=null)
		actId = new Long(request.getParameter("actId"));
	
	String display_cust_view_name = request.getParameter("display_cust_view_name");
	String searchString = request.getParameter("searchString");
	String setRangeString = request.getParameter("range_value");
	String searchletter = request.getParameter("searchletter");
	String target = "";
	LinkedHashMap[] allModules = null;
	Long cvid = null;
	try{			
		// Loaded before anything that can fail, because the error paths read allModules[0] or
		// allModules[1] for title_param_key.
		allModules = CommonDBService.getModuleHashMap();
		// Example: module "Leads" needs role Crm_Implied_Delete_Leads, while module "MultiValued"
		// with actModule "Events" needs Crm_Implied_Delete_Events.
		String reqdRole = "Crm_Implied_Delete_"+(module.equals("MultiValued") ? actModule : module);
		if(!request.isUserInRole(reqdRole)) throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
		
		 Long id = null;
		 String idlist = request.getParameter("idlist");
		 String action = "delete";
		 // Falls back to the single id parameter with a trailing ';' so one id goes through the
		 // same list handling; if id is also absent the list becomes "null;", which the
		 // MultiValued branch cannot parse as a Long.
		 if((idlist == null) || (idlist.equals("null")) || (idlist.length() == 0))
		 	idlist = request.getParameter("id") +";";
		 
		 // Declared outside the inner try so the catch can roll back, but only when a transaction
		 // was actually begun; in the recycle-bin branch it stays null.
		 TransactionManager tm = null;
		try {
			if(module.equals("MultiValued"))
			{
				// removes the relationship rows between the given records and the activity entity
				tm = PersistenceCacheUtil.getTransactionManager();
				tm.begin();
				String fromModule 	= actModule;
				String toModule 	= request.getParameter("tomodule");
				
				// Both ';' and space are delimiters, so "12; 15;" yields the ids 12 and 15.
				StringTokenizer stkz = new StringTokenizer(idlist,"; ");
				DataObject d= CommonDBService.getInfo(fromModule,toModule);
				while(stkz.hasMoreTokens()){
				
					Long toID = new Long(stkz.nextToken()) ;
					// Each row names one link by the primary-key columns of both modules: the
					// listed record id and actId. All deletes commit together below, so a failure
					// on any id rolls back the whole batch.
					Row row = new Row((String)d.getFirstValue("CrmMultiRelAttribute", "RELATIONSHIPTABLE"));
					row.set( CommonDBService.getModulePKColumn(toModule), toID);
					row.set( CommonDBService.getModulePKColumn(fromModule), actId);
					PersistenceCacheUtil.getPersistenceLiteHandle().delete(row);
				}
				tm.commit();
			}
			else
			{
				try
				{
					// CannotProceedException is caught here and sent to DeleteError, so it never
					// reaches the outer catch that reports a duplicate problem.
					RecycleBinUtil.findChildEntitiesAndDel(module, idlist);
				}
				catch(CannotProceedException ce)
				{
					request.setAttribute("title_key","crm.title.delete.entity.error");
		     		request.setAttribute("title_param_key",allModules[1].get("Products"));
		     		return mapping.findForward("DeleteError");
				}
			}

		}
		catch (Exception e) {
				// Any other failure (bad id, persistence or commit error) rolls back an open
				// transaction and forwards to DuplicateFound with the error.duplicate.problem
				// message.
				e.printStackTrace();
				if(tm!=null)
					tm.rollback();
		 		ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_ERROR,new ActionError("error.duplicate.problem"));
                this.saveErrors(request,errors);
                request.setAttribute("title_key","crm.title.delete.entity.error");
                request.setAttribute("title_param_key",allModules[1].get(module));
                target = "DuplicateFound";
                
                return mapping.findForward(target);
		}

        
		DataObject moduleInfo 	= null;
    
		try
		{
			// A module whose info contains CrmModules uses the shared CommonModule forward;
			// otherwise the forward is named after the module, or after actModule for MultiValued.
			// If the lookup throws, the module name is used.
			moduleInfo 	= CommonDBService.getModuleInfo(module);
			if(moduleInfo.containsTable("CrmModules"))
			target = "CommonModule";
			else if(module.equals("MultiValued"))
			target = actModule;
			else
			target	= module;
		}
		catch(Exception e)
		{
			target	= module;
		}
		// Later assignments override earlier ones: an activity context gives the literal forward
		// "actModule", an explicit target parameter beats that, and a custom view beats
		// everything.
		if(actModule != null && actId!=null )
        	target = "actModule";

		if(request.getParameter("target") != null)
			target = request.getParameter("target");
		
		if ( display_cust_view_name != null )
		{
			// cvid must be numeric whenever display_cust_view_name is sent; otherwise the generic
			// catch forwards to failure even though the delete already ran.
			cvid = new Long(request.getParameter("cvid")) ;
			// Each filter becomes a ready "&name=value" fragment or an empty string, so the
			// redirect can append them unconditionally; the literal "null" counts as empty.
			// Example: searchletter "B" becomes "&searchletter=B".
			if( searchletter != null && !searchletter.equals("null")&& searchletter.length()!=0)
			{
				searchletter = "&searchletter="+ searchletter ;
			}
			else
			{
				searchletter = "" ;
			}
			if( searchString != null && !searchString.equals("null")&& searchString.length()!=0)
			{
				searchString = "&searchString="+ searchString ;
			}
			else
			{
				searchString = "" ;
			}
			if( setRangeString != null && !setRangeString.equals("null")&& setRangeString.length()!=0)
			{
				setRangeString = "&range_value="+ setRangeString ;
			}
			else
			{
				setRangeString = "" ;
			}
			target = "CustomView";
		}
	

	}	
	catch(AuthorizationException e){
		recordErrors( request,"crm.security.error");
		request.setAttribute("title_key","crm.title.delete.entity.security.error");
		request.setAttribute("title_param_key",allModules[0].get(module));
		target = "SecurityError";
		return mapping.findForward(target);
	}
    catch(Exception e){
		e.printStackTrace();
		logger.log(Level.WARNING,"Error in deleting ");		
		request.setAttribute("title_key","crm.title.delete.entity.error");
		request.setAttribute("title_param_key",allModules[0].get(module));
	 	target = "failure";
	 }
	
	
			// A forward name missing from the mapping escapes execute as a RuntimeException.
			ActionForward frwrd = mapping.findForward(target);
	
			if(frwrd == null)
				throw new RuntimeException("Forward target "+target+" not found");
	
			boolean redirect = frwrd.getRedirect();
	
			if(redirect){
			
			   	String returnAnchor = request.getParameter("returnAnchor");
			
				// Example: path "/ShowList.do", view "All", cvid 5, no filters, module "Leads",
				// returnAnchor "top" gives
				// "/ShowList.do?display_cust_view_name=All&cvid=5&module=Leads#top".
				String append = mapping.findForward(target).getPath();
				if(display_cust_view_name != null)
					append += "?"+  "display_cust_view_name=" + display_cust_view_name + "&cvid=" + cvid +setRangeString +searchletter + searchString ;
				if(actModule != null && actId!=null ) {
					// A '?' already present in the path or added above is extended with '&'
					// instead of starting a new query.
					if(append.indexOf("?")>0)
						append	+= "&actModule="+actModule+"&actId="+actId;
					else
						append += "?"+ "actModule=" + actModule+ "&actId=" +actId;
				}	
				if(append.indexOf("?")>0)
					append += "&module="+module;
				else
					append +=  "?" + "module="+module;
					
				if(returnAnchor != null){
					append	+=	"#"+returnAnchor;
				}
				return(new ActionForward(append,true));
		
			} 
			else 
			{
				// Non-redirect forwards are returned as configured, so the request attributes set
				// above reach the view.
				return frwrd;
			}	
		}
	
	
 /**
  * Wraps one message key as a global ActionError and saves it in the request for the error page.
  */
 private void recordErrors(HttpServletRequest reqd,String key){
  		ActionErrors errors = new ActionErrors();
	    errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
	    this.saveErrors( reqd,errors );

	}
  }
