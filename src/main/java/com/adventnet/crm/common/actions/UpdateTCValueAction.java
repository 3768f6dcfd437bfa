/*
 * Saves the terms-and-conditions text for one of four modules into that module's table, creating a
 * row if the table is empty. The request parameters are first copied into attributes, so the
 * result page can show them on every outcome. Callers without the Crm_Implied_CustomizeRole role
 * get the SecurityError forward; any other exception gives failure.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

public class UpdateTCValueAction extends Action{
	static Logger logger = Logger.getLogger(UpdateTCValueAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {

		// getSession with no argument creates a session if none exists; its return value is not
		// used.
		request.getSession();
		String module = request.getParameter("module");
		String fieldId = request.getParameter("fieldId");
		String fieldLabel = request.getParameter("type");
		String tcValue = request.getParameter("terms");
		request.setAttribute("module",module);
		request.setAttribute("fieldId",fieldId);
		request.setAttribute("fieldName",fieldLabel);
		request.setAttribute("title_key","crm.title.edit.tc.field");
		String target = "success";
		try{
			if(!request.isUserInRole("Crm_Implied_CustomizeRole")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			String tableName = null;
			// A null module throws NullPointerException here and gives the failure forward; a
			// module outside the four names leaves tableName null, so nothing is written and the
			// forward is still success.
			if(module.equals("Invoices")){
				tableName = "CrmInvoiceTC";
			}else if(module.equals("Quotes")){
				tableName = "CrmQuoteTC";
			}else if(module.equals("SalesOrders")){
				tableName = "CrmSOTC";
			}else if(module.equals("PurchaseOrders")){
				tableName = "CrmPOTC";
			}
			if(tableName != null){
				SelectQuery sq = new SelectQueryImpl(new Table(tableName));
				sq.addSelectColumn(new Column(null, "*"));
				// The read uses the uncached handle, while both writes below go through the lite
				// handle.
				DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
				// The table is treated as holding a single row: an empty table gets a new one,
				// otherwise only the first row is changed and any others are left as they are.
				if(dobj.isEmpty()){
					Row tcRow = new Row(tableName);
					tcRow.set("TERMSANDCONDITIONS",tcValue);
					dobj.addRow(tcRow);
					PersistenceCacheUtil.getPersistenceLiteHandle().add(dobj);
				}else{
					Row tcRow = dobj.getFirstRow(tableName);
					tcRow.set("TERMSANDCONDITIONS",tcValue);
					dobj.updateRow(tcRow);
					PersistenceCacheUtil.getPersistenceLiteHandle().update(dobj);
				}
			}
		}catch(com.adventnet.authorization.AuthorizationException exp){
			this.recordErrors(request,"crm.security.error");
			target = "SecurityError";
		}catch (Exception ex) {
			ex.printStackTrace();
			target = "failure";
		}
		return  mapping.findForward(target);
	}
	private void recordErrors(HttpServletRequest request,String key){
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		this.saveErrors(request, errors);
	}
}
