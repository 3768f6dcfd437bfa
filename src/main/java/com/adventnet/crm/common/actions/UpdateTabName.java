/*
 * Renames a CRM tab from a submitted form. The trimmed tabName field is first checked against
 * existing CrmTab labels. Only when no row matches is the tab with the tabid parameter loaded,
 * relabelled, stamped with the current user and time, flagged as customized and written back
 * through the non-cached persistence handle. The outcome picks the LabelExists, success or failure
 * forward. Non-redirect forwards for the first two are rebuilt as redirects that carry tabid, the
 * incoming tablabel parameter and lname in the query string, while failure is returned as
 * configured.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class UpdateTabName extends Action {

    static Logger logger = Logger.getLogger(UpdateTabName.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = "";
        // Parsed before the try block, so a missing or non-numeric tabid escapes execute as a
        // NumberFormatException instead of reaching the failure forward.
        Long tabid = new Long(request.getParameter("tabid"));
        // The label as sent in the request is only passed along in the redirect; the new label
        // comes from the form.
        String tablabel = request.getParameter("tablabel");
        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        // Stays empty unless a duplicate is found, so the redirect after a successful rename
        // carries an empty lname.
        String lname ="";
    	    
        try {
            Long userID = PersistenceCacheUtil.getUserId(loginName);
            Long currentTime = new Long(System.currentTimeMillis());
            DynaActionForm updatetab = (DynaActionForm) form;
            String newTabLabel = ((String) updatetab.get("tabName")).trim();
            // This upper-cased copy is used only for the duplicate check; the stored label keeps
            // the casing the user typed.
            String tabLabelInUC = newTabLabel.toUpperCase();

            DataObject dataObj = null;
            
            // Case-insensitive lookup for a tab that already carries the new label
            SelectQuery tab_label_check_query = new SelectQueryImpl(new Table("CrmTab"));
	    			tab_label_check_query.addSelectColumn(new Column(null, "*"));
	    			Criteria tab_label_check_criteria = new Criteria(new Column("CrmTab","TABLABEL"),tabLabelInUC,0,false);
				tab_label_check_query.setCriteria(tab_label_check_criteria);
	    			DataObject tabObject =  PersistenceCacheUtil.getNonCachePersistenceHandle().get(tab_label_check_query);

				 // Any returned row means some tab already has that label, and the query does not
				 // exclude the tab being renamed; in that case nothing is updated.
				 if(tabObject.containsTable("CrmTab")){
	    					lname="Duplicate Tab Label Name";
						target = "LabelExists";
	    			}else{

          	    SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
           		sq.addSelectColumn(new Column(null, "*"));
          	    // Matches the row by TABID, using the same comparator code as the label check.
          	    Criteria cr = new Criteria(new Column("CrmTab", "TABID"), tabid, 0);
          		sq.setCriteria(cr);
          	    dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
	          		Row tab = dataObj.getFirstRow("CrmTab");
	           		tab.set("TABLABEL", newTabLabel);
	           		tab.set("MODIFIEDBY", userID);
	           		tab.set("MODIFIEDTIME", currentTime);
	           		tab.set("CUSTOMIZED", new Boolean(true));
	          		dataObj.updateRow(tab);
			        PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataObj);
	          		target = "success";
			}
        } catch (Exception e) {
            target = "failure";
            logger.log(Level.WARNING, e.toString(), e);
            // Returns the failure forward directly, skipping the query-string redirect built
            // below.
            return mapping.findForward(target);
        }
        ActionForward fwd = mapping.findForward(target);
        boolean redirect = fwd.getRedirect();
        if (redirect) {
            return fwd;
        } else {
            // Example: tabid 7, tablabel Leads, a duplicate and a forward path /tabs.do give
            // /tabs.do?tabid=7&tablabel=Leads&lname=Duplicate Tab Label Name, returned as a
            // redirect.
            String append = mapping.findForward(target).getPath() + "?tabid=" + tabid + "&tablabel=" + tablabel+ "&lname=" + lname ;
            return new ActionForward(append, true);
        }
    }
}
