/*
 * Serves a page listing leads still awaiting approval. execute builds a query over lead details
 * joined to the sales-entity, lead-address and owning-user tables, keeps rows whose ISAPPROVED is
 * false, turns it into a table navigator model and hands that to setModelRange for paging.
 * Whatever the outcome, it then puts the module maps and title keys on the request and forwards to
 * "success" or, if any step threw, to "failure".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.MassActionUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WebLeadApprovalAction extends Action {

	private static Logger logger = Logger.getLogger(WebLeadApprovalAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String target = "";

		try {

			SelectQuery sq = new SelectQueryImpl(new Table("CrmLeadDetails") ); 
			sq.addJoin(new Join( new Table("CrmLeadDetails"), new Table("CrmSalesEntity"),new String[]{"LEADID"}, new String[]{"SEID"}, 1));
			sq.addJoin(new Join( new Table("CrmLeadDetails"), new Table("CrmLeadAddress"),new String[]{"LEADID"}, new String[]{"LEADADDRESSID"}, 1));
			sq.addJoin(new Join("CrmSalesEntity","AaaUser",new String[]{"SMOWNERID"},new String[]{"USER_ID"},"CrmSalesEntity","SMOWNER",2));

			// Adds the columns configured for the Leads module, then LEADID explicitly, so each
			// listed row carries its lead key.
			MassActionUtil.addSelectColumns(sq,"Leads");
			sq.addSelectColumn(new Column("CrmLeadDetails","LEADID"));

			Criteria crt =  new Criteria(new Column("CrmLeadDetails","ISAPPROVED"),new Boolean(false),0);
			sq.setCriteria(crt);
			
			TableNavigatorModel tableModel = CustomViewUtil.getTableNavigatorModel(sq,null);
			
			if(tableModel != null)
			{
				// Paging is applied only to a non-null model, but the "tablemodel" attribute is
				// set even when the model is null.
				setModelRange(tableModel,request);
			}
			request.setAttribute("tablemodel",tableModel);

			target = "success";

		} catch (Exception e) {
			e.printStackTrace();
			target = "failure";
			request.setAttribute("title_key","crm.title.web.lead.approval.error");

		}

		// This runs after the try block, so both the success and the failure page get the module
		// maps and title. Element 0 is the module map and element 1 the singular-name map, whose
		// Leads entry becomes the title parameter.
		LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
		request.setAttribute("modulemap",modulemap[0]);
		request.setAttribute("singular_modmap",modulemap[1]);
		request.setAttribute("title_key","crm.title.web.lead.approval");
		request.setAttribute("title_param_key",modulemap[1].get("Leads"));
		return mapping.findForward(target);

	}

	private void setModelRange(TableNavigatorModel model, HttpServletRequest request) {

		String frm = "FROM_INDEX";
		String toIdx = "TO_INDEX";

		long frmIndex = 1L;
		long toIndex = 10;

		// The bounds come from request attributes, not parameters, and are applied only when a
		// "mod" parameter is present; otherwise the model keeps its own range. They default to
		// rows 1 to 10. A non-numeric attribute makes parseLong throw, and execute catches that
		// and uses the failure forward.
		if(request.getParameter("mod")!= null) {
			if(request.getAttribute(frm) != null) { frmIndex = Long.parseLong((String) request.getAttribute(frm)); }
			if(request.getAttribute(toIdx) != null) { toIndex = Long.parseLong((String) request.getAttribute(toIdx)); }
			model.showRange(frmIndex,toIndex);
		}

		String range = (String) request.getAttribute("RANGE_VALUE");
	}
}
