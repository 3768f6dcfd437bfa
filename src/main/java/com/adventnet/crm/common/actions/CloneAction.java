package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.campaigns.util.CampaignDBService;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

/**
 *
 *  This class directs the processing to the respective clone jsp of the specified module of the selected entity.
 */
public class CloneAction extends Action
{
	/**
	 *  The logger.
	 */
    static Logger logger = Logger.getLogger(CloneAction.class.getName());
	
    /**
    * Process the specified HTTP request, and create the corresponding HTTP
    * response (or forward to another web component that will create it).
    * Return an <code>ActionForward</code> instance describing where and how
    * control should be forwarded, or <code>null</code> if the response has
    * already been completed.
    *
    * @param mapping The ActionMapping used to select this instance
    * @param form The ActionForm bean for this request
    * @param request The HTTP request we are processing
    * @param response HttpServletResponse
    * @exception java.io.IOException
    * @exception javax.servlet.ServletException
    * @return the forward to the clone page of the module
    */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException
    {
        String target = "";
        Long id = null;
        LinkedHashMap[] modulemap= null;
        //For which module is the particular entity chosen is known
        String module = request.getParameter("module");
        if(module == null)
        {
            // Without a module parameter the module is taken from the "fillUpModule" request
            // attribute. With neither set, module.equals below throws and the request ends in
            // "failure".
            module= (String)request.getAttribute("fillUpModule");
        }
        try
        {
          //to get the userid
           Principal pr = request.getUserPrincipal();
           String loginName = pr.getName();
           Long userId = PersistenceCacheUtil.getUserId(loginName);
           // This criteria matches a CrmSalesEntity row whose PRESENCE is false. Finding one sends
           // every branch to the "deleted" forward instead of the clone page.
           Criteria deletedCr= new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0);
	   // Loaded before the role check so that the security-error handler can read modulemap[1].
	   modulemap       = CommonDBService.getModuleHashMap();
            //If the user has privilege to create entity
           if (!module.equals("Campaigns"))
           {
               // Campaigns skip the create-role check. For every other module the role name is
               // built from the module name, e.g. "Crm_Implied_Create_Leads".
               String reqdRole = "Crm_Implied_Create_"+module;
               if(!request.isUserInRole(reqdRole))
               {
                     throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
               }
           }
            if (request.getParameter("id") != null)
             {
                // An id request parameter takes precedence over an "id" request attribute. A
                // non-numeric value throws NumberFormatException and ends in "failure".
                id = new Long(request.getParameter("id"));
             }
            else
            {
                id = (Long)request.getAttribute("id");
            }
            if (module.equals("Accounts"))
            {
                 DataObject accInfo = AccountDBService.getAccountObject(id);
                 Row deletedRow = accInfo.getRow("CrmSalesEntity",deletedCr);
                 if(deletedRow !=null)
                 {
                     target = "deleted";
                     return mapping.findForward(target);
                 }
                 //Form bean has the HashMap to display the entity detail table in Create and clone JSP.
                 CreateEntityForm createaccount = (CreateEntityForm)(Object)form;
                 //method used to insert the table fields of modules and entity and does the autopopulation also.
                 CommonDBService.insertCreateEntityForm(createaccount,module,id,accInfo,request,"CLONEOPERATION");
                 // For the dedicated modules the module name itself is the forward name; all
                 // others share "CommonModule".
                 target = module;
            }

            else if (module.equals("Leads"))
            {
                DataObject leadObj = LeadDBService.getLeadObject(id);
                Row deletedRow = leadObj.getRow("CrmSalesEntity",deletedCr);
		if(deletedRow !=null)
		{
		    target = "deleted";
		    return mapping.findForward(target);
		}
                CreateEntityForm createlead      = (CreateEntityForm)(Object)form;
                createlead.getHashMap();
                CommonDBService.insertCreateEntityForm(createlead,module,id,leadObj,request,"CLONEOPERATION");
                target = module;
            }
            else if (module.equals("Contacts"))
            {
                DataObject contactInfo = ContactDBService.getContactObject(id);
                Row deletedRow = contactInfo.getRow("CrmSalesEntity",deletedCr);
                if(deletedRow !=null)
                {
                    target = "deleted";
                    return mapping.findForward(target);
                }
                CreateEntityForm createcontact = (CreateEntityForm)(Object)form;
                HashMap contactMap = createcontact.getHashMap();
                // The keys are copied into an array first because the map is changed inside the
                // loop. Removing while iterating the key set directly would throw
                // ConcurrentModificationException.
                String [] keys = (String [])contactMap.keySet().toArray(new String [0]);
                for (int i=0;i<keys.length ;i++ )
                {
                    // Only the first key starting with "actName:" is handled, and in a HashMap
                    // which one comes first is not defined.
                    if (keys[i].startsWith("actName:"))
                    {
                       Object val = contactMap.get(keys[i]);
                       contactMap.remove(keys[i]);
                       String parentAccName=(String)contactMap.get("Account Name");
                       Object accId= CommonDBService.validateAccount(userId,parentAccName,true,val,request);
                       // The value under that key is replaced by what validateAccount returns for
                       // the "Account Name" entry of the same map.
                       contactMap.put(keys[i],accId);
                       break;
                    }
                }
                CommonDBService.insertCreateEntityForm(createcontact,module,id,contactInfo,request,"CLONEOPERATION");
                target = module;
            }
            else if (module.equals("Potentials"))
            {
                DataObject potentialInfo = PotentialDBService.getPotentialObject(id);
                Row deletedRow = potentialInfo.getRow("CrmSalesEntity",deletedCr);
		if(deletedRow !=null)
		{
		    target = "deleted";
		    return mapping.findForward(target);
		}
                CreateEntityForm createpot = (CreateEntityForm)(Object)form;
                HashMap potMap = createpot.getHashMap();
                String [] keys = (String [])potMap.keySet().toArray(new String [0]);

                // This is the same account lookup as for Contacts.
                for (int i=0;i<keys.length ;i++ )
                {
                    if (keys[i].startsWith("actName:"))
                    {
                       Object val = potMap.get(keys[i]);
                       potMap.remove(keys[i]);
                       String parentAccName=(String)potMap.get("Account Name");
                       Object accId= CommonDBService.validateAccount(userId,parentAccName,true,val,request);
                       potMap.put(keys[i],accId);
                       break;
                    }
                }
                CommonDBService.insertCreateEntityForm(createpot,module,id,potentialInfo,request,"CLONEOPERATION");
                target = module;
            }
            else if (module.equals("Campaigns"))
            {
                DataObject campaignObj = CampaignDBService.getCampaignObject(id);
                Row deletedRow = campaignObj.getRow("CrmSalesEntity",deletedCr);
		if(deletedRow !=null)
		{
		    target = "deleted";
		    return mapping.findForward(target);
		}
                CreateEntityForm createlead    = (CreateEntityForm)(Object)form;
                CommonDBService.insertCreateEntityForm(createlead,module,id,campaignObj,request,"CLONEOPERATION");
                target = module;
            }
            else
            {
                 DataObject commonObj = CreateCommonModuleAction.getCommonModuleObject(id,module);
                 Row deletedRow = commonObj.getRow("CrmSalesEntity",deletedCr);
                 if(deletedRow !=null)
                 {
                    target = "deleted";
                    return mapping.findForward(target);
                 }
                 //Form bean has the HashMap to display the entity detail table in Create and clone JSP.
                 CreateEntityForm createForm = (CreateEntityForm)(Object)form;
                 //method used to insert the table fields of modules and entity and does the autopopulation also.
                 CommonDBService.insertCreateEntityForm(createForm,module,id,commonObj,request,"CLONEOPERATION");
                 target = "CommonModule";
            }
            request.setAttribute("title_key", "crm.title.clone.entity");
            request.setAttribute("title_param_key", modulemap[1].get(module));
            // The "module" attribute holds the forward name, so for other modules it reads
            // "CommonModule" rather than the module name.
            request.setAttribute("module", target);
        }

         catch(AuthorizationException e)
         {
	         recordErrors(request, "crm.security.error");
                 target = "SecurityError";
                 request.setAttribute("title_key", "crm.title.clone.entity.security.error");
                 request.setAttribute("title_param_key", modulemap[1].get(module));
	         return mapping.findForward(target);
        }
	
        catch(Exception e)
        {
                 logger.log(Level.WARNING,e.toString(),e);
		 target="failure";
		 request.setAttribute("title_key", "crm.title.clone.entity.error");
                 request.setAttribute("title_param_key", modulemap[1].get(module));
        }
	return mapping.findForward(target);
    }
    /**
     * Stores one global error under the message key for the security-error page.
     */
    private void recordErrors(HttpServletRequest request, String key)
    {
	    ActionErrors errors = new  ActionErrors();
	    errors.add(ActionErrors.GLOBAL_ERROR , new ActionError(key));
	    saveErrors(request, errors);
    }
}
