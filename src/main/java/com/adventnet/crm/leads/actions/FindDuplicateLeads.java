/*
 * Struts action that runs the duplicate lead search submitted from the FindDuplicatesForm, for
 * users with the lead manage role. Each field value, paired with its chosen operator, becomes a
 * criterion through getCriteria. All the criteria are joined by AND when Match is "100", or by OR
 * otherwise. The result is then limited to unconverted leads whose sales entity is present, and
 * the matching leads model is stored as DuplicateLeads.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.FindDuplicatesForm;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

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

public class FindDuplicateLeads extends Action
{
	static Logger logger = Logger.getLogger(FindDuplicateLeads.class.getName());

	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String target = "";
		boolean isAnd = false;

		try{
			String reqdRole="Crm_Implied_Manage_Leads";
			if(! request.isUserInRole(reqdRole)){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}

			FindDuplicatesForm findDup = (FindDuplicatesForm)form;
			// Each value is trimmed, so a missing form property throws NullPointerException and
			// ends in the failure forward, even for fields whose operator is "-None-".
			String firstName = ((String)findDup.getProperty("First Name")).trim();
			String lastName = ((String)findDup.getProperty("Last Name")).trim();
			String leadName = firstName + " " + lastName;
			String company = ((String)findDup.getProperty("Company")).trim();
			String email = ((String)findDup.getProperty("Email")).trim();
			String phone = ((String)findDup.getProperty("Phone")).trim();
			String firstName_crt = (String)findDup.getProperty("FirstName_select");
			String lastName_crt = (String)findDup.getProperty("LastName_select");
			String company_crt = (String)findDup.getProperty("Company_select");
			String email_crt = (String)findDup.getProperty("Email_select");
			String phone_crt = (String)findDup.getProperty("Phone_select");
			String match = (String) findDup.getProperty("Match");
			findDup.setProperty("Match", match);
			if(match.equals("100")){
				isAnd = true;
			}
			Criteria cr = null;
			// Criteria are folded in this order, each joined to the chain built so far; with Match
			// "101", first name "starts with" Jo and company "is" Acme, the result is FIRSTNAME
			// like "Jo*" OR COMPANY = "Acme".
			cr = getCriteria(new Column("CrmLeadDetails", "FIRSTNAME"), firstName_crt, firstName, cr, isAnd);
			cr = getCriteria(new Column("CrmLeadDetails", "LASTNAME"), lastName_crt, lastName, cr, isAnd);
			cr = getCriteria(new Column("CrmLeadDetails", "COMPANY"), company_crt, company, cr, isAnd);
			cr = getCriteria(new Column("CrmLeadDetails", "EMAIL"), email_crt, email, cr, isAnd);
			cr = getCriteria(new Column("CrmLeadAddress", "PHONE"), phone_crt, phone, cr, isAnd);
			// The unconverted filter is always joined with AND, whatever the match mode; when
			// every operator is "-None-", the builder returns null and this filter stands alone.
			Criteria convertedCr = new Criteria(new Column("CrmLeadDetails","CONVERTED"), new Boolean(false), 0);
			if(cr != null){
				cr = cr.and(convertedCr);
			}
			else{
				cr = convertedCr;
			}

			// Only records that are still present
			Criteria presence_cr = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
			if(cr != null){
				cr = cr.and(presence_cr);
			}
			else{
				cr = presence_cr;
			}

			TableNavigatorModel duplicateLeads = LeadDBService.getMatchingLeadsModel(cr);
			request.setAttribute("DuplicateLeads", duplicateLeads);

			target = "success";
		}
		catch(AuthorizationException e){
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
			return mapping.findForward(target);
		}
		catch(Exception e){
			e.printStackTrace();
			target = "failure";
		}

		return mapping.findForward(target);
	}

	/**
	 * Returns cr unchanged for "-None-", otherwise builds one criterion for the column. It uses
	 * comparator 0 for "is", 1 for "isn't", 2 with "*" wildcards for the like forms, and 3 for
	 * "doesn't contain". That criterion is then joined onto cr with AND or OR.
	 */
	Criteria getCriteria(Column columnObject,String operator,String value,Criteria cr, boolean isAnd){
		Criteria newCriteria=null;
		if(operator.equals("-None-")){
			return cr;
		}
		else if(operator.equals("is")) {
			newCriteria=new Criteria(columnObject,value,0);
		}
		else if(operator.equals("isn't")) {
			newCriteria=new Criteria(columnObject,value,1);
		}
		else if(operator.equals("isn't")) {
			newCriteria=new Criteria(columnObject,value,1);
		}
		else if(operator.equals("contains")) {
			// Wildcards wrap the value, so "contains" with "ac" yields "*ac*"; "starts with" gives
			// "ac*" and "ends with" gives "*ac".
			newCriteria=new Criteria(columnObject,"*"+value+"*",2);
		}
		else if(operator.equals("doesn't contain")) {
			newCriteria=new Criteria(columnObject,"*"+value+"*",3);
		}
		else if(operator.equals("starts with")) {
			newCriteria=new Criteria(columnObject,value+"*",2);
		}
		else if(operator.equals("ends with")) {
			newCriteria=new Criteria(columnObject,"*"+value,2);
		}

		// The first active field starts the chain, so no connective comes before it.
		if(cr == null){
			return newCriteria;
		}

		// The same connective joins every field in a search, so a single search cannot mix AND and
		// OR.
		if(isAnd){
			return cr.and(newCriteria);
		}
		return cr.or(newCriteria);
	}

	/**
	 * Wraps the message key in a single global ActionError and saves it on the request for the
	 * security error page.
	 */
	private void  recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));      
		saveErrors(request,errors);
	}
}
