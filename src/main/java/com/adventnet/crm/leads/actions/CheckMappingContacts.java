/*
 * Struts action that gathers conversion candidates for a lead. It loads the lead's properties by
 * the form's leadid and finds accounts whose names match the lead's Company. When the form names
 * an existing account id, it also finds that account's contacts matching the lead's first and last
 * names. Results are stored as request attributes: LeadProperties, MatchingAccounts (account id to
 * name) and MatchingContacts (contact id to "first last"). Each match attribute is set only when
 * its table appears in the lookup result. Any exception sends the failure forward; otherwise
 * success is used.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CheckMappingContacts extends Action
{
	static Logger logger = Logger.getLogger(CheckMappingContacts.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException
			{
		String target = "";
		Long id = null;
		try
		{
			DynaActionForm convertlead = (DynaActionForm)form;
			// leadid arrives as text and is parsed to a Long, so a non-numeric value throws and
			// ends in the failure forward.
			if(convertlead.get("leadid") != null)
			{
				id = new Long((String)convertlead.get("leadid"));
			}
			
			DataObject leadObj = LeadDBService.getLeadObject(id);
			Hashtable leadProp = LeadDBService.getLeadProperty(leadObj);
			request.setAttribute("LeadProperties",leadProp);
			String accountName = (String)leadProp.get("Company");
			DataObject accObj = LeadDBService.findMatchingAccounts(accountName);
			Hashtable accNameTable = new Hashtable();
			Long accountid = null;
			String acctname = null;
			// Without a CrmAccount table in the result, MatchingAccounts is left unset rather than
			// set to an empty table.
			if(accObj.containsTable("CrmAccount"))
			{
				Iterator it = accObj.getRows("CrmAccount");
				Row acct = null;
				while(it != null && it.hasNext())
				{
					acct = (Row)it.next();
					accountid = (Long)acct.get("ACCOUNTID");
					acctname = (String)acct.get("ACCOUNTNAME");
					// The table is keyed by ACCOUNTID, so two accounts sharing a name remain
					// separate entries.
					accNameTable.put(accountid,acctname);
				}
				request.setAttribute("MatchingAccounts",accNameTable);
			}
			// The text Create New Account means no existing account was chosen, so contact
			// matching is skipped. Any other value is parsed as a numeric account id and throws if
			// it is not one.
			if((convertlead.get("accountname") != null)&&(!convertlead.get("accountname").equals("Create New Account")))
			{
				Long acctid = new Long((String)convertlead.get("accountname"));
				String firstName = (String)leadProp.get("First Name");
				String lastName = (String)leadProp.get("Last Name");
				DataObject contObj = LeadDBService.findMatchingContacts(acctid,firstName,lastName);
				Hashtable contNameTable = new Hashtable();
				Long contactid = null;
				String contactName = null;
				StringBuffer nameSb = new StringBuffer();
				if(contObj.containsTable("CrmContactDetails"))
				{
					Iterator it = contObj.getRows("CrmContactDetails");
					Row cont = null;
					while(it != null && it.hasNext())
					{
						cont = (Row)it.next();
						contactid = (Long)cont.get("CONTACTID");
						// start each contact's name afresh
						nameSb.setLength(0);
						// append of an Object goes through String.valueOf, so a null name part
						// shows as the text null. FIRSTNAME Ann and LASTNAME Lee give "Ann Lee".
						nameSb.append(cont.get("FIRSTNAME"));
						nameSb.append(" ");
						nameSb.append(cont.get("LASTNAME"));
						contactName = nameSb.toString();
						contNameTable.put(contactid,contactName);
					}
					request.setAttribute("MatchingContacts",contNameTable);
				}
			}
			target = "success";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			target = "failure";
		}
		return mapping.findForward(target);
			}
}
