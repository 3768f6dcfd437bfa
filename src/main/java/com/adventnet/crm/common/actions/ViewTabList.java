/*
 * Shows the list of CRM tabs to users holding the Crm_Implied_ViewAdminConfig role. It places the
 * model from CommonDBService.getTabList in the TabListModel request attribute with a title key and
 * forwards to success. A missing role raises an AuthorizationException inside the try, which saves
 * a global crm.security.error message and selects SecurityError. Any other exception selects
 * failure and is logged as a warning. Each path sets its own title_key before the single
 * findForward at the end.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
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

public class ViewTabList extends Action {

    static Logger logger = Logger.getLogger(ViewTabList.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = "";
        try {
            if(request.isUserInRole("Crm_Implied_ViewAdminConfig")){
                TableNavigatorModel tablist = CommonDBService.getTabList();
                request.setAttribute("TabListModel",tablist);
                request.setAttribute("title_key","crm.title.tab.list.view");
                target = "success";
            }
            else{
                // Thrown so that a missing role is handled by the AuthorizationException handler
                // below.
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
        }
        catch(AuthorizationException e){
            recordErrors(request,"crm.security.error");
            request.setAttribute("title_key","crm.title.tab.list.view.security.error");
            target = "SecurityError";
        }
        catch (Exception e) {
            target = "failure";
            request.setAttribute("title_key","crm.title.tab.list.view.error");
            logger.log(Level.WARNING, e.toString(), e);
        }
        return mapping.findForward(target);
    }
    /**
     * Builds a one-entry ActionErrors under the global key and saves it on the request through
     * Action.saveErrors.
     */
    private void recordErrors(HttpServletRequest request, String key){
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request,errors);
    }
}
