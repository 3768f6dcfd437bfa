/*
 * Serves the security pages of a Struts web application by dispatching on the "actionName" request
 * parameter: sign-up, account and user creation, password changes, organization and logo edits,
 * role management and per-role field access. Every call first stores the real file paths of
 * several HTML templates and a logo image as JVM system properties. The sign-up actions and
 * createAccount run without a login; every other action reads the caller's principal, checks a
 * container role where the branch requires one, does its work through SecurityUtil and
 * PersistenceCacheUtil, and picks a forward name. Writes that span several steps run inside a
 * TransactionManager transaction that is committed on success and rolled back in the branch's
 * catch. A closing block turns some forward names into redirects that carry the needed ids in the
 * query string.
 */
package com.adventnet.crm.security.actions;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DumpUtil;
import com.adventnet.crm.common.util.FileOutOfLimitException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.TransactionLockUtil;
import com.adventnet.crm.security.util.Details;
import com.adventnet.crm.security.util.LicenseLimitExceedsException;
import com.adventnet.crm.security.util.LicenseUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fs.FileStore;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This Action creates accounts,users as well as views organization, roles and
 * users.
 */
public class SecurityAction extends Action {
    /**
     * Holds no fields, so each request's state lives only in locals and in request and session
     * attributes.
     */
    public SecurityAction() {
    }

    /**
     * Returns the mapping forward named by the chosen target, or a new redirecting ActionForward
     * built from it; failures are shown as Struts global errors rather than thrown, except errors
     * raised before the first branch or by the final forward lookup.
     */
    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// System properties are process-wide, so every request rewrites these keys with the real
		// paths of this servlet context before any branch runs.
		String newAccTemplate = request.getSession().getServletContext()
				.getRealPath("html/NewAccount.html");
		System.setProperty("template.new.account", newAccTemplate);
		String newUserTemplate = request.getSession().getServletContext()
				.getRealPath("html/NewUser.html");
		System.setProperty("template.new.user", newUserTemplate);
		String resetPasswdTemplate = request.getSession().getServletContext()
				.getRealPath("html/ResetPassword.html");
		System.setProperty("template.reset.password", resetPasswdTemplate);

		String deactivateUserTemplate = request.getSession()
				.getServletContext().getRealPath("html/DeactivateUser.html");
		String reactivateUserTemplate = request.getSession()
				.getServletContext().getRealPath("html/ReactivateUser.html");
		System.setProperty("template.deactivate.user", deactivateUserTemplate);
		System.setProperty("template.reactivate.user", reactivateUserTemplate);

		String logo = request.getSession().getServletContext().getRealPath(
				"images/loginlogo.gif");
		System.setProperty("logo.file", logo);

		// Used only when building the ViewRole redirect URL at the end.
		String mode = request.getParameter("mode");
		String action = request.getParameter("actionName");
		request.getParameter("inputPage");

		// Checked against the session word in createAccount only.
		String inputWord = request.getParameter("secureWord");
		// the word of the picture, kept in the session by the sign-up page that drew it
		String decryptWord = (String) request.getSession().getAttribute("imageWord");

		String target = null;
		/**
		 * There may be some actions that do not require being logged in ! For
		 * example, when a first user is creating an account, he is not logged
		 * in.
		 */

		Long userId = null;
		// userId and roleId are declared outside the branches so the redirect block can append
		// them to query strings.
		Long roleId = null;
		// Stays null unless a branch begins a transaction; only those branches call commit or
		// rollback.
		TransactionManager transactionManager = null;

		// A missing actionName makes this call throw before any forward is chosen. These three
		// actions need no login and only set a title key, for example "crm.title.security.SignUp".
		if (action.equals("signUp")) {
			target = "SignUp";
			request.setAttribute("title_key", "crm.title.security." + target);
			return (mapping.findForward(target));
		}

		else if (action.equals("CustomerLogin")) {
			target = "CustomerLogin";
			request.setAttribute("title_key", "crm.title.security." + target);
			return (mapping.findForward(target));
		}

		else if (action.equals("SimpleSignUp")) {
			target = "SimpleSignUp";
			request.setAttribute("title_key", "crm.title.security." + target);
			return (mapping.findForward(target));
		}

