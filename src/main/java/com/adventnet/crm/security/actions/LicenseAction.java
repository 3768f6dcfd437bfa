/*
 * Struts action for the administrator's license screens: showing and submitting a license request,
 * choosing which users are active within the licensed count, uploading a new license file, and
 * browsing past license orders. The branch is chosen by actionType, read from the request
 * parameter or, when that is absent, from a request attribute. Every branch runs only after the
 * admin check and sets a forward name, and most also set a title_key attribute. Exceptions are
 * turned into a forward to LicenseUsers, PermissionDenied or failure.
 */
package com.adventnet.crm.security.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.TransactionLockUtil;
import com.adventnet.crm.security.util.Details;
import com.adventnet.crm.security.util.LicenseLimitExceedsException;
import com.adventnet.crm.security.util.LicenseUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This Action is responsible for all the license related activities that involve placing a license request, updating an issued  license
 * to a higher edition etc.
 */
public class LicenseAction extends Action
{
	/** 
     * This method handles all activities relating to license, like requesting for a license, displaying orders, updating orders, etc.
	 * @param  mapping  The ActionMapping used to select this instance.
	 * @param  form  The ActionForm bean for this request (if any).
	 * @param  request  The request we are processing.
	 * @param  response  The response we are creating.
	 * @return ActionForward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		String target = null;
		Details licenseForm = (Details)form;
		// A forwarded request may carry actionType as an attribute instead of a parameter, so the
		// attribute serves as the fallback.
		String actionType = request.getParameter("actionType");
		if(actionType == null){
			actionType = (String)request.getAttribute("actionType");
			request.setAttribute("licenseMessage", request.getAttribute("licenseMessage"));
		}
		try
		{
		    // The admin check runs before any branch. Its AuthorizationException is caught below
		    // and leads to PermissionDenied with a security error message.
		    if(!SecurityUtil.isAdminLogin()){
			    throw new AuthorizationException("Insufficient privileges to perform this operation.");
			}
			if(actionType != null && actionType.equals("LicenseReqPage"))
			{
				// The organisation and user ids are looked up from the login name of the
				// authenticated principal. This branch returns its forward directly.
				Principal userPrincipal = request.getUserPrincipal();
				String login = userPrincipal.getName();
				Long orgId = PersistenceCacheUtil.getCompanyId(login);
				Long userId = PersistenceCacheUtil.getUserId(login);
				licenseForm = LicenseUtil.getOrgLicenseDetails(orgId,userId);
				request.setAttribute("DetailsForm", licenseForm);
				target = "LicenseReqPage";
				request.setAttribute("title_key", "crm.title.license.reqpage");
				return mapping.findForward(target);
			}
			else if(actionType != null && actionType.equals("LicenseRequest"))
			{
				// The order is stored first because the request mail needs the order id it
				// returns.
				Long orderId = LicenseUtil.updateOrgLicenseDetails(licenseForm);
				LicenseUtil.sendLicenseRequestMail(licenseForm,orderId);
				request.setAttribute("AdditionalUsers",licenseForm.getAddUsersCount());
				request.setAttribute("PaymentMode",licenseForm.getPaymentMode());
				target = "LicenseReqConfirm";
				request.setAttribute("title_key", "crm.title.license.reqconfirm");
			}
			else if(actionType != null && actionType.equals("UpdateRequest"))
			{
				target = "LicenseUpdate";
				request.setAttribute("title_key", "crm.title.license.updpage");
			}
			else if(actionType != null && actionType.equals("LicenseUsers"))
			{
				target = "LicenseUsers";
				request.setAttribute("title_key", "crm.title.license.users");
			}
			else if(actionType != null && actionType.equals("LicenseUsersEdit"))
			{
				Long allowedUsersCount = new Long(LicenseUtil.getAllowedUserCount());
				request.setAttribute("allowedUsers",allowedUsersCount);
				request.setAttribute("editUsers", "true");
				target = "LicenseUsers";
				request.setAttribute("title_key", "crm.title.license.usersedit");
			}
			else if(actionType != null && actionType.equals("LicenseUsersUpdate"))
			{
				// User activation runs inside a transaction, and the DEACTIVATEUSERS lock is taken
				// after begin. Exceeding the license limit rolls back and reopens the edit view
				// with an error, while any other failure rolls back and forwards to failure.
				TransactionManager transactionManager = null;
				try
				{
					transactionManager = PersistenceCacheUtil.getTransactionManager();
					transactionManager.begin();
					TransactionLockUtil.getLock("DEACTIVATEUSERS");
					LicenseUtil.activateUsers(request);
					transactionManager.commit();
					target = "LicenseUsers";
					request.setAttribute("title_key", "crm.title.license.users");
				}
				catch(LicenseLimitExceedsException llee){
					transactionManager.rollback();
					request.setAttribute("editUsers", "true");
					recordErrors(request,"crm.license.error.exceeds.limit");
					target = "LicenseUsers";
				}
				catch(Exception e){
					transactionManager.rollback();
					e.printStackTrace();
					target="failure";
					request.setAttribute("title_key", "crm.title.license.error");
				}
			}
			else if(actionType != null && actionType.equals("LicenseUpdating"))
			{
				try
				{
					FormFile licenseFile = licenseForm.getLicenseFile();
					String fileName = licenseFile.getFileName();
					// keep only the last path element so the upload stays inside the licenses folder
					if(fileName != null)
						fileName = new File(fileName).getName();
					InputStream is = licenseFile.getInputStream();
					// The upload is buffered in memory, in an array sized by available(). It is
					// then written to the licenses folder under the server.dir system property.
					byte[] b =  new byte[is.available()];
					is.read(b);
					
					
					String home = System.getProperty("server.dir");
					File file = new File(home+File.separator+ "licenses"+ File.separator+ fileName);
					FileOutputStream fos = null ;
					try
					{
						fos = new FileOutputStream(file);
						fos.write(b);
					}
					finally
					{
						if(fos != null)
						    fos.close();
					}
					String existing_license_dir = home + File.separator;
					String new_license_dir = home + File.separator  + "licenses" + File.separator + fileName ;
					CMDClass cmd = new CMDClass();
					boolean success = false;
					Wield w = Wield.getInstance();
					Validation valid = Validation.getInstance();
					// The first user listed in the uploaded license is validated against the
					// license in the server home. The new file is copied over only on success, and
					// IssueManager is invoked in both outcomes.
					String user = (String)((String)cmd.getUserList(new_license_dir).elementAt(0));
					success = valid.doValidation(existing_license_dir, user, new_license_dir,false);
					if(success){
						valid.copyLicenseFile(existing_license_dir,new_license_dir);
						w.validateInvoke("IssueManager");
						request.setAttribute("message","crm.license.upgrade.success");
					}else{
						w.validateInvoke("IssueManager");
						request.setAttribute("message","crm.license.upgrade.failed");
					}
				}
				catch(Exception e)
				{
					// Any failure during upload or validation is reported as a failed upgrade, and
					// the confirmation page is still shown.
					e.printStackTrace();
					request.setAttribute("message","crm.license.upgrade.failed");
				}
				target = "LicenseUpdConfirm";
				request.setAttribute("title_key", "crm.title.license.updconfirm");
			}
			else if(actionType != null && actionType.equals("LicOrderList")){
				TableNavigatorModel tableModel = LicenseUtil.getLicenseOrderTNModel();
				String removeattribute = "tableModel_userList";
				HttpSession session = request.getSession();
				// A user-list table model kept in the session is dropped before the order history
				// model is placed on the request.
				session.removeValue(removeattribute);
				request.setAttribute("tableModel", tableModel);
				target = "LicOrderList";
				request.setAttribute("title_key","crm.title.license.orderhis");
			}
			else if(actionType != null && actionType.equals("LicenseOrderView"))
			{
				String order_Id = request.getParameter("orderId");
				// Without an orderId parameter the view opens with no DetailsForm. A value that
				// isn't a number throws and reaches the generic failure handler.
				if(order_Id != null ){
					Long orderId = new Long(order_Id);
					Details orderForm = LicenseUtil.getLicenseHistoryByOrderId(orderId);
					request.setAttribute("DetailsForm", orderForm);
				}
				target = "LicenseOrderView";
				request.setAttribute("title_key","crm.title.license.orderhis.view");
			}
		}
		catch (LicenseLimitExceedsException e)
		{
			// Reached by a limit exception from any branch other than LicenseUsersUpdate, which
			// handles its own.
			request.setAttribute("editUsers", "true");
			recordErrors(request,"crm.license.error.exceeds.limit");
			target = "LicenseUsers";
		}
		catch(AuthorizationException e){
			recordErrors(request,"crm.security.error");
			target = "PermissionDenied";
		}
		catch (Exception e)
		{
			target = "failure";
			e.printStackTrace();
			request.setAttribute("title_key", "crm.title.license.error");
		}
		// An actionType that matches no branch leaves target null, and findForward receives that
		// null.
		return mapping.findForward(target);
	}
	/**
	 * Stores a single global ActionError for the given message key on the request through
	 * Action.saveErrors.
	 */
	private void recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		saveErrors(request,errors);
	}
}
