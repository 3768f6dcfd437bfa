/*
 * Reads and writes the mail server settings, held in the first row of CrmMailServerConfig, through
 * a DynaValidatorForm and a non-cached persistence handle. "view" and "edit" copy the row into the
 * form. Only "edit" needs the Crm_Implied_MailServerConfiguration role, and only "edit" copies the
 * two passwords and sets editPage. "save" needs the same role: it updates the existing row or adds
 * a new one, copying every form field in. Port numbers are held as Long in the row and as String
 * in the form. Any other action, including none, leaves target null.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class MailServerConfigAction extends Action
{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		String target = null;
		String action = request.getParameter("action");
		DynaValidatorForm mailConfigForm = (DynaValidatorForm)form;
		try
		{	
			// Because && binds tighter than ||, this is true exactly when action is "view" or
			// "edit".
			if(action != null && action.equals("view") || action != null && action.equals("edit"))
			{
				if(action != null && action.equals("edit"))
				{
					if(!request.isUserInRole("Crm_Implied_MailServerConfiguration"))
						throw new AuthorizationException("Insufficient privileges to perform this operation.");
				}
				// A null Criteria fetches the whole table; only the first row is used.
				DataObject mailObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmMailServerConfig",(Criteria)null);
				// With no stored row the form is forwarded as it came in.
				if(mailObj.containsTable("CrmMailServerConfig"))
				{
					Row row = mailObj.getFirstRow("CrmMailServerConfig");
					String smtpPortNo = null;
					String popPortNo = null;
					// A stored Long port becomes text for the form, and a null port stays null.
					if(row.get("SMTP_PORTNO") != null)
					 smtpPortNo = ((Long)row.get("SMTP_PORTNO")).toString();
					if(row.get("POP_PORTNO") != null)
					 popPortNo = ((Long)row.get("POP_PORTNO")).toString();
					mailConfigForm.set("smtpServerName",row.get("SMTP_SERVERNAME"));
					mailConfigForm.set("smtpPortNo",smtpPortNo);
					mailConfigForm.set("smtpAuthenticated",(Boolean)row.get("ISSMTPAUTHENTICATED"));
					mailConfigForm.set("smtpUserName",row.get("SMTP_USERNAME"));
					if(action.equals("edit"))
						mailConfigForm.set("smtpPassword",row.get("SMTP_PASSWORD"));
					mailConfigForm.set("popServerName",row.get("POP_SERVERNAME"));
					mailConfigForm.set("popPortNo",popPortNo);
					mailConfigForm.set("popAuthenticated",(Boolean)row.get("ISPOPAUTHENTICATED"));
					mailConfigForm.set("popUserName",row.get("POP_USERNAME"));
					if(action.equals("edit"))
						mailConfigForm.set("popPassword",row.get("POP_PASSWORD"));
				}
				if(action.equals("edit"))
					request.setAttribute("editPage","true");
				target = "mailServerConfig";
			}
			else if(action != null && action.equals("save"))
			{
				if(!request.isUserInRole("Crm_Implied_MailServerConfiguration"))
					throw new AuthorizationException("Insufficient privileges to perform this operation.");
				DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmMailServerConfig",(Criteria)null);
				Row row = null;
				// Records whether a row already exists, which decides between updateRow and addRow
				// below.
				boolean exits = false;
				if(dataobject.containsTable("CrmMailServerConfig"))
				{
					exits = true;
					row = dataobject.getFirstRow("CrmMailServerConfig");
				}
				else
				{
					dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
					row = new Row("CrmMailServerConfig");
				}
				
				if(mailConfigForm != null)
				{
					Long smtpPortNo = null;
					Long popPortNo = null;
					// An empty or missing port becomes null; non-numeric text makes new Long
					// throw, which leads to "failure".
					if(mailConfigForm.get("smtpPortNo") != null && !mailConfigForm.get("smtpPortNo").equals(""))
						smtpPortNo =  new Long((String)mailConfigForm.get("smtpPortNo"));
					if(mailConfigForm.get("popPortNo") != null && !mailConfigForm.get("popPortNo").equals(""))
						popPortNo =  new Long((String)mailConfigForm.get("popPortNo"));
					row.set("SMTP_SERVERNAME",mailConfigForm.get("smtpServerName"));
					row.set("SMTP_PORTNO",smtpPortNo);
					row.set("ISSMTPAUTHENTICATED",mailConfigForm.get("smtpAuthenticated"));
					row.set("SMTP_USERNAME",mailConfigForm.get("smtpUserName"));
					row.set("SMTP_PASSWORD",mailConfigForm.get("smtpPassword"));
					row.set("POP_SERVERNAME",mailConfigForm.get("popServerName"));
					row.set("POP_PORTNO",popPortNo);
					row.set("ISPOPAUTHENTICATED",mailConfigForm.get("popAuthenticated"));
					row.set("POP_USERNAME",mailConfigForm.get("popUserName"));
					row.set("POP_PASSWORD",mailConfigForm.get("popPassword"));
				}
				if(exits)
					dataobject.updateRow(row);
				else
					dataobject.addRow(row);
				
				// Writes the data object, which now holds the updated or added row.
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataobject);
				target = "mailServerConfig";
			}	
			
			request.setAttribute("title_key","crm.title.mailserver.config");
		}
		catch(AuthorizationException e)
		{
			// Both role checks end here with a security error and the PermissionDenied forward.
			recordErrors(request,"crm.security.error");
			target = "PermissionDenied";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			target = "failure";
		}
		return mapping.findForward(target);
	}


	private void recordErrors(HttpServletRequest request, String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request,errors);
	}
}
