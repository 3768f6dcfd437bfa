/*
 * Shows and saves the single web-to-case settings record. execute first requires the
 * Crm_Implied_Web_To_Cases role; without it, it records a global error and forwards to
 * "SecurityError". An operation of "save" writes the checkbox, template, return URL and owner
 * values into the first CrmWebCaseSettings row, creating that row when the table is empty, and
 * forwards to "save". Any other operation reads the row and its owner's name into request
 * attributes and forwards to "show". Any exception is printed and rethrown wrapped in a
 * ServletException.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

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

public class WebToCaseSetAction extends Action
{
	static Logger logger= Logger.getLogger(WebToCaseSetAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
								 HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		String target = null;

		try
		{
			String operation = request.getParameter("operation");

			String reqdRold = "Crm_Implied_Web_To_Cases";

			// The role check comes before every database read and write, so a caller without the
			// role changes nothing.
			if(! request.isUserInRole(reqdRold)){
				recordErrors(request,"crm.security.error");
				target="SecurityError";
				return mapping.findForward(target);
			}

			if(operation!=null && operation.equals("save"))
			{
				Long emailTemplateId=null;
				String webleadenabled = request.getParameter("webleadenabled");
				String createContact = request.getParameter("webcontactenabled");
				String returnURL = request.getParameter("returnURL");
				// An absent or empty emailTemplateId leaves the id null, and that null is still
				// written below, which clears any stored template. A non-numeric value throws
				// NumberFormatException, which surfaces as a ServletException.
				if(request.getParameter("emailTemplateId") != null && !request.getParameter("emailTemplateId").equals("") ){
					emailTemplateId = new Long(request.getParameter("emailTemplateId"));
				}
				SelectQueryImpl sqry = new SelectQueryImpl(new Table("CrmWebCaseSettings"));
				sqry.addSelectColumn(new Column(null,"*"));
				DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
				Row row = null;
				// Records whether a row was loaded, so the same row object is later either updated
				// in place or added as new. A new row also gets the current user's id as
				// CREATEDBYID.
				boolean exits = false;
				if(dataobject.containsTable("CrmWebCaseSettings")){
					exits = true;
					row = dataobject.getFirstRow("CrmWebCaseSettings");
				}
				else {
					dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
					row = new Row("CrmWebCaseSettings");
					Long createdById = AuthUtil.getUserCredential().getUserId();
					row.set("CREATEDBYID",createdById);
				}
				// Checkbox fields arrive as "on" when ticked and are absent otherwise, so any
				// other value, including null, stores false.
				if(webleadenabled != null && webleadenabled.equals("on")) {
					row.set("ISENABLED", new Boolean(true));
				} else {
					row.set("ISENABLED", new Boolean(false));
				}
				if(createContact != null && createContact.equals("on")) {
					row.set("CREATECONTACT", new Boolean(true));
				} else {
					row.set("CREATECONTACT", new Boolean(false));
				}
				row.set("EMAILTEMPLATEID",emailTemplateId);
				row.set("RETURNURL",returnURL);
				// OWNERID changes only when salesManId is sent; otherwise the existing owner is
				// kept. A non-numeric value aborts the whole save.
				if(request.getParameter("salesManId")!=null){
					long salesManId = Long.parseLong(request.getParameter("salesManId"));
					row.set("OWNERID",new Long(salesManId));
				}
				if(exits) {
					dataobject.updateRow(row);
				} else {
					dataobject.addRow(row);
				}
				// One update call persists either the modified row or the added row.
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataobject);
				// operation is "save" here, so that string names the forward.
				target = operation;
			}
			else
			{
				SelectQueryImpl sqry = new SelectQueryImpl(new Table("CrmWebCaseSettings"));
				sqry.addSelectColumn(new Column(null,"*"));
				sqry.addJoin(new Join(new Table("CrmWebCaseSettings"),new Table("CrmEmailTemplate"),
						new String[] {"EMAILTEMPLATEID"},new String[] {"EMAILTEMPLATEID"},1));
				sqry.addJoin(new Join(new Table("CrmWebCaseSettings"),new Table("AaaUser"),
						new String[] {"OWNERID"},new String[] {"USER_ID"},1));
				DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
				Row row = null;
				if(dataObj.containsTable("CrmWebCaseSettings")){
					row = dataObj.getFirstRow("CrmWebCaseSettings");
					Boolean isEnabled = (Boolean)row.get("ISENABLED");
					Boolean createContact =(Boolean)row.get("CREATECONTACT");
					String returnURL = (String)row.get("RETURNURL");
					Long userID = (Long)row.get("OWNERID");
					Long emailTemplateId = (Long)row.get("EMAILTEMPLATEID");
					request.setAttribute("isEnabled",isEnabled);
					request.setAttribute("createContact",createContact);
					request.setAttribute("returnURL",returnURL);
					request.setAttribute("emailTemplateId",emailTemplateId);
					// The owner's name is set only when the settings row has an OWNERID and the
					// joined user row came back. First and last names are concatenated directly.
					if(userID!=null && dataObj.containsTable("AaaUser")){
						row = dataObj.getFirstRow("AaaUser");
						String firstName = (String)row.get("FIRST_NAME");
						String lastName = (String)row.get("LAST_NAME");
						Long userId = (Long)row.get("USER_ID");
						String userName = firstName+lastName;
						request.setAttribute("userId",userId);
						request.setAttribute("userName",userName);
					}
				}
				target = "show";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		return (mapping.findForward(target));
	}
	/**
	 * Wraps the message key in a global ActionError and stores it on the request through
	 * Action.saveErrors, so the forwarded page can render it.
	 */
	private void recordErrors(HttpServletRequest request,String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request,errors);
	}

	
}
