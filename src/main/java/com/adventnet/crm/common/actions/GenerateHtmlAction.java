/*
 * Generates the HTML of a form that posts a new Lead or Case to a servlet, and records which
 * fields that form includes. execute picks the form action and the flag column from the module. It
 * then adds hidden fields with the organisation id, the current user's login name, a password from
 * the request and the module name, the last three Base64-encoded, followed by the return URL from
 * the module's settings table. It walks the module's CrmField rows, asks generateHTML for an input
 * for each ticked field, and saves the ticked state of every field. The finished markup goes to
 * the request for the showhtml view.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.crm.services.soap.Base64;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GenerateHtmlAction extends Action
{
    static Logger logger = Logger .getLogger(GenerateHtmlAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String GeneratedHTML = "";
        try
        {
            String module = request.getParameter("module");
            request.setAttribute("module", module);
            String columnName = null;
            String actionType = null;
            // In SAS mode the form posts to a fixed hosted address; otherwise it posts to this
            // server's own host and port.
            if ((module != null) && (module.equals("Leads")))
            {
                columnName = "WEBTOLEAD";
                if (SecurityUtil.getMode().equals("SAS"))
                {
                    GeneratedHTML = "<form action=\"http://crm.example/crm/WebToLead?encoding=UTF-8\" method=\"POST\">";
                }
                else
                {
                    GeneratedHTML = "<form action=\"http://" + request.getServerName() + ":" + request.getServerPort() + "/crm/WebtoLeadServlet?encoding=UTF-8\" method=\"POST\">";
                }
                actionType = Base64.encodeBytes(module.getBytes());
            }
            else if ((module != null) && (module.equals("Cases")))
            {
                columnName = "WEBTOCASE";
                if (SecurityUtil.getMode().equals("SAS"))
                {
                    GeneratedHTML = "<form action=\"http://crm.example/crm/WebToCase?encoding=UTF-8\" method=\"POST\">";
                }
                else
                {
                    GeneratedHTML = "<form action=\"http://" + request.getServerName() + ":" + request.getServerPort() + "/crm/WebtoCaseServlet?encoding=UTF-8\" method=\"POST\">";
                }
                actionType = Base64.encodeBytes(module.getBytes());
            }
            // For a module other than Leads or Cases the markup starts empty and actionType stays
            // null, so the text null is written into its hidden field.
            String loginName = AuthUtil.getUserCredential().getLoginName();
            // Base64 is a reversible encoding of the bytes, taken in the platform default charset.
            String encrptedLoginName = Base64.encodeBytes(loginName.getBytes());

            // A missing webPassword parameter makes getBytes throw, and the catch below then
            // leaves GeneratedHTML unset on the request.
            String password = request.getParameter("webPassword");
            String encrptedPassword = Base64.encodeBytes(password.getBytes());

            Long orgId = PersistenceCacheUtil.getCompanyId(loginName);
            GeneratedHTML = GeneratedHTML + "\n" + " <input type='hidden' name='orgId' value='" + orgId + "'/>";
            GeneratedHTML = GeneratedHTML + "\n" + " <input type='hidden' name='xnQsjsdp' value=" + encrptedLoginName + "/>";
            GeneratedHTML = GeneratedHTML + "\n" + " <input type='hidden' name='xmPqMMnsd' value=" + encrptedPassword + "/> ";
            GeneratedHTML = GeneratedHTML + "\n" + " <input type='hidden' name='actionType' value=" + actionType + "/> ";

            String returnUrl = null;
            // The return URL is the first row's value in the module's web settings table; with no
            // row, returnUrl stays null and concatenation writes the text null into the returnURL
            // field.
            if (module.equals("Leads"))
            {
                DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmWebLeadSettings", (Criteria) null);
                if (dataObj.containsTable("CrmWebLeadSettings"))
                {
                    returnUrl = (String) dataObj.getFirstValue("CrmWebLeadSettings", "RETURNURL");
                }
            }
            else if (module.equals("Cases"))
            {
                DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmWebCaseSettings", (Criteria) null);
                if (dataObj.containsTable("CrmWebCaseSettings"))
                {
                    returnUrl = (String) dataObj.getFirstValue("CrmWebCaseSettings", "RETURNURL");
                }
            }
            GeneratedHTML = GeneratedHTML + " <input type='hidden' name='returnURL' value='" + returnUrl + "' /> <br> ";

            DataObject entityColumnObj = CommonDBService.getColumnObject(module);
            // A field counts as chosen when the request has a parameter named after its label with
            // the value on, as a ticked checkbox sends.
            Iterator iter = entityColumnObj.getRows("CrmField");
            while ((iter != null) && (iter.hasNext()))
            {
                Row row = (Row) iter.next();
                String fieldLabel = (String) row.get("FIELDLABEL");

                String requestField = request.getParameter(fieldLabel);
                if ((requestField != null) && (requestField.equals("on")))
                {
                    int uiType = ((Integer) row.get("UITYPE")).intValue();
                    Long fieldId = (Long) row.get("FIELDID");
                    GeneratedHTML = generateHTML(GeneratedHTML, fieldLabel, uiType, fieldId);
                    // Every field row is rewritten: WEBTOLEAD or WEBTOCASE becomes true for chosen
                    // fields and false for the rest.
                    row.set(columnName, new Boolean(true));
                }
                else
                {
                    row.set(columnName, new Boolean(false));
                }
                entityColumnObj.updateRow(row);
            }
            // The row changes are written in a single update after the loop, so an exception
            // inside the loop saves none of them.
            PersistenceCacheUtil.getPersistenceLiteHandle().update(entityColumnObj);
            GeneratedHTML = GeneratedHTML + "\n" + "<input type=\"submit\" name=\"save\" value=\"save\" />";
            GeneratedHTML = GeneratedHTML + "\n" + "</form>";
            request.setAttribute("GeneratedHTML", GeneratedHTML);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // This forward is returned even after an exception, in which case no GeneratedHTML
        // attribute is set.
        return mapping.findForward("showhtml");
    }

    /**
     * Returns the markup passed in with one labelled input appended, named after the field label.
     * UI type 2 becomes a drop-down of the field's CrmPickListValues rows sorted on SORTORDERID,
     * each VALUE serving as both option value and text; every other type becomes a text box. If
     * the pick-list lookup fails, the exception is printed and the markup built so far is
     * returned.
     */
    private String generateHTML(String GeneratedHTML, String fieldLabel, int uiType, Long fieldId)
    {
        if (uiType == 2)
        {
            try
            {
                SelectQueryImpl sqry = new SelectQueryImpl(new Table("CrmPickListValues"));
                sqry.addSelectColumn(new Column(null, "*"));
                sqry.addSortColumn(new SortColumn(new Column("CrmPickListValues", "SORTORDERID"), true));
                Criteria cr = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, 0);
                sqry.setCriteria(cr);
                DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
                Iterator iter = dataobject.getRows("CrmPickListValues");
                GeneratedHTML = GeneratedHTML + "\n" + fieldLabel + " :<select name='" + fieldLabel + "'/>";
                while ((iter != null) && (iter.hasNext()))
                {
                    Row row = (Row) iter.next();
                    String comboLabel = (String) row.get("VALUE");
                    GeneratedHTML = GeneratedHTML + "\n" + "<option value='" + comboLabel + "'>" + comboLabel + "</option>";
                }
                GeneratedHTML = GeneratedHTML + "\n" + "</select> <br>";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            GeneratedHTML = GeneratedHTML + "\n" + fieldLabel + " : <input type='text' name='" + fieldLabel + "' /> <br> ";
        }
        return GeneratedHTML;
    }
}
