/*
 * Changes which custom view a user sees by default for a module. It reads the module, the current
 * default name and the chosen name from a DynaActionForm. Only when the names differ does it
 * delete the user's existing default for the module, look up the CVID of the chosen view by
 * display name and module, and insert a new CrmDefaultCV row. In every case it then rebuilds the
 * view list for the page and forwards to success. There is no try block, so any failure propagates
 * out of execute.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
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

public class EditDefaultCustomViewAction extends Action {
    
    static Logger logger = Logger.getLogger(EditDefaultCustomViewAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException, Exception {
	    // No branch changes this, so every completed call forwards to success.
	    String target = "success";
		String module = null;
		String old_default_name = null;
		String new_default_name = null;
		
		Principal pr=request.getUserPrincipal();
	    String loginName=pr.getName();
	    Long userid=PersistenceCacheUtil.getUserId(loginName);
		
	    DynaActionForm cvform = (DynaActionForm)form;
		module = (String)cvform.get("module");
		old_default_name = (String)cvform.get("display_cust_view_name");
		new_default_name = (String)cvform.get("CVName");
		
		// When the chosen name equals the current one, nothing is written; for example, "All
		// Leads" resubmitted unchanged skips both the delete and the insert.
		if(!old_default_name.equals(new_default_name)){
			// The old default row is removed before the new one is added for the same module and
			// user.
			CommonDBService.deleteDefaultCVName(module,userid);
			
			SelectQuery sq = new SelectQueryImpl(new Table("CrmCustomView"));
            sq.addSelectColumn(new Column(null, "*"));
            
            Criteria cr = new Criteria(new Column ("CrmCustomView", "DISPLAYNAME"),new_default_name,0);
            cr = cr.and(new Criteria(new Column ("CrmCustomView", "CVMODULE"),module,0));
           
            sq.setCriteria(cr);
            DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            Long cvid = null;
            // When several views match the name and module, only the first row's CVID is used.
            if(!dataobject.isEmpty())
            {
            	Row updateRow = dataobject.getFirstRow("CrmCustomView");
				cvid = (Long)updateRow.get("CVID");
            }

			// A fresh DataObject is built so that add inserts only the new default row and not the
			// rows just queried.
			dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			
			Row defaultRow = new Row("CrmDefaultCV");
			defaultRow.set("CVID",cvid);
			defaultRow.set("MODULE",module);
			defaultRow.set("USERID",userid);
			dataobject.addRow(defaultRow);
			PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataobject);
        }
			
		// The list is rebuilt even when no change was made, so the page always gets current data.
		LinkedHashMap customviewlist = CustomViewUtil.getCustomViewList(request);
    	request.setAttribute("module",module);
    	request.setAttribute("customviewlist",customviewlist);

		return  mapping.findForward(target);
	}

}
