/*
 * Struts action that prepares the custom field mapping page for lead conversion. It checks that
 * the user holds the customize role. When Leads has custom fields, it refreshes the custom field
 * maps for Leads, Accounts, Contacts and Potentials. It then copies every row of CrmLeadConvertMap
 * into the form, keyed by the lead field id and the target module. The outcome picks the forward:
 * success, NoCustomField, SecurityError or failure.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.LeadCustomMappingForm;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.leads.util.CustomFieldMappingDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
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

public class CustomFieldMappingAction extends Action
{
	static Logger logger = Logger.getLogger(ConvertAction.class.getName());

	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String target = null;
		try {
			String reqdRole="Crm_Implied_CustomizeRole";
			if(! request.isUserInRole(reqdRole)){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			DataObject leadCustFieldObj = CustomFieldMappingDBService.getCustomFields("Leads");
			// The Leads custom fields gate the whole page: if the returned object has no CrmField
			// table, no map is updated, the form is not filled and the forward is NoCustomField.
			if((leadCustFieldObj.containsTable("CrmField"))){
				CustomFieldMappingDBService.updateCustomFieldsMap(leadCustFieldObj, "Leads");

				//Account
				DataObject acctCustFldObj = CustomFieldMappingDBService.getCustomFields("Accounts"); 
				CustomFieldMappingDBService.updateCustomFieldsMap(acctCustFldObj, "Accounts");

				//Contact
				DataObject contCustFldObj = CustomFieldMappingDBService.getCustomFields("Contacts"); 
				CustomFieldMappingDBService.updateCustomFieldsMap(contCustFldObj, "Contacts");

				//Potential
				DataObject potCustFldObj = CustomFieldMappingDBService.getCustomFields("Potentials"); 
				CustomFieldMappingDBService.updateCustomFieldsMap(potCustFldObj, "Potentials");

				// A form of another type throws ClassCastException, which the generic catch turns
				// into the failure forward.
				LeadCustomMappingForm ldMapForm = (LeadCustomMappingForm) form; 

				Table CUSTOMLEADCONVERSION = new Table("CrmLeadConvertMap");
				SelectQuery sq = new SelectQueryImpl(CUSTOMLEADCONVERSION);
				// The "*" column with no table name selects all columns of CrmLeadConvertMap.
				sq.addSelectColumn(new Column(null, "*"));
				// The non-cache handle reads the mapping rows straight from the database, so the
				// maps just updated above are reflected.
				DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

				Iterator it = dataObj.getRows("CrmLeadConvertMap");
				Row row = null;
				Long leadid = null;
				Long accountid = null;
				Long contactid = null;
				Long potid = null;
				String acct = null;
				String cont = null;
				String pot = null;

				while(it!=null && it.hasNext()) {
					row = (Row)it.next();
					leadid = (Long)row.get("LEADCUSTOMFIELDID");
					accountid = (Long)row.get("ACCOUNTCUSTOMFIELDID");
					contactid = (Long)row.get("CONTACTCUSTOMFIELDID");
					potid = (Long)row.get("POTENTIALCUSTOMFIELDID");
					// Missing target ids become 0 so that every lead field gets a value for all
					// three modules; a row with lead field 5 and no contact field sets
					// "5_Contacts" to 0.
					if(accountid == null) {
						accountid = new Long(0l);
					}
					if(contactid == null){
						contactid = new Long(0l);
					}
					if(potid == null) {
						potid = new Long(0l);
					}
					// Keys follow the pattern "<leadFieldId>_<Module>", e.g. lead field 5 gives
					// "5_Accounts", "5_Contacts" and "5_Potentials".
					acct = leadid+"_Accounts";
					cont = leadid+"_Contacts";
					pot  = leadid+"_Potentials";
					ldMapForm.setProperty(acct,accountid);
					ldMapForm.setProperty(cont,contactid);
					ldMapForm.setProperty(pot,potid);
				}	
				target ="success";
			}
			else{
				target = "NoCustomField";
			}
			// This title is set only when no exception occurs; each catch block sets its own title
			// key instead.
			request.setAttribute("title_key", "crm.title.custom.field.mapping");
		}		
		catch(AuthorizationException e){
			recordErrors(request,"crm.security.error");
			request.setAttribute("title_key", "crm.title.custom.field.mapping.security.error");
			target = "SecurityError";
		}
		catch(Exception e)
		{	
			// Any other error is logged with its stack trace and sent to the failure forward.
			logger.log(Level.WARNING, e.toString(), e);
			request.setAttribute("title_key", "crm.title.custom.field.mapping.error");
			target = "failure";
		}
		return mapping.findForward(target);
	}
	/**
	 * Wraps the message key in a single global ActionError and stores it on the request through
	 * Action.saveErrors, where the error page can read it.
	 */
	private void  recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));   	
		saveErrors(request,errors);
	}
}
