/*
 * Lets a user with the customize role rename a custom field and set its maximum length. It first
 * queries CrmField joined to CrmTab to see whether any other field of the same module already uses
 * the trimmed label. If one does, it records an error and forwards to LabelAlreadyExists.
 * Otherwise it loads the field's own row by id, sets the label and length, and writes the row back
 * through the non-cached persistence handle. Each failure case maps to its own error key and
 * forward.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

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

public class EditCustomFieldAction extends Action {
	
	
	public static Logger logger = Logger.getLogger(CreateCustomFieldAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, 
				HttpServletRequest request, HttpServletResponse response) 
				  throws IOException,ServletException, Exception{
		
	    String target = null;
        String module = request.getParameter("module"); 
        // This parse runs outside the try block, so a missing or non-numeric fieldId throws out of
        // execute instead of reaching the error forwards below.
        Long fieldId = Long.valueOf(request.getParameter("fieldId"));
        String len = request.getParameter("fieldLength");
        String fieldLabel= request.getParameter("fieldName");
        
        try{
        
        	if (!request.isUserInRole("Crm_Implied_CustomizeRole"))
            {
            	throw new AuthorizationException ("Insufficient Previlleges to perform this operation."); 
            }
        	            
            // A missing fieldName makes this throw a NullPointerException, which the generic catch
            // turns into error.database.problem.
            fieldLabel = fieldLabel.trim();
        	// A missing or empty fieldLength keeps 0, and that 0 is still written to MAXIMUMLEN. A
        	// value such as " 40 " is trimmed and stored as 40. A non-numeric value lands in the
        	// generic catch.
        	long length=0; 
        	
        	if(len != null && !len.equals(""))
        	length = Long.parseLong(len.trim());
        	
        	DataObject dataObj = null;

        	// looks for another field of the same module that already has this label
        	SelectQuery qry = new SelectQueryImpl(new Table("CrmField"));
        	qry.addSelectColumn(new Column(null, "*"));
        	qry.addJoin(new Join("CrmField", "CrmTab", new String[] { "TABID" },
        	                     new String[] { "TABID" }, 2));
        	Criteria cr = new Criteria(new Column("CrmField", "FIELDLABEL"),fieldLabel,0,false);
        	cr = cr.and(new Criteria(new Column("CrmTab","NAME"),module,0));
        	cr = cr.and(new Criteria(new Column("CrmField","FIELDID"),fieldId,1));
        	qry.setCriteria(cr);
        	dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        	
        	
        	String labelAlreadyExists = null;
        
        	// The table is present only when at least one matching row came back, so its presence
        	// alone marks the label as a duplicate. This return bypasses the redirect handling at
        	// the end of the method.
        	if(dataObj.containsTable("CrmField")){
        		ActionErrors errors = new ActionErrors();
        		errors.add("org.apache.struts.action.GLOBAL_ERROR",
        				new ActionError("error.duplicate.label"));
        		saveErrors(request,errors);
        		labelAlreadyExists="LabelAlreadyExists";
        		return mapping.findForward(labelAlreadyExists);
        	} 
        	else
        	{
	        	// The field is re-read by its id alone, so the update below touches only this
	        	// field's row.
	        	SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
	        	Criteria crt = new Criteria(new Column("CrmField", "FIELDID"), fieldId, 0);
	        	
	        	sq.addSelectColumn(new Column(null, "*"));
		        
	        	sq.setCriteria(crt);
				DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
				Row fieldRow = fieldDo.getFirstRow("CrmField");
				fieldRow.set("FIELDLABEL", fieldLabel);
				
				fieldRow.set("MAXIMUMLEN", new Long(length));
				fieldDo.updateRow(fieldRow);
				// Until this call the label and length changes exist only in the in-memory
				// DataObject.
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(fieldDo);
				target = "success";
        	}
        	
        }catch(AuthorizationException e){
        	recordErrors(request, "crm.security.error");
    		target = "SecurityError";
        }catch(DataAccessException e){
        	ActionErrors errors = new ActionErrors();
    		errors.add("org.apache.struts.action.GLOBAL_ERROR",
    				new ActionError("error.maxlength.problem"));
    		saveErrors(request,errors);
    		return mapping.findForward("MaxLengthError");
        }catch(Exception e){
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
    		errors.add("org.apache.struts.action.GLOBAL_ERROR",
    				new ActionError("error.database.problem"));
    		saveErrors(request,errors);
    		return mapping.findForward("LabelAlreadyExists");
		}
		// Only success and SecurityError reach this point, since the error branches above return
		// their own forwards.
		ActionForward frwrd = mapping.findForward(target);
		boolean redirect = frwrd.getRedirect();
    	if(redirect){
    		// For a redirect, the request attributes would be lost, so the module is carried in
    		// the query string. For example, a path "/fields.do" becomes
    		// "/fields.do?module=Leads".
    		String append = mapping.findForward(target).getPath();
    		append = append+"?module="+module;
    		return new ActionForward(append,true);
    	}
		return frwrd;
    }
	/**
	 * Stores a single global error under the given message key so the target page can show it.
	 */
	private void recordErrors(HttpServletRequest request, String key){
		  ActionErrors errors = new ActionErrors();
		  errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		  saveErrors(request, errors);
	}
}
