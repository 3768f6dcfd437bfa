/*
 * Saves a competitor from a DynaActionForm and redirects back to the right page. An Edit request
 * loads the existing competitor by competitorid and updates it from the form. Any other request
 * inserts a new competitor and links it to the potential given by the id parameter. The id chosen
 * in either branch, the module and returnAnchor are appended to the chosen forward's path to build
 * a redirect.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CreateCompetitor extends Action
{
  static Logger logger = Logger.getLogger(CreateCompetitor.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
      String target = "";
      String returnAnchor = request.getParameter("returnAnchor");    
      Long id = null;

      try
      {
          DynaActionForm createcompetitor = (DynaActionForm) form;
          String competitorname = (String)createcompetitor.get("competitorname");
          String strenghts      = (String)createcompetitor.get("strenghts");
          String weaknesses     = (String)createcompetitor.get("weaknesses");
          String actiontype     = request.getParameter("ActionType");

          request.setAttribute("module","Potentials");
          // Only the exact ActionType value Edit selects the update branch; a missing parameter
          // means create.
          if(actiontype != null && actiontype.equals("Edit"))
          {
           Long competitorId = new Long(request.getParameter("competitorid"));
           DataObject compInfo = PotentialDBService.getCompetitorObject(competitorId);
           PotentialDBService.updateCompetitor(compInfo,createcompetitor);  
           // With a return anchor the redirect goes to the parent entity named by the id
           // parameter; without one it goes back to the competitor itself under Show.
           if(returnAnchor != null)
           {
             id = new Long(request.getParameter("id"));
             target = "showParentEntity";
           }
           else
           {
            id = competitorId ;
            target = "Show";
           }
          }
          else
          {
           id = new Long(request.getParameter("id")); 
           // The competitor is inserted first because its returned id is needed to create the
           // potential-competitor relation.
           Long competitorId = PotentialDBService.insertCompetitor(createcompetitor,request);
           PotentialDBService.insertPotentialCompetitorRelation(competitorId,id);

           target = "Show";
          }



       }
       catch(Exception e)
       {
           e.printStackTrace();
           target = "failure";
           // Failure returns the plain forward, without the id and anchor that are appended below.
           return mapping.findForward(target);
       }
       return new ActionForward(mapping.findForward(target).getPath()+"?id="+id+"&module=Potentials#"+returnAnchor,true);
  }
}
