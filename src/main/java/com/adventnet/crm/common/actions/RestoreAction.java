/*
 * Handles recycle-bin requests according to the actionperform parameter. Restore brings back the
 * listed records together with their child entities. Any other action first passes the id list
 * through restoreDeleted, then empties the bin or deletes from it. The request then returns to the
 * recycle-bin view. Failures are logged and sent to the failure forward with an error title, and a
 * redirecting forward gets the module appended as a query parameter.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.RecycleBinUtil;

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

public class RestoreAction extends Action {
    static Logger logger = Logger.getLogger(RestoreAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = null;
        String module = null;
        Long userid = null;
        String actiontoPeform = null;
        LinkedHashMap modulemap[] = null;
        try {
            // A missing principal makes getName throw, which lands in the failure branch.
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            request.getSession();
            userid = PersistenceCacheUtil.getUserId(loginName);
            modulemap = CommonDBService.getModuleHashMap();
            module = request.getParameter("module");
            actiontoPeform = request.getParameter("actionperform");
            // Requests without a module fall back to Home, which is the value appended to the
            // redirect below.
            if (module == null) {
                module = "Home";
            }
            String idlist = request.getParameter("idlist");
            // actionperform must be present, because calling equals on a null value throws and
            // ends the request on failure. Restore is handled here, before restoreDeleted runs.
            if (actiontoPeform.equals("Restore")) {
                RecycleBinUtil.findChildEntitiesAndRestore(idlist);
            } else {
                // The id list is replaced by restoreDeleted's return value before EmptyBin or
                // Delete acts on it.
                idlist = CommonDBService.restoreDeleted(idlist, "restore");
                if (actiontoPeform.equals("EmptyBin")) {
                    CommonDBService.emptyRecycleBin(idlist, request);
                } else if (actiontoPeform.equals("Restore")) {
                    CommonDBService.moveToRecycleBin(module, idlist, "restore");
                } else if (actiontoPeform.equals("Delete")) {
                    CommonDBService.deleteFromRecycleBin(idlist, request);
                }
            }
            target = "RecycleBinView";
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            target = "failure";
            request.setAttribute("title_key", "crm.title.show.entity.list.error");
        }

        // A redirecting forward is rebuilt from its path plus the module, so path /bin.do with
        // module Leads becomes /bin.do?module=Leads; any other forward is returned as configured.
        ActionForward frwrd = mapping.findForward(target);
        boolean redirect = frwrd.getRedirect();
        if (redirect) {
            String append = mapping.findForward(target).getPath();
            append += "?module=" + module;
            return new ActionForward(append, true);
        } else {
            return frwrd;
        }
    }
}
