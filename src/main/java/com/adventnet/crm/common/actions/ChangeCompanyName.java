/*
 * Struts action that renames the current user's organization. It requires both the
 * admin-configuration and change-username roles, finds the company id for the login name, and
 * updates the NAME column of that AaaOrganization row to the userName parameter. Success returns
 * no forward, security failures go to SecurityError, and other failures become a ServletException.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.IOException;
import java.security.Principal;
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

public class ChangeCompanyName extends Action{
	static Logger logger = Logger.getLogger(ChangeCompanyName.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		String target ="";
		String reqdRole = "Crm_Implied_Change_UserName";
		try
		{
			String companyName = request.getParameter("userName");
			// Both roles are required; lacking either one throws and is reported as a security
			// error.
			if (!request.isUserInRole("Crm_Implied_ViewAdminConfig") || !request.isUserInRole(reqdRole))
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			AuthUtil.getUserCredential().getUserId();
			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Long companyID = PersistenceCacheUtil.getCompanyId(loginName);
			UpdateQuery uq = new UpdateQueryImpl("AaaOrganization");
			uq.setUpdateColumn("NAME",companyName);
			// The update is limited by a criteria on ORG_ID with the caller's company id.
			uq.setCriteria(new Criteria(new Column("AaaOrganization", "ORG_ID"), companyID, 0));
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(uq);
			request.setAttribute("title_key", "crm.title.create.entity");
		}
		catch(AuthorizationException e)
		{
			recordErrors(request,"crm.security.error");
			request.setAttribute("title_key", "crm.title.create.entity.security.error");
			request.setAttribute("title_param_key", "crm.title.create.entity");
			target = "SecurityError";
			return  mapping.findForward(target); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Non-security failures are rethrown wrapped, so the container's error handling takes
			// over instead of a mapped forward.
			throw new ServletException(ex);
		}
		// Returning null means Struts forwards nowhere after a successful rename.
		return null;
	}
	private void recordErrors(HttpServletRequest request,String key){
	
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);
	}
}
