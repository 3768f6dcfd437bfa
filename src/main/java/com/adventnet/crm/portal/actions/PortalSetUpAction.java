/*
 * Saves or loads the web-portal settings kept in the CrmWebPortal table: whether the portal is
 * enabled, plus flags for three tabs. With step save, four Boolean form fields are copied into the
 * first existing row, or into a new row if there is none, written through the non-cached handle,
 * and the request forwards to ajaxview. With step view or edit, the stored flags are copied into
 * the form and the forward is named after the step.
 */
package com.adventnet.crm.portal.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class PortalSetUpAction extends Action
{
    static Logger logger = Logger.getLogger(PortalSetUpAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Cast before the try, so the form bean must be a DynaValidatorForm.
        DynaValidatorForm portalForm = (DynaValidatorForm)form;
        String target = null;
        String step = request.getParameter("step");

        try
        {
            // step is used inside the try, so a missing step ends in the failure forward.
            if(step.equals("save"))
            {
                SelectQueryImpl sqry = new SelectQueryImpl(new Table("CrmWebPortal"));
                sqry.addSelectColumn(new Column(null, "*"));

                // Fetches all CrmWebPortal rows, but only the first is read or written, so the
                // table is treated as holding one settings row.
                DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
                Row row = null;
                boolean exits = false;
                // exits records whether to update the existing row or add a new one. When the
                // table is absent, a fresh DataObject is built to hold the new row.
                if(dataobject.containsTable("CrmWebPortal"))
                {
                    exits = true;
                    row = dataobject.getFirstRow("CrmWebPortal");
                }
                else
                {
                    dataobject =  PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                    row = new Row("CrmWebPortal");
                }
		// A null or false form value stores false, so an unchecked option clears its flag. The
		// three checks below follow the same rule.
		if((portalForm.get("enablePortal")!=null)&&((Boolean)portalForm.get("enablePortal")).booleanValue()==true) {
		row.set("ISENABLED",new Boolean(true));
		}else {
		row.set("ISENABLED",new Boolean(false));
		}

		if((portalForm.get("enableSolTab")!=null)&&((Boolean)portalForm.get("enableSolTab")).booleanValue()==true) {
		row.set("ENABLESOLTAB",new Boolean(true));
		}else {
		row.set("ENABLESOLTAB",new Boolean(false));
		}

		if((portalForm.get("enableLogCaseTab")!=null)&&((Boolean)portalForm.get("enableLogCaseTab")).booleanValue()==true) {
		row.set("ENABLELOGCASETAB",new Boolean(true));
		}else {
		row.set("ENABLELOGCASETAB",new Boolean(false));
		}

		if((portalForm.get("enableViewCaseTab")!=null)&&((Boolean)portalForm.get("enableViewCaseTab")).booleanValue()==true) {
		row.set("ENABLEVIEWCASETAB",new Boolean(true));
		}else {
		row.set("ENABLEVIEWCASETAB",new Boolean(false));
		}
                // Choosing update or add by exits keeps repeated saves from adding a second
                // settings row.
                if(exits)
                {
                    dataobject.updateRow(row);
                }
                else
                {
                    dataobject.addRow(row);
                }
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataobject);
                target = "ajaxview";
            }
            else if(step.equals("view") || step.equals("edit"))
            {
                DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmWebPortal", (Criteria)null);
                // If no settings row exists, the form fields keep whatever values they already
                // had.
                if(dObj.containsTable("CrmWebPortal"))
                {
                    Row row = dObj.getFirstRow("CrmWebPortal");
                    // The stored Boolean values are copied into the form unchanged.
                    Boolean isEnabled = (Boolean)row.get("ISENABLED");
                    portalForm.set("enablePortal",isEnabled);
                    portalForm.set("enableSolTab",row.get("ENABLESOLTAB"));
                    portalForm.set("enableLogCaseTab",row.get("ENABLELOGCASETAB"));
                    portalForm.set("enableViewCaseTab",row.get("ENABLEVIEWCASETAB"));
                }
                // The forward is named after the step, so the mapping needs both a view and an
                // edit forward.
                target = step;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            target = "failure";
        }
        return mapping.findForward(target);
    }
}
