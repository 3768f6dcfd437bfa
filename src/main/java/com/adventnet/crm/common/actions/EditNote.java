/*
 * Loads a single note by its NOTESID and exposes its title and content on the request for the note
 * edit page. It also passes the parent entity id, the note id and the module through as attributes
 * so the page can post back to the right record. A query failure is printed and forwarded to
 * failure.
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

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Description: Editing a Note Entry
 */

public class EditNote extends Action {

    public static Logger logger = Logger
            .getLogger("com.adventnet.crm.common.actions.EditNote.class");

    /**
     * Processing method for this action.
     * 
     * @param mapping
     *            ActionMapping
     * @param form
     *            ActionForm
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @return ActionForward
     */

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String target = "success";
        String module = null;
        Long entityid = null;
        Long notesid = null;
        // Both ids are parsed before the try block, so a missing or non-numeric notesid or id
        // throws out of execute rather than forwarding to failure.
        notesid = new Long(request.getParameter("notesid"));
        entityid = new Long(request.getParameter("id"));
        module = request.getParameter("module");
        try {
            SelectQuery noteQuery = new SelectQueryImpl(
                    new Table("CrmNotes"));
            noteQuery.addSelectColumn(new Column(null, "*"));

            Criteria noteCriteria = new Criteria(new Column("CrmNotes",
                    "NOTESID"), notesid, 0);
            noteQuery.setCriteria(noteCriteria);

            DataObject dob = PersistenceCacheUtil.getNonCachePersistenceHandle().get(noteQuery);
            // The criteria match on the note id, so at most the first matching row is read.
            Row noteRow = dob.getFirstRow("CrmNotes");
            // The stored TITLE is exposed as "subject" and NOTECONTENT as "description", which are
            // the names the page reads.
            request.setAttribute("subject", noteRow.get("TITLE"));
            request.setAttribute("description", noteRow.get("NOTECONTENT"));
            request.setAttribute("entityid", entityid);
            request.setAttribute("notesid", notesid);
            request.setAttribute("module", module);
            target = "success";
        } catch (Exception e) {
            e.printStackTrace();
            target = "failure";
            return (mapping.findForward(target));
        }

        return (mapping.findForward(target));
    }

}
