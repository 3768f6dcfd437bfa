/*
 * Removes one contact-potential-role link and redirects back to the potential. The potential,
 * contact and role ids come from the whatId, whoId and roleId parameters, and all three are passed
 * to PotentialDBService.deleteContPotRel.
 */
package com.adventnet.crm.potentials.actions;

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

public class DeleteContPotRelAction extends Action
{
   static Logger logger = Logger.getLogger(DeleteContPotRelAction.class.getName());

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {
     try
     {
       // A missing or non-numeric parameter throws here, before anything is deleted, and ends in
       // the failure forward.
       Long potentialId = new Long(request.getParameter("whatId"));
       Long contactId = new Long(request.getParameter("whoId"));
       Long roleId = new Long(request.getParameter("roleId"));

       PotentialDBService.deleteContPotRel(potentialId,contactId,roleId);                                          

       String append = mapping.findForward("success").getPath();

       // With whatId 42, the redirect path ends in ?module=Potentials&id=42.
       append = append +  "?module=Potentials&id="+ potentialId.longValue();

       return new ActionForward(append,true);
     }
     catch(Exception e)
     {
        logger.log(Level.WARNING,e.toString(),e);
        e.printStackTrace();

        return mapping.findForward("failure");
     }
  }
}
