/*
 * Deletes one or more CRM records of the module named in the request, once the user is found to
 * hold that module's delete role. The module parameter selects one of four DB services. A usable
 * selected_list goes whole to that service's bulk delete; otherwise the single id parameter is
 * parsed and deleted. The forward name becomes the module name, "CustomView" when a customviewname
 * parameter is present, "SecurityError" when the role is missing, or "failure" on any other
 * exception.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.potentials.util.PotentialDBService;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteAction extends Action
{
  /**
   * Shared by all requests and used here only to warn when a delete throws.
   */
  static Logger logger = Logger.getLogger(DeleteAction.class.getName());
  /**
   * Every branch only sets the target name, and the single return resolves it through the mapping,
   * so a forward must be configured for each module name and for the three fixed names.
   */
  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
  {
                 
                  // No branch assigns this when module matches none of the four names and no
                  // customviewname is sent, so it keeps its initial value.
                  String target = "";
                  String customviewname = request.getParameter("customviewname"); 
                  String module = request.getParameter("module");
                  String list_of_ids = request.getParameter("selected_list");  
               
                  try
                  {                     
                    Long id = null;
                    // The role name is built from the raw module value, so module "Leads" needs
                    // role "Crm_Implied_Delete_Leads". The check runs before any delete, so a user
                    // without the role changes nothing.
                    if(!request.isUserInRole("Crm_Implied_Delete_"+module)) throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                    
                    if(module.equals("Accounts"))
                    {
                        // A list is used only when it is present, non-empty and not the literal
                        // text "null"; otherwise the single id path runs.
                        if(  (list_of_ids != null && list_of_ids.length()!= 0 )&& !list_of_ids.equals("null") )
                        {                           
                            AccountDBService.deleteSelectedAccounts(list_of_ids);
                        }
                        else
                        {
                            // If id is absent or not a number, the Long constructor throws, so the
                            // generic catch sends the request to "failure".
                            id = new Long(request.getParameter("id"));
                            AccountDBService.deleteAccount(id);
                        }                                                
                        target = module;
                    }
                    
                    else if(module.equals("Leads"))
                    {
                        if(  (list_of_ids != null && list_of_ids.length()!= 0 )&& !list_of_ids.equals("null") )
                        {
                            LeadDBService.deleteSelectedLeads(list_of_ids);
                        }
                        else
                        {
                            id = new Long(request.getParameter("id"));
                            LeadDBService.deleteLead(id);
                        }
                        target = module;  
                    }    
                    else if(module.equals("Contacts"))
                    {
                      if(  (list_of_ids != null && list_of_ids.length()!= 0 )&& !list_of_ids.equals("null") )
                      {
                        ContactDBService.deleteSelectedContacts(list_of_ids);
                      }
                      else
                      {
                        id = new Long(request.getParameter("id"));
                        ContactDBService.deleteContact(id);
                      }    
                      target = module;    
                    }
                    else if(module.equals("Potentials"))
                    {
                      if(  (list_of_ids != null && list_of_ids.length()!= 0 )&& !list_of_ids.equals("null") )
                      {
                        PotentialDBService.deleteSelectedPotentials(list_of_ids);
                      }
                      else
                      {
                        id = new Long(request.getParameter("id"));
                        PotentialDBService.deletePotential(id);
                      }
                      target = module;  
                    }                    
                    // This is checked after the delete, so a custom view replaces the module
                    // forward, and it also applies when module matched no branch.
                    if(customviewname!=null)
                    {
                      target = "CustomView";
                    }                       
                  }
                  catch(AuthorizationException e)
                  {
                        // This is caught before the general handler, so a denied role reaches its
                        // own forward rather than "failure".
                        target = "SecurityError";
                  }
                  catch(Exception e)
                  {
                        e.printStackTrace();
                        // The message names neither the module nor the ids; the stack trace
                        // printed above is the only detail of the cause.
                        logger.log(Level.WARNING,"Error in deleting ");
                        target = "failure";
                  }             
                  return mapping.findForward(target);               
  } 
}
