/*
 * Builds the recycle bin listing. A query over CrmRecycleBin joined to AaaUser on DELETEDBY and
 * USER_ID selects each deleted record's name, type, deleter and deletion time, optionally sorted
 * by the column the request names. The query runs through the custom view manager as a TEMPORARY
 * view to get a paged table model. The model is stored under the module name, a per-module user
 * list is dropped from the session, and title and sort attributes are set for the RecycleBinView
 * forward. Any exception gives the failure forward with an error title.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewRecycleBin extends Action {

    static Logger logger = Logger.getLogger(ViewRecycleBin.class.getName());
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String target = null;
        String module = null;
        Long userid = null;
        LinkedHashMap custom_view_names=null;
        LinkedHashMap modulemap[] = null;
        // Default page bounds; the query always starts at row 1, and FROM_INDEX only affects the
        // range the model shows.
        long FROM_INDEX=1;
        long TO_INDEX=20;

        try {
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            HttpSession session = request.getSession();
            userid = PersistenceCacheUtil.getUserId(loginName);
            modulemap= CommonDBService.getModuleHashMap();
            module = request.getParameter("module");
            // With no module parameter, the listing is keyed and titled as Home.
            if (module == null)
                module = "Home";
            String searchString =null;
            if(request.getParameter("searchString") != null){
                searchString = request.getParameter("searchString");
            }
            String sortColumnString = request.getParameter("sortColumnString");
            String sortOrderString = request.getParameter("sortOrderString");
            boolean asc =true;
            if(sortOrderString!= null && sortOrderString.equals("sort_desc")){
                asc = false;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("CrmRecycleBin"));
            sq.addSelectColumn(new Column("CrmRecycleBin", "SEID"));
            // These aliases are the same strings that sortColumnString is compared with below.
            sq.addSelectColumn(new Column("CrmRecycleBin", "DISPLAYNAME","Name"));
            sq.addSelectColumn(new Column("CrmRecycleBin", "TYPE","Type"));
            sq.addSelectColumn(new Column("CrmRecycleBin", "DELETEDBY","Deleted By"));
            sq.addSelectColumn(new Column("CrmRecycleBin", "DELETEDTIME","Deleted Time"));
            sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME","First Name"));
            sq.addSelectColumn(new Column("AaaUser", "LAST_NAME","Last Name"));
            sq.addJoin(new Join("CrmRecycleBin","AaaUser",new String[]{"DELETEDBY"},new String[]{"USER_ID"},2));
            // The sort is chosen by exact, case-sensitive match on an alias, and Deleted By sorts
            // by the deleter's first name. A null or unknown value adds no sort column.
            if(sortColumnString != null && sortColumnString.equals("Name")){
                sq.addSortColumn(new SortColumn(new Column("CrmRecycleBin","DISPLAYNAME"),asc));
            }
            else if(sortColumnString != null && sortColumnString.equals("Type")){
                sq.addSortColumn(new SortColumn(new Column("CrmRecycleBin","TYPE"),asc));
            }
            else if(sortColumnString != null && sortColumnString.equals("Deleted By")){
            	sq.addSortColumn(new SortColumn(new Column("AaaUser","FIRST_NAME"),asc));
            }
            else if(sortColumnString != null && sortColumnString.equals("Deleted Time")){
                sq.addSortColumn(new SortColumn(new Column("CrmRecycleBin","DELETEDTIME"),asc));
            }

            // TO_INDEX comes from a request attribute, not a parameter, and is read only when a
            // mod parameter is present. The attribute must be a String, or the cast throws into
            // the catch.
            if(request.getParameter("mod")!=null && request.getAttribute("TO_INDEX")!=null)
                TO_INDEX=Long.parseLong((String)request.getAttribute("TO_INDEX"));
            sq.setRange(new Range(1,(int)TO_INDEX));
            CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
            custviewrequest.setSelectQuery(sq);
            ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
            TableNavigatorModel tablenavigmodel = (TableNavigatorModel) viewaccountdata.getModel();

            // Example: with mod set and attributes FROM_INDEX 21 and TO_INDEX 40, the query
            // fetches rows 1 to 40 and the model shows 21 to 40. Without mod, rows 1 to 20 are
            // fetched and showRange is not called.
            if(request.getParameter("mod")!=null){
                if(request.getAttribute("FROM_INDEX")!= null)
                    FROM_INDEX=Long.parseLong((String)request.getAttribute("FROM_INDEX"));
                if(request.getAttribute("TO_INDEX")!=null)
                    TO_INDEX=Long.parseLong((String)request.getAttribute("TO_INDEX"));
                tablenavigmodel.showRange(FROM_INDEX,  TO_INDEX);

            }

            // Removes the session value named after the module plus _userList, for example
            // Home_userList.
            String removeattribute = module + "_userList";
            session.removeValue(removeattribute);
            // The model attribute is named after the module itself, so the view looks it up by
            // module name.
            request.setAttribute(module,tablenavigmodel);
            target = "RecycleBinView";
            request.setAttribute("title_key","crm.title.show.recyclebin.list");
            // Looks the module up in the first map from getModuleHashMap; a module absent from
            // that map gives a null title parameter.
            request.setAttribute("title_param_key",modulemap[0].get(module));
            request.setAttribute("module",module);
            request.setAttribute("previous_sort_column",sortColumnString);
            request.setAttribute("previous_sort_order",sortOrderString);
        } catch (Exception e) {
            logger.log(Level.WARNING,e.toString(),e);
            target = "failure";
            request.setAttribute("title_key","crm.title.show.entity.list.error");
        }
        return mapping.findForward(target);
    }
}
