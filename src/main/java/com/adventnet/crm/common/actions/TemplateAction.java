/*
 * Dispatches email template and template folder operations on the "step" request parameter. Each
 * branch loads data through TemplateUtil, places it in request attributes and picks a forward
 * name. Most steps first require the Crm_Implied_Manage_Email_Templates role; without it an
 * AuthorizationException is thrown, and the outer catch turns it into the SecurityError forward
 * with a global error. Create and update steps treat DataAccessException as a duplicate name,
 * record an error and return to the form. A showAllTemplates forward that is a redirect gets its
 * step and title key appended as a query string.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.TemplateDetails;
import com.adventnet.crm.common.util.TemplateUtil;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.Arrays;
import java.util.HashMap;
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

public class TemplateAction extends Action {
	private static Logger logger = Logger.getLogger(TemplateAction.class.getName());
	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
		// A missing or unrecognised step matches no branch, so target stays empty and no
		// attributes are set.
		String target = "";
		String step = request.getParameter("step");
		String module = request.getParameter("module");
        // Only the part before the first colon is kept: "A:B" becomes "A"; a module of just ":"
        // yields no token and stays unchanged.
        if(module!= null){
        StringTokenizer st = new StringTokenizer(module,":");
        if(st.hasMoreTokens()) module = st.nextToken();
		}
		try
		{
		if(step != null && step.equals("showAllTemplates")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
            HashMap templateMap = TemplateUtil.getAllTemplates();
            request.setAttribute("templatesList",templateMap);            	
			request.setAttribute("title_key","crm.new.email.all.folder.view");
			target = "showAllTemplates";
		}else if(step != null && step.equals("viewEmailTemplate")){
			// Long.valueOf throws NumberFormatException on a missing or non-numeric id; only
			// AuthorizationException is caught here, so it propagates out of execute.
			Long emailTemplateId = Long.valueOf(request.getParameter("emailTemplateId"));
	    	TemplateDetails details = TemplateUtil.getTemplateDetails(emailTemplateId);
			request.setAttribute("templateDetails",details);
			request.setAttribute("title_key","crm.new.email.folder.view");
			target = "viewEmailTemplate";
		}
		else if(step != null && step.equals("selectRecordType")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			request.setAttribute("title_key","crm.title.workflow.new.rule.step1");
			target = "newRuleStep1";
        }
		else if(step != null && step.equals("newEmailTemplate")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
    		List folders = TemplateUtil.getAllFolders();
    		request.setAttribute("templateFolders",folders);
    		setModuleFields(request,module);
    		target = "newEmailTemplate";
        }
		else if(step != null && step.equals("newEmailTemplateFolder")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
    		request.setAttribute("title_key","crm.new.email.folder");
    		target = "newEmailTemplateFolder";
		}
		else if(step != null && step.equals("createEmailTemplateFolder")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			String folderName = request.getParameter("folderName");
			String folderDesc = request.getParameter("folderDesc");
			String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
			try{
				TemplateUtil.createEmailTemplateFolder(folderName,folderDesc,allowedUsers);
				HashMap templateMap = TemplateUtil.getAllTemplates();
	            request.setAttribute("templatesList",templateMap);            	
				target = "showAllTemplates";
			}catch(DataAccessException e){
				e.printStackTrace();
				this.recordErrors(request,"crm.template.duplicate.folder.name");
				request.setAttribute("title_key","crm.new.email.folder");
				target = "newEmailTemplateFolder";
			}
		}
		else if(step != null && step.equals("editEmailTemplateFolder")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
    		Long id = Long.valueOf(request.getParameter("templateFolderId"));
    		Object [] details = TemplateUtil.getEmailTemplateFolderDetails(id);
    		request.setAttribute("folderDetails",details);
    		request.setAttribute("title_key","crm.new.email.folder");
    		target = "newEmailTemplateFolder";
		}
		else if(step != null && step.equals("updateEmailTemplateFolder")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			Long id = Long.valueOf(request.getParameter("templateFolderId"));
			String folderName = request.getParameter("folderName");
			String folderDesc = request.getParameter("folderDesc");
			String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
			try{
				TemplateUtil.updateEmailTemplateFolder(id,folderName,folderDesc,allowedUsers);
				HashMap templateMap = TemplateUtil.getAllTemplates();
	            request.setAttribute("templatesList",templateMap);            	
				target = "showAllTemplates";
			}catch(DataAccessException e){
				e.printStackTrace();
				this.recordErrors(request,"crm.template.duplicate.folder.name");
				// On failure the folder details are reloaded from the store, so the form shows the
				// saved values rather than the rejected input.
				Object [] details = TemplateUtil.getEmailTemplateFolderDetails(id);
	    		request.setAttribute("folderDetails",details);
	    		request.setAttribute("title_key","crm.new.email.folder");
				target = "newEmailTemplateFolder";
			}
		}else if(step != null && step.equals("delEmailTemplateFolder")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			Long id = Long.valueOf(request.getParameter("templateFolderId"));
			TemplateUtil.deleteEmailTemplateFolder(id);
			HashMap templateMap = TemplateUtil.getAllTemplates();
            request.setAttribute("templatesList",templateMap);            
			target = "showAllTemplates";
		}
		else if(step != null && step.equals("delEmailTemplate")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			Long emailTemplateId = Long.valueOf(request.getParameter("emailTemplateId"));
			TemplateUtil.deleteEmailTemplate(emailTemplateId);
			HashMap templateMap = TemplateUtil.getAllTemplates();
            request.setAttribute("templatesList",templateMap);            
			target = "showAllTemplates";
		}else if(step != null && step.equals("editEmailTemplate")){
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			Long emailTemplateId = Long.valueOf(request.getParameter("emailTemplateId"));
			TemplateDetails details = TemplateUtil.getTemplateDetails(emailTemplateId);
			// With no module parameter, the template's own record type decides which module fields
			// are offered.
			if(module == null || module.equals("")){
			  module = details.getRecordType();
			}
    		List folders = TemplateUtil.getAllFolders();
    		request.setAttribute("templateFolders",folders);    		
			request.setAttribute("templateDetails",details);
    		setModuleFields(request,module);
    		target = "editEmailTemplate";
		}
		// This is a separate if, not part of the chain above; since step holds one value, at most
		// one branch still runs.
		if(step != null && step.equals("updateEmailTemplate")){  
			// The id is parsed before the role check, so a bad id throws NumberFormatException
			// even for a caller without the role.
			Long emailTemplateId = Long.valueOf(request.getParameter("emailTemplateId"));
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			// The submitted form is the TemplateDetails, and its record type replaces any module
			// from the request parameter.
			TemplateDetails details = (TemplateDetails)form;
			module = details.getRecordType();
			try{
				TemplateUtil.updateEmailTemplate(emailTemplateId,details);
				HashMap templateMap = TemplateUtil.getAllTemplates();
	            request.setAttribute("templatesList",templateMap);            	
				target = "showAllTemplates";
			}catch(DataAccessException e){
				e.printStackTrace();
				this.recordErrors(request,"crm.template.duplicate.name");
				// Unlike the create path, a failed update reloads the stored template, so the edit
				// page shows saved values rather than the submitted ones.
				details = TemplateUtil.getTemplateDetails(emailTemplateId);
		    		List folders = TemplateUtil.getAllFolders();
			request.setAttribute("templateFolders", folders);
				request.setAttribute("templateDetails", details);
				this.setModuleFields(request, module);
				target = "editEmailTemplate";
			}
        }else if(step != null && step.equals("createEmailTemplate"))
           {
			TemplateDetails templateDetails = (TemplateDetails)form; 
			if(!request.isUserInRole("Crm_Implied_Manage_Email_Templates")){
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}
			module = templateDetails.getRecordType();
			try{
					TemplateUtil.createEmailTemplate(templateDetails);
					HashMap templateMap = TemplateUtil.getAllTemplates();
		            request.setAttribute("templatesList",templateMap);            	
					target = "showAllTemplates";
				}catch(DataAccessException e){
					e.printStackTrace();
					this.recordErrors(request,"crm.template.duplicate.name");
		    		List folders = TemplateUtil.getAllFolders();
					request.setAttribute("templateFolders", folders);
					// A failed create redisplays the submitted form object itself, keeping what
					// the user typed.
					request.setAttribute("templateDetails", templateDetails);
					this.setModuleFields(request, module);
					target = "newEmailTemplate";
				}
	   }
		}catch(AuthorizationException e){
			this.recordErrors(request, "crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.template.security");
		}
		
		ActionForward fwd = mapping.findForward(target);
		// A redirect drops request attributes, so the step and title key go onto the forward path
		// as query parameters, letting the next request rebuild the list.
		if(target.equals("showAllTemplates") && fwd.getRedirect())
		{
			return new ActionForward(mapping.findForward(target).getPath()+"?step=showAllTemplates&title_key=crm.security.viewallemailtemps",true);
		}
		return fwd;
	}
	/**
	 * Saves one global error under the given message key on the request, for the forwarded page to
	 * show.
	 */
	private void recordErrors(HttpServletRequest request,String key){
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		this.saveErrors(request, errors);
	}
	/**
	 * Builds the list of modules whose sections ReportDBUtil fetches: User, Organization and the
	 * given module, or only User and the module for a personal account; the result goes to the
	 * moduleFields attribute.
	 */
	private void setModuleFields(HttpServletRequest request,String module)throws Exception{
		String [] moduleStrs = new String [] {"User","Organization", module};
		if(SecurityUtil.isPersonalAccount())
		{
			moduleStrs = new String [] {"User", module};
		}
		HashMap fields = ReportDBUtil.getSections(Arrays.asList(moduleStrs));

		request.setAttribute("moduleFields",fields);
	}
}
