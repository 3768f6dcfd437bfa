/*
 * Checks that the caller holds the Crm_Implied_CustomizeRole before showing the page-layout
 * screen, then picks a Struts forward and a title key for it. Success, a missing role and any
 * other exception each lead to their own forward name and title key. In every branch,
 * title_param_key comes from the first module map, looked up by the module request parameter.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;

import java.io.IOException;
import java.util.LinkedHashMap;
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

public class PageLayoutAction extends Action {
    static Logger logger = Logger.getLogger(PageLayoutAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
        String target = "success";
        LinkedHashMap modulemap[] = null;
        String module = request.getParameter("module");
        try {
            // The map is loaded ahead of the role check, and the catch blocks also read
            // modulemap[0], so they depend on this call having returned.
            modulemap = CommonDBService.getModuleHashMap();
            // A caller without the role is turned into an AuthorizationException. The catch below,
            // not this block, then sets the security-error title and the SecurityError forward.
            if (!request.isUserInRole("Crm_Implied_CustomizeRole")) {
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            request.setAttribute("title_key", "crm.title.page.layout");
            request.setAttribute("title_param_key", modulemap[0].get(module));
        } catch (AuthorizationException e) {
            // Queues a global error message under crm.security.error for the forwarded page to
            // show.
            this.recordErrors(request, "crm.security.error");
            request.setAttribute("title_key", "crm.title.page.layout.security.error");
            request.setAttribute("title_param_key", modulemap[0].get(module));
            target = "SecurityError";
        } catch (Exception e) {
            request.setAttribute("title_key", "crm.title.page.layout.error");
            request.setAttribute("title_param_key", modulemap[0].get(module));
            target = "failure";
        }
        return (mapping.findForward(target));
    }

    /**
     * Wraps one message key in a global ActionErrors and stores it on the request through
     * saveErrors.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        this.saveErrors(request, errors);
    }
}
