/*
 * Creates the same task once for each record id in a semicolon-separated bulkIds list, then sends
 * the user to a custom view or to a fresh form for another bulk task. bulkIds is taken from the
 * form, or from a request attribute when the form value is empty, and each non-zero id gets its
 * own TaskDBService.insertTask call. The custom view id, its display name and an optional range
 * value are carried into the request and, for redirect forwards, into the query string.
 */
package com.adventnet.crm.activities.tasks.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.activities.tasks.util.TaskDBService;
import com.adventnet.crm.common.actions.CreateActivityForm;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Level;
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

public class MassCreateTaskAction extends Action {

    static Logger logger = Logger.getLogger(MassCreateTaskAction.class.getName());

    /**
     * The logo file for major application look and feel
     */
    public static final String LOGO_FILE = "images/loginlogo.gif";


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {

        String target = "";
        String module = null;
        // Set the major application look and feel file
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        System.setProperty("logo.file", logofile);
        Long taskId = null;
        Long entId = null;

        // Read before the try so it is still available after the try when the forward is built.
        String display_cust_view_name = request.getParameter("display_cust_view_name");
        // cvid is parsed inside the try block, so a missing or non-numeric value forwards to
        // "failure".
        Long cvid = null;
        String setRangeString = request.getParameter("range_value");

        // Turns range_value into a ready query fragment, for example "25" becomes
        // "&range_value=25"; an empty value or the text "null" gives an empty fragment.
        if ((setRangeString != null) && !(setRangeString.equals("null")) && (setRangeString.length() != 0))
            setRangeString = "&range_value=" + setRangeString;
        else
            setRangeString = "";

        try {
            // Is user authorized?
            if (request.isUserInRole("Crm_Implied_Create_Tasks") == false) {
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            cvid = new Long(request.getParameter("cvid"));
            CreateActivityForm createtask = (CreateActivityForm) form;
            module = (String) createtask.getProperty("module");
            String bulkIds = (String) createtask.getProperty("bulkIds");
            // A non-empty form value is copied into the request; otherwise the request attribute
            // is used, and if both are absent StringTokenizer throws NullPointerException and the
            // user gets the failure forward.
            if ((bulkIds != null) && (bulkIds.length() != 0))
                request.setAttribute("bulkIds", bulkIds);
            else
                bulkIds = (String) request.getAttribute("bulkIds");
            // StringTokenizer skips empty tokens, so "101;;0;102" yields 101, 0 and 102, and only
            // 101 and 102 get a task.
            StringTokenizer idSeparator = new StringTokenizer(bulkIds, ";");
            request.getParameter("bulkCreate");
            String createType = request.getParameter("createType");
            while (idSeparator.hasMoreTokens()) {
                // A non-numeric token throws here, after tasks for the earlier ids have already
                // been inserted.
                entId = new Long(idSeparator.nextToken());
                // With a null module no task is inserted at all, yet the action still goes on to
                // pick a target.
                if ((module != null) && (entId.longValue() != 0) ) {
                    taskId = TaskDBService.insertTask(createtask, entId, request, true);
                }
            }
            // For SaveAndNew the id list and module are put back on the form and in the request
            // for the next bulk entry.
            if ((createType != null) && createType.equals("saveNewTask")) {
                createtask.setProperty("bulkIds", bulkIds);
                request.setAttribute("bulkIds", bulkIds);
                createtask.setProperty("module", module);
                target = "SaveAndNew";
            } else {
                createtask.setProperty("module", module);
                target = "CustomView";
            }

        } catch (AuthorizationException e) {
            recordErrors(request, "crm.security.error");
            target = "SecurityError";
            return mapping.findForward(target);
        } catch (Exception e) {
            logger.log(Level.WARNING,e.toString(),e);
            target = "failure";
            return mapping.findForward(target);
        }
        // These attributes are set only on the success path; a redirect starts a new request, so
        // the redirect branch below puts the same values into the URL.
        request.setAttribute("module", module);
        request.setAttribute("cvid", cvid);
        request.setAttribute("display_cust_view_name", display_cust_view_name);
        ActionForward frwrd = mapping.findForward(target);
        // Thrown outside the try, so a missing forward reaches the container instead of the
        // failure forward.
        if (frwrd == null) {
            throw new RuntimeException("Forward target " + target + " not found");
        }
        boolean redirect = frwrd.getRedirect();
        if (redirect == true) {
            String append = mapping.findForward(target).getPath();
            // The path must not already contain "?"; with module "Leads", name "All", cvid 5 and
            // range "25" the URL ends
            // "?module=Leads&display_cust_view_name=All&cvid=5&range_value=25", and without a
            // display name only the module is added.
            append += "?module=" + module;
            if (display_cust_view_name != null)
                append += "&display_cust_view_name=" + display_cust_view_name + "&cvid=" + cvid + setRangeString;
            return (new ActionForward(append, true));
        } else {
            return frwrd;
        }
    }

    /**
     * Saves the given error as a global error in the request
     *
     * @param request The servlet HTTP request
     * @param key     The key for the error message
     */

    private void recordErrors(HttpServletRequest request, String key) {
        // Builds a new ActionErrors with one global entry; saveErrors stores it on the request,
        // replacing errors saved earlier in the same request.
        ActionErrors errors = new ActionErrors();
        ActionError error = new ActionError(key);
        errors.add(ActionErrors.GLOBAL_ERROR, error);
        saveErrors(request, errors);
    }
}
