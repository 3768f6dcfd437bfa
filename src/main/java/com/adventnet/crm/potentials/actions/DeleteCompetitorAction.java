/*
 * Deletes a competitor by moving it to the recycle bin, then redirects back to the potential it
 * belonged to. The owning potential id is read before deletion and stored on the request.
 * CommonDBService.moveEntToRecycleBin then returns a list of ids, which a second call,
 * moveToRecycleBin for Potentials, processes inside a transaction. A failure inside that
 * transaction rolls back and shows an error page; any other failure redirects through the failure
 * forward.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.potentials.util.PotentialDBService;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteCompetitorAction extends Action
{
  static Logger logger = Logger.getLogger(DeleteCompetitorAction.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
         String target = "";   
         Long potentialID = null;      
         try
         {
             Long competitorid = new Long(request.getParameter("competitorid"));
             // The potential is looked up before the competitor is moved, so the redirect can name
             // it.
             potentialID=PotentialDBService.getCompetitorPotential(competitorid); 
             request.setAttribute("id",potentialID);
         request.setAttribute("module","Potentials");
         // This first call runs before the transaction begins, so the rollback below only covers
         // work done after begin.
         String list_of_ids = CommonDBService.moveEntToRecycleBin("Competitors",competitorid.toString(),"delete");

           
            TransactionManager transactionManager = PersistenceCacheUtil. getTransactionManager();
                        
                   try
                {
                        transactionManager.begin();

                         CommonDBService.moveToRecycleBin("Potentials",list_of_ids,"delete");

                        transactionManager.commit();
                        target  = "Show";
                   }
                catch(Exception e)
                {
                         e.printStackTrace();
                         // If rollback itself throws, the exception leaves this catch and reaches
                         // the outer one, which sets the target to failure.
                         transactionManager.rollback();
                
                         ActionErrors errors = new ActionErrors();
                         errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.duplicate.problem"));
                         saveErrors(request,errors);
                         request.setAttribute("title_key","crm.title.delete.entity.error");
                         request.setAttribute("title_param_key","Competitor");

                        // The error path returns a plain forward, carrying a global error and
                        // title keys for the error page, and skips the redirect below.
                        return mapping.findForward("DuplicateFound");
                }  
        }
        catch(Exception e)
        {
            e.printStackTrace();
            target = "failure";
        }
        String returnAnchor = request.getParameter("returnAnchor");

       return new ActionForward(mapping.findForward(target).getPath()+"?id="+potentialID+"&module=Potentials#"+returnAnchor,true);
  }
}
