/*
 * Lists the current portal users in a table model for the usersList view. It selects contacts
 * flagged ISPORTALUSER, joins CrmPortalUsers to add the last login time, and joins CrmSalesEntity
 * so that only entities with PRESENCE true remain. The model goes on the request under tableModel,
 * and any model kept in the session under tableModel_userList is removed first.
 */
package com.adventnet.crm.portal.actions;

import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PortalUsersAction extends Action
{
    static Logger logger = Logger.getLogger(PortalUsersAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,  HttpServletResponse response) throws IOException, ServletException
    {
        String target = "";
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("CrmContactDetails"));
            // Later ANDed with the PRESENCE condition, so a row needs both flags true.
            Criteria cr = new Criteria(new Column("CrmContactDetails","ISPORTALUSER"), new Boolean(true), 0);
            sq.addSelectColumn(new Column("CrmContactDetails", "CONTACTID"));
            sq.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME", "First Name"));
            sq.addSelectColumn(new Column("CrmContactDetails", "LASTNAME", "Last Name"));
            sq.addSelectColumn(new Column("CrmContactDetails", "EMAIL", "Email"));
            // Joined on CONTACTID to supply the LASTLOGINTIME column.
            sq.addJoin(new Join(new Table("CrmContactDetails"),new Table("CrmPortalUsers"),new String[]{"CONTACTID"},new String[]{"CONTACTID"},2));
            sq.addSelectColumn(new Column("CrmPortalUsers", "LASTLOGINTIME", "Last Login Time"));
            // Joins the sales entity whose SEID equals the contact's CONTACTID. Only its PRESENCE
            // flag is used, for filtering.
            sq.addJoin(new Join(new Table("CrmContactDetails"),new Table("CrmSalesEntity"),new String[]{"CONTACTID"},new String[]{"SEID"},2));
            cr = cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"), new Boolean(true), 0));
            sq.setCriteria(cr);
            TableNavigatorModel tableModel = CustomViewUtil.getTableNavigatorModel(sq, null);
            // Asks the model for rows 1 to 500.
            tableModel.showRange(1, 500);
            String removeattribute = "tableModel_userList";
            HttpSession session = request.getSession();
            // Clears the session copy so the view works from the model set on this request.
            session.removeValue(removeattribute);
            request.setAttribute("tableModel", tableModel);
            target = "usersList";
        }
        catch (Exception e)
        {
            // Any exception from building the query or the model forwards to failure.
            e.printStackTrace();
            target = "failure";
        }
        return mapping.findForward(target);
    }
}
