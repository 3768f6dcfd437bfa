/*
 * Handles a submitted task-creation form: after a role check it decides whether the new task
 * belongs to a lead or contact, to a record of another listed module, or stands alone under Home,
 * and stores it through TaskDBService. The parent id comes from leContModId for Leads and Contacts
 * and from modid for the other listed modules, and an empty or zero id falls back to a standalone
 * insert. The new task id goes into the request as activityId, and createType and actModule choose
 * the forward. A forward that is not already a redirect is rebuilt as one, with the activity id
 * and actModule appended when actId was supplied.
 */
package com.adventnet.crm.activities.tasks.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.activities.tasks.util.TaskDBService;
import com.adventnet.crm.common.actions.CreateActivityForm;

import java.io.IOException;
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

public class CreateTaskAction extends Action {

    static Logger logger = Logger.getLogger(CreateTaskAction.class.getName());

    /**
     * The logo file for major application look and feel
     */
    public static final String LOGO_FILE = "images/loginlogo.gif";

    /**
     * Processes the creation of task from the task creation form
     *
     * @param request  - the HttpServlet request which was sent from the client
     * @param response - the HttpServlet response which will be sent back to the client
     * @return ActionForward - the ActionForward instance telling where control is to be forwarded
     * @throws IOException,ServletException
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        String target = "";
        Long taskId = null;
        // Set the major application look and feel file
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        // The real path of the logo image is stored as a JVM-wide system property, so every
        // request and thread shares one value and the last call wins.
        System.setProperty("logo.file", logofile);

        // id is filled only from actId in the module branch, and later decides whether the
        // redirect URL gets the id, module and anchor suffix.
        Long entId = null;
        Long id = null;
        String actModule = null;
        request.getParameter("returnAnchor");
        try {
            // Is user authorized?
            if (request.isUserInRole("Crm_Implied_Create_Tasks") == false) {
                // Thrown inside the try so the AuthorizationException handler below turns it into
                // the SecurityError forward.
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }

            CreateActivityForm createtask = (CreateActivityForm) form;
            createtask.getHashMap();
            actModule = (String) createtask.getProperty("actModule");
            String module = (String) createtask.getProperty("module");

            // The literal text "null" and the value "Home" count as no module, so such requests
            // take the standalone insert in the else branch.
            if (module != null && module.length() != 0 && !module.equals("null") && !module.equals("Home")) {
                request.setAttribute("module", module);

                String actIdStr = request.getParameter("property(actId)");
                if (actIdStr != null && actIdStr.length() != 0 && !actIdStr.equals("null")) {
                    // A non-numeric actId makes new Long throw NumberFormatException, which ends
                    // in the failure forward.
                    id = new Long(actIdStr);
                }

                String leContIdStr = request.getParameter("property(leContModId)");
                String modIdStr = request.getParameter("property(modid)");

                // A module outside both lists below inserts nothing here and leaves taskId null.
                if (module.equals("Leads") || module.equals("Contacts")) {

                    // "0" means no parent record was chosen; for example leContModId "0" resets
                    // the module attribute to Home and stores the task on its own.
                    if (leContIdStr != null && leContIdStr.length() != 0 && !leContIdStr.equals("0")) {
                        entId = new Long(leContIdStr);
                            // Passes false as the last argument, while MassCreateTaskAction passes
                            // true for each bulk id.
                            taskId = TaskDBService.insertTask(createtask,entId ,request, false);
                    } else {
                        request.setAttribute("module", "Home");
                        taskId = TaskDBService.insertTask(createtask, request);
                    }
                } else if (module.equals("Accounts") || module.equals("Potentials") ||
                        module.equals("Campaigns") || module.equals("Cases") ||
                        module.equals("Products") || module.equals("Vendors") ||
                        module.equals("Quotes") || module.equals("SalesOrders") ||
                        module.equals("PurchaseOrders")|| module.equals("Invoices")) {
                    if (modIdStr != null && modIdStr.length() != 0 && !modIdStr.equals("0")) {
                        entId = new Long(modIdStr);
                        taskId = TaskDBService.insertTask(createtask, entId, request, false);
                    } else {
                        request.setAttribute("module", "Home");
                        taskId = TaskDBService.insertTask(createtask, request);
                    }
                }
            } else {
                request.setAttribute("module", "Home");
                taskId = TaskDBService.insertTask(createtask, request);
            }
            request.setAttribute("activityId", taskId);
            String createType = request.getParameter("createType");
            // saveNewTask and saveNewEvent both go to "success" whatever the module; otherwise
            // actModule, not module, chooses between ModulesTask and Home.
            if (createType != null && (createType.equals("saveNewTask") || createType.equals("saveNewEvent"))) {
                target = "success";
            } else {
                if (actModule != null && actModule.length() != 0 && !actModule.equals("null") && !actModule.equals("Home")) {
                    target = "ModulesTask";
                } else {
                    target = "Home";
                }
            }
        } catch (AuthorizationException e) {
            // Returns at once, so the redirect rewriting after the try is skipped for security
            // errors.
            recordErrors(request, "crm.security.error");
            target = "SecurityError";
            return mapping.findForward(target);
        } catch (Exception e) {
            // Any other exception, such as a bad id or a failure inside insertTask, is logged and
            // sent to the failure forward.
            logger.log(Level.WARNING,e.toString(),e);
            target = "failure";
            return mapping.findForward(target);
        }
        ActionForward frwrd = mapping.findForward(target);
        boolean redirect = frwrd.getRedirect();
        // A forward already set as a redirect is returned as configured, so no id is appended to
        // it.
        if (redirect == true) {
            return frwrd;
        } else {
            if (id != null) {
                // The suffix starts with "&", so the configured path must already hold a query
                // string; with id 42 and actModule "Leads" the path gains
                // "&id=42&module=Leads&returnAnchor=activitypersonality#activitypersonality".
                return (new ActionForward(mapping.findForward(target).getPath() + "&id=" + id + "&module=" + actModule + "&returnAnchor=activitypersonality#activitypersonality", true));
            } else {
                return (new ActionForward(mapping.findForward(target).getPath(), true));
            }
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
