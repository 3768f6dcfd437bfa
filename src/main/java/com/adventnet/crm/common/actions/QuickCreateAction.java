/*
 * Prepares the quick-create page by placing both module maps and a title on the request, then
 * forwards to success. Any exception on the way is logged, and the request goes to the failure
 * forward with the entity-list error title instead.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class QuickCreateAction extends Action {
    static Logger logger = Logger.getLogger(QuickCreateAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = "success";

        try {
            String module = request.getParameter("module");
            // getUserPrincipal returns null for an unauthenticated request, so getName then throws
            // and the request ends on failure.
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            // The returned id is not kept, but an exception from this lookup still sends the
            // request to failure.
            PersistenceCacheUtil.getUserId(loginName);
            LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
            // Index 0 is exposed as modulemap and index 1 as singular_modmap, so getModuleHashMap
            // must return at least two maps.
            request.setAttribute("modulemap", modulemap[0]);
            request.setAttribute("singular_modmap", modulemap[1]);
            request.setAttribute("title_key", "crm.title.quick.create");
            request.setAttribute("title_param_key", modulemap[0].get(module));

        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            target = "failure";
            request.setAttribute("title_key", "crm.title.show.entity.list.error");
        }

        return (mapping.findForward(target));
    }
}
