/*
 * Saves how lead custom fields map onto account, contact and potential custom fields when a lead
 * is converted. It loads the lead custom fields and reads the whole CrmLeadConvertMap table once.
 * For each field, it sets the three target field ids on the map rows whose LEADCUSTOMFIELDID
 * matches. The ids come from form properties named "<fieldId>_Accounts", "<fieldId>_Contacts" and
 * "<fieldId>_Potentials", and 0 is stored as null. All changes are written in one update; any
 * exception ends on the failure forward.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.crm.common.actions.LeadCustomMappingForm;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.leads.util.CustomFieldMappingDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateCustomFieldMapping extends Action
{
	static Logger logger = Logger.getLogger(UpdateCustomFieldMapping.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException
	{
		request.setAttribute("module" , "Leads");
		String target = "";
		try
		{
			LeadCustomMappingForm ldMapForm = (LeadCustomMappingForm)form;
			/* get the custom fields information  */
			new CustomFieldMappingDBService();
			// The lead custom fields come back as CrmField rows.
			DataObject leadCustFieldObj = CustomFieldMappingDBService.getCustomFields("Leads");
			
			
			/*getting the mapping between fields from Leads,Account,Contacts and potentials */			
			Table CUSTOMLEADCONVERSION = new Table("CrmLeadConvertMap");
			// The map table is read in full from the non-cached handle and filtered in memory for
			// each field.
			SelectQuery sq = new SelectQueryImpl(CUSTOMLEADCONVERSION);
			sq.addSelectColumn(new Column(null, "*"));
		
			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			
			Long fieldID = null;
			Row custFldRow = null;
		
			Iterator it = leadCustFieldObj.getRows("CrmField");
			/* for all custom fields update the value selected for Accounts , Contacts and Potentials */
			while(it != null && it.hasNext())
			{				
				custFldRow = (Row)it.next();
				fieldID = (Long)custFldRow.get("FIELDID"); /* lead custom field id */
				
				// The criteria filters dataObj in memory; nothing is queried here.
				Criteria cr = new Criteria(new Column("CrmLeadConvertMap","LEADCUSTOMFIELDID"),fieldID,0);
				Iterator it1 = dataObj.getRows("CrmLeadConvertMap" , cr);
				Row tempRow = null;

				// Property keys combine the field id and the module, so field 15 reads
				// "15_Accounts".
				String acctProperty = fieldID+"_"+"Accounts";
				String contProperty = fieldID+"_"+"Contacts";
				String potProperty = fieldID+"_"+"Potentials";
				
				Long acctFldID = null;
				Long contFldID = null;
				Long potFldID = null;
				
				
				while(it1 != null && it1.hasNext())
				{						
					tempRow = (Row)it1.next();
					// Each form value must be a numeric string; "0" means no mapping and is stored
					// as null.
					acctFldID = new Long((String) ldMapForm.getProperty(acctProperty)) ;
					if(acctFldID.longValue() == 0L)
						acctFldID = null;

					contFldID = new Long((String)ldMapForm.getProperty(contProperty));
					if(contFldID.longValue() == 0L)
						contFldID = null;

					potFldID = new Long((String)ldMapForm.getProperty(potProperty));
					if(potFldID.longValue() == 0L)
						potFldID = null;

				 	//register all the field id's into the db table CrmLeadConvertMap
					tempRow.set("ACCOUNTCUSTOMFIELDID",acctFldID);	
					tempRow.set("CONTACTCUSTOMFIELDID",contFldID);	
					tempRow.set("POTENTIALCUSTOMFIELDID",potFldID);
				
				}

				// The last matched row is marked as changed in dataObj.
				dataObj.updateRow(tempRow);
			}
				   
		// One update persists every modified map row.
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataObj);	
	
			
			target = "success";
		}
		catch (Exception e)
		{
			// Any exception, including a non-numeric form value, is not rethrown and only selects
			// the failure forward.
			e.printStackTrace();
			target = "failure";
		}
		
		return mapping.findForward(target);
	}
}
