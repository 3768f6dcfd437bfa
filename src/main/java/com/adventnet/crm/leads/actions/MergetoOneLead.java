/*
 * Finishes a lead merge into one master lead. The master comes from "masterrecord", and up to
 * three other leads come from ld1 to ld3. The MergeForm map names, for each field label, the lead
 * whose value should win. mergeLeads copies the chosen values into the master, stamps who modified
 * it, when, and its status, and then persists it. After that, each non-master lead has its
 * attachments, activities and products moved to the master and is then deleted. A
 * DataAccessException during the merge forwards to DuplicateFound, a role failure to
 * SecurityError, and success may redirect with the module and master id.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.MergeForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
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

public class MergetoOneLead extends Action
	{
	  static Logger logger = Logger.getLogger(MergetoOneLead.class.getName());
	  
	public ActionForward execute (ActionMapping mapping,
                ActionForm form,HttpServletRequest request, HttpServletResponse response)
                 throws ServletException, IOException
	{
		String target = null;


		Long ld1 = null;
		Long ld2 = null;
		Long ld3 = null;
		Long masterldId = null;
		DataObject mastObj = null;
		DataObject ld1Obj  = null;
		DataObject ld2Obj  = null;
		DataObject ld3Obj  = null;	
		HashMap doMap = new HashMap();

		// The login name is later turned into the user id stored as MODIFIEDBY.
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		LinkedHashMap[] modulemap = null;

		try
		{
			// Index 1 of the module maps supplies the title parameter for the DuplicateFound page.
			modulemap = CommonDBService.getModuleHashMap();
			String reqdRole = "Crm_Implied_Manage_Leads";
			if(!request.isUserInRole(reqdRole))
			{

				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
          
			target = "success";
			
			DataObject colObj = CommonDBService.getColumnObject("Leads");
			
			request.setAttribute("module" , "Leads");
		
			// masterrecord must parse as a long.
			masterldId = new Long(request.getParameter("masterrecord"));		
			mastObj =  LeadDBService.getLeadObject(masterldId);
			
			MergeForm mergeFrm = (MergeForm) form;
    		HashMap mergeMap = mergeFrm.getHashMap();

			// The literal string "null" marks an unused slot; the parameter itself must be present
			// because equals is called on it.
			if(!request.getParameter("ld1").equals("null"))
			{
				ld1 = new Long(request.getParameter("ld1"));
				ld1Obj = LeadDBService.getLeadObject(ld1);
				// doMap is keyed by lead id; if the master id is also passed here, it is skipped
				// by both the merge and the deletion loop.
				doMap.put(ld1 , ld1Obj);
			}

			if(!request.getParameter("ld2").equals("null"))
			{
				ld2 =  new Long(request.getParameter("ld2"));
				ld2Obj = LeadDBService.getLeadObject(ld2);
				doMap.put(ld2 , ld2Obj);				
			}
			
			if(!request.getParameter("ld3").equals("null"))
			{
				ld3 =  new Long(request.getParameter("ld3"));
				ld3Obj = LeadDBService.getLeadObject(ld3);	
				doMap.put(ld3 , ld3Obj);
			}		
	
			try
			{          
				// A DataAccessException is caught here, before any lead is moved or deleted, and
				// the request forwards to DuplicateFound.
				mergeLeads(masterldId, mastObj, doMap, mergeMap,colObj, loginName);
			}
			catch(DataAccessException ae)
			{
				recordErrors(request, "error.duplicate.problem");
				request.setAttribute("title_key","crm.title.delete.entity.error");
				request.setAttribute("title_param_key" , modulemap[1].get("Leads"));
				return mapping.findForward("DuplicateFound");
			}
			
			// The master is saved first; only then are related records moved and each secondary
			// lead deleted.
			Iterator it2 = doMap.keySet().iterator();			
			while(it2.hasNext())
			{
				Long id = (Long)it2.next();					
				if(!id.equals(masterldId))
				{
				  	LeadDBService.moveAttachmentfromEntitytoEntity(id, masterldId, request);
					LeadDBService.moveActivitiesfromLeadtoLead(id,masterldId);
					LeadDBService.moveProductsToMasterLead(id,masterldId);
					LeadDBService.deleteLead(id);
				}
			}
			request.setAttribute("id",masterldId);
         	target = "success";
			
		}
		catch(AuthorizationException e)
		{
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
			return mapping.findForward(target);
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			throw new ServletException(ee);
		}

		// A redirecting forward gets a new path carrying the master, so id 42 becomes
		// "<path>?module=Leads&id=42".
		ActionForward frwrd =  mapping.findForward(target);
		boolean redirect = frwrd.getRedirect();
		if(redirect)
		return  new ActionForward(mapping.findForward(target).getPath() + "?module=Leads" + "&id=" + masterldId,true);

		return mapping.findForward(target);
	}

	/**
	 * mergeMap maps a field label to a lead id string. Entries naming the master are skipped,
	 * since it already holds that value. For every other entry, the CrmField row whose FIELDLABEL
	 * matches gives a table and column. The value is copied from that lead's first row of the
	 * table into the master's first row. Labels with no CrmField row are ignored.
	 */
	public void mergeLeads(Long masterldId, DataObject mastObj, HashMap doMap, HashMap mergeMap,DataObject colObj, String loginName) throws Exception
	{
		try
		{
			Iterator it = mergeMap.keySet().iterator();
			DataObject leadObj = null;
			while(it.hasNext())
			{
				String labelName = (String)it.next();
				Long leadid = new Long((String)mergeMap.get(labelName));
				Row row = null;
				String tableName = null;
				String columnName = null;
				Row updateValRow = null;
				Row masterRow = null;
				if(!leadid.equals(masterldId))
				{
					Object  val = null;
					// The chosen lead id must be a key in doMap, meaning one of ld1 to ld3.
					leadObj = (DataObject)doMap.get(leadid);
					Criteria cr = new Criteria(new Column("CrmField", "FIELDLABEL"),labelName,0);					
					Iterator it1 = colObj.getRows("CrmField", cr);	
					if(it1 != null && it1.hasNext())
					{
						row = (Row) it1.next();		
						tableName = (String)row.get("TABLENAME");
						columnName = (String)row.get("COLUMNNAME");		
						updateValRow = leadObj.getFirstRow(tableName);
						val = updateValRow.get(columnName);
						masterRow = mastObj.getFirstRow(tableName);
						masterRow.set(columnName,val);
						mastObj.updateRow(masterRow);
					}
					
				}					
			}

			Long userID = PersistenceCacheUtil.getUserId(loginName);
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			Row mastSalEntRow = mastObj.getFirstRow("CrmSalesEntity");			
			mastSalEntRow.set("MODIFIEDBY",userID);
			mastSalEntRow.set("MODIFIEDTIME",currentTime);
			String status = (String)mastSalEntRow.get("STATUS"); 
			
			// A status containing "viewed" becomes created_modified_viewed and anything else
			// becomes created_modified; for example, "created_viewed" becomes
			// created_modified_viewed.
			if(status.indexOf("viewed") >=0)
				mastSalEntRow.set("STATUS","created_modified_viewed");
			else
				mastSalEntRow.set("STATUS","created_modified");
			mastObj.updateRow(mastSalEntRow);

			// One update writes all of the master's changed rows.
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(mastObj);	
		}
		catch(Exception e)
		{
			// The exception is rethrown so a DataAccessException still reaches the DuplicateFound
			// handling in execute.
			e.printStackTrace();
			throw e;
		}
	}

  private void recordErrors(HttpServletRequest request, String key)
{
    ActionErrors errors = new ActionErrors();
    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
    saveErrors(request, errors);
}

}
