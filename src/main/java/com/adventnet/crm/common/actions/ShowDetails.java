/*
 * Chooses the list page to forward to for the module named by the "module" request parameter. It
 * first resolves the logged-in user's id and that user's default custom view for the module.
 * Reports, Dashboards, Home and a few fixed modules map to dedicated forwards. Any other module
 * goes to "CustomViewDetails" with the view name and id set as request attributes. Any exception,
 * including a missing principal or module, forwards to "failure".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ReportFolderUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowDetails extends Action {

	static Logger logger = Logger.getLogger(ShowDetails.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

			String target = null;

			LinkedHashMap custom_view_names = null;
			LinkedHashMap modulemap[] = null;

			long FROM_INDEX = 1l;
			long TO_INDEX = 10l;

			try {

				String module = request.getParameter("module");
				// A request with no authenticated principal throws NullPointerException at
				// getName, which the catch turns into "failure".
				Principal pr = request.getUserPrincipal();
	            // getting the userId from the logged-in user's name
				String loginName = pr.getName();
				Long userid = PersistenceCacheUtil.getUserId(loginName);
	            // The default view name and id are looked up for every module, though only the
	            // final branch puts them on the request.
	            String display_cust_view_name = CommonDBService.getDefaultCVName(module,userid);
	            Long cvid = CommonDBService.getDefaultCVID(module, userid);

			// Element 0 of the returned array maps a module name to the value used as the title
			// parameter.
			modulemap = CommonDBService.getModuleHashMap();
                // A missing module parameter makes equals throw, which ends in the "failure"
                // forward.
                if(module.equals("Reports"))
    			{
    				target = "ShowAllReports";
    				HashMap reportsMap = ReportFolderUtil.getAllReports();
    				request.setAttribute("reportsList",reportsMap);
                    request.setAttribute("module",module);
                    request.setAttribute("title_key", "crm.title.show.entity.list");//No I18n
                    request.setAttribute("title_param_key", modulemap[0].get(module));//No I18n

    			} else if(module.equals("Dashboards")){
    				target = "ShowDashboard";
					request.setAttribute("title_key", "crm.title.show.dashboards");//No I18n
					request.setAttribute("title_param_key", modulemap[0].get(module));//No I18n
					request.setAttribute("module",module);
    			} else if(module.equals("Home")){
    				target = "GoHome";
					request.setAttribute("title_key", "crm.title.show.home");//No I18n
    			}
    			else if(module.equals("Users") || module.equals("Notes") || module.equals("Competitors") || module.equals("Attachments"))
    			{
    				target = "GoHome";
					request.setAttribute("title_key", "crm.title.show.home");//No I18n
    			}
    			else
    			{
    				String defaultAction = "CustomViewDetails";
    				target = defaultAction;
				    request.setAttribute("module", module);
                    // Marks the page as a list view with quick create enabled, alongside the view
                    // name and id.
                    request.setAttribute("listview", new Boolean(true));
                    request.setAttribute("display_cust_view_name",display_cust_view_name);
                    request.setAttribute("cvid",cvid);
    				request.setAttribute("quickcreate",new Boolean(true));

    			}

		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
			target = "failure";
			request.setAttribute("title_key", "crm.title.show.entity.list.error");//No I18n
		}

		return mapping.findForward(target);

	}
	/**
	 * Returns the query's table names in the same order as its table list; a query with no tables
	 * yields an empty list.
	 */
	ArrayList getTableList(SelectQuery showDetails) {
		List tlist = showDetails.getTableList();
		ArrayList tabList = new ArrayList();
		for (int i = 0; i < tlist.size(); i++) {
			Table table = (Table)tlist.get(i);
			tabList.add(table.getTableName());
		}
		return tabList;
	}

}
