/*
 * Prepares the page for editing a field's value. It copies the module, fieldId and fieldName
 * request parameters into request attributes and sets the page title. Then it requires the
 * customize role. Because the attributes are set before the role check, they are present even when
 * the request is sent to SecurityError.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;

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

public class EditTCValueAction extends Action {
    /**
     * Assigned in the static initializer at the end of the class, when the class is first loaded.
     */
    static Logger logger;

    public EditTCValueAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {

        // getSession() creates an HTTP session if none exists; the returned session is not used
        // here.
        request.getSession();
        String module = request.getParameter("module");
        // The field id stays a String here; no numeric parsing happens in this action.
        String fieldId = request.getParameter("fieldId");
        String fieldLabel = request.getParameter("fieldName");

        request.setAttribute("module",module);
        request.setAttribute("fieldId",fieldId);
        request.setAttribute("fieldName",fieldLabel);
        request.setAttribute("title_key","crm.title.edit.tc.field");
        String target = "success";

        try {
            // only users with the customize role may edit this field
            if (!request.isUserInRole("Crm_Implied_CustomizeRole")) 
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }catch(AuthorizationException e) {
            recordErrors(request,"crm.security.error");
            target = "SecurityError";
        }catch(Exception ex) {
            ex.printStackTrace();
            target = "failure";
        }
        return mapping.findForward(target);
    }
    
    /**
     * Stores one global error under the given message key so the forwarded page can display it.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
    }

    static  {
        logger = Logger.getLogger(EditTCValueAction.class.getName());
    }
}
