/*
 * Prepares CreateActivityForm for a new activity of the type named by the "actType" request
 * parameter and forwards to the mapping of the same name. After a role check built from that type,
 * it fills the form with the current user as assignee. Depending on the request, it then adds the
 * name and ids of a single related record, a bulk id list or the "Home" module, plus an optional
 * preset date and time. The related record is read through the DB service of its module. An
 * AuthorizationException leads to "SecurityError" and any other exception to "failure", each with
 * its own title key.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.campaigns.util.CampaignDBService;
import com.adventnet.crm.cases.util.CaseDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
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

public class CreateActivityAction extends Action  
{
    static Logger logger = Logger.getLogger(CreateActivityAction.class.getName());
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
	throws IOException,ServletException
    {
        String target = "";
		
        String actType = request.getParameter("actType");
		try  {
           // The role name is derived from the type: "Task" requires "Crm_Implied_Create_Tasks". A
           // missing parameter concatenates as "null", giving "Crm_Implied_Create_nulls".
           String reqdRole = "Crm_Implied_Create_" + actType + "s";
		   if(request.isUserInRole(reqdRole))  { 
                // The mapping must supply a CreateActivityForm; any other form type throws
                // ClassCastException, which ends in the "failure" forward.
                CreateActivityForm actForm = (CreateActivityForm) form;
                Principal pr = request.getUserPrincipal();
                String loginName = pr.getName(); 
                String userName = PersistenceCacheUtil.getUserName(loginName);
                Long userID = PersistenceCacheUtil.getUserId(loginName);
                // The user's date pattern is used below to turn the incoming date into the format
                // the form holds.
                String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
                DataObject entObj = null;
                String module = request.getParameter("module");

				if (module != null && !module.equals(""))  {
					// Only the text before the first '#' is kept, so "Leads#extra" becomes
					// "Leads"; a value made only of '#' characters has no token, so nextToken
					// throws and the request ends in "failure".
					StringTokenizer moduleTokens = new StringTokenizer(module, "#");
		            
		            module = moduleTokens.nextToken();
				}                

                String destination = request.getParameter("destination");
                String event_date = request.getParameter("obtaineddate");
                // The "obtaineddate" parameter must be in yyyy-MM-dd form; it is parsed with that
                // pattern and formatted with the user's, so with "dd/MM/yyyy" the day comes first.
                // A value that does not parse throws ParseException and leads to "failure".
                if(event_date != null) {
                   event_date = new SimpleDateFormat(datePatternStr).format(new SimpleDateFormat("yyyy-MM-dd").parse(event_date));
              }   
                String event_time = request.getParameter("event_time");       
      
                // Only the next line depends on this test: module falls back to the request
                // attribute when no parameter was sent, while the "module" attribute is then set
                // to "Activities" on every call.
                if(module == null)
                   module = (String)request.getAttribute("module");
                    request.setAttribute("module","Activities");
                    
				String bulk = request.getParameter("bulkCreate");
				String bulkIds = null;
				     
				// Bulk ids are looked up only when "bulkCreate" is present, from the "idlist"
				// parameter or, when that is missing or empty, from the "bulkIds" request
				// attribute.
				if ( bulk != null ) {
					  bulkIds = request.getParameter("idlist");   
					  if(bulkIds == null || bulkIds.length()==0) {
					       bulkIds = (String)request.getAttribute("bulkIds");
					  }   
				}
				                
				Long id = null;                
				// A non-numeric "id" parameter throws NumberFormatException, and the attribute
				// fallback must hold a Long or a ClassCastException follows; both end in
				// "failure".
				if(request.getParameter("id") != null) {
				   id = new Long(request.getParameter("id"));
				}   
				else {
				   id = (Long)request.getAttribute("id");
				}   
                

			 	// Every activity starts out assigned to the logged-in user, whichever branch
			 	// follows.
			 	actForm.setProperty("salesManId",userID);
				actForm.setProperty("assignedto",userName);                
                // A single related record is loaded only when both module and id are known. Leads
                // and Contacts fill "leContModId" and "leContModName" plus phone and email; the
                // other modules fill "modid" and "modname". A module name matching none of the
                // branches leaves the module fields unset and does not fall through to "Home".
                if (module !=null && id !=null)
                {
                    if(module.equals("Leads"))
                    {
                        entObj = LeadDBService.getLeadObject(id);
                        // getFirstRow is used at once, so an id with no matching record gives a
                        // null row and a NullPointerException, which ends in "failure".
                        Row leadDetRow = entObj.getFirstRow("CrmLeadDetails");
                        Row leadAddRow = entObj.getFirstRow("CrmLeadAddress");
                        actForm.setProperty("module", "Leads");
                        actForm.setProperty("actModule", "Leads");
                        actForm.setProperty("leContModId", leadDetRow.get("LEADID"));
                        // The display name is "FIRSTNAME LASTNAME". With only a first name it
                        // keeps a trailing space, with only a last name it is the last name alone,
                        // and the StringBuffer itself is stored.
                        StringBuffer leadSb = new StringBuffer();
                        if(leadDetRow.get("FIRSTNAME")!=null) {
                            leadSb.append(leadDetRow.get("FIRSTNAME"));
                            leadSb.append(" ");
                        }
                        if(leadDetRow.get("LASTNAME")!=null) {
                            leadSb.append(leadDetRow.get("LASTNAME")); 
                        }
                        actForm.setProperty("leContModName", leadSb);
                        // Phone comes from the address row while email comes from the details row.
                        actForm.setProperty("phone", leadAddRow.get("PHONE"));
                        actForm.setProperty("email", leadDetRow.get("EMAIL"));
                    } 
                    else if(module.equals("Accounts")) {
                        entObj = AccountDBService.getAccountObject(id);
                        Row acctRow = entObj.getFirstRow("CrmAccount");
                        actForm.setProperty("module", "Accounts");
                        actForm.setProperty("actModule", "Accounts");
                        actForm.setProperty("modid", acctRow.get("ACCOUNTID"));
                        actForm.setProperty("modname", acctRow.get("ACCOUNTNAME"));
                        actForm.setProperty("phone", acctRow.get("PHONE"));
                    } 
                    else if(module.equals("Potentials")) { 
                        entObj = PotentialDBService.getPotentialObject(id);
                        Row potRow = entObj.getFirstRow("CrmPotential");
                        actForm.setProperty("module", "Potentials");
                        actForm.setProperty("actModule", "Potentials");
                        actForm.setProperty("modid", potRow.get("POTENTIALID"));
                        actForm.setProperty("modname", potRow.get("POTENTIALNAME"));
                    }   
                    else if(module != null && module.equals("Contacts") && id != null)
                    {
                        entObj = ContactDBService.getContactObject(id);
                        // Contacts mirror the Leads branch but read phone and email from the same
                        // details row.
                        Row cntDetRow = entObj.getFirstRow("CrmContactDetails");
                        actForm.setProperty("module", "Contacts");
                        actForm.setProperty("actModule", "Contacts");
                        actForm.setProperty("leContModId", cntDetRow.get("CONTACTID"));
                        StringBuffer contactSb = new StringBuffer();
                        if(cntDetRow.get("FIRSTNAME")!=null) {
                            contactSb.append(cntDetRow.get("FIRSTNAME"));
                            contactSb.append(" ");
                        }
                        if(cntDetRow.get("LASTNAME")!=null) {
                            contactSb.append(cntDetRow.get("LASTNAME")); 
                        }
                        actForm.setProperty("leContModName", contactSb);
                        actForm.setProperty("phone", cntDetRow.get("PHONE"));
                        actForm.setProperty("email", cntDetRow.get("EMAIL"));
                    } 
                    else if (module.equals("Campaigns"))  { 
                        entObj = CampaignDBService.getCampaignObject(id);
                        Row potRow = entObj.getFirstRow("CrmCampaign");
	    	    	    actForm.setProperty("module", "Campaigns");
                        actForm.setProperty("actModule", "Campaigns");	        
                        actForm.setProperty("modid", potRow.get("CAMPAIGNID"));
                        actForm.setProperty("modname", potRow.get("CAMPAIGNNAME"));                        
                    }
                    else if (module.equals("Cases"))  {
                        entObj = CaseDBService.getCaseObject(id);
                        Row caseRow = entObj.getFirstRow("CrmCase");
	    	    	    actForm.setProperty("module", "Cases");
                        actForm.setProperty("actModule", "Cases");	        
                        actForm.setProperty("modid", caseRow.get("CASEID"));
                        actForm.setProperty("modname", caseRow.get("CASESUBJECT"));
                        
                    } 
                    else if (module.equals("Products"))  {
                        // Products, Vendors, PriceBooks, Quotes, SalesOrders, PurchaseOrders and
                        // Invoices are loaded through
                        // CreateCommonModuleAction.getCommonModuleObject with the module name,
                        // each reading its own table for the id and name columns.
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "Products");
                        Row caseRow = entObj.getFirstRow("CrmProducts");
	    	    	    actForm.setProperty("module", "Products");
                        actForm.setProperty("actModule", "Products");	        
                        actForm.setProperty("modid", caseRow.get("PRODUCTID"));
                        actForm.setProperty("modname", caseRow.get("PRODUCTNAME"));                          
                    }
                    else if (module.equals("Vendors"))  {
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "Vendors");
                        Row caseRow = entObj.getFirstRow("CrmVendors");
	    	    	    actForm.setProperty("module", "Vendors");
                        actForm.setProperty("actModule", "Vendors");	        
                        actForm.setProperty("modid", caseRow.get("VENDORID"));
                        actForm.setProperty("modname", caseRow.get("VENDORNAME"));                        
                    }
                    else if (module.equals("PriceBooks"))  {
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "PriceBooks");
                        Row caseRow = entObj.getFirstRow("CrmPriceBooks");
	    	    	    actForm.setProperty("module", "PriceBooks");
                        actForm.setProperty("actModule", "PriceBooks");	        
                        actForm.setProperty("modid", caseRow.get("BOOKID"));
                        actForm.setProperty("modname", caseRow.get("BOOKNAME"));                    
                    }
                    else if (module.equals("Quotes"))  {
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "Quotes");
                        Row caseRow = entObj.getFirstRow("CrmQuote");
	    	    	    actForm.setProperty("module", "Quotes");
                        actForm.setProperty("actModule", "Quotes");	        
                        actForm.setProperty("modid", caseRow.get("QUOTEID"));
                        actForm.setProperty("modname", caseRow.get("QUOTESUBJECT"));                                         
                    }
                    else if (module.equals("SalesOrders"))  {
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "SalesOrders");
                        Row caseRow = entObj.getFirstRow("CrmSalesOrder");
	    	    	    actForm.setProperty("module", "SalesOrders");
                        actForm.setProperty("actModule", "SalesOrders");	        
                        actForm.setProperty("modid", caseRow.get("SALESORDERID"));
                        actForm.setProperty("modname", caseRow.get("SALESORDERSUBJECT"));                                         
                    }
                    else if (module.equals("PurchaseOrders"))  {
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "PurchaseOrders");
                        Row caseRow = entObj.getFirstRow("CrmPurchaseOrder");
	    	    	    actForm.setProperty("module", "PurchaseOrders");
                        actForm.setProperty("actModule", "PurchaseOrders");	        
                        actForm.setProperty("modid", caseRow.get("PURCHASEORDERID"));
                        actForm.setProperty("modname", caseRow.get("PURCHASEORDERSUBJECT"));                                        
                    }
                    else if (module.equals("Invoices"))  {
                        entObj = CreateCommonModuleAction.getCommonModuleObject(id, "Invoices");
                        Row invoiceRow = entObj.getFirstRow("CrmInvoice");
	    	    	    actForm.setProperty("module", "Invoices");
                        actForm.setProperty("actModule", "Invoices");	        
                        actForm.setProperty("modid", invoiceRow.get("INVOICEID"));
                        actForm.setProperty("modname", invoiceRow.get("INVOICESUBJECT"));                                         
                    }                                                         
                }   
				else if(module != null && bulk != null && ( module.equals("Leads") || module.equals("Accounts") || module.equals("Contacts") || module.equals("Potentials") || module.equals("Campaigns") || module.equals("Cases") || module.equals("Products") || module.equals("PriceBooks") || module.equals("Vendors") || module.equals("Quotes") || module.equals("SalesOrders") || module.equals("PurchaseOrders") || module.equals("Invoices"))) {
                    
                        // Reached when no single id is known but "bulkCreate" is present and the
                        // module is one of the thirteen listed. The id list is passed on
                        // unchanged, both in the form and as the "bulkIds" request attribute.
                        actForm.setProperty("module", module);
                        actForm.setProperty("actModule", module);	        								
						actForm.setProperty("bulkIds", bulkIds);
						actForm.setProperty("bulkCreate", bulk);					
						request.setAttribute("bulkIds", bulkIds);
				}
				else { 
                    // Reached when module is null, or when id is missing and either "bulkCreate"
                    // is absent or the module is not in the list; the activity is then tied to
                    // "Home".
                    actForm.setProperty("module", "Home");
                    actForm.setProperty("actModule", "Home");
				}
                // Date and time are preset only when a "destination" parameter is present, and
                // each is copied only if it was sent.
                if(destination != null)
                {
                    if(event_date != null) 
                    {
                        actForm.setProperty("date",event_date);   
                    }
                    if(event_time != null) 
                    {
                        actForm.setProperty("time",event_time); 
                    }
                }        
                // The forward name equals the activity type, so "Event" forwards to the mapping
                // named "Event"; with no actType, target stays the empty string.
                if(actType != null) {
                    target = actType;
                }     
                request.setAttribute("title_key",  "crm.title.create.activity" ); 
                request.setAttribute("title_param_key",actType);
		   }  else  {
              throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
		   }  
        } catch(AuthorizationException e) {
            // Stores the security message key as a global error, and the title keeps the activity
            // type as its parameter.
            recordErrors(request, "crm.security.error");
            request.setAttribute("title_key",  "crm.title.create.activity.security.error" ); 
            request.setAttribute("title_param_key",actType);
            target = "SecurityError";
        }          
         catch(Exception e) {
            // Catches every other exception raised in the try, such as the parse, cast and lookup
            // failures noted above.
            e.printStackTrace();
            request.setAttribute("title_key",  "crm.title.create.activity.error" ); 
            request.setAttribute("title_param_key",actType);
            target = "failure";
         }
		// All outcomes return through this single lookup, so the mapping needs forwards named
		// "SecurityError", "failure" and one per activity type.
		return mapping.findForward(target);
    }

	/**
	 * Saves one global error under the given message key through the Struts saveErrors call.
	 */
	private void recordErrors(HttpServletRequest request, String key)
	{
	    ActionErrors errors = new ActionErrors();
	    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
	    saveErrors(request, errors);
	}
}
