/*
 * Saves a big-deal alert from a submitted DynaActionForm. Several fields are read into locals with
 * casts, and then the whole form is handed to PotentialDBService.insertBigDealAlert. The request
 * forwards to Show on success, or to failure on any exception, which is logged at WARNING.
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
import org.apache.struts.action.DynaActionForm;

public class CreateBigDealAlert extends Action
{
  static Logger logger= Logger.getLogger(CreateBigDealAlert.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
      String target="";
      try
      {
               DynaActionForm bigdeal = (DynaActionForm)form;
               String alertname=(String)bigdeal.get("alertname");
               // These casts need the form bean to declare triggeramount as Long and
               // triggerprobability as Integer; any other type throws ClassCastException and ends
               // in the failure forward.
               Long triggeramount =(Long) bigdeal.get("triggeramount");
               Integer triggerprobability= (Integer)bigdeal.get("triggerprobability");
                if(bigdeal.get("alertactive")!=null)
                {
            if((bigdeal.get("alertactive")).toString().equals("true"))
               {
               }  

               }
               String fromname=(String)bigdeal.get("fromname");
               String fromemail=(String)bigdeal.get("fromemail");
               String notifyemails=(String)bigdeal.get("notifyemails");
               String notifyccemails=(String)bigdeal.get("notifyccemails");
               String notifybccemails=(String)bigdeal.get("notifybccemails");
         // The service receives the form itself, not the values read above, so it takes the fields
         // it needs straight from the bean.
         PotentialDBService.insertBigDealAlert(bigdeal);


    target="Show";
      }
      catch(Exception e)
      {
          logger.log(Level.WARNING,e.toString(),e);
          target="failure";
      }
      return mapping.findForward(target);
  }
}
