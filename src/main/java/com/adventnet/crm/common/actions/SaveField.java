/*
 * Saves one edited field of a CRM record from request parameters, stamps the record's modified
 * time and user, and re-runs workflow rules. execute checks the caller's edit role and that the
 * table/column pair is one of the module's fields. It then converts the raw text through
 * convertValue or an account lookup, issues two update queries and builds a display string chosen
 * by UI type. An authorization failure forwards to "SecurityError". Any other exception is
 * printed, and the action still forwards to "success" with isSuccess false and the results left as
 * request attributes.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.FieldUtil;
import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.workflow.util.WorkFlowExecutor;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.IOException;
import java.security.Principal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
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

public class SaveField extends Action {
    static Logger logger = Logger.getLogger(SaveField.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
        boolean success = false;
        String outputValue = null;
        Timestamp curTime = null;
        String module = request.getParameter("module");
        String reqdRole = "Crm_Implied_Edit_" + module;
        Object curTime1 = null;
        Long userID = null;
        // Loaded before the try so the security handler can read the module's display title from
        // modulemap[1].
        LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
        try {
            CreateEntityForm createEntity = (CreateEntityForm) form;
            String fieldLabel = request.getParameter("fieldLabel");
            String fieldValue = request.getParameter("fieldValue");
            String moduleid = request.getParameter("moduleid");
            // Copies the value into the form before any validation, so the form holds it even if
            // the save later fails.
            createEntity.setProperty("property(" + fieldLabel + ")", fieldValue);
            // A missing or non-numeric uitype throws NumberFormatException here, which the generic
            // catch swallows, leaving success false.
            Integer uiType = new Integer(request.getParameter("uitype"));
            String columnName = request.getParameter("columnName");
            String tableName = request.getParameter("tableName");
            String accountID = request.getParameter("accountID");
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            userID = PersistenceCacheUtil.getUserId(loginName);
            String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
            Long orgId = PersistenceCacheUtil.getCompanyId(loginName);
            // A null module passes the earlier concatenation as the text "null" and is only
            // rejected here, through the generic handler rather than the security one.
            if ((fieldValue == null) || (fieldLabel == null) || (module == null) || (moduleid == null)) {
                throw new Exception("Invalid arguments");
            }
            // the table and column must be those of a field of the module
            Criteria fieldCr = new Criteria(new Column("CrmField", "TABLENAME"), tableName, 0).and(new Column("CrmField", "COLUMNNAME"), columnName, 0);
            // The role check and the field check both lead to the security forward; getRow
            // returning null means no CrmField row of this module matches the requested table and
            // column.
            if (!request.isUserInRole(reqdRole) || FieldUtil.getCrmFieldDetails(module).getRow("CrmField", fieldCr) == null) {
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            String pkColumn = CommonDBService.getPKColumn(tableName);
            // account names outside the Accounts module are resolved through a lookup
            Object value = null;
            // Only the "Account Name" label outside the Accounts module takes this path, so the
            // stored value is whatever validateAccount returns rather than the typed text.
            if ((fieldLabel.equals("Account Name")) && (!module.equals("Accounts"))) {
                value = CommonDBService.validateAccount(userID, fieldValue, true, accountID, request);
            } else {
                value = convertValue(fieldValue, uiType, tableName, columnName, datePatternStr);
            }
            curTime = new Timestamp(System.currentTimeMillis());
            // Readable date-time string in the JVM default locale, later exposed as "modifiedby";
            // it stays null if the save fails before this point.
            curTime1 = DateFormat.getDateTimeInstance().format(new Date(curTime.getTime()));
            UpdateQuery uq = new UpdateQueryImpl(tableName);
            // moduleid names the row by the table's primary key and is reused below as the SEID in
            // CrmSalesEntity.
            uq.setCriteria(new Criteria(new Column(tableName, pkColumn), new Long(moduleid), 0));
            uq.setUpdateColumn(columnName, value);
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(uq);
            UpdateQuery uq1 = new UpdateQueryImpl("CrmSalesEntity");
            uq1.setCriteria(new Criteria(new Column("CrmSalesEntity", "SEID"), new Long(moduleid), 0));
            uq1.setUpdateColumn("MODIFIEDTIME", curTime);
            uq1.setUpdateColumn("MODIFIEDBY", userID);
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(uq1);

            int uitype = uiType.intValue();
            // Currency is shown reformatted. With a US-style currency locale, "1,234.5" parses to
            // 1234.5 and displays as "$1,234.50".
            if (uitype == 36) {
                if ((fieldValue != null) && (!fieldValue.equals(""))) {
                    Number num = NumberFormat.getNumberInstance(FormatUtil.getCurrencyLocale()).parse(fieldValue);
                    String formattedCurrVal = NumberFormat.getCurrencyInstance(FormatUtil.getCurrencyLocale()).format(num);
                    outputValue = formattedCurrVal;
                } else {
                    outputValue = fieldValue;
                }
            } else if (uitype == 4) {
                // The entered text and the stored value are joined with "|||".
                outputValue = fieldValue + "|||" + value;
            } else if (uitype != 10003) {
                outputValue = fieldValue;
            }

            success = true;
            // Rules run after success is set, so an exception thrown here is swallowed while
            // isSuccess still reports true.
            WorkFlowExecutor.evaluateRules(module, new Long(moduleid), true, userID, orgId);
        } catch (AuthorizationException e) {
            recordErrors(request, "crm.security.error");
            request.setAttribute("title_key", "crm.title.create.entity.security.error");
            request.setAttribute("title_param_key", modulemap[1].get(module));
            return (mapping.findForward("SecurityError"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setCharacterEncoding("UTF-8");
        request.setAttribute("outputValue", outputValue);
        request.setAttribute("isSuccess", success);
        request.setAttribute("isRecentItems", "true");
        request.setAttribute("modifiedby", curTime1 != null ? curTime1.toString() : null);
        request.setAttribute("userId", userID);
        request.setAttribute("userName", CommonDBService.getSalesManName(userID));
        response.setCharacterEncoding("UTF-8");
        return (mapping.findForward("success"));
    }

    /**
     * Stores a single global Struts error under the given message key so the error page can show
     * it.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
    }

    /**
     * Maps the raw text to the object stored for the UI type. Empty input becomes 0 for numeric
     * and currency types and null for dates.
     */
    Object convertValue(String fieldValue, Integer uiType, String tableName, String columnName, String datePatternStr) throws Exception {
        if ((uiType.intValue() == 300) || (uiType.intValue() == 301)) {
            // new Boolean yields true only for "true", ignoring case; any other text, including
            // "", gives false.
            return new Boolean(fieldValue);
        } else if (uiType.intValue() == 32) {
            if (fieldValue.equals("")) {
                return new Long(0L);
            }
            return new Long(fieldValue);
        } else if (uiType.intValue() == 34) {
            if (fieldValue.equals("")) {
                return new Double(0.0);
            }
            return new Double(fieldValue);
        } else if (uiType.intValue() == 24) {
            if (fieldValue.equals("")) {
                return null;
            }
            // Parses with the user's own date pattern, so text in another layout throws
            // ParseException and the whole save fails.
            SimpleDateFormat formatter = new SimpleDateFormat(datePatternStr);
            java.util.Date d = formatter.parse(fieldValue);
            return new java.sql.Date(d.getTime());
        } else if (uiType.intValue() == 36) {
            if (fieldValue.equals("")) {
                return new Double(0.0);
            }
            // Uses the same currency locale as the display formatting in execute, so grouping
            // separators written for that locale are accepted.
            Number num = NumberFormat.getNumberInstance(FormatUtil.getCurrencyLocale()).parse(fieldValue);
            return new Double(num.doubleValue());
        }
        // Any other UI type is stored as the unmodified string.
        return fieldValue;
    }
}
