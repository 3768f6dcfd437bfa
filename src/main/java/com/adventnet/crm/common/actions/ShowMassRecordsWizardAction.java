/*
 * Serves the page for a mass record action (transfer, delete, email, change status, or a portal
 * user search) on one module. It first maps the actiontype parameter to an implied role and
 * forwards to SecurityError when the user lacks that role. When operation_mode is present, it
 * turns the request's criteria input into a Criteria and narrows it by owner for transfers or to
 * non-portal contacts for portal searches. It then puts a paged TableNavigatorModel of the
 * matching records in the request. Finally it loads the module's search field sections, prefixes
 * the owner, creator and modifier fields with a relationship key, and forwards to the mapping
 * named after actiontype.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CriteriaUtil;
import com.adventnet.crm.common.util.MassActionUtil;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowMassRecordsWizardAction extends Action {

	static Logger logger = Logger.getLogger(ShowMassRecordsWizardAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException, Exception {

        // The default page shows records 1 to 20, and these bounds change only when the mod
        // parameter and the index attributes are both present.
        long FROM_INDEX = 1;
        long TO_INDEX = 20;
        HttpSession session = request.getSession();
		String fromUserId = null; //the owner Id
		String SalesManId = null;
		String emailTemplateId = null;
		String module = request.getParameter("module");
		String mode = request.getParameter("operation_mode");
		String actiontype = request.getParameter("actiontype");
		String val = request.getParameter("val");

		String reqdRold = null;

		// actiontype must not be null. Any value other than these four (such as PortalSearchUsers)
		// names no role, and then no role check runs.
		if(actiontype.equals("mass_transfer")) {
			// For example, actiontype mass_delete with module Leads needs the role
			// Crm_Implied_Mass_Delete_Leads.
			reqdRold = "Crm_Implied_Mass_Transfer_"+module;
		} else if(actiontype.equals("mass_delete")) {
			reqdRold = "Crm_Implied_Mass_Delete_"+module;
		} else if(actiontype.equals("mass_email")) {
			reqdRold = "Crm_Implied_Mass_Email_"+module;
		} else if(actiontype.equals("mass_changestatus")) {
			reqdRold = "Crm_Implied_Mass_ChangeStatus_"+module;
		}

		// When the check fails, a global error is recorded and the method returns before any query
		// is built.
		if(reqdRold != null && !request.isUserInRole(reqdRold)) {
			recordErrors(request,"crm.security.error");
			request.setAttribute("title_key", "crm.title.mass.action.security.error");
			request.setAttribute("title_param_key", request.getParameter("module") );
			return mapping.findForward("SecurityError");
		}
		if (val != null && val.equals("search")){
			emailTemplateId = request.getParameter("emailTemplateId");
		}

		// fromUserId is read only for transfers, where it becomes the SMOWNERID filter below; for
		// every other actiontype it stays null.
		if (actiontype.equals("mass_transfer")) {
			fromUserId = request.getParameter("fromUserId");
			SalesManId = request.getParameter("SalesManId");
		}

		if(module==null)
			module = (String)request.getAttribute("module");

		List moduleList = new ArrayList();
		moduleList.add(module);

/*
  Function
  ----------
  1. Get criteria information
  2. Build the table navigator model for the matching records and put it into request attribute
*/
		HashMap criteriaDetails = null;
		if (mode!=null) {
			HashMap crtDetails = new HashMap();
			criteriaDetails = CriteriaUtil.getCriteriaInput(request);
			Vector crtVector = CriteriaUtil.convertIntoCriteria(criteriaDetails);
			// Element 0 is the criteria used for the query; element 1, when non-null, is unpacked
			// into the criterias list that is shown back on the page.
			Criteria crt1 = (Criteria)crtVector.elementAt(0);
			if (crtVector!=null) {
				List criterias = new ArrayList();
				crtDetails.put("criterias",criterias);

				if (crtVector.elementAt(1)!=null)
					CriteriaUtil.getCriteriaDetails((Criteria) crtVector.elementAt(1),criterias,crtDetails);				


				request.setAttribute("criteria", crtDetails);

 				// Transfers list only the records owned by fromUserId, so the owner clause is
 				// ANDed with the user's criteria, or used alone when there is none.
 				if (actiontype.equals("mass_transfer")) {
				    if(crt1!=null){
						   crt1=crt1.and(new Criteria(new Column(
				        "CrmSalesEntity","SMOWNERID"),fromUserId
				    ,0));
					 }else{
						 crt1=new Criteria(new Column(
				        "CrmSalesEntity","SMOWNERID"),fromUserId
				    ,0);
					 }
				 }
				// Portal searches list only contacts whose ISPORTALUSER is false, combined with
				// any user criteria in the same way.
				if (actiontype.equals("PortalSearchUsers")) {
					if(crt1==null){
						crt1 = new Criteria(new Column("CrmContactDetails","ISPORTALUSER"),new Boolean(false),0);	
					}else{
						crt1=crt1.and(new Criteria(new Column("CrmContactDetails","ISPORTALUSER"),new Boolean(false),0));	
					}
				}
				TableNavigatorModel tablenavigmodel = MassActionUtil.getTableNavigatorModel(crt1, actiontype,module);
				// The FROM_INDEX and TO_INDEX request attributes must be numeric Strings; any
				// other type throws ClassCastException and non-numeric text throws
				// NumberFormatException.
				if(request.getParameter("mod")!=null) {
					if(request.getAttribute("FROM_INDEX") != null) {
						FROM_INDEX = Long.parseLong((String)request.getAttribute("FROM_INDEX"));
					}
					if(request.getAttribute("TO_INDEX") != null) {
						TO_INDEX = Long.parseLong((String)request.getAttribute("TO_INDEX"));
					}
				}
				tablenavigmodel.showRange(FROM_INDEX,TO_INDEX);
				// Removes any earlier session entry under this name before the new model is placed
				// in the request.
				session.removeValue("DisplayRecordDetails_userList");
				// set the navigator model to request attribute as "DisplayRecordDetails"
				request.setAttribute("DisplayRecordDetails", tablenavigmodel);

			}
		}
		// Replaces the parsed criteria input with the module's section map, which maps each
		// section name to a map of field label to String value.
		criteriaDetails  = (HashMap)ReportDBUtil.getSections(moduleList).get(module);

        // To prepend the relationship key to the single table fields
        Object[] secNames = criteriaDetails.keySet().toArray();
        for(int i=0;i<secNames.length;i++)
        {
            HashMap fields = (HashMap)criteriaDetails.get(secNames[i]);
            String[] fieldLabels =(String[])fields.keySet().toArray(new String[0]);
            for(int j=0;j<fieldLabels.length;j++)
            {
                String value = (String)fields.get(fieldLabels[j]);
                if(fieldLabels[j].endsWith("Owner"))
                {
                    // Any label ending in Owner matches here. For example, label Lead Owner with
                    // value T:Lead Owner keeps the text from the label onward and becomes
                    // SMOWNER:FIRST_NAME:Lead Owner; a value that does not contain its own label
                    // makes substring(-1) throw.
                    fields.put(fieldLabels[j],"SMOWNER:FIRST_NAME:"+value.substring(value.indexOf(fieldLabels[j])));
                }
                else if(fieldLabels[j].equals("Created By"))
                {
                    fields.put(fieldLabels[j],"SMCREATOR:FIRST_NAME:"+value.substring(value.indexOf(fieldLabels[j])));
                }
                else if(fieldLabels[j].equals("Modified By"))
                {
                    fields.put(fieldLabels[j],"MODIFIEDBY:FIRST_NAME:"+value.substring(value.indexOf(fieldLabels[j])));
                }
            }
        }
		request.setAttribute("searchFieldSections",criteriaDetails);
		request.setAttribute("val",val);
		// Both the title key and the forward name come from actiontype, so each accepted
		// actiontype needs a message key crm.title.<actiontype> and a forward of the same name.
		request.setAttribute("title_key", "crm.title."+actiontype);
		request.setAttribute("title_param_key", request.getParameter("module") );
		request.setAttribute("emailTemplateId",emailTemplateId);
		return mapping.findForward(actiontype);
    }

	/**
	 * Stores a single global error under the given message key through Struts saveErrors so the
	 * forwarded page can render it.
	 */
	private void recordErrors(HttpServletRequest request,String key){
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		saveErrors(request,errors);
	}
}
