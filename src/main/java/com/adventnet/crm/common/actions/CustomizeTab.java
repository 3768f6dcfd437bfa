/*
 * Loads the tab customization page after checking the "Crm_Implied_CustomizeRole" role. The
 * available and selected tab objects are each turned into an ordered map by the same converter and
 * set as "AvailableTabMap" and "SelectedTabMap". The outcome is "success"; "SecurityError" with a
 * saved global error; or "failure" with a logged warning. Each outcome sets its own title key.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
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

public class CustomizeTab  extends Action{
  static Logger logger = Logger.getLogger(CustomizeTab.class.getName());
     
  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
    {  String target = "";
       // Starting as empty maps keeps the locals non-null, but only a map already set as an
       // attribute before a failure reaches the page.
       LinkedHashMap availableTabMap = new LinkedHashMap(); 
       LinkedHashMap selectedTabMap = new LinkedHashMap();
       try{
           // Checked before any lookup, so neither tab object is fetched for a user without the
           // role.
           if(!request.isUserInRole("Crm_Implied_CustomizeRole")){
               throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
           }  
        DataObject avaiTabObj = CommonDBService.getTabObject();//availableTab dataObject
          availableTabMap = CommonDBService.getLinkedHashTabMap(avaiTabObj);
        request.setAttribute("AvailableTabMap",availableTabMap);
        DataObject selTabObj = CommonDBService.getSelTabObject();
        selectedTabMap = CommonDBService.getLinkedHashTabMap(selTabObj);
        request.setAttribute("SelectedTabMap",selectedTabMap);
        //Setting the title dynamically
        request.setAttribute("title_key","crm.title.customize.tabs");        
        target = "success";
      }
      catch(AuthorizationException an){
            recordErrors(request,"crm.security.error");            
            request.setAttribute("title_key","crm.title.customize.tabs.security.error");        
            target = "SecurityError";
      }
      catch(Exception e) {
        target = "failure";
        request.setAttribute("title_key","crm.title.customize.tabs.error");        
          logger.log(Level.WARNING,e.toString(),e);
      }
        return mapping.findForward(target);
      }
    /**
     * Saves one global Struts error built from the message key onto the request.
     */
    private void recordErrors(HttpServletRequest request,String key)
    {
        ActionErrors errors = new ActionErrors();
        errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError(key));        
        saveErrors(request,errors);        
  }
}
