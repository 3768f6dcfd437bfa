/*
 * Struts action that prepares the lead conversion page. It requires the Crm_Implied_Manage_Leads
 * role and takes the lead id from the id parameter, or else from an id request attribute. When
 * convertstatus is not true, it loads the lead's properties and the accounts whose names match the
 * lead's Company. It also sets the module name maps and title keys the page reads. A missing role
 * records a global error and forwards to SecurityError. Other exceptions forward to failure with
 * an error title, and a true convertstatus forwards to failure directly.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Hashtable;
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

public class ConvertAction extends Action
{
    static Logger logger = Logger.getLogger(ConvertAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping,ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        String target = "";
        String module = request.getParameter("module");
        // This is read before the try block so both catch branches can use modulemap[0] for the
        // title parameter. Index 0 is looked up by the key Leads and index 1 is exposed as
        // singular_modmap.
        LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
        Long id = null;
        try
        {
            
            String reqdRole = "Crm_Implied_Manage_Leads";
            // The role is checked first so nothing is loaded for a user without it. The
            // AuthorizationException thrown here is caught below and becomes the SecurityError
            // forward.
            if(!request.isUserInRole(reqdRole))
            {
                throw new com.adventnet.authorization.AuthorizationException("Insufficient Previlleges to perform this operation.");
            } 
            
            if(request.getParameter("id") != null)
            {
                // The parameter takes precedence, and the attribute is read only when the
                // parameter is absent. A non-numeric parameter throws NumberFormatException and
                // ends in the failure forward.
                id = new Long(request.getParameter("id"));
            }else{
                id = (Long)request.getAttribute("id");
            }
            request.setAttribute("module",module);
            
            // new Boolean(String) is true only for the text true, ignoring case, so a missing or
            // other value gives false and the conversion data is built.
            Boolean convertStatus = new Boolean(request.getParameter("convertstatus"));
            if(convertStatus)
            {
                target = "failure";
            }
            else
            {
                DataObject leadObj = LeadDBService.getLeadObject(id);
                Hashtable leadProp = LeadDBService.getLeadProperty(leadObj);
                request.setAttribute("LeadProperties",leadProp);
                String accountName = (String)leadProp.get("Company");
                DataObject accObj = LeadDBService.findMatchingAccounts(accountName);
                Hashtable accNameTable = new Hashtable();
                Long accountid = null;
                String acctname = null;
                // Without a CrmAccount table, MatchingAccounts is left unset rather than set to an
                // empty table.
                if(accObj.containsTable("CrmAccount"))
                {
                    Iterator it = accObj.getRows("CrmAccount");
                    Row acct = null;
                    while(it != null && it.hasNext())
                    {
                        acct = (Row)it.next();
                        accountid = (Long)acct.get("ACCOUNTID");
                        acctname = (String)acct.get("ACCOUNTNAME");
                        // The table is keyed by ACCOUNTID, so accounts sharing a name stay as
                        // separate entries.
                        accNameTable.put(accountid,acctname);
                    }
                    request.setAttribute("MatchingAccounts",accNameTable);
                }
                request.setAttribute("modulemap",modulemap[0]);
                request.setAttribute("singular_modmap",modulemap[1]);
                request.setAttribute("title_key","crm.title.lead.convert");
                request.setAttribute("title_param_key",(String)modulemap[0].get("Leads"));
                target = "success";
            }
        }
        catch(AuthorizationException e)
        {
            recordErrors(request,"crm.security.error");
            request.setAttribute("title_key","crm.title.lead.convert.security.error");
            request.setAttribute("title_param_key",(String)modulemap[0].get("Leads"));
            target="SecurityError";
            // This returns at once, so the general handler below never overwrites the security
            // title and target.
            return mapping.findForward(target);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            request.setAttribute("title_key","crm.title.lead.convert.error");
            request.setAttribute("title_param_key",(String)modulemap[0].get("Leads"));
            target = "failure";
        }
        return mapping.findForward(target);
    }
    /**
     * Wraps a single message key as a global ActionError and stores it with saveErrors, so the
     * forwarded page can show it through the Struts errors request attribute.
     */
    private void recordErrors(HttpServletRequest  request,String key){
    	ActionErrors errors=new ActionErrors();
    	errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
    	saveErrors(request,errors);

    }
}
