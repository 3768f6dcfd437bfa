/*
 * Handles the web-to-lead settings screen: it checks the caller's role, saves the submitted
 * settings when the operation is "save", and then always reloads the stored settings for display.
 * The settings live as one row in CrmWebLeadSettings, and only the first row is ever read. The
 * save step creates that row if none exists, or else updates it. The load step joins the template,
 * owner user and LAR tables and copies the values into request attributes before forwarding to
 * "show".
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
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
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WebToLeadSetAction extends Action
{
    static Logger logger =  Logger.getLogger(WebToLeadSetAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String target=null;
        try
        {
            String operation = request.getParameter("operation");

            String reqdRold = "Crm_Implied_Web_To_Leads";
            // The role check runs before any parameter is read, so a caller without the role gets
            // the SecurityError forward with a global error, and the database is neither read nor
            // written.
            if(!request.isUserInRole(reqdRold))
            {
                recordErrors(request, "crm.security.error");
                target = "SecurityError";
                return mapping.findForward(target);
            }
            // Any other operation, or none, skips the save. The target set by a save is replaced
            // by "show" further down, so a successful save also ends at "show".
            if(operation!=null && operation.equals("save"))
            {
                Long emailTemplateId = null;
                String  webleadenabled = request.getParameter("webleadenabled");
                String returnURL = request.getParameter("returnURL");
                // A missing or empty emailTemplateId stays null, and that null is written below,
                // which clears any stored template. A non-numeric value throws and leads to the
                // "failure" forward.
                if(request.getParameter("emailTemplateId")!=null && !request.getParameter("emailTemplateId").equals(""))
                {
                    emailTemplateId = new Long(request.getParameter("emailTemplateId"));
                }
                SelectQueryImpl sqry = new SelectQueryImpl(new Table("CrmWebLeadSettings"));
                sqry.addSelectColumn(new Column(null,"*"));
                DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
                Row row = null;
                boolean exits = false;
                // If no settings row exists yet, a new one is built and stamped with the current
                // user as creator. Otherwise the first existing row is edited in place.
                if(dataobject.containsTable("CrmWebLeadSettings"))
                {
                    exits = true;
                    row = dataobject.getFirstRow("CrmWebLeadSettings");
                }
                else
                {
                    dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                    row =  new Row("CrmWebLeadSettings");
                    Long createdById = AuthUtil.getUserCredential().getUserId();
                    row.set("CREATEDBYID",createdById);
                }

                // Only the exact value "on" enables the setting. An absent checkbox or any other
                // value disables it.
                if(webleadenabled!=null && webleadenabled.equals("on"))
                {
                    row.set("ISENABLED",new Boolean(true));
                    request.setAttribute("isEnabled", new Boolean(true));
                }
                else
                {
                    row.set("ISENABLED",new Boolean(false));
                }
                // Owner mode sets OWNERID and clears LARID, and the other branch does the reverse.
                // For example, modeofowner=owner and salesManId=5 give OWNERID 5 and LARID null. A
                // null modeofowner throws, which ends in "failure". If neither branch matches,
                // both columns keep their stored values.
                if(request.getParameter("modeofowner").equals("owner") && request.getParameter("salesManId")!=null)
                {
                    long salesManId = Long.parseLong(request.getParameter("salesManId"));
                    row.set("OWNERID",new Long(salesManId));
                    row.set("LARID",null);
                }
                else if(request.getParameter("larId")!=null)
                {
                    long larId = Long.parseLong(request.getParameter("larId"));
                    // A larId of -1 leaves LARID unchanged but still clears OWNERID.
                    if(larId!=-1){
                        row.set("LARID",new Long(larId));
                    }
                    row.set("OWNERID",null);
                }
                row.set("EMAILTEMPLATEID",emailTemplateId);
                row.set("RETURNURL",returnURL);

                // The exits flag decides whether the row is updated or added. The update call that
                // follows is what writes the change to the database.
                if(exits){
                    dataobject.updateRow(row);
                }
                else{
                    dataobject.addRow(row);
                }
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataobject);
                target=operation;

            }
                SelectQueryImpl sqry = new SelectQueryImpl(new Table("CrmWebLeadSettings"));
                sqry.addSelectColumn(new Column(null,"*"));
                // These joins let one query return the template, the owner's user record and the
                // LAR along with the settings row.
                sqry.addJoin(new Join(new Table("CrmWebLeadSettings"),new Table("CrmEmailTemplate"),new String[] {"EMAILTEMPLATEID"},new String[] {"EMAILTEMPLATEID"},1));
                sqry.addJoin(new Join(new Table("CrmWebLeadSettings"),new Table("AaaUser"),new String[] {"OWNERID"},new String[] {"USER_ID"},1));
                sqry.addJoin(new Join(new Table("CrmWebLeadSettings"),new Table("CrmLAR"),new String[] {"LARID"},new String[] {"LARID"},1));
                DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
                Row row = null;
                if(dataObj.containsTable("CrmWebLeadSettings"))
                {
                    row = dataObj.getFirstRow("CrmWebLeadSettings");
                    Boolean isEnabled = (Boolean)row.get("ISENABLED");
                    String returnURL = (String)row.get("RETURNURL");
                    Long userID = (Long) row.get("OWNERID");
                    Long emailTemplateId = (Long) row.get("EMAILTEMPLATEID");
                    request.setAttribute("isEnabled",isEnabled);
                    request.setAttribute("returnURL",returnURL);
                    request.setAttribute("emailTemplateId",emailTemplateId);
                    // The owner takes precedence, and the LAR is shown only when OWNERID is null.
                    // The name is joined with no separator, so "Ann" and "Lee" become "AnnLee".
                    if(userID!=null && dataObj.containsTable("AaaUser")){
                        row = dataObj.getFirstRow("AaaUser");
                        String  firstName = (String)row.get("FIRST_NAME");
                        String lastName = (String)row.get("LAST_NAME");
                        Long userId = (Long)row.get("USER_ID");
                        String userName = firstName + lastName;
                        request.setAttribute("userId",userId);
                        request.setAttribute("userName",userName);
                    }
                    else if(dataObj.containsTable("CrmLAR")){
                        row = dataObj.getFirstRow("CrmLAR");
                        Long larID = (Long) row.get("LARID");
                        request.setAttribute("larId",larID);
                    }
                }
                target = "show";
        }
        catch (Exception e)
        {
            // Any exception, whether from parsing or from persistence, prints its stack trace and
            // forwards to "failure".
            e.printStackTrace();
            target = "failure";
        }
        return (mapping.findForward(target));
    }

    /**
     * Records a single global error under the given message key so the error view can show it.
     */
    private void recordErrors( HttpServletRequest request, String key )
    {
        ActionErrors errors = new ActionErrors();
        errors.add( "org.apache.struts.action.GLOBAL_ERROR", new ActionError(key) );
        this.saveErrors( request , errors );
    }
}