		else if (action.equals("createAccount")) {
			// The mapping for this action must bind a Details form, or this cast fails.
			Details acc = (Details) form;

			try {
				/**
				 * Validation of secureword image.
				 */

				if (decryptWord == null || !decryptWord.equals(inputWord)) {
					recordErrors(request, "crm.security.imageword.mismatch");
					if (!SecurityUtil.getMode().equals("SAS")) {
						target = "ProductHomeLogin";
					} else {
						target = "CustomerLogin";
					}
					return (mapping.findForward(target));
				}

				// The transaction begins before the AaaUser check, so the check and the account
				// creation run in the same transaction.
				transactionManager = PersistenceCacheUtil
						.getTransactionManager();
				transactionManager.begin();
				String password = null;
				String fullname = null;

				// A non-null PASSWORD request attribute selects the SAS branch below; when it is
				// null the account is created through SecurityUtil.createAccount.
				password = (String) request.getAttribute("PASSWORD");
				fullname = (String) request.getAttribute("NAME");

				if (password == null) { // Non - SAS mode

					if (!SecurityUtil.getMode().equals("SAS")) {
						// A null criteria fetches every AaaUser row, so the table is present
						// whenever any user exists; in that case only the first account may be
						// made, and this request is refused and rolled back.
						DataObject dobj = PersistenceCacheUtil
								.getNonCachePersistenceHandle().get("AaaUser",
										(Criteria) null);
						if (dobj.containsTable("AaaUser")) {
							transactionManager.rollback();
							recordErrors(
									request,
									"crm.security.download.product.account.exceeds");
							target = "ProductHomeLogin";
							return (mapping.findForward(target));
						}

					}

					userId = SecurityUtil.createAccount(acc);
				} else { // SAS Mode
					// In the SAS branch the login already has a user id, which is looked up by
					// name and set on the form together with the password before createAccountSAS
					// runs.
					userId = PersistenceCacheUtil.getUserIdfromName(acc
							.getJ_username());
					acc.setUserId(userId);
					acc.setJ_password(password);
					SecurityUtil.createAccountSAS(acc);
				}

				// Modules are populated for the new user inside the same transaction, before the
				// commit.
				CommonDBService.populateModules(userId, request);

				target = "AccountConfirmation";
				transactionManager.commit();
				request.setAttribute("loginName", acc.getJ_username());
				request.setAttribute("title_key", "crm.title.security."
						+ target);
			} catch (Exception e) {
				// Duplicate logins are recognized only by a table tag, "[SASUserAccounts]" or
				// "[AaaLogin]", in the exception message; other failures keep the target already
				// chosen.
				if (e.getMessage().indexOf("[SASUserAccounts]") != -1
						|| (e.getMessage().indexOf("[AaaLogin]") != -1)) {
					recordErrors(request, "crm.security.duplicate.loginName");
					target = "CustomerLogin";

				}

				e.printStackTrace();
				request.setAttribute("title_key", "crm.title.security."
						+ target);
				transactionManager.rollback();
			}

			return (mapping.findForward(target));
		}

