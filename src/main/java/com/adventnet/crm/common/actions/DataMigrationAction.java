/*
 * Gates the data migration page on the "Crm_Implied_Data_Migration" role. Holders are forwarded to
 * "DataMigration"; everyone else gets a saved global security error and the "SecurityError"
 * forward.
 */
package com.adventnet.crm.common.actions;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DataMigrationAction extends Action{
    private static Logger logger = Logger.getLogger(DataMigrationAction.class.getName());
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
                throws Exception
        { 
            String reqdRold = "Crm_Implied_Data_Migration";
            // The check returns early, so nothing else runs for a user without the role.
            if(!request.isUserInRole(reqdRold)){               
                recordErrors(request,"crm.security.error");
                String target = "SecurityError";              
                return mapping.findForward(target);                 
            }
            
            return mapping.findForward("DataMigration");
      }
        
      /**
       * Records one global Struts error for the given message key on the request.
       */
      private void recordErrors(HttpServletRequest request,String key)
      {
        ActionErrors errors = new ActionErrors();
        errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError(key));        
        saveErrors(request,errors);        
      }
    
}
