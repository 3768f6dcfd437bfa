/*
 * Replaces one pick-list value with another in stored records. When isNew is true, it first
 * appends the replacement as a new pick-list entry for the field. It then rewrites every record of
 * the field's table whose value column matches originalStr, and stamps each paired CrmSalesEntity
 * row with the current time, the current user and a version raised by one. The Edit option
 * short-circuits to the ReplaceEdit forward. Every other request ends with a redirect to the
 * chosen forward's path, carrying the replaced count and the request values as a query string.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReplaceComboValueAction extends Action {
    static Logger logger = Logger.getLogger(ReplaceComboValueAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException, Exception {
        String replaceStr = request.getParameter("replaceStr");
        String originalStr = request.getParameter("originalStr");
        String module = request.getParameter("module");
        String fieldId = request.getParameter("fieldId");
        String addNewValue = request.getParameter("isNew");
        String comboName = request.getParameter("comboName");
        String target = null;
        // Stays 0 unless records are updated below, and it is written into the redirect even on
        // failure.
        int count = 0;
        String option = request.getParameter("option");
        try {
            // Edit returns the mapping's forward directly, skipping the insert, the update and the
            // redirect built at the end.
            if (option != null && option.equals("Edit")) {
                target = "ReplaceEdit";
                return mapping.findForward(target);
            }
            // Both originalStr and fieldId are needed; without either one nothing is changed and
            // target stays null.
            if (originalStr != null && fieldId != null) {
                if (addNewValue != null && addNewValue.equals("true")) {
                    Connection conn = null;
                    DataSet sumColDs = null;
                    Object sortVal = null;
                    Object uniqVal = null;
                    try {
                        // A single aggregate query, filtered on FIELDID, reads the largest
                        // SORTORDERID and UNIQUEID among this field's pick-list values, so the new
                        // value can be placed after them.
                        SelectQuery sq = new SelectQueryImpl(new Table("CrmPickListValues"));
                        Column col1 = new Column("CrmPickListValues", "SORTORDERID");
                        col1 = col1.maximum();
                        sq.addSelectColumn(col1);
                        Column col2 = new Column("CrmPickListValues", "UNIQUEID");
                        col2 = col2.maximum();
                        sq.addSelectColumn(col2);
                        Criteria cr1 = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, 0);
                        sq.setCriteria(cr1);
                        RelationalAPI relAPI = RelationalAPI.getInstance();
                        conn = relAPI.getConnection();
                        sumColDs = relAPI.executeQuery(sq, conn);
                        // MAX over no rows yields one row of nulls. For example, a largest sort
                        // order of 7 gives the new row 8, while a field with no values gives it 1.
                        if (sumColDs.next()) {
                            sortVal = sumColDs.getValue(1);
                            uniqVal = sumColDs.getValue(2);
                        }
                        // The new value is inserted through the non-cache persistence handle, so
                        // the write goes straight to storage.
                        DataObject addObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        Row row = new Row("CrmPickListValues");
                        row.set("FIELDID", new Long(fieldId));
                        row.set("SORTORDERID", new Long((sortVal == null ? 0L : ((Long) sortVal).longValue()) + 1L));
                        row.set("VALUE", replaceStr);
                        addObj.addRow(row);
                        PersistenceCacheUtil.getNonCachePersistenceHandle().add(addObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The dataset is closed before its connection, and both are closed even
                        // when the query or insert fails.
                        if (sumColDs != null) sumColDs.close();
                        if (conn != null) conn.close();
                    }
                }
                // names[0] serves as the table and names[1] as the column holding the value. A
                // null result skips the update but still reports success with a count of 0.
                String names[] = CommonDBService.getTableNameByFieldId(fieldId);
                if (names != null) {
                    String pkColumn = CommonDBService.getPKColumn(names[0]);
                    Long userID = AuthUtil.getUserCredential().getUserId();
                    java.sql.Timestamp currentTime = new Timestamp(System.currentTimeMillis());
                    Criteria cr = new Criteria(new Column(names[0], names[1]), originalStr, 0);
                    SelectQuery sq = new SelectQueryImpl(new Table(names[0]));
                    sq.addSelectColumn(new Column(null, "*"));
                    sq.setCriteria(cr);
                    // Joins each matching record to CrmSalesEntity on the table's primary key
                    // equal to SEID, so the fetched DataObject also holds the entity rows the loop
                    // updates.
                    sq.addJoin(new Join(new Table(names[0]), new Table("CrmSalesEntity"), new String[]{pkColumn}, new String[]{"SEID"}, 2));
                    DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                    // The table is absent when nothing matched, which leaves count at 0.
                    if (dobj.containsTable(names[0])) {
                        Iterator it = dobj.getRows(names[0]);
                        while (it != null && it.hasNext()) {
                            Row row = (Row) it.next();
                            row.set(names[1], replaceStr);
                            // getRow finds the CrmSalesEntity row joined to this record in the
                            // same DataObject. Its VERSION is read as a Long and raised by one, so
                            // 3 becomes 4, while every row gets the same timestamp and user id.
                            Row salesEntityRow = dobj.getRow("CrmSalesEntity", row);
                            salesEntityRow.set("MODIFIEDTIME", currentTime);
                            salesEntityRow.set("MODIFIEDBY", userID);
                            salesEntityRow.set("VERSION", new Long(((Long) salesEntityRow.get("VERSION")).longValue() + 1L));
                            dobj.updateRow(salesEntityRow);
                            dobj.updateRow(row);
                            count++;
                        }
                        // All rows changed in the loop are written back in one update call after
                        // it.
                        dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobj);
                    }
                }
                request.setAttribute("replacedCount", new Integer(count));
                target = "success";
            }

        } catch (Exception e) {
            e.printStackTrace();
            target = "failure";
        }
        // The failure forward also receives the count and the requested values, so the target page
        // can report what was attempted.
        String path = mapping.findForward(target).getPath();
        path += "?replaceCount=" + count + "&module=" + module + "&originalStr=" + originalStr + "&replaceStr=" + replaceStr + "&comboName=" + comboName;
        return new ActionForward(path, true);
    }
}
