/*
 * Handles one Struts request for workflow tasks and picks its behaviour from the step parameter:
 * listing, showing a blank form, viewing, creating, loading for edit, updating or deleting a task.
 * Create, load, update and delete calls go to WorkFlowTaskUtil, and the bound form doubles as the
 * TaskDetails bean for the new, create and update steps. Every step but showTask first requires
 * the Crm_Implied_Manage_Workflow role, and a refusal becomes a global error and the SecurityError
 * forward. On success the module maps are put on the request and the chosen forward is returned,
 * rebuilt with a taskId query when it is a redirect.
 */
package com.adventnet.crm.workflow.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.workflow.util.TaskDetails;
import com.adventnet.crm.workflow.util.WorkFlowTaskUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkFlowTaskAction extends Action {

    private static Logger logger = Logger.getLogger(WorkFlowRuleAction.class.getName());

    /**
     * Specification : target contains the interface page to be displayed
     */

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Stays empty when step is missing or matches no branch, and that empty name is then
        // looked up as a forward.
        String target = "";
        String step = request.getParameter("step");

        // Requires an authenticated request, since getUserPrincipal returns null otherwise; the
        // login name and its cached user id feed the util calls below.
        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        Long userId = PersistenceCacheUtil.getUserId(loginName);
        // Set only by the steps that read or create a task, and used at the end to build the
        // redirect query.
        Long taskId = null;

        try {
            if ((step != null) && step.equals("showAllTasks")) {

                if (!request.isUserInRole("Crm_Implied_Manage_Workflow")) {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                target = "showAllTasks";
                request.setAttribute("title_key", "crm.title.workflow.all.task");
            }

            else if ((step != null) && step.equals("newTask")) {

                if (!request.isUserInRole("Crm_Implied_Manage_Workflow")) {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                // The bound form is the TaskDetails bean, so presetting its status gives the blank
                // form a default of Not Started.
                TaskDetails taskDetails = (TaskDetails) form;
                taskDetails.setTaskStatus("Not Started");
                request.setAttribute("title_key", "crm.title.workflow.new.task");
                target = "newTask";
            }

            else if ((step != null) && step.equals("showTask")) {

                // Viewing runs without the role check the other steps perform. A missing or
                // non-numeric taskId throws NumberFormatException, which the
                // AuthorizationException handler does not catch, so it leaves execute. This step
                // keeps the id only in the local variable, so it reaches the page through the
                // redirect query.
                taskId = Long.valueOf((request.getParameter("taskId")));

                request.setAttribute("title_key", "crm.title.workflow.show.task");
                target = "showTask";
            }

            else if ((step != null) && step.equals("createTask")) {

                if (!request.isUserInRole("Crm_Implied_Manage_Workflow")) {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                TaskDetails taskDetails = (TaskDetails) form;
                // createTask persists the form under the login name and returns the new id, which
                // is exposed both as an attribute and in the redirect query.
                taskId = WorkFlowTaskUtil.createTask(taskDetails, loginName);
                request.setAttribute("taskId", taskId);
                request.setAttribute("title_key", "crm.title.workflow.show.task");

                target = "showTask";
            }

            else if ((step != null) && step.equals("editTask")) {

                if (!request.isUserInRole("Crm_Implied_Manage_Workflow")) {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                taskId = Long.valueOf((request.getParameter("taskId")));
                // Editing reuses the newTask page, filled from details loaded for this user and
                // passed as the taskDetails attribute rather than through the form.
                TaskDetails taskDetails = WorkFlowTaskUtil.getTaskDetails(taskId, userId);
                request.setAttribute("taskDetails", taskDetails);

                request.setAttribute("title_key", "crm.title.workflow.edit.task");
                target = "newTask";
            }

            else if ((step != null) && step.equals("updateTask")) {

                if (!request.isUserInRole("Crm_Implied_Manage_Workflow")) {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                taskId = Long.valueOf((request.getParameter("taskId")));
                TaskDetails taskDetails = (TaskDetails) form;
                // The id from the request parameter overrides whatever id the submitted form
                // carried before the update.
                taskDetails.setTaskId(taskId);
                WorkFlowTaskUtil.updateTask(taskDetails, userId);
                request.setAttribute("taskId", taskId);

                request.setAttribute("title_key", "crm.title.workflow.show.task");
                target = "showTask";
            }

            else if ((step != null) && step.equals("delTask")) {

                if (!request.isUserInRole("Crm_Implied_Manage_Workflow")) {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                taskId = Long.valueOf((request.getParameter("taskId")));
                // After deletion there is no task to show, so control returns to the list page.
                WorkFlowTaskUtil.deleteTask(taskId);

                request.setAttribute("title_key", "crm.title.workflow.all.task");
                target = "showAllTasks";
            }
        }
        catch (AuthorizationException e) {
            // Errors are saved before returning so the SecurityError page can render them; this
            // path skips the module maps set below.
            recordErrors(request, "crm.security.error");

            target = "SecurityError";
            request.setAttribute("title_key", "crm.title.workflow.task.security");
            return mapping.findForward(target);
        }

        // Index 0 holds the module map and index 1 the singular-name map; both are set for every
        // outcome except the security error.
        LinkedHashMap modulemap[] = CommonDBService.getModuleHashMap();
        request.setAttribute("modulemap", modulemap[0]);
        request.setAttribute("singular_modmap", modulemap[1]);

        ActionForward frwrd = mapping.findForward(target);
        boolean redirect = frwrd.getRedirect();

        // For a redirect the forward path gets the id appended, e.g. a path /showTask.do with
        // taskId 42 becomes /showTask.do?taskId=42. Request attributes do not survive a redirect,
        // so this query is what carries the id.
        if (redirect) {
            return new ActionForward(mapping.findForward(target).getPath() + "?taskId=" + taskId, true);
        }
        else {
            return mapping.findForward(target);
        }
    }

    /**
     * Records a global error under the given message key.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        // saveErrors stores the collection on the request under the Struts errors key for the view
        // to read.
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	private static List parseString(String str, String sep) {

        // Splits str at any character of sep, and runs of separators give no empty tokens, so
        // "a,,b" with "," yields [a, b] and an empty str yields an empty list.
        StringTokenizer tokenizer = new StringTokenizer(str, sep);
        List tokens = new ArrayList();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            tokens.add(token);
        }
        return tokens;
    }
}
