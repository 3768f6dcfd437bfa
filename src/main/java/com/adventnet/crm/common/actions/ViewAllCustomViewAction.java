/*
 * Prepares the custom view listing for a module. It resolves the logged-in user's default custom
 * view name for the module parameter and writes that name into the form's display_cust_view_name
 * and CVName fields, along with the module. It then exposes the module and the list of custom
 * views built from the request as request attributes and forwards to success. There is no try
 * block, so any failure in these lookups propagates out of execute.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ViewAllCustomViewAction extends Action {

    static Logger logger = Logger.getLogger(ViewAllCustomViewAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                              HttpServletResponse response) throws IOException,ServletException,Exception {

        String target = "success";
        String module = request.getParameter("module");
        String display_cust_view_name=null;

        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        Long userid = PersistenceCacheUtil.getUserId(loginName);
        DynaActionForm cvform = (DynaActionForm)form;

        // The default view is looked up by module and by the user ID derived from the principal's
        // login name.
        display_cust_view_name = CommonDBService.getDefaultCVName(module,userid);

        cvform.set("module", module);
        cvform.set("display_cust_view_name", display_cust_view_name);
        cvform.set("CVName", display_cust_view_name);

        LinkedHashMap customviewlist = CustomViewUtil.getCustomViewList(request);

        request.setAttribute("module",module);
        request.setAttribute("customviewlist",customviewlist);
        return mapping.findForward(target);
    }
}