		else {
			// A request without a principal throws at getName; the generic catch below turns that
			// into the SecurityError page.
			try {
				java.security.Principal userPrincipal = request
						.getUserPrincipal();
				String login = userPrincipal.getName();
				// Only editUser and updateUser use curUserId, to let a user without the admin role
				// edit their own record.
				Long curUserId = PersistenceCacheUtil.getUserId(login);

				if (action.equals("viewAllUsers")) {
					// Each failed role check throws AuthorizationException, which the outer catch
					// maps to the SecurityError forward.
					if (!request.isUserInRole("Crm_Implied_ViewAdminConfig")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					target = "ViewAllUsers";
				}

				else if (action.equals("newUser")) {

					try {
						// The license check runs before the role check, so the license limit page
						// is returned whatever roles the caller holds.
						LicenseUtil.checkLicenseType();
					} catch (LicenseLimitExceedsException e) {
						target = "LicenseLimitExceeds";
						request.setAttribute("actionType", "LicenseReqPage");
						request.setAttribute("licenseMessage",
								"crm.license.createuser.exceeds");
						return (mapping.findForward(target));
					}

					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					List roles = SecurityUtil.getAllRoles();
					request.setAttribute("roles", roles);
					// The actionName attribute tells the shared NewUser page which action it was
					// opened for.
					request.setAttribute("actionName", action);
					target = "NewUser";
				}

				else if (action.equals("viewFieldRoles")) {
					if (!request
							.isUserInRole("Crm_Implied_Field_Level_Permissions")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					target = "ViewFieldRoles";
				}

				else if (action.equals("viewModules")) {
					if (!request
							.isUserInRole("Crm_Implied_Field_Level_Permissions")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					target = "ViewModules";
					// Passed through as the raw string; it is not parsed here.
					String roleIdParam = request.getParameter("roleId");
					request.setAttribute("roleId", roleIdParam);
				}

				else if (action.equals("viewFields")) {
					if (!request
							.isUserInRole("Crm_Implied_Field_Level_Permissions")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					String module = request.getParameter("module");
					request.setAttribute("module", module);
					request.getParameter("modes");
					target = "ViewFields";

					// Any value of "ajax", even an empty one, switches to the AjaxViewFields
					// forward; index 0 of the returned array is the module map and index 1 the
					// singular module map.
					if (request.getParameter("ajax") != null) {
						LinkedHashMap[] modulemap = CommonDBService
								.getModuleHashMap();
						request.setAttribute("modulemap", modulemap[0]);
						request.setAttribute("singular_modmap", modulemap[1]);
						target = "AjaxViewFields";
					}
				}

				else if (action.equals("edit")) {
					target = "editsave";
				}

				else if (action.equals("view")) {
					if (!request
							.isUserInRole("Crm_Implied_Field_Level_Permissions")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					String module = request.getParameter("module");
					// Field access is saved only when "bool" equals "sw"; otherwise the branch
					// only loads the module maps.
					if ((request.getParameter("bool") != null)
							&& (request.getParameter("bool").equals("sw"))) {
						String roleIds = request.getParameter("roleId");

						// Joins each role-field relation to its tab and its field, filtered to the
						// given role id and to the tab whose NAME is the requested module.
						SelectQuery sq = new SelectQueryImpl(new Table(
								"CrmRoleFieldRel"));
						sq.addSelectColumn(new Column(null, "*"));
						sq.addJoin(new Join("CrmRoleFieldRel", "CrmTab",
								new String[] { "TABID" },
								new String[] { "TABID" }, Join.INNER_JOIN));
						sq.addJoin(new Join("CrmRoleFieldRel", "CrmField",
								new String[] { "FIELDID" },
								new String[] { "FIELDID" },
								Join.INNER_JOIN));
						Criteria cr = new Criteria(new Column(
								"CrmRoleFieldRel", "ROLEID"), roleIds,
								Criteria.EQUAL);
						cr = cr
								.and(new Criteria(new Column("CrmTab", "NAME"),
										module, Criteria.EQUAL));
						sq.setCriteria(cr);
						DataObject relobj = PersistenceCacheUtil
								.getNonCachePersistenceHandle().get(sq);
						Iterator rows = relobj.getRows("CrmRoleFieldRel");
						while (rows.hasNext()) {
							Row fieldRow = (Row) rows.next();

							Long fieldId = (Long) fieldRow.get("FIELDID");

							// The matching CrmField row comes from the same DataObject, so no
							// further query runs per field.
							Row relRow = relobj.getRow("CrmField", new Criteria(
									new Column("CrmField", "FIELDID"), fieldId,
									Criteria.EQUAL));
							long presense = (Long) relRow.get("PRESENCE");
							String fieldName = (String) relRow
									.get("FIELDLABEL");
							// A PRESENCE of 2 forces ACCESS to TRUE whatever the form sent;
							// otherwise ACCESS is TRUE only when a parameter named exactly after
							// the field label is present, as an unchecked checkbox sends nothing.
							// Example: label "Email" with no "Email" parameter and PRESENCE 1
							// gives FALSE.
							if (presense == 2) {
								fieldRow.set("ACCESS", Boolean.TRUE);
							}

							else if (request.getParameter(fieldName) != null) {
								fieldRow.set("ACCESS", Boolean.TRUE);
							} else {
								fieldRow.set("ACCESS", Boolean.FALSE);
							}
							// updateRow only marks the row in the DataObject; the single update
							// call below writes every changed row together.
							relobj.updateRow(fieldRow);
						}
						PersistenceCacheUtil.getNonCachePersistenceHandle()
								.update(relobj);

					}
					
					// The module maps load after any save, so the returned page reflects the new
					// access values.
					LinkedHashMap[] modulemap = CommonDBService
							.getModuleHashMap();
					request.setAttribute("modulemap", modulemap[0]);
					request.setAttribute("singular_modmap", modulemap[1]);
					target = "ajaxeditsave";
					
					if (request.getParameter("ajax") != null) {
					}

				}
				
				else if (action.equals("changePassword")) {
					target = "ChangePassword";
				}

				else if (action.equals("resetPassword")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					// Every parameter whose value is "on" is taken as "user_<id>" and the first
					// five characters are stripped; for example "user_42=on" adds 42. An "on"
					// parameter with any other name makes Long.valueOf throw, which leads to the
					// SecurityError page.
					List userIds = new ArrayList();
					Enumeration params = request.getParameterNames();
					while (params.hasMoreElements()) {
						String param = (String) params.nextElement();
						String value = request.getParameter(param);
						if (value.equals("on")) {
							param = param.substring("user_".length());
							userIds.add(Long.valueOf(param));
						}
					}
					// The returned map is placed on the request for the confirmation page to list
					// the affected users.
					HashMap users = SecurityUtil.resetPasswords(userIds);
					request.setAttribute("usersInfo", users);
					target = "ResetPasswordConfirmation";

				}

				/**
				 * A PasswordException thrown by AAA means the old password
				 * was wrong.
				 */
				else if (action.equals("updatePassword")) {
					String oldPassword = request.getParameter("j_oldpassword");
					String newPassword = request.getParameter("j_password");
					String retypedPassword = request
							.getParameter("retypedPassword");
					// A missing j_password parameter makes equals throw, which leads to the
					// SecurityError page; a mismatch returns to ChangePassword with an error and
					// no change.
					if (!newPassword.equals(retypedPassword)) {
						recordErrors(request,
								"crm.security.new.passwords.mismatch");
						target = "ChangePassword";
					} else {

						try {
							String password = null;
							password = (String) request
									.getAttribute("PASSWORD");
							// The password is changed only when no PASSWORD attribute is set; when
							// one is set no call is made here and the flow still goes to "finish".
							if (password == null) {
								SecurityUtil.changePassword(login, oldPassword,
										newPassword);
							}

							target = "finish";
						} catch (PasswordException e) {
							recordErrors(request,
									"crm.security.old.password.incorrect");
							target = "ChangePassword";
						}
					}
				}

				else if (action.equals("viewAllRoles")) {
					if (!request.isUserInRole("Crm_Implied_ViewAdminConfig")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					List roles = SecurityUtil.getAllRoles();
					request.setAttribute("roles", roles);
					target = "ViewAllRoles";
				}

				else if (action.equals("viewUser")) {
					if (!request.isUserInRole("Crm_Implied_ViewAdminConfig")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					// Parsed here so the ViewUser redirect can carry it as userId.
					userId = Long.valueOf(request.getParameter("userId"));
					target = "ViewUser";
				}

				else if (action.equals("viewOrg")) {

					// Only "delImage=true" deletes. The file name is read before the database row
					// is deleted, then the file is removed from the FileStore named by the company
					// id; for example company 1001 uses store "1001" and path "/" plus FILENAME.
					if ((request.getParameter("delImage") != null)
							&& request.getParameter("delImage").equals("true")) {

						Long orgId = PersistenceCacheUtil.getCompanyId(login);

						SelectQuery qry = new SelectQueryImpl(new Table(
								"CrmCompanyLogo"));
						qry.addSelectColumn(new Column(null, "*"));
						Criteria crt = new Criteria(new Column(
								"CrmCompanyLogo", "COMPANYID"), orgId,
								Criteria.EQUAL);
						qry.setCriteria(crt);
						DataObject orgDo = PersistenceCacheUtil
								.getNonCachePersistenceHandle().get(qry);
						Row logoRow = orgDo.getFirstRow("CrmCompanyLogo");
						String fileName = (String) logoRow.get("FILENAME");
						String fileStoreName = orgId.toString().trim();
						FileStore fhandle = FileStore.getStore(fileStoreName);
						PersistenceCacheUtil.getNonCachePersistenceHandle()
								.delete(crt);
						fhandle.delete("/" + fileName);
						request.setAttribute("delImage", "true");
					}

					target = "ViewOrg";
				}

				/**
				 * Handles changes in primary contact
				 */
				else if (action.equals("editOrg")) {
					// The company id is looked up before the role check, so the lookup runs even
					// for callers who are then refused.
					Long orgId = PersistenceCacheUtil.getCompanyId(login);
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					String contactInfo_Id = request
							.getParameter("contactInfo_Id");
					// A null or empty contact id skips the change, and the organization details
					// are still loaded for the edit page.
					if ((contactInfo_Id != null) && !contactInfo_Id.equals("")) {
						SecurityUtil.changePrimaryContact(contactInfo_Id);
					}

					HashMap orgDetails = SecurityUtil.getOrganization(orgId);
					request.setAttribute("orgDetails", orgDetails);
					target = "EditOrg";
				}

				else if (action.equals("updateOrg")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					Details orgForm = (Details) form;
					try {
						FormFile logoFile = orgForm.getCompanyLogo();

						// 20480 bytes is 20 × 1024. The size is checked before updateOrganization,
						// so an oversized logo changes nothing; for example 25000 bytes throws and
						// returns EditOrg with the size error.
						if (orgForm.getCompanyLogo() != null) {
							/**
							 * the size is specified in bytes and it should not exceed 
							 * 20 kilo bytes
							 */
							int fileSize = logoFile.getFileSize();
							if (fileSize > 20480) {
								throw new FileOutOfLimitException();
							}
						}

						SecurityUtil.updateOrganization(orgForm);
						HashMap orgDetails = SecurityUtil
								.getOrganization(Long.valueOf(orgForm
										.getOrgId()));
						request.setAttribute("orgDetails", orgDetails);
						target = "ViewOrg";
					} catch (DataAccessException dae) {
						// Any DataAccessException from the update is reported as a duplicate
						// organization name; both catches reload the organization so the EditOrg
						// page can be shown again.
						recordErrors(request, "crm.security.duplicate.orgName");
						target = "EditOrg";
						HashMap orgDetails = SecurityUtil
								.getOrganization(Long.valueOf(orgForm
										.getOrgId()));
						request.setAttribute("orgDetails", orgDetails);
					} catch (FileOutOfLimitException fe) {
						recordErrors(request, "crm.security.company.logo.size");
						target = "EditOrg";
						HashMap orgDetails = SecurityUtil
								.getOrganization(Long.valueOf(orgForm
										.getOrgId()));
						request.setAttribute("orgDetails", orgDetails);
					}

				}

				else if (action.equals("newRole")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					List roles = SecurityUtil.getAllRoles();
					request.setAttribute("roles", roles);
					target = "NewRole";
				}

				else if (action.equals("deleteRole")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					roleId = Long.valueOf(request.getParameter("roleId"));
					// Index 2 of the role info array holds the role name used for deletion;
					// deleteRole returns false when it refuses, and the role list is reloaded
					// after the call so the page reflects the result.
					Object[] info = SecurityUtil.getRoleInfo(roleId);
					String roleName = (String) info[2];
					boolean deleted = SecurityUtil
							.deleteRole(roleName, roleId);

					List roles = SecurityUtil.getAllRoles();
					request.setAttribute("roles", roles);

					if (!deleted) {
						recordErrors(request,
								"crm.security.stdrole.del.restriction");
					}

					target = "ViewAllRoles";
				}

				else if (action.equals("createNewRole")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					// A missing roleName or a non-numeric existingRoleId throws and leads to the
					// SecurityError page.
					String roleName = request.getParameter("roleName").trim();

					Long existingRoleId = Long.valueOf(request
							.getParameter("existingRoleId"));

					roleId = SecurityUtil.createNewRole(roleName,
							existingRoleId);
					// A null id from createNewRole is treated as a duplicate name; on success dump
					// modules are inserted for the new role and its id goes into the ViewRole
					// redirect.
					if (roleId == null) {
						recordErrors(request, "crm.security.duplicate.role");
						List roles = SecurityUtil.getAllRoles();
						request.setAttribute("roles", roles);
						target = "NewRole";
					} else {
						DumpUtil.insertDumpModulesForRole(roleId);
						target = "ViewRole";
					}

				}

				else if (action.equals("viewRole")) {
					if (!request.isUserInRole("Crm_Implied_ViewAdminConfig")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					roleId = Long.valueOf(request.getParameter("roleId"));
					request.setAttribute("title_key", "crm.title.security."
							+ action);
					target = "ViewRole";
				}

				else if (action.equals("editRole")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					roleId = Long.valueOf(request.getParameter("roleId"));
					Object[] info = SecurityUtil.getRoleInfo(roleId);
					String roleName = (String) info[2];

					// Only role names starting with "Crm_Custom", for example "Crm_Custom_Sales",
					// continue to ViewRole; any other name returns to the role list with an error.
					if (!roleName.startsWith("Crm_Custom")) { // only user
																// defined roles
																// can be edited
						recordErrors(request,
								"crm.security.stdrole.edit.restriction");
						target = "ViewAllRoles";
					} else {
						target = "ViewRole";
					}
				}

				else if (action.equals("updateRole")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					roleId = Long.valueOf(request.getParameter("roleId"));
					// Every parameter whose value is "on" must have a numeric name, which becomes
					// an implied role id, and the data_level_permission value is added last. For
					// example "12=on", "15=on" and data_level_permission=3 give 12, 15 and 3, with
					// the "on" ids in the order the container enumerates them.
					List impliedRoles = new ArrayList();
					Enumeration params = request.getParameterNames();
					while (params.hasMoreElements()) {
						String param = (String) params.nextElement();
						String value = request.getParameter(param);
						if (value.equals("on")) {
							impliedRoles.add(Long.valueOf(param));
						}
					}
					String value = request.getParameter("data_level_permission");
					impliedRoles.add(Long.valueOf(value));
					
					SecurityUtil.updateRole(roleId, impliedRoles);
					// Index 0 of the role info array becomes roleDesc and index 2 becomes roleName
					// for the ViewRole page.
					Object[] info = SecurityUtil.getRoleInfo(roleId);
					request.setAttribute("roleName", info[2]);
					request.setAttribute("roleDesc", info[0]);

					HashMap roleDetails = SecurityUtil.getRole(roleId);
					request.setAttribute("roleDetails", roleDetails);

					target = "ViewRole";
				}

				else if (action.equals("upgrade2Org")) {
					userId = Long
							.valueOf(request.getParameter("userId"));
					String j_organization = request
							.getParameter("j_organization");
					Details newUser = (Details) form;
					try {
						String j_username = newUser.getJ_username();
						String strUrl = request.getRequestURL().toString();
						// Keeps all but the last 17 characters of the request URL; for example a
						// 60-character URL yields its first 43 characters as reqdUrl.
						String reqdUrl = strUrl.substring(0,
								strUrl.length() - 17);

						transactionManager = PersistenceCacheUtil
								.getTransactionManager();
						transactionManager.begin();
						String password = null;

						password = (String) request
								.getAttribute("PASSWORD");

						// Same split as createAccount: with no PASSWORD attribute the user is
						// created locally, otherwise the existing id is looked up by login name
						// and createUserSAS is called with that password.
						if (password == null) { // Non SAS Mode
							userId = SecurityUtil.createUser(newUser, reqdUrl,
									j_organization);
						} else { 
							userId = PersistenceCacheUtil
									.getUserIdfromName(j_username);
							newUser.setUserId(userId);
							SecurityUtil.createUserSAS(newUser, reqdUrl,
									password, j_organization);
						}

						CommonDBService.populateModules(userId, request);

						target = "ViewUser";
						transactionManager.commit();
					} catch (Exception e) {
						e.printStackTrace();

						// Failures are sorted by message text: "Not permitted" goes to the user
						// list with a license error, "[AaaOrganization]" and the login table tags
						// go back to the UpgradeUser form with the role list reloaded.
						if ((e.getMessage().indexOf("Not permitted")) != -1) {
							recordErrors(request,
									"crm.security.licenseLimit.exceeded");
							target = "ViewAllUsers";

						} else if ((e.getMessage()
								.indexOf("[AaaOrganization]")) != -1) {
							recordErrors(request,
									"crm.security.duplicate.org");
							List roles = SecurityUtil.getAllRoles();
							request.setAttribute("roles", roles);
							request.setAttribute("actionName", "upgradeUser");
							target = "UpgradeUser";

						} else if (((e.getMessage().indexOf("[AaaLogin]")) != -1)
								|| (e.getMessage().indexOf("[SASUserAccounts]") != -1)) {
							recordErrors(request,
									"crm.security.duplicate.loginName");
							List roles = SecurityUtil.getAllRoles();
							request.setAttribute("roles", roles);
							request.setAttribute("actionName", "upgradeUser");
							target = "UpgradeUser";
						}

						transactionManager.rollback();
					}
				}

				else if (action.equals("createUser")) {
					// The caller's company id is set on the form, so the new user joins the
					// caller's company.
					Long orgId = PersistenceCacheUtil.getCompanyId(login);
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					Details user = (Details) form;
					user.setCompanyId(orgId);

					String j_organization = request
							.getParameter("j_organization");

					try {
						String strUrl = request.getRequestURL().toString();
						String j_username = user.getJ_username();

						// Trims the same 17 trailing characters as in upgrade2Org.
						String reqdUrl = strUrl.substring(0,
								strUrl.length() - 17);

						transactionManager = PersistenceCacheUtil
								.getTransactionManager();
						transactionManager.begin();

						String password = null;

						password = (String) request
								.getAttribute("PASSWORD");

						if (password == null) { 
							userId = SecurityUtil.createUser(user, reqdUrl,
									j_organization);

						} else { 

							userId = PersistenceCacheUtil
									.getUserIdfromName(j_username);
							user.setUserId(userId);
							SecurityUtil.createUserSAS(user, reqdUrl,
									password, j_organization);
						}

						CommonDBService.populateModules(userId, request);
						transactionManager.commit();
						target = "ViewUser";

					} catch (Exception e) {
						e.printStackTrace();
						// Unlike upgrade2Org, any failure not matched by these message checks
						// still returns to the NewUser form.
						if ((e.getMessage().indexOf("Not permitted")) != -1) {
							recordErrors(request,
									"crm.security.licenseLimit.exceeded");
							target = "ViewAllUsers";
						} else if ((e.getMessage()
								.indexOf("[SASUserAccounts]") != -1)
								|| ((e.getMessage().indexOf("[AaaLogin]")) != -1)) {
							recordErrors(request,
									"crm.security.duplicate.loginName");
							List roles = SecurityUtil.getAllRoles();
							request.setAttribute("roles", roles);
							target = "NewUser";
						}

						else {
							target = "NewUser";
						}

						transactionManager.rollback();
					}
				}

				else if (action.equals("editUser")) {
					// Callers without the admin role may open only their own record, where userId
					// equals curUserId.
					userId = Long.valueOf(request.getParameter("userId"));
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")
							&& !userId.equals(curUserId)) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					Details user = SecurityUtil.getUser(userId);
					request.setAttribute("user", user);
					List roles = SecurityUtil.getAllRoles();
					request.setAttribute("roles", roles);
					target = "NewUser";
				}

				else if (action.equals("updateUser")) {
					Details user = (Details) form;
					// The user id comes from the submitted form, not from a request parameter, and
					// is kept for the ViewUser redirect.
					userId = user.getUserId();

					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")
							&& !user.getUserId().equals(curUserId)) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}

					try {

						transactionManager = PersistenceCacheUtil
								.getTransactionManager();
						transactionManager.begin();
						// The lock is taken after begin and before the administrator query, so the
						// count read below and the update that follows happen while it is held, in
						// the same transaction.
						TransactionLockUtil.getLock("DEACTIVATEUSERS");
						
						String[] USER_ID = { "USER_ID" };
						String[] LOGIN_ID = { "LOGIN_ID" };
						String[] ACCOUNT_ID = { "ACCOUNT_ID" };
						String[] ROLE_ID = { "ROLE_ID" };

						Table AAAUSER = new Table("AaaUser");
						Table AAALOGIN = new Table("AaaLogin");
						Table AAAUSERSTATUS = new Table("AaaUserStatus");
						Table AAAACCOUNT = new Table("AaaAccount");
						Table AAAAUTHORIZEDROLE = new Table(
								"AaaAuthorizedRole");
						Table AAAROLE = new Table("AaaRole");

						// The join runs from user to login, account, authorized role and role,
						// plus the user's status, so each row ties a user to its status and role.
						SelectQuery sq = new SelectQueryImpl(AAAUSER);
						sq.addJoin(new Join(AAAUSER, AAALOGIN, USER_ID, USER_ID,
								Join.INNER_JOIN));
						sq.addJoin(new Join(AAAUSER, AAAUSERSTATUS, USER_ID,
								USER_ID, Join.INNER_JOIN));
						sq.addJoin(new Join(AAALOGIN, AAAACCOUNT, LOGIN_ID,
								LOGIN_ID, Join.INNER_JOIN));
						sq.addJoin(new Join(AAAACCOUNT, AAAAUTHORIZEDROLE,
								ACCOUNT_ID, ACCOUNT_ID, Join.INNER_JOIN));
						sq.addJoin(new Join(AAAAUTHORIZEDROLE, AAAROLE,
								ROLE_ID, ROLE_ID, Join.INNER_JOIN));
						sq.addSelectColumn(new Column(null, "*"));

						// Active users holding the Administrator role
						Criteria cr = new Criteria(new Column("AaaRole",
								"DESCRIPTION"), "Administrator",
								Criteria.EQUAL);
						cr = cr
								.and(new Criteria(
										new Column("AaaUserStatus", "STATUS"),
										"ACTIVE", Criteria.EQUAL));

						sq.setCriteria(cr);

						DataObject userData = PersistenceCacheUtil
								.getNonCachePersistenceHandle().get(sq);
						List userIDs = new ArrayList();

						Iterator rows = userData.getRows(AAAUSER.getTableName());

						while (rows.hasNext()) {
							Row aaaRow = (Row) rows.next();
							userIDs.add(aaaRow.get("USER_ID"));

						}

						// Guard for the last administrator: if the edited user is the only active
						// Administrator, the submitted status and role must equal the stored ones,
						// or the transaction is rolled back and a plain Exception is thrown. That
						// exception is not a DataAccessException, so it reaches the outer catch
						// and shows SecurityError.
						if ((userIDs.contains(user.getUserId()))
								&& (userIDs.size() == 1)) {

							Row userRow = new Row("AaaUser");
							userRow.set("USER_ID", user.getUserId());

							// Extracts from the query result only the rows linked to this user's
							// AaaUser row, so the first status and role values below belong to
							// that user.
							DataObject subDataObject = userData.getDataObject(userData
									.getTableNames(), userRow);
							String checkStatus = (String) subDataObject.getFirstValue(
									"AaaUserStatus", "STATUS");
							Long checkRoleID = (Long) subDataObject.getFirstValue(
									"AaaRole", "ROLE_ID");

							if (!checkStatus.equals(user.getStatus())
									|| (!checkRoleID
											.equals(new Long(user.getRole())))) {
								transactionManager.rollback();
								throw new Exception(
										"There should be atleast one active administrator user");

							}
						}

							try {
							
								// Only a status of "on", which means activating the user, triggers
								// the license activation check; on a limit the transaction is
								// rolled back and the license page is returned at once.
								if ((user.getStatus() != null)
										&& user.getStatus().equals("on")) {
									LicenseUtil.userEditActivationControl();
								}
							} catch (LicenseLimitExceedsException e) {
								transactionManager.rollback();
								target = "LicenseLimitExceeds";
								request.setAttribute("actionType",
										"LicenseReqPage");
								request.setAttribute("licenseMessage",
										"crm.license.activateuser.exceeds");
								return (mapping.findForward(target));
							}

							SecurityUtil.updateUser(user);
							transactionManager.commit();
							target = "ViewUser";

					} catch (DataAccessException e) {
						e.printStackTrace();
						recordErrors(request,
								"crm.security.duplicate.loginName");
						List roles = SecurityUtil.getAllRoles();
						request.setAttribute("roles", roles);
						user = SecurityUtil.getUser(user.getUserId());
						request.setAttribute("user", user);
						target = "NewUser";
						transactionManager.rollback();

					}
				}

				else if (action.equals("deleteUser")) {
					if (!request
							.isUserInRole("Crm_Implied_ManageAdministration")) {
						throw new AuthorizationException(
								"Insufficient privileges to perform this operation.");
					}
					// A missing or non-numeric userId throws and leads to the SecurityError page.
					userId = Long.valueOf(request.getParameter("userId"));
					SecurityUtil.deleteUser(userId);
					target = "ViewAllUsers";
				}

				else if (action.equals("upgradeUser")) {
					// Shows the upgrade form with the role list; upgrade2Org handles its
					// submission.
					List roles = SecurityUtil.getAllRoles();
					request.setAttribute("roles", roles);
					request.setAttribute("actionName", action);
					target = "UpgradeUser";
				}

			} catch (AuthorizationException e) {
				recordErrors(request, "crm.security.error");
				target = "SecurityError";
			} catch (Exception e) {
				e.printStackTrace();
				recordErrors(request, "crm.security.error");
				target = "SecurityError";
			}

			// Request attributes do not survive a redirect, so for these targets, when the mapping
			// forward is set to redirect, the needed action and ids are carried in the query
			// string instead. For example ViewRole with roleId 7 and no mode parameter appends
			// "?title_key=crm.viewrole&mode=null&roleId=7".
			ActionForward fwd = mapping.findForward(target);
			// Replaces any title key a branch set earlier with one built from the action name.
			request.setAttribute("title_key", "crm.title.security." + action);
			if (target.equals("ViewUser") && fwd.getRedirect() == true) {
				return (new ActionForward(mapping.findForward(target).getPath()
						+ "?actionName=viewUser&userId=" + userId, true));
			}

			else if (target.equals("ViewAllUsers")
					&& fwd.getRedirect() == true) {
				return (new ActionForward(mapping.findForward(target).getPath()
						+ "?actionName=viewAllUsers", true));
			}

			else if (target.equals("ViewRole") && fwd.getRedirect() == true) {
				return (new ActionForward(mapping.findForward(target).getPath()
						+ "?title_key=crm.viewrole&mode=" + mode + "&roleId="
						+ roleId, true));
			}

			else if (target.equals("ViewAllRoles") && fwd.getRedirect() == true) {
				return (new ActionForward(mapping.findForward(target).getPath()
						+ "?title_key=crm.viewallroles&actionName=viewAllRoles",
						true));
			}

			else if (target.equals("ViewOrg") && fwd.getRedirect() == true) {
				return (new ActionForward(mapping.findForward(target).getPath()
						+ "?actionName=viewOrg", true));
			}

			// Non-redirect forwards keep the request, so the attributes set by the branch reach
			// the page.
			return (mapping.findForward(target));
		}

	}

	/**
	 * Each call builds a new ActionErrors and saveErrors stores it on the request, so a later call
	 * in the same request replaces the earlier message.
	 */
	private void recordErrors(HttpServletRequest request, String key) {
		ActionErrors errors = new ActionErrors();
		errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(key));
		this.saveErrors(request, errors);
	}
}
