/*
 * Handles the report-folder screens of the Reports module, choosing a branch from the "step"
 * request parameter: show an empty folder form, load a folder into that form for editing, update,
 * create or delete a folder. Each branch first checks the "Crm_Implied_Manage_Reports" role and
 * throws AuthorizationException when it is missing; the single outer catch turns that into a
 * security-error message and the "SecurityError" forward. The module map is loaded before any
 * branch so that catch can read it for the page title. The chosen forward name is resolved at the
 * end, and a redirecting forward is rebuilt with a module query parameter.
 */
package com.adventnet.crm.reports.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.reports.util.ReportFolderUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomizeReportFolderAction extends Action {
    private static Logger log = Logger.getLogger(CustomizeReportAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        request.setAttribute("module", "Reports");
        
        String step = request.getParameter("step");
        String target = null;
        LinkedHashMap[] modulemap = null;
        try {
        // Loaded first so that the catch block below can take the "Reports" title parameter from
        // modulemap[0].
        modulemap = CommonDBService.getModuleHashMap();
        
        if (step != null && step.equals("newReportFolder")) {
        	
            // The role check is repeated in every branch; failing it throws, and control jumps to
            // the outer catch, skipping the rest of the branch.
            if(!request.isUserInRole("Crm_Implied_Manage_Reports")){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }            
            target = "newReportFolder";
        }		

        else if (step != null && step.equals("editReportFolder")) {
        	
            if(!request.isUserInRole("Crm_Implied_Manage_Reports")){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            // Long.valueOf throws NumberFormatException for a missing or non-numeric id; that
            // exception is not caught here and leaves execute.
            Long id = Long.valueOf(request.getParameter("reportFolderId"));
            Object[] details = ReportFolderUtil.getReportFolderDetails(id);
            // Editing reuses the "newReportFolder" view; the "folderDetails" attribute is what
            // lets that view show an existing folder instead of an empty form.
            request.setAttribute("folderDetails", details);            
            target = "newReportFolder";
        }
        else if (step != null && step.equals("updateReportFolder")) {
            if(!request.isUserInRole("Crm_Implied_Manage_Reports")){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
        	
            Long id = Long.valueOf(request.getParameter("reportFolderId"));
            // The name is trimmed before storing, so " Sales " is saved as "Sales"; an absent
            // parameter makes trim throw NullPointerException.
            String folderName = (request.getParameter("folderName")).trim();
            String folderDesc = request.getParameter("folderDesc");
            String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
            try {
                ReportFolderUtil.updateReportFolder(id, folderName, folderDesc, allowedUsers);
                target = "reportHome";
            } catch (DataAccessException e) {
                recordErrors(request, "crm.report.duplicate.folder.name");
                Object[] details = ReportFolderUtil.getReportFolderDetails(id);
                request.setAttribute("folderDetails", details);
                target = "newReportFolder";
            }
        }
        else if (step != null && step.equals("createReportFolder")) {
            if(!request.isUserInRole("Crm_Implied_Manage_Reports")){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
        	
            String folderName = (request.getParameter("folderName")).trim();
            String folderDesc = request.getParameter("folderDesc");
            String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
            try {
                ReportFolderUtil.createReportFolder(folderName, folderDesc, allowedUsers);
                target = "reportHome";
            } catch (DataAccessException e) {
                recordErrors(request, "crm.report.duplicate.folder.name");
                target = "newReportFolder";
            }
        } else if (step != null && step.equals("delReportFolder")) {
            if(!request.isUserInRole("Crm_Implied_Manage_Reports")){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
        	
            Long id = Long.valueOf(request.getParameter("reportFolderId"));
            // Delete has no inner catch; a failure here propagates out of execute.
            ReportFolderUtil.deleteReportFolder(id);
            target = "reportHome";
        } 
        } catch(AuthorizationException e) {
            recordErrors(request, "crm.security.error");
            target = "SecurityError";
            request.setAttribute("title_key", "crm.title.report.wizard.security.error");
            request.setAttribute("title_param_key", modulemap[0].get("Reports"));
        }
        ActionForward fwd = mapping.findForward(target);
    	// A redirect starts a new request, so the "module" attribute set at the top would be lost;
    	// the path gets "?module=Reports" appended instead, e.g. "/ReportHome.do" becomes
    	// "/ReportHome.do?module=Reports".
    	if(fwd.getRedirect())
    	{
    		return new ActionForward(mapping.findForward(target).getPath()+"?module=Reports", true);
    	}
        else
        	return fwd;
    }

    /**
     * Wraps a message key as a single global error and stores it in the request through
     * Action.saveErrors, where the forwarded view can display it.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors error = new ActionErrors();
        error.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(key));
        saveErrors(request, error);
    }

}
