/*
 * Opens the web-to-entity wizard for the module named in the request, provided the user holds the
 * role built from that module name. On success it sets a title key and a title parameter looked up
 * in the module map, then forwards to success. A missing role leads to SecurityError with a saved
 * global error message, and any other exception leads to failure. Both error paths use the raw
 * module parameter as the title parameter.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;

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

public class Web2EntityWizardAction extends Action {

    static Logger logger = Logger.getLogger(Web2EntityWizardAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = "";
        try {
            // The role name is the fixed prefix plus the module parameter, so module Leads checks
            // Crm_Implied_Web_To_Leads and a missing module checks Crm_Implied_Web_To_null.
            if(request.isUserInRole("Crm_Implied_Web_To_"+request.getParameter("module"))){

                String module = request.getParameter("module");
                LinkedHashMap modmaparr[] = CommonDBService.getModuleHashMap();
                // The display value comes from the first map returned by getModuleHashMap and is
                // null for a module that map lacks.
                String mod = (String)modmaparr[0].get(module);

                request.setAttribute("title_key","crm.title.web.to.entity");
                request.setAttribute("title_param_key",mod);

                target = "success";

            }
            else{
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }


        }
        catch(AuthorizationException e){
            recordErrors(request,"crm.security.error");
            request.setAttribute("title_key","crm.title.web.to.entity.security.error");
            request.setAttribute("title_param_key",request.getParameter("module"));
            target = "SecurityError";
        }
        catch (Exception e) {
            target = "failure";
            e.printStackTrace();
            request.setAttribute("title_key","crm.title.web.to.entity.error");
            request.setAttribute("title_param_key",request.getParameter("module"));
            logger.log(Level.WARNING, e.toString(), e);
        }
        return mapping.findForward(target);
    }

    /**
     * Stores one global ActionError for the key so the view can show it.
     */
    private void recordErrors(HttpServletRequest request, String key){
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request,errors);
    }
}
