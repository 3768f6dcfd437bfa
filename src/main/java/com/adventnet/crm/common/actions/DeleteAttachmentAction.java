/*
 * Deletes one attachment through the recycle-bin service and sends the user back to the record
 * that owns it. The request's attachmentid goes to moveEntToRecycleBin, which returns an id list.
 * That list is then passed to moveToRecycleBin inside a JTA transaction. Success, or a failure
 * before the transaction starts, ends in a redirect that carries id, module and a return anchor. A
 * failure inside the transaction is rolled back and reported on the DuplicateFound page instead.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;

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

public class DeleteAttachmentAction extends Action
{
static Logger logger=Logger.getLogger(DeleteAttachmentAction.class.getName());
  
  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
  {
    String target = "";
    String module = request.getParameter("module");
    // The owner id is parsed before the try, so a missing or non-numeric id parameter throws
    // straight out of execute and never reaches the failure redirect.
    Long entityID = new Long(request.getParameter("id").toString());
    try
    {
      
      String list_of_ids = CommonDBService.moveEntToRecycleBin("Attachments", request.getParameter("attachmentid"), "delete");
      TransactionManager transactionManager = PersistenceCacheUtil.getTransactionManager();
      try{
            transactionManager.begin();
            // Only this call and the commit run inside the transaction. If either throws, the
            // rollback below undoes the work and the method returns DuplicateFound with a global
            // error instead of redirecting.
            CommonDBService.moveToRecycleBin("Attachments", list_of_ids, "delete");
            transactionManager.commit();
            target = "success";
      } 
      catch (Exception e) 
      {
           e.printStackTrace();
           // If rollback itself throws, that exception escapes to the outer catch, and the request
           // ends on the failure redirect.
           transactionManager.rollback();
           ActionErrors errors = new ActionErrors();
           errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.duplicate.problem"));
           saveErrors(request,errors);
           request.setAttribute("title_key","crm.title.delete.entity.error");
           request.setAttribute("title_param_key","Attachment");
           return mapping.findForward("DuplicateFound");
      }
      
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      target = "failure";
    }
    
    String returnAnchor = request.getParameter("returnAnchor");
    // Here target is success or failure. A missing returnAnchor parameter is concatenated as the
    // text null after the #.
    return new ActionForward(mapping.findForward(target).getPath() + "?id="+entityID+"&module="+module+"#"+returnAnchor, true);
    
    
  }
  
  
}
