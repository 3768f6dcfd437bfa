/*
 * Prepares the edit page for one CRM record by finding the module and record id in the request and
 * checking the module's edit role. It then loads the record through that module's DB service and
 * passes it to CommonDBService.insertCreateEntityForm in EDITOPERATION mode to fill the form. The
 * forward is the module name, or "CommonModule" for modules without their own branch. It is
 * "deleted" for a record marked absent, "SecurityError" when the role is missing, and "failure"
 * for any other exception.
 */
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
import java.util.Hashtable;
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

public class EditAction extends Action {

   static Logger logger = Logger.getLogger(EditAction.class.getName());

/**
 *
 * @param mapping The ActionMapping used to select this instance.
 * @param form The optional ActionForm bean for this request (if any).
 * @param request The HTTP request that is being processed.
 * @param response The HTTP response that is being generated.
 *
 * @throws IOException if an input/output error occurs
 * @throws ServletException if a servlet exception occurs
 *
 */
   public ActionForward execute(
      ActionMapping mapping, ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
         throws IOException, ServletException {

      String target="";

		DataObject accInfo = null;
      DataObject contactInfo = null;
		DataObject potentialInfo = null;
      DataObject leadObj = null;
      DataObject campaignObj = null;
      DataObject caseObj = null;
      Hashtable leadProp=null;
     
		Long id = null;
      LinkedHashMap[] modulemap = null;
     
      String module =request.getParameter("module");
    
       Hashtable userPropert = null;
      try {
           Principal pr = request.getUserPrincipal();
          String loginName = pr.getName();
          // The user id is read here but is used only by the Contacts and Potentials branches,
          // when they look up the parent account.
          Long userId = PersistenceCacheUtil.getUserId(loginName);
          // Element 1 of this array maps a module name to the parameter for the page title; it is
          // read on the success path and in both catch blocks.
          modulemap = CommonDBService.getModuleHashMap();

          // When no "module" parameter is sent, the module comes from the "fillUpModule" request
          // attribute, so another action that forwards here can choose it.
          if(module == null){
            module = (String)request.getAttribute("fillUpModule");
          }

			// The role name is built from the module, so module "Leads" requires
			// "Crm_Implied_Edit_Leads".
			String reqdRole = "Crm_Implied_Edit_"+ module;
			if(!request.isUserInRole(reqdRole))
			{
				throw new AuthorizationException("Insufficient Privileges to perform this operation.");
			}
         
			// An empty "id" parameter is treated as absent and the id is taken from the request
			// attribute. A non-numeric value throws NumberFormatException, which the generic catch
			// turns into the "failure" forward.
			if (request.getParameter("id") != null && !request.getParameter("id").equals("")) 
			{
			id = new Long(request.getParameter("id")); 
			} else {
          id =(Long) request.getAttribute("id");
          }
          // The resolved id is stored back as an attribute so the forwarded page can read it no
          // matter where it came from.
          request.setAttribute("id",id);
			// Matches the CrmSalesEntity row whose PRESENCE column is false. A loaded record with
			// such a row is treated as deleted and is sent to the "deleted" forward instead of the
			// edit form.
			Criteria deletedCr = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0);

         if(module.equals("Accounts"))
			{
		
		   accInfo = AccountDBService.getAccountObject(id); //No I18N
         Row deletedRow = accInfo.getRow("CrmSalesEntity",deletedCr);
         if(deletedRow != null)
			{
			  target = "deleted";
			  return mapping.findForward(target);
		   }
         CreateEntityForm createaccount = (CreateEntityForm)form;
         CommonDBService.insertCreateEntityForm(createaccount,"Accounts",id,accInfo,request,"EDITOPERATION"); //No I18N
			target = module;   
		
		}else if(module.equals("Leads"))
			{
			
            leadObj= LeadDBService.getLeadObject(id); //No I18N
	         Row deletedRow = leadObj.getRow("CrmSalesEntity",deletedCr);
            if(deletedRow != null)
            {
			      target = "deleted";
			      return mapping.findForward(target);
		      }
            CreateEntityForm createlead = (CreateEntityForm)form;
            CommonDBService.insertCreateEntityForm(createlead,"Leads",id,leadObj,request,"EDITOPERATION"); //No I18N
			   target = module;
            
      }else if(module.equals("Contacts"))
			{
			  
		       contactInfo = ContactDBService.getContactObject(id); //No I18N
            Row deletedRow = contactInfo.getRow("CrmSalesEntity",deletedCr);
            if(deletedRow != null)
            {
			      target = "deleted";
			      return mapping.findForward(target);
		      }
         	CreateEntityForm createcontact = (CreateEntityForm) form;

            HashMap contactMap = createcontact.getHashMap();
            // The keys are copied into an array first, so removing and re-putting a map entry
            // inside the loop does not disturb the iteration.
            String keys[] = (String [])contactMap.keySet().toArray(new String [0]);
            for(int i = 0; i < keys.length ; i++) {
               // Only the first "actName:" key is handled. Its value and the "Account Name" entry
               // are passed to validateAccount, and the result replaces the value under the same
               // key. For example, "actName:x" ends up holding the account id that is returned.
               if(keys[i].startsWith("actName:")) {
                  Object val = contactMap.get(keys[i]);
                  contactMap.remove(keys[i]);
                  String parentAccName = (String)contactMap.get("Account Name");
                  Object accId = CommonDBService.validateAccount(userId,parentAccName,true,val,request);
                  contactMap.put(keys[i],accId);
                  break;
               }
            }

            CommonDBService.insertCreateEntityForm(createcontact,"Contacts",id,contactInfo,request,"EDITOPERATION");//No I18N 
            target = module;
            
      }else if(module.equals("Potentials"))
			{
		       potentialInfo = PotentialDBService.getPotentialObject(id); //No I18N
	         Row deletedRow = potentialInfo.getRow("CrmSalesEntity",deletedCr);
            if(deletedRow != null)
	         {
			      target = "deleted";
			      return mapping.findForward(target);
		      }
            CreateEntityForm createpot = (CreateEntityForm)form;

            HashMap potMap = createpot.getHashMap();
            // The Potentials branch rewrites the first "actName:" entry to an account id in the
            // same way as the Contacts branch.
            String keys[] = (String [])potMap.keySet().toArray(new String [0]);
            for(int i = 0; i < keys.length ; i++) {
               if(keys[i].startsWith("actName:")) {
                  Object val = potMap.get(keys[i]);
                  potMap.remove(keys[i]);
                  String parentAccName = (String)potMap.get("Account Name");
                  Object accId = CommonDBService.validateAccount(userId,parentAccName,true,val,request);
                  potMap.put(keys[i],accId);
                  break;
               }
            }

            CommonDBService.insertCreateEntityForm(createpot,"Potentials",id,potentialInfo,request,"EDITOPERATION"); //No I18N
			   target = module;
            
		
		}else if(module.equals("Campaigns"))
			{
             campaignObj = CampaignDBService.getCampaignObject(id); //No I18N
			Row deletedRow = campaignObj.getRow("CrmSalesEntity",deletedCr);
            if(deletedRow != null)
            {
			     target = "deleted";
			     return mapping.findForward(target);
			}
            CreateEntityForm createlead = (CreateEntityForm)form;
            CommonDBService.insertCreateEntityForm(createlead,"Campaigns",id,campaignObj,request,"EDITOPERATION"); //No I18N
			   target = module;
		}
        else {
			 
            // Any module not named above is loaded through CreateCommonModuleAction and gets the
            // same deleted check and form fill. It forwards to "CommonModule" rather than to the
            // module name.
            campaignObj = CreateCommonModuleAction.getCommonModuleObject(id,module);

            Row deletedRow = campaignObj.getRow("CrmSalesEntity",deletedCr);

            if(deletedRow != null)
            {
			   target = "deleted";
			   return mapping.findForward(target);
		    }

            CreateEntityForm createlead = (CreateEntityForm)form;

            createlead.getHashMap();
            CommonDBService.insertCreateEntityForm(createlead,module,id,campaignObj,request,"EDITOPERATION"); //No I18N
			target = "CommonModule";
            logger.warning("Module is neither of the supported entities!");
        }
        request.setAttribute("title_key","crm.title.edit.entity");
        // The title is set only after a branch finishes without returning early, so the "deleted"
        // forward gets neither title attribute.
        request.setAttribute("title_param_key",modulemap[1].get(module));
        }
    	catch(AuthorizationException e)
			{
				// This path returns at once, so the "module" attribute set at the end of the
				// method is not written for security errors.
				recordErrors(request,"crm.security.error");
				target = "SecurityError";
            request.setAttribute("title_key","crm.title.edit.entity.security.error");
            request.setAttribute("title_param_key",modulemap[1].get(module));
            return mapping.findForward(target);
		}
    	catch(Exception e)
			{
            logger.log(Level.WARNING,e.toString(),e);
  			   target = "failure";		
            request.setAttribute("title_key","crm.title.edit.entity.error");
            request.setAttribute("title_param_key",modulemap[1].get(module));
  		}

      // The "module" attribute receives the forward name, which is the module name on success but
      // "failure" or "CommonModule" on the other paths.
      request.setAttribute("module",target);
      return mapping.findForward(target);
	}

	/**
	 * Saves one global Struts error under the given message key to the request, for the forwarded
	 * page to display.
	 */
	private void recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		saveErrors(request,errors);
	}

}
