/*
 * Prepares the page for customizing which related lists a module shows. Users in the customize
 * role get the module's related-list labels split into visible and hidden vectors, in
 * list-sequence order, and are forwarded to "success". Without that role an AuthorizationException
 * is thrown on purpose so the shared catch block records a security error and forwards to
 * "SecurityError"; any other exception forwards to "failure". Every outcome sets a title key and a
 * title parameter taken from the module maps.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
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

public class FetchRelatedListAction extends Action {
    static Logger logger = Logger.getLogger(FetchRelatedListAction.class.getName());

    /**
     * This method is to fetch the relatedlist and its sequence
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @return ActionForward Destination of the control
     */

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String target = "";
        String module = request.getParameter("module");
        // Set before anything else so the forwarded page knows the module on success,
        // security-error and failure paths alike.
        request.setAttribute("module", module);
        LinkedHashMap modulemap[] = null;

        try {
            // Loaded before the role check because both catch blocks also read modulemap[1] for
            // their title parameter.
            modulemap = CommonDBService.getModuleHashMap();
            if (request.isUserInRole("Crm_Implied_CustomizeRole")) {
                Long tabId = CommonDBService.getpcId(module);

                // Sort the ListsRelation based on the List Sequence.
                SelectQuery sq = new SelectQueryImpl(new Table("CrmListsRelation"));
                Criteria cr = new Criteria(new Column("CrmListsRelation", "TABID"), tabId, 0);
                // Sorting in the query means both vectors below are filled in list-sequence order
                // without further sorting.
                sq.addSortColumn(new SortColumn("CrmListsRelation", "LISTSEQUENCE", true));
                sq.addSelectColumn(new Column(null, "*"));
                sq.setCriteria(cr);

                DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                Vector visibleModuleList = new Vector();
                Vector hideModuleList = new Vector();
                // Put the List Label to the vector
                for (Iterator moduleIterator = dataObj.getRows("CrmListsRelation"); moduleIterator.hasNext();) {
                    Row row = (Row) moduleIterator.next();
                    // A PRESENCE above zero marks a visible list; zero or any lower value puts the
                    // label in the hidden vector.
                    if ((Long) row.get("PRESENCE") > 0L) {
                        visibleModuleList.addElement(row.get("LISTLABEL"));
                    } else {
                        hideModuleList.addElement(row.get("LISTLABEL"));
                    }
                }
                // Display the ListLabel as related list
                request.setAttribute("VISIBLEMODULES", visibleModuleList);
                request.setAttribute("HIDEMODULES", hideModuleList);
                request.setAttribute("title_key", "crm.title.customize.entity.page");
                // The title parameter is the module's entry in the second module map, keyed by the
                // request's module name.
                request.setAttribute("title_param_key", modulemap[1].get(module));
                target = "success";
            } else {
                // Thrown so the missing-role case reaches the same security-error handling as an
                // authorization failure raised by the calls above.
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
        } catch (AuthorizationException e) {
            recordErrors(request, "crm.security.error");
            request.setAttribute("title_key", "crm.title.customize.entity.page.security.error");
            request.setAttribute("title_param_key", modulemap[1].get(module));
            target = "SecurityError";
        } catch (Exception e) {
            // Any other error, such as a failed query, leads to the failure page with its own
            // title key.
            target = "failure";
            request.setAttribute("title_key", "crm.title.customize.entity.page.error");
            request.setAttribute("title_param_key", modulemap[1].get(module));

            e.printStackTrace();
        }
        return mapping.findForward(target);
    }

    /**
     * Stores one global error under the given message key so the forwarded page can show it.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
    }

}
