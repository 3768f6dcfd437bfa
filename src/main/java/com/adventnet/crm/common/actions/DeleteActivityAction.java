/*
 * Moves tasks or events to the recycle bin, then chooses where to send the user. The user needs
 * the delete role that matches "actType". An "idlist" parameter triggers a bulk delete; otherwise
 * a single "activityId" is deleted and "viewTransfer" picks the target view. Each delete first
 * gets the ids from moveEntToRecycleBin, then runs moveToRecycleBin inside a transaction; a
 * failure rolls back and forwards to "DuplicateFound". The chosen forward is finally rewritten as
 * a redirect carrying either type and date, or id, module and anchor.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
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

public class DeleteActivityAction extends Action{
    static Logger logger = Logger.getLogger(DeleteActivityAction.class.getName()); 
    public ActionForward  execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    throws IOException,ServletException
    {    
        String target = "";
        Long id = null;
        String strId = request.getParameter("id");
        // The id is parsed only when present, non-empty and not the text "null"; otherwise it
        // stays null and the redirect below leaves out id and module.
        if(strId !=null && strId.length()!= 0 && !strId.equals("null"))
        {
            id = new Long(strId);        
        }        
        String actType = request.getParameter("actType");    
       
        String module = request.getParameter("module");
        String obtaineddate = request.getParameter("obtaineddate");
        String type = request.getParameter("type");
        LinkedHashMap[] modulemap = null;
        try {
            // Loaded before the role check because the bulk rollback path uses it for the title
            // parameter.
            modulemap = CommonDBService.getModuleHashMap();
            Long actId = null;
            // The role name is plural, so actType "Task" requires "Crm_Implied_Delete_Tasks".
            String reqdRole = "Crm_Implied_Delete_" + actType + "s";
            if(!request.isUserInRole(reqdRole)){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            String list_of_actIds = request.getParameter("idlist");          
            TransactionManager transactionManager = PersistenceCacheUtil.getTransactionManager(); 
            // A bulk list takes precedence; activityId is read only when idlist is absent, empty
            // or "null".
            if(list_of_actIds!=null&&!list_of_actIds.equals("null")&&list_of_actIds.length()!= 0)
            {
                // This call runs before the transaction begins, so a rollback covers only the
                // moveToRecycleBin call on the ids it returns.
                String list_of_ids=CommonDBService.moveEntToRecycleBin("Activities",list_of_actIds,"delete");
                try{
                    transactionManager.begin();  
                    CommonDBService.moveToRecycleBin("Activities",list_of_ids,"delete");
                    transactionManager.commit();
                }
                catch(Exception e){
                    e.printStackTrace();
                    transactionManager.rollback();
                    ActionErrors errors = new ActionErrors();
                    errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError("error.duplicate.problem"));      
                    saveErrors(request,errors);
                    //Setting the title dynamically        
                    request.setAttribute("title_key","crm.title.delete.entity.error");        
                    request.setAttribute("title_param_key",modulemap[1].get(module));                     
                    return mapping.findForward("DuplicateFound");   
                }
                // Only Task and Event set a bulk target; any other type leaves target as the empty
                // string.
                if (actType.equals("Task"))
                    target = "TasksList";
                else if (actType.equals("Event"))
                    target = "EventsList";
                        
            }
            else
            {
                if(request.getParameter("activityId")!=null && !request.getParameter("activityId").equals("null"))
                {
                    actId = new Long(request.getParameter("activityId"));                                        
                    // A type given as the text "null" skips the delete but still goes through the
                    // view routing below.
                    if(!actType.equals("null"))
                    {         
                        String list_of_ids=CommonDBService.moveEntToRecycleBin("Activities",actId.toString(),"delete");
                        try{
                            transactionManager.begin();  
                            CommonDBService.moveToRecycleBin("Activities",list_of_ids,"delete");
                            transactionManager.commit();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            transactionManager.rollback();
                            ActionErrors errors = new ActionErrors();
                            errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError("error.duplicate.problem"));      
                            saveErrors(request,errors);                            
                            return mapping.findForward("DuplicateFound");   
                        }
                    }
                }
                String viewTransfer = request.getParameter("viewTransfer");
                // For events, target becomes viewTransfer itself when it is EventsList, Home or
                // Calendar; any other value gives AllModules, and an absent value gives Home.
                if(actType!=null && actType.equals("Event"))
                {
                    if(viewTransfer!=null)
                    {
                        if(viewTransfer.equals("EventsList") || viewTransfer.equals("Home") || viewTransfer.equals("Calendar"))
                        {
                            target = viewTransfer;
                        }
                        else
                        {
                            target = "AllModules";
                        }
                    }
                    else
                    {
                        target = "Home";
                    }   
                }
                else 
                {
                    // Other types go to "success" when viewTransfer is TasksList, Home, Calendar
                    // or absent, and to AllModules otherwise; for example, "Accounts" gives
                    // AllModules.
                    if(viewTransfer!=null)
                    {
                        if(viewTransfer.equals("TasksList") || viewTransfer.equals("Home") || viewTransfer.equals("Calendar"))
                        {
                            target = "success";
                        }
                        else
                        {
                            target = "AllModules";
                        }
                    }
                    else
                    {
                        target = "success";
                    }
                }
            }
        }
        catch(AuthorizationException an){
            recordErrors(request,"crm.security.error");            
            request.setAttribute("title_key","crm.title.activity.delete.security.error");        
            request.setAttribute("title_param_key",actType);             
            target = "SecurityError";
            // Returns at once, so a security failure skips the redirect rewriting below.
            return mapping.findForward(target);
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING,"Error in deleting the activity");
            request.setAttribute("title_key","crm.title.activity.delete.error");        
            request.setAttribute("title_param_key",actType);             
            // Other failures set "failure" and still pass through the redirect handling below.
            target = "failure";        
        }
        ActionForward frwd = mapping.findForward(target);    
        boolean redirect = frwd.getRedirect();
        // A forward already marked as a redirect is returned unchanged unless both type and
        // obtaineddate were given; in that case they are appended as query parameters.
        if(redirect)
        {
            if(obtaineddate!=null && type!=null)
            {   
                return (new ActionForward( mapping.findForward(target).getPath()+"?type="+type+"&obtaineddate="+obtaineddate,true ));
            }
            else
            {    
                return frwd;
            }
        }
        else
        {
            // A non-redirect forward always becomes a redirect; with id 42, module "Leads" and
            // returnAnchor "notes", path P becomes P?id=42&module=Leads#notes.
            if(module!=null && id !=null){
                String returnAnchor = request.getParameter("returnAnchor");
                return (new ActionForward( mapping.findForward(target).getPath()+"?id="+id+"&module="+module+"#"+returnAnchor,true ));
            } else      
                return (new ActionForward( mapping.findForward(target).getPath(),true ));
        }
    }  
    /**
     * Saves one global Struts error for the key on the request.
     */
    private void recordErrors(HttpServletRequest request,String key)
    {
        ActionErrors errors = new ActionErrors();
        errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError(key));        
        saveErrors(request,errors);        
    }
}
