package com.adventnet.crm.security.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.fs.FileStore;
import com.adventnet.fs.StoreManager;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.SendFailedException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.struts.upload.FormFile;

/**
 * Users, roles, organizations, sign-up and passwords, over the Aaa* tables.
 *
 * A user is the row set ImportDBService writes for an imported user: AaaUser, AaaUserStatus,
 * AaaLogin, AaaAccount, AaaPassword (plain text) with AaaAccPassword, AaaAuthorizedRole,
 * AaaAccOwnerProfile, AaaContactInfo with AaaUserContactInfo, AaaPostalAddress with
 * AaaUserPostalAddr, AaaGenderHonorific with AaaUserProfile, and AaaOrgUser for the organization.
 * A user without an AaaOrgUser row is a personal account.
 *
 * Roles are AaaRole rows. The roles a user is given are the administrator role, the standard user
 * role and the custom roles ("Crm_Custom..."); each implies "Crm_Implied_..." roles through
 * AaaImpliedRole (ROLE_ID implies IMPLIEDROLE_ID), which is what isUserInRole answers from.
 *
 * An organization is an AaaOrganization row (NAME, DESCRIPTION, PRIMARY_CONTACT: the
 * CONTACTINFO_ID of its primary contact), with its own AaaContactInfo (AaaOrgContactInfo) and
 * AaaPostalAddress (AaaOrgPostalAddr), and its logo in CrmCompanyLogo and the file store named
 * after its id.
 */
public class SecurityUtil
{
	private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());

	/** The mode that needs no hosted service; "SAS" is the hosted one. */
	private static final String DEFAULT_MODE = "Product";

	/** The secret question the new-user mails name; its answer is the user's last name. */
	private static final String HINT_QUESTION = "What is your pet name?";

	/**
	 * No look-alikes: l, o, I, O, 0 and 1 are left out, which leaves 24 + 24 + 8 = 56 characters.
	 * Eight of them give 56^8, about 9.7 * 10^13, passwords.
	 */
	private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int PASSWORD_LENGTH = 8;
	private static SecureRandom random = new SecureRandom();

	/**
	 * The file store configuration a new per-organization logo store is created with.
	 */
	private static final String LOGO_STORE_CONF = "UserSpace";

	/**
	 * The mode the program runs in, from the setting crm.mode: "SAS" when it runs as a hosted
	 * service, else the downloaded product ("Product", the default).
	 */
	public static String getMode()
	{
		// An unset or blank setting gives the default mode; any other value is trimmed.
		String mode = System.getProperty("crm.mode");
		if (mode == null || mode.trim().length() == 0)
		{
			return DEFAULT_MODE;
		}
		return mode.trim();
	}

	/**
	 * Whether the signed-in user works in a personal account (a user of no organization). False
	 * when no user is signed in on this thread.
	 */
	public static boolean isPersonalAccount()
	{
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null)
		{
			return false;
		}
		return isPersonalAccount(credential.getLoginName());
	}

	/** Whether the login belongs to a user without an organization (no AaaOrgUser row). */
	public static boolean isPersonalAccount(String loginName)
	{
		if (loginName == null)
		{
			return false;
		}
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
			// A left join, so a login without an AaaOrgUser row still comes back. No AaaLogin row
			// at all means an unknown login, which counts as not personal.
			sq.addJoin(new Join("AaaLogin", "AaaOrgUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(new Column(null, "*"));
			sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
			DataObject dobj = persistence().get(sq);
			return dobj.containsTable("AaaLogin") && !dobj.containsTable("AaaOrgUser");
		}
		catch (Exception e)
		{
			// A failed read is logged and counts as not personal.
			logger.log(Level.WARNING, "Could not read the organization of " + loginName, e);
			return false;
		}
	}

	/** Whether the signed-in user holds the administrator role. */
	public static boolean isAdminLogin() throws Exception
	{
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null)
		{
			return false;
		}
		// getRoleNames includes implied roles, so the administrator role counts whether it is
		// given directly or implied.
		return getRoleNames(credential.getLoginName()).contains(SecurityConstants.ROLE_ADMIN);
	}

	/**
	 * Whether data level security applies to the signed-in user: the user's role implies
	 * "Crm_Implied_Data_Level_Permissions" (the data level choice of the role page), so the user
	 * works on the records he owns.
	 */
	public static boolean isDataLevelSecurityEnabled()
	{
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null)
		{
			return false;
		}
		try
		{
			return getRoleNames(credential.getLoginName()).contains(SecurityConstants.CRM_IMPLIED_DATA_LEVEL_PERMISSION);
		}
		catch (Exception e)
		{
			// A failed read is logged and leaves data level security off.
			logger.log(Level.WARNING, "Could not read the roles of " + credential.getLoginName(), e);
			return false;
		}
	}

	/**
	 * The names of the roles of the login: the roles authorized for its accounts and, through
	 * AaaImpliedRole, every role they imply.
	 */
	private static Set getRoleNames(String loginName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		List roleIds = new ArrayList();
		Iterator it = dobj.getRows("AaaAuthorizedRole");
		// getRows may return null when the table is absent, so every loop here checks for null
		// first.
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			roleIds.add(row.get("ROLE_ID"));
		}
		// Roles given directly plus everything they imply, transitively.
		Set closure = impliedClosure(roleIds);
		Set names = new HashSet();
		// Reads every AaaRole row to turn role ids into names.
		DataObject roleDo = persistence().get("AaaRole", (Criteria) null);
		it = roleDo.getRows("AaaRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			if (closure.contains(row.get("ROLE_ID")))
			{
				names.add(row.get("NAME"));
			}
		}
		return names;
	}

	/** The role ids given and every role id they imply, transitively. */
	private static Set impliedClosure(List roleIds) throws Exception
	{
		Set closure = new HashSet(roleIds);
		// Nothing to expand, so AaaImpliedRole is not read.
		if (roleIds.isEmpty())
		{
			return closure;
		}
		DataObject implDo = persistence().get("AaaImpliedRole", (Criteria) null);
		List rows = new ArrayList();
		Iterator it = implDo.getRows("AaaImpliedRole");
		while (it != null && it.hasNext())
		{
			rows.add(it.next());
		}
		// Repeats until a full pass adds nothing. Example: A implies B and B implies C; if the C
		// row comes before the B row, C is only added on the second pass. The set only grows and
		// the ids are finite, so the loop ends, and cycles stop because add returns false for ids
		// already present.
		boolean grown = true;
		while (grown)
		{
			grown = false;
			for (int i = 0; i < rows.size(); i++)
			{
				Row row = (Row) rows.get(i);
				if (closure.contains(row.get("ROLE_ID")) && closure.add(row.get("IMPLIEDROLE_ID")))
				{
					grown = true;
				}
			}
		}
		return closure;
	}

	/** Whether a role of this name is one a user can be given (not an implied one). */
	private static boolean isUserRole(String name)
	{
		// Implied roles ("Crm_Implied_...") are never given to a user directly, so they are left
		// out here.
		return name != null && (name.equals(SecurityConstants.ROLE_ADMIN) || name.equals(SecurityConstants.ROLE_STD_USER)
			|| name.startsWith(SecurityConstants.CUSTOM_ROLE_PREFIX));
	}

	/**
	 * The roles a user can be given (administrator, standard user, custom roles), in the order
	 * they were made. Each is an Object[] {DESCRIPTION (display name), ROLE_ID (Long), NAME}.
	 */
	public static List getAllRoles() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaRole"));
		sq.addSelectColumn(new Column(null, "*"));
		// Ascending ROLE_ID gives the order the roles were made.
		sq.addSortColumn(new SortColumn(new Column("AaaRole", "ROLE_ID"), true));
		DataObject dobj = persistence().get(sq);
		List roles = new ArrayList();
		Iterator it = dobj.getRows("AaaRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			if (isUserRole((String) row.get("NAME")))
			{
				roles.add(roleInfo(row));
			}
		}
		return roles;
	}

	private static Object[] roleInfo(Row roleRow)
	{
		// Roles without a display name show their NAME.
		String desc = (String) roleRow.get("DESCRIPTION");
		if (desc == null)
		{
			desc = (String) roleRow.get("NAME");
		}
		return new Object[]{desc, roleRow.get("ROLE_ID"), roleRow.get("NAME")};
	}

	/** The role as {DESCRIPTION, ROLE_ID, NAME}, or null when there is no such role. */
	public static Object[] getRoleInfo(Long roleId) throws Exception
	{
		DataObject dobj = persistence().get("AaaRole", new Criteria(new Column("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		if (!dobj.containsTable("AaaRole"))
		{
			return null;
		}
		return roleInfo(dobj.getFirstRow("AaaRole"));
	}

	/**
	 * The permissions of a role for the role page: every implied role ("Crm_Implied_...") by name,
	 * as ROLE_ID (Long) to Object[] {NAME, DESCRIPTION, Boolean whether the role implies it}.
	 */
	public static HashMap getRole(Long roleId) throws Exception
	{
		Set granted = new HashSet();
		// Only the direct implications of this role are marked, not the transitive ones.
		DataObject implDo = persistence().get("AaaImpliedRole", new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		Iterator it = implDo.getRows("AaaImpliedRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			granted.add(row.get("IMPLIEDROLE_ID"));
		}
		SelectQuery sq = new SelectQueryImpl(new Table("AaaRole"));
		sq.addSelectColumn(new Column(null, "*"));
		sq.addSortColumn(new SortColumn(new Column("AaaRole", "NAME"), true));
		DataObject roleDo = persistence().get(sq);
		// A LinkedHashMap keeps the NAME order of the query.
		HashMap details = new LinkedHashMap();
		it = roleDo.getRows("AaaRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			String name = (String) row.get("NAME");
			if (name != null && name.startsWith(SecurityConstants.IMPLIED_ROLE_PREFIX))
			{
				Object id = row.get("ROLE_ID");
				details.put(id, new Object[]{name, row.get("DESCRIPTION"), Boolean.valueOf(granted.contains(id))});
			}
		}
		return details;
	}

	/**
	 * Makes the roles a custom role implies exactly the given role ids (Long). Standard roles
	 * cannot be edited and stay as they are.
	 */
	public static void updateRole(Long roleId, List impliedRoles) throws Exception
	{
		Object[] info = getRoleInfo(roleId);
		// Unknown and standard roles return without change or error.
		if (info == null || !((String) info[2]).startsWith(SecurityConstants.CUSTOM_ROLE_PREFIX))
		{
			return;
		}
		TransactionManager tm = PersistenceCacheUtil.getTransactionManager();
		// Commits or rolls back only a transaction begun here; inside a caller's transaction, the
		// caller decides.
		boolean own = beginIfNone(tm);
		try
		{
			// Deleting first and then adding replaces the whole set, so ids left out of the list
			// are removed.
			persistence().delete(new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			DataObject dobj = persistence().constructDataObject();
			Set added = new HashSet();
			for (int i = 0; i < impliedRoles.size(); i++)
			{
				Object implied = impliedRoles.get(i);
				// Skips nulls, the role itself and ids already added, so no duplicate or
				// self-implying row is written.
				if (implied == null || implied.equals(roleId) || !added.add(implied))
				{
					continue;
				}
				Row row = new Row("AaaImpliedRole");
				row.set("ROLE_ID", roleId);
				row.set("IMPLIEDROLE_ID", implied);
				dobj.addRow(row);
			}
			// Nothing is added when the new set is empty; the delete alone clears the role.
			if (!added.isEmpty())
			{
				persistence().add(dobj);
			}
			if (own)
			{
				tm.commit();
			}
		}
		catch (Exception e)
		{
			if (own)
			{
				tm.rollback();
			}
			throw e;
		}
	}

	/**
	 * Makes a custom role with the given display name, implying what the existing role implies.
	 * Returns its id, or null when a role of that name exists already.
	 */
	public static Long createNewRole(String roleName, Long existingRoleId) throws Exception
	{
		String name = SecurityConstants.CUSTOM_ROLE_PREFIX + "_" + roleName;
		DataObject roleDo = persistence().get("AaaRole", (Criteria) null);
		Row existing = null;
		Iterator it = roleDo.getRows("AaaRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			String desc = (String) row.get("DESCRIPTION");
			// Names are compared ignoring case against the full NAME, the bare display name as a
			// NAME, and every DESCRIPTION. Any match returns null and writes nothing.
			if (name.equalsIgnoreCase((String) row.get("NAME")) || roleName.equalsIgnoreCase((String) row.get("NAME"))
				|| (desc != null && roleName.equalsIgnoreCase(desc)))
			{
				return null;
			}
			// A null existingRoleId matches no row, so the new role implies nothing.
			if (row.get("ROLE_ID").equals(existingRoleId))
			{
				existing = row;
			}
		}
		TransactionManager tm = PersistenceCacheUtil.getTransactionManager();
		boolean own = beginIfNone(tm);
		try
		{
			DataObject dobj = persistence().constructDataObject();
			Row roleRow = new Row("AaaRole");
			roleRow.set("NAME", name);
			roleRow.set("DESCRIPTION", roleName);
			if (existing != null)
			{
				// The new role takes its SERVICE_ID from the role it copies.
				roleRow.set("SERVICE_ID", existing.get("SERVICE_ID"));
			}
			dobj.addRow(roleRow);
			if (existing != null)
			{
				// Copies only the direct implications of the existing role.
				DataObject implDo = persistence().get("AaaImpliedRole", new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), existingRoleId, QueryConstants.EQUAL));
				it = implDo.getRows("AaaImpliedRole");
				while (it != null && it.hasNext())
				{
					Row implied = (Row) it.next();
					Row row = new Row("AaaImpliedRole");
					row.set("ROLE_ID", roleRow.get("ROLE_ID"));
					row.set("IMPLIEDROLE_ID", implied.get("IMPLIEDROLE_ID"));
					dobj.addRow(row);
				}
			}
			persistence().add(dobj);
			if (own)
			{
				tm.commit();
			}
			return (Long) roleRow.get("ROLE_ID");
		}
		catch (Exception e)
		{
			if (own)
			{
				tm.rollback();
			}
			throw e;
		}
	}

	/**
	 * Deletes a custom role; its users get the standard user role. Returns false, deleting
	 * nothing, for the standard roles.
	 */
	public static boolean deleteRole(String roleName, Long roleId) throws Exception
	{
		if (roleName == null || !roleName.startsWith(SecurityConstants.CUSTOM_ROLE_PREFIX))
		{
			return false;
		}
		TransactionManager tm = PersistenceCacheUtil.getTransactionManager();
		boolean own = beginIfNone(tm);
		try
		{
			// If the standard role cannot be found, the accounts simply lose this role.
			Long stdRoleId = AuthUtil.getRoleId(SecurityConstants.ROLE_STD_USER);
			// The accounts are read before the delete so they can be given the standard role
			// afterwards.
			DataObject authDo = persistence().get("AaaAuthorizedRole", new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			List accounts = new ArrayList();
			Iterator it = authDo.getRows("AaaAuthorizedRole");
			while (it != null && it.hasNext())
			{
				accounts.add(((Row) it.next()).get("ACCOUNT_ID"));
			}
			persistence().delete(new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			if (stdRoleId != null && !accounts.isEmpty())
			{
				DataObject dobj = persistence().constructDataObject();
				for (int i = 0; i < accounts.size(); i++)
				{
					Row row = new Row("AaaAuthorizedRole");
					row.set("ACCOUNT_ID", accounts.get(i));
					row.set("ROLE_ID", stdRoleId);
					dobj.addRow(row);
				}
				persistence().add(dobj);
			}
			// Removes links in both directions, the roles this one implies and any role implying
			// it, before the AaaRole row goes.
			persistence().delete(new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)
				.or(new Criteria(new Column("AaaImpliedRole", "IMPLIEDROLE_ID"), roleId, QueryConstants.EQUAL)));
			// Rows referring to the role are deleted before the role row itself.
			persistence().delete(new Criteria(new Column("CrmRoleFieldRel", "ROLEID"), roleId, QueryConstants.EQUAL));
			persistence().delete(new Criteria(new Column("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			if (own)
			{
				tm.commit();
			}
			return true;
		}
		catch (Exception e)
		{
			if (own)
			{
				tm.rollback();
			}
			throw e;
		}
	}

	/** A query of the user with his login, status, contact, address and organization. */
	private static SelectQuery userQuery()
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
		// All left joins, so a user missing a login, status, contact, address or organization is
		// still returned.
		sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserPostalAddr", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaOrgUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaOrgUser", "AaaOrganization", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		return sq;
	}

	/**
	 * The user's details: login name, names, contact, address, organization, role (id and name)
	 * and status. A user that does not exist gives a Details with only the id set.
	 */
	public static Details getUser(Long userId) throws Exception
	{
		Details user = new Details();
		user.setUserId(userId);
		// A null id returns a Details with all fields null.
		if (userId == null)
		{
			return user;
		}
		SelectQuery sq = userQuery();
		sq.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		if (!dobj.containsTable("AaaUser"))
		{
			return user;
		}
		Row userRow = dobj.getFirstRow("AaaUser");
		user.setFirstName((String) userRow.get("FIRST_NAME"));
		user.setLastName((String) userRow.get("LAST_NAME"));
		user.setFullName(fullName(userRow));
		if (dobj.containsTable("AaaLogin"))
		{
			// With several logins, the first is taken.
			String loginName = (String) dobj.getFirstValue("AaaLogin", "NAME");
			user.setLoginName(loginName);
			// Also set as j_username so the user form shows the login name.
			user.setJ_username(loginName);
		}
		if (dobj.containsTable("AaaUserStatus"))
		{
			user.setStatus((String) dobj.getFirstValue("AaaUserStatus", "STATUS"));
		}
		if (dobj.containsTable("AaaContactInfo"))
		{
			Row contact = dobj.getFirstRow("AaaContactInfo");
			user.setEmail((String) contact.get("EMAILID"));
			user.setPhone((String) contact.get("RES_PHONE"));
			user.setMobile((String) contact.get("MOBILE"));
			user.setFax((String) contact.get("FAX"));
			user.setUrl((String) contact.get("WEB_URL"));
		}
		if (dobj.containsTable("AaaPostalAddress"))
		{
			Row addr = dobj.getFirstRow("AaaPostalAddress");
			user.setStreet((String) addr.get("STREET"));
			user.setCity((String) addr.get("CITY"));
			user.setState((String) addr.get("STATE"));
			user.setCountry((String) addr.get("COUNTRY"));
			user.setZip((String) addr.get("POSTALCODE"));
		}
		if (dobj.containsTable("AaaOrganization"))
		{
			Row org = dobj.getFirstRow("AaaOrganization");
			user.setCompanyId((Long) org.get("ORG_ID"));
			user.setOrgId(String.valueOf(org.get("ORG_ID")));
			user.setOrganizationName((String) org.get("NAME"));
		}
		Row role = getUserRole(userId);
		if (role != null)
		{
			// The role id is stored as text, the form's format for role.
			user.setRole(String.valueOf(role.get("ROLE_ID")));
			user.setRoleName((String) roleInfo(role)[0]);
		}
		return user;
	}

	/** The AaaRole row of the role the user was given (not an implied one), or null. */
	private static Row getUserRole(Long userId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		// Sorted by ROLE_ID, so the lowest user role wins. If the user has none, the lowest role
		// of any kind is returned.
		sq.addSortColumn(new SortColumn(new Column("AaaRole", "ROLE_ID"), true));
		sq.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		Row first = null;
		Iterator it = dobj.getRows("AaaRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			if (first == null)
			{
				first = row;
			}
			if (isUserRole((String) row.get("NAME")))
			{
				return row;
			}
		}
		return first;
	}

	private static String fullName(Row userRow)
	{
		String first = (String) userRow.get("FIRST_NAME");
		String last = (String) userRow.get("LAST_NAME");
		// A missing part becomes "", and the trim removes the extra space; both null gives "".
		String name = (first == null ? "" : first) + " " + (last == null ? "" : last);
		return name.trim();
	}

	/**
	 * The users of the organization (all users when orgId is null), in the order they were made.
	 * Each is an Object[] {full name, USER_ID (Long), login name, e-mail, status}.
	 */
	public static List getAllUsers(Long orgId) throws Exception
	{
		SelectQuery sq = userQuery();
		if (orgId != null)
		{
			// Filtering on the left-joined column leaves out users without an organization.
			sq.setCriteria(new Criteria(new Column("AaaOrgUser", "ORG_ID"), orgId, QueryConstants.EQUAL));
		}
		sq.addSortColumn(new SortColumn(new Column("AaaUser", "USER_ID"), true));
		DataObject dobj = persistence().get(sq);
		List users = new ArrayList();
		Iterator it = dobj.getRows("AaaUser");
		while (it != null && it.hasNext())
		{
			Row userRow = (Row) it.next();
			// Rows missing for a user give null values in the result, not a skipped user.
			Row login = dobj.getRow("AaaLogin", userRow);
			Row status = dobj.getRow("AaaUserStatus", userRow);
			Row userContact = dobj.getRow("AaaUserContactInfo", userRow);
			Row contact = userContact == null ? null : dobj.getRow("AaaContactInfo", userContact);
			users.add(new Object[]{fullName(userRow), userRow.get("USER_ID"), login == null ? null : login.get("NAME"),
				contact == null ? null : contact.get("EMAILID"), status == null ? null : status.get("STATUS")});
		}
		return users;
	}

	/**
	 * Adds a user of the signed-in administrator's organization (user.getCompanyId()), or, with
	 * j_organization given, of a new organization of that name which the signed-in personal
	 * account joins too. The password is the form's j_password or a generated one; it is mailed
	 * to the user with the "template.new.user" mail. The licence may refuse the user ("Not
	 * permitted"); a taken login name fails with "[AaaLogin]", a taken organization name with
	 * "[AaaOrganization]". Returns the new user's id.
	 */
	public static Long createUser(Details user, String reqdUrl, String j_organization) throws Exception
	{
		// Runs before anything else, so a refused licence writes nothing.
		checkLicense();
		String loginName = trim(user.getJ_username());
		if (loginName == null)
		{
			throw new Exception("No login name given");
		}
		// With no user excluded, any existing login with this name counts as taken.
		if (loginExists(loginName, null))
		{
			throw new DataAccessException("Duplicate login name " + loginName + " [AaaLogin]");
		}
		DataObject dobj = persistence().constructDataObject();
		Object orgId = user.getCompanyId();
		Row orgRow = null;
		String orgName = trim(j_organization);
		if (orgName != null)
		{
			// Throws "[AaaOrganization]" when the name is taken.
			orgRow = addOrganizationRows(dobj, orgName, null);
			orgId = orgRow.get("ORG_ID");
			Credential credential = AuthUtil.getUserCredential();
			// The signed-in personal account joins the new organization in the same add as the new
			// user.
			if (credential != null && isPersonalAccount(credential.getLoginName()))
			{
				Row orgUser = new Row("AaaOrgUser");
				orgUser.set("ORG_ID", orgId);
				orgUser.set("USER_ID", credential.getUserId());
				dobj.addRow(orgUser);
			}
		}
		String password = trim(user.getJ_password());
		if (password == null)
		{
			password = genPasswd();
		}
		Long roleId = null;
		if (trim(user.getRole()) != null)
		{
			// A role that is not a number throws here, before anything is written.
			roleId = Long.valueOf(user.getRole().trim());
		}
		else
		{
			roleId = AuthUtil.getRoleId(SecurityConstants.ROLE_STD_USER);
		}
		Row[] rows = addUserRows(dobj, user, loginName, password, roleId, orgId, statusOf(user.getStatus(), "ACTIVE"));
		// All rows of the new user and any new organization are written by this single add.
		persistence().add(dobj);
		if (orgRow != null)
		{
			// Runs after the add, as its own update, and makes the new user's contact the
			// organization's primary contact.
			setPrimaryContact((Long) orgRow.get("ORG_ID"), (Long) rows[1].get("CONTACTINFO_ID"));
		}
		Long userId = (Long) rows[0].get("USER_ID");
		// The mail logs its own failures, so the id is returned whether or not the mail went out.
		mailNewUser(user, loginName, password, reqdUrl);
		return userId;
	}

	/**
	 * Hosted mode: the user (user.getUserId()) and his login exist already in the hosted sign-in
	 * service; this gives him the form's role, his organization and a status, and mails him.
	 */
	public static void createUserSAS(Details user, String reqdUrl, String password, String j_organization) throws Exception
	{
		checkLicense();
		Long userId = user.getUserId();
		if (userId == null)
		{
			throw new Exception("No such user [AaaLogin]");
		}
		DataObject dobj = persistence().constructDataObject();
		Object orgId = user.getCompanyId();
		Row orgRow = null;
		String orgName = trim(j_organization);
		if (orgName != null)
		{
			orgRow = addOrganizationRows(dobj, orgName, null);
			orgId = orgRow.get("ORG_ID");
			Credential credential = AuthUtil.getUserCredential();
			if (credential != null && isPersonalAccount(credential.getLoginName()))
			{
				Row orgUser = new Row("AaaOrgUser");
				orgUser.set("ORG_ID", orgId);
				orgUser.set("USER_ID", credential.getUserId());
				dobj.addRow(orgUser);
			}
		}
		// Uses the same role rule as createUser: the form's role id, otherwise the standard user
		// role.
		Long roleId = trim(user.getRole()) != null ? Long.valueOf(user.getRole().trim()) : AuthUtil.getRoleId(SecurityConstants.ROLE_STD_USER);
		attachExistingUser(dobj, userId, orgId, roleId, statusOf(user.getStatus(), "ACTIVE"));
		persistence().add(dobj);
		// The login name is read from the form only for the mail.
		String loginName = trim(user.getJ_username());
		// With a null password no mail is sent.
		mailNewUser(user, loginName, password, reqdUrl);
	}

	/**
	 * Sign-up: makes a user with the administrator role and, when the form names an
	 * organization, that organization with him as its first user and primary contact; without an
	 * organization the user is a personal account. The password is the form's j_password (a
	 * generated one when empty). A taken login name fails with "[AaaLogin]". Returns the user's
	 * id.
	 */
	public static Long createAccount(Details acc) throws Exception
	{
		String loginName = trim(acc.getJ_username());
		if (loginName == null)
		{
			throw new Exception("No login name given");
		}
		if (loginExists(loginName, null))
		{
			throw new DataAccessException("Duplicate login name " + loginName + " [AaaLogin]");
		}
		String orgName = trim(acc.getOrganizationName());
		// Checked before any rows are built; addOrganizationRows checks the name again.
		if (orgName != null && orgExists(orgName, null))
		{
			throw new DataAccessException("Duplicate organization name " + orgName + " [AaaOrganization]");
		}
		String password = trim(acc.getJ_password());
		if (password == null)
		{
			password = genPasswd();
		}
		DataObject dobj = persistence().constructDataObject();
		Row orgRow = null;
		Object orgId = null;
		if (orgName != null)
		{
			orgRow = addOrganizationRows(dobj, orgName, acc);
			orgId = orgRow.get("ORG_ID");
		}
		Long roleId = AuthUtil.getRoleId(SecurityConstants.ROLE_ADMIN);
		Row[] rows = addUserRows(dobj, acc, loginName, password, roleId, orgId, "ACTIVE");
		persistence().add(dobj);
		Long userId = (Long) rows[0].get("USER_ID");
		if (orgRow != null)
		{
			setPrimaryContact((Long) orgRow.get("ORG_ID"), (Long) rows[1].get("CONTACTINFO_ID"));
			// Only a new organization gets licence key rows.
			LicenseUtil.populateLicenseKeyTable((Long) orgRow.get("ORG_ID"));
		}
		// Set on the form before the mail.
		acc.setUserId(userId);
		mailNewAccount(acc, loginName, password);
		return userId;
	}

	/**
	 * Hosted mode sign-up: the user (acc.getUserId()) and his login exist already; this gives him
	 * the administrator role and, when the form names one, a new organization.
	 */
	public static void createAccountSAS(Details acc) throws Exception
	{
		Long userId = acc.getUserId();
		if (userId == null)
		{
			throw new Exception("No such user [SASUserAccounts]");
		}
		String orgName = trim(acc.getOrganizationName());
		if (orgName != null && orgExists(orgName, null))
		{
			throw new DataAccessException("Duplicate organization name " + orgName + " [AaaOrganization]");
		}
		DataObject dobj = persistence().constructDataObject();
		Row orgRow = null;
		Object orgId = null;
		if (orgName != null)
		{
			orgRow = addOrganizationRows(dobj, orgName, acc);
			orgId = orgRow.get("ORG_ID");
		}
		attachExistingUser(dobj, userId, orgId, AuthUtil.getRoleId(SecurityConstants.ROLE_ADMIN), "ACTIVE");
		persistence().add(dobj);
		if (orgRow != null)
		{
			LicenseUtil.populateLicenseKeyTable((Long) orgRow.get("ORG_ID"));
		}
		// A blank j_password sends no mail, since nothing was generated here.
		mailNewAccount(acc, trim(acc.getJ_username()), trim(acc.getJ_password()));
	}

	/** LicenseUtil.checkLicenseType, its refusal turned into the "Not permitted" error. */
	private static void checkLicense() throws Exception
	{
		try
		{
			LicenseUtil.checkLicenseType();
		}
		catch (LicenseLimitExceedsException e)
		{
			// Callers recognise the refusal by the "Not permitted" text, so keep it.
			throw new Exception("Not permitted: the licence allows no more users");
		}
	}

	/**
	 * Rows of a new user: AaaUser, AaaUserStatus, AaaOrgUser (with an organization), contact,
	 * address, profile, AaaLogin, AaaAccount, AaaPassword, AaaAccPassword, AaaAuthorizedRole and
	 * AaaAccOwnerProfile, as ImportDBService writes them for an imported user. Returns the
	 * AaaUser and AaaContactInfo rows.
	 */
	private static Row[] addUserRows(DataObject dobj, Details d, String loginName, String password, Long roleId, Object orgId, String status) throws Exception
	{
		// One timestamp, shared by the user and account rows.
		Long currentTime = new Long(System.currentTimeMillis());

		// GENDER and HONORIFIC are not null columns; AaaUserProfile needs the GH_ID of this row
		Row ghRow = new Row("AaaGenderHonorific");
		ghRow.set("GENDER", "Male");
		ghRow.set("HONORIFIC", "Mr");
		dobj.addRow(ghRow);

		Row userRow = new Row("AaaUser");
		userRow.set("FIRST_NAME", trim(d.getFirstName()));
		userRow.set("LAST_NAME", trim(d.getLastName()));
		userRow.set("CREATEDTIME", currentTime);
		dobj.addRow(userRow);

		Row statusRow = new Row("AaaUserStatus");
		// Each link row takes its key from a row added to the same DataObject, so these rows must
		// all go in one add.
		statusRow.set("USER_ID", userRow.get("USER_ID"));
		statusRow.set("STATUS", status);
		dobj.addRow(statusRow);

		if (orgId != null)
		{
			Row orgUser = new Row("AaaOrgUser");
			orgUser.set("ORG_ID", orgId);
			orgUser.set("USER_ID", userRow.get("USER_ID"));
			dobj.addRow(orgUser);
		}

		Row addrRow = new Row("AaaPostalAddress");
		setAddress(addrRow, d);
		dobj.addRow(addrRow);
		Row userAddrRow = new Row("AaaUserPostalAddr");
		userAddrRow.set("USER_ID", userRow.get("USER_ID"));
		userAddrRow.set("POSTALADDR_ID", addrRow.get("POSTALADDR_ID"));
		dobj.addRow(userAddrRow);

		Row contRow = new Row("AaaContactInfo");
		setContact(contRow, d);
		dobj.addRow(contRow);
		Row userContRow = new Row("AaaUserContactInfo");
		userContRow.set("USER_ID", userRow.get("USER_ID"));
		userContRow.set("CONTACTINFO_ID", contRow.get("CONTACTINFO_ID"));
		dobj.addRow(userContRow);

		Row profRow = new Row("AaaUserProfile");
		profRow.set("USER_ID", userRow.get("USER_ID"));
		profRow.set("GH_ID", ghRow.get("GH_ID"));
		profRow.set("LANGUAGE_CODE", "en");
		profRow.set("COUNTRY_CODE", "US");
		dobj.addRow(profRow);

		Row loginRow = new Row("AaaLogin");
		loginRow.set("USER_ID", userRow.get("USER_ID"));
		loginRow.set("NAME", loginName);
		dobj.addRow(loginRow);

		Row accRow = new Row("AaaAccount");
		accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
		accRow.set("SERVICE_ID", AuthUtil.getServiceId("AdventNetCRMSFA"));
		accRow.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
		accRow.set("CREATEDTIME", currentTime);
		dobj.addRow(accRow);

		Row passwordRow = new Row("AaaPassword");
		passwordRow.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 2"));
		// Stored as given, in plain text; changePassword compares against this value.
		passwordRow.set("PASSWORD", password);
		dobj.addRow(passwordRow);

		Row accPassRow = new Row("AaaAccPassword");
		accPassRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
		accPassRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
		dobj.addRow(accPassRow);

		// With no role id, no role row is written and getUserRole later returns null.
		if (roleId != null)
		{
			Row authRole = new Row("AaaAuthorizedRole");
			authRole.set("ROLE_ID", roleId);
			authRole.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
			dobj.addRow(authRole);
		}

		Row accOwnerProf = new Row("AaaAccOwnerProfile");
		accOwnerProf.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
		accOwnerProf.set("ALLOWED_SUBACCOUNT", new Long(-1));
		dobj.addRow(accOwnerProf);

		// Index 0 is the AaaUser row and 1 the AaaContactInfo row. Callers use rows[1] for the
		// primary contact.
		return new Row[]{userRow, contRow};
	}

	/**
	 * Rows that tie a user the hosted service made to this program: organization, role for each
	 * of his accounts, and a status row when he has none.
	 */
	private static void attachExistingUser(DataObject dobj, Long userId, Object orgId, Long roleId, String status) throws Exception
	{
		if (orgId != null)
		{
			Row orgUser = new Row("AaaOrgUser");
			orgUser.set("ORG_ID", orgId);
			orgUser.set("USER_ID", userId);
			dobj.addRow(orgUser);
		}
		// An existing status row is kept as it is; one is added only when missing.
		DataObject statusDo = persistence().get("AaaUserStatus", new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
		if (!statusDo.containsTable("AaaUserStatus"))
		{
			Row statusRow = new Row("AaaUserStatus");
			statusRow.set("USER_ID", userId);
			statusRow.set("STATUS", status);
			dobj.addRow(statusRow);
		}
		if (roleId != null)
		{
			// A user with no accounts gets no role row.
			List accounts = getAccountIds(userId);
			for (int i = 0; i < accounts.size(); i++)
			{
				Row authRole = new Row("AaaAuthorizedRole");
				authRole.set("ROLE_ID", roleId);
				authRole.set("ACCOUNT_ID", accounts.get(i));
				dobj.addRow(authRole);
			}
		}
	}

	/** "ACTIVE" for a checked box ("on") or "ACTIVE", "DISABLED" for any other value, else the default. */
	private static String statusOf(String status, String defaultStatus)
	{
		// Blank gives the default. "on" must match exactly, "ACTIVE" in any case; anything else,
		// such as "off", gives "DISABLED".
		if (status == null || status.trim().length() == 0)
		{
			return defaultStatus;
		}
		if (status.equals("on") || status.equalsIgnoreCase("ACTIVE"))
		{
			return "ACTIVE";
		}
		return "DISABLED";
	}

	private static void setContact(Row contRow, Details d)
	{
		// Every field is overwritten, so a blank form value clears the stored one.
		contRow.set("EMAILID", trim(d.getEmail()));
		contRow.set("RES_PHONE", trim(d.getPhone()));
		contRow.set("MOBILE", trim(d.getMobile()));
		contRow.set("FAX", trim(d.getFax()));
		contRow.set("WEB_URL", trim(d.getUrl()));
	}

	private static void setAddress(Row addrRow, Details d)
	{
		addrRow.set("STREET", trim(d.getStreet()));
		addrRow.set("CITY", trim(d.getCity()));
		addrRow.set("STATE", trim(d.getState()));
		addrRow.set("COUNTRY", trim(d.getCountry()));
		addrRow.set("POSTALCODE", trim(d.getZip()));
	}

	private static void mailNewUser(Details user, String loginName, String password, String reqdUrl)
	{
		try
		{
			String email = trim(user.getEmail());
			String template = System.getProperty("template.new.user");
			// No mail is sent without an address, the template file setting or a password.
			if (email == null || template == null || password == null)
			{
				return;
			}
			Properties props = new Properties();
			// Keys are regular expressions; "\\$" matches a literal "$" in the template, for
			// example "$USERID".
			props.setProperty("\\$USERID", loginName == null ? "" : loginName);
			props.setProperty("\\$PASSWORD", password);
			props.setProperty("\\$NAME", name(user));
			props.setProperty("\\$QUESTION", HINT_QUESTION);
			// The answer isValidHint checks is the user's last name.
			props.setProperty("\\$ANSWER", user.getLastName() == null ? "" : user.getLastName().trim());
			props.setProperty("\\$URL", reqdUrl == null ? "" : reqdUrl);
			sendLoginConfirmation("Account Confirmation", template, fromAddress(), email, props);
		}
		catch (Exception e)
		{
			// Failures are only logged, so user creation still succeeds.
			logger.log(Level.WARNING, "The new user mail was not sent", e);
		}
	}

	private static void mailNewAccount(Details acc, String loginName, String password)
	{
		try
		{
			String email = trim(acc.getEmail());
			String template = System.getProperty("template.new.account");
			if (email == null || template == null || password == null)
			{
				return;
			}
			Properties props = new Properties();
			props.setProperty("\\$USERID", loginName == null ? "" : loginName);
			props.setProperty("\\$PASSWORD", password);
			props.setProperty("\\$NAME", name(acc));
			props.setProperty("\\$QUESTION", HINT_QUESTION);
			props.setProperty("\\$ANSWER", acc.getLastName() == null ? "" : acc.getLastName().trim());
			// Only the account mail fills in the organization.
			props.setProperty("\\$ORGANIZATION", acc.getOrganizationName() == null ? "" : acc.getOrganizationName().trim());
			sendLoginConfirmation("Account Confirmation", template, fromAddress(), email, props);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "The new account mail was not sent", e);
		}
	}

	private static String name(Details d)
	{
		String name = (d.getFirstName() == null ? "" : d.getFirstName().trim()) + " " + (d.getLastName() == null ? "" : d.getLastName().trim());
		return name.trim();
	}

	private static String fromAddress()
	{
		// Used when crm.mail.from is not set.
		return System.getProperty("crm.mail.from", "crm@localhost");
	}

	/**
	 * Saves the user form: names, login name, contact and address; the role and the status only
	 * when an administrator saves it. A login name another user has fails with a
	 * DataAccessException.
	 */
	public static void updateUser(Details user) throws Exception
	{
		Long userId = user.getUserId();
		SelectQuery sq = userQuery();
		sq.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		if (!dobj.containsTable("AaaUser"))
		{
			throw new Exception("No such user " + userId);
		}
		Row userRow = dobj.getFirstRow("AaaUser");
		// A null name keeps the stored one, but an empty string is trimmed to null and clears it.
		if (user.getFirstName() != null)
		{
			userRow.set("FIRST_NAME", trim(user.getFirstName()));
		}
		if (user.getLastName() != null)
		{
			userRow.set("LAST_NAME", trim(user.getLastName()));
		}
		dobj.updateRow(userRow);

		String loginName = trim(user.getJ_username());
		// A blank login name leaves the login unchanged; the duplicate check runs only when the
		// name changes.
		if (loginName != null && dobj.containsTable("AaaLogin"))
		{
			Row loginRow = dobj.getFirstRow("AaaLogin");
			if (!loginName.equals(loginRow.get("NAME")))
			{
				// The user's own login is excluded, so only another user's login counts as taken.
				if (loginExists(loginName, userId))
				{
					throw new DataAccessException("Duplicate login name " + loginName + " [AaaLogin]");
				}
				loginRow.set("NAME", loginName);
				dobj.updateRow(loginRow);
			}
		}

		// A user without contact or address rows gets new ones and the link rows to them.
		if (dobj.containsTable("AaaContactInfo"))
		{
			Row contRow = dobj.getFirstRow("AaaContactInfo");
			setContact(contRow, user);
			dobj.updateRow(contRow);
		}
		else
		{
			Row contRow = new Row("AaaContactInfo");
			setContact(contRow, user);
			dobj.addRow(contRow);
			Row userContRow = new Row("AaaUserContactInfo");
			userContRow.set("USER_ID", userId);
			userContRow.set("CONTACTINFO_ID", contRow.get("CONTACTINFO_ID"));
			dobj.addRow(userContRow);
		}

		if (dobj.containsTable("AaaPostalAddress"))
		{
			Row addrRow = dobj.getFirstRow("AaaPostalAddress");
			setAddress(addrRow, user);
			dobj.updateRow(addrRow);
		}
		else
		{
			Row addrRow = new Row("AaaPostalAddress");
			setAddress(addrRow, user);
			dobj.addRow(addrRow);
			Row userAddrRow = new Row("AaaUserPostalAddr");
			userAddrRow.set("USER_ID", userId);
			userAddrRow.set("POSTALADDR_ID", addrRow.get("POSTALADDR_ID"));
			dobj.addRow(userAddrRow);
		}

		// This is the signed-in user's role, not the edited user's.
		boolean admin = isAdminLogin();
		// Status changes only when an administrator sends a non-blank status.
		if (admin && trim(user.getStatus()) != null)
		{
			String status = statusOf(user.getStatus(), "ACTIVE");
			if (dobj.containsTable("AaaUserStatus"))
			{
				Row statusRow = dobj.getFirstRow("AaaUserStatus");
				statusRow.set("STATUS", status);
				dobj.updateRow(statusRow);
			}
			else
			{
				Row statusRow = new Row("AaaUserStatus");
				statusRow.set("USER_ID", userId);
				statusRow.set("STATUS", status);
				dobj.addRow(statusRow);
			}
		}
		// The names, login, contact, address and status rows are written in this one update.
		persistence().update(dobj);

		// The role is set after the update and only when it differs from the current one.
		if (admin && trim(user.getRole()) != null)
		{
			Long roleId = Long.valueOf(user.getRole().trim());
			Row current = getUserRole(userId);
			if (current == null || !roleId.equals(current.get("ROLE_ID")))
			{
				setUserRole(userId, roleId);
			}
		}
	}

	/** Gives each account of the user the role in place of the role he was given before. */
	private static void setUserRole(Long userId, Long roleId) throws Exception
	{
		List accounts = getAccountIds(userId);
		// With no accounts there is nothing to give the role to.
		if (accounts.isEmpty())
		{
			return;
		}
		DataObject roleDo = persistence().get("AaaRole", (Criteria) null);
		List userRoleIds = new ArrayList();
		Iterator it = roleDo.getRows("AaaRole");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			if (isUserRole((String) row.get("NAME")))
			{
				userRoleIds.add(row.get("ROLE_ID"));
			}
		}
		// Only user roles are removed. Implied roles authorized directly to the account stay.
		Criteria accCrt = anyOf("AaaAuthorizedRole", "ACCOUNT_ID", accounts);
		if (!userRoleIds.isEmpty())
		{
			persistence().delete(accCrt.and(anyOf("AaaAuthorizedRole", "ROLE_ID", userRoleIds)));
		}
		// Accounts that already hold the role are skipped, so no duplicate row is added.
		DataObject existing = persistence().get("AaaAuthorizedRole", anyOf("AaaAuthorizedRole", "ACCOUNT_ID", accounts)
			.and(new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)));
		DataObject dobj = persistence().constructDataObject();
		boolean any = false;
		for (int i = 0; i < accounts.size(); i++)
		{
			Row pattern = new Row("AaaAuthorizedRole");
			pattern.set("ACCOUNT_ID", accounts.get(i));
			// The pattern row matches by ACCOUNT_ID alone, within rows that already have this
			// role.
			if (existing.containsTable("AaaAuthorizedRole") && existing.getRows("AaaAuthorizedRole", pattern).hasNext())
			{
				continue;
			}
			Row row = new Row("AaaAuthorizedRole");
			row.set("ACCOUNT_ID", accounts.get(i));
			row.set("ROLE_ID", roleId);
			dobj.addRow(row);
			any = true;
		}
		if (any)
		{
			persistence().add(dobj);
		}
	}

	/** The ACCOUNT_IDs of the user's logins. */
	private static List getAccountIds(Long userId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		sq.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		List accounts = new ArrayList();
		Iterator it = dobj.getRows("AaaAccount");
		while (it != null && it.hasNext())
		{
			accounts.add(((Row) it.next()).get("ACCOUNT_ID"));
		}
		return accounts;
	}

	/**
	 * Deletes the user: his login, accounts, password, roles, sessions, contact, address, profile,
	 * organization membership and his per-user settings (default views, skin). Records he owns
	 * stay; a database that keeps references to him refuses the delete.
	 */
	public static void deleteUser(Long userId) throws Exception
	{
		TransactionManager tm = PersistenceCacheUtil.getTransactionManager();
		// All the deletes share one transaction when none was open.
		boolean own = beginIfNone(tm);
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser", "AaaUserPostalAddr", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser", "AaaUserProfile", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(new Column(null, "*"));
			sq.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			DataObject dobj = persistence().get(sq);
			if (!dobj.containsTable("AaaUser"))
			{
				// An unknown user deletes nothing and is not an error.
				if (own)
				{
					tm.commit();
				}
				return;
			}
			// The ids are gathered before the link rows go, because the link rows are what point
			// to them.
			List accounts = values(dobj, "AaaAccount", "ACCOUNT_ID");
			List passwords = values(dobj, "AaaAccPassword", "PASSWORD_ID");
			List contacts = values(dobj, "AaaUserContactInfo", "CONTACTINFO_ID");
			List addresses = values(dobj, "AaaUserPostalAddr", "POSTALADDR_ID");
			List ghs = values(dobj, "AaaUserProfile", "GH_ID");

			if (!accounts.isEmpty())
			{
				// Rows referring to an account are deleted before the account rows.
				persistence().delete(anyOf("AaaAuthorizedRole", "ACCOUNT_ID", accounts));
				persistence().delete(anyOf("AaaAccOwnerProfile", "ACCOUNT_ID", accounts));
				persistence().delete(anyOf("AaaAccSession", "ACCOUNT_ID", accounts));
				persistence().delete(anyOf("AaaAccPassword", "ACCOUNT_ID", accounts));
				persistence().delete(anyOf("AaaAccount", "ACCOUNT_ID", accounts));
			}
			if (!passwords.isEmpty())
			{
				persistence().delete(anyOf("AaaPassword", "PASSWORD_ID", passwords));
			}
			persistence().delete(new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
			persistence().delete(new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
			persistence().delete(new Criteria(new Column("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
			if (!contacts.isEmpty())
			{
				// PRIMARY_CONTACT is cleared first so no organization keeps pointing at a deleted
				// contact.
				UpdateQuery uq = new UpdateQueryImpl("AaaOrganization");
				uq.setUpdateColumn("PRIMARY_CONTACT", null);
				uq.setCriteria(anyOf("AaaOrganization", "PRIMARY_CONTACT", contacts));
				persistence().update(uq);
				persistence().delete(anyOf("AaaContactInfo", "CONTACTINFO_ID", contacts));
			}
			persistence().delete(new Criteria(new Column("AaaUserPostalAddr", "USER_ID"), userId, QueryConstants.EQUAL));
			if (!addresses.isEmpty())
			{
				persistence().delete(anyOf("AaaPostalAddress", "POSTALADDR_ID", addresses));
			}
			persistence().delete(new Criteria(new Column("AaaUserProfile", "USER_ID"), userId, QueryConstants.EQUAL));
			if (!ghs.isEmpty())
			{
				persistence().delete(anyOf("AaaGenderHonorific", "GH_ID", ghs));
			}
			persistence().delete(new Criteria(new Column("AaaOrgUser", "USER_ID"), userId, QueryConstants.EQUAL));
			persistence().delete(new Criteria(new Column("CrmDefaultCV", "USERID"), userId, QueryConstants.EQUAL));
			persistence().delete(new Criteria(new Column("CrmUserSkin", "USERID"), userId, QueryConstants.EQUAL));
			// The AaaUser row goes last, after everything that refers to it.
			persistence().delete(new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			if (own)
			{
				tm.commit();
			}
		}
		catch (Exception e)
		{
			if (own)
			{
				tm.rollback();
			}
			throw e;
		}
	}

	/** A random password of letters and digits (no look-alike characters). */
	public static String genPasswd()
	{
		StringBuffer sb = new StringBuffer(PASSWORD_LENGTH);
		for (int i = 0; i < PASSWORD_LENGTH; i++)
		{
			// Each character is drawn independently from the 56, using SecureRandom.
			sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Changes the password of the login; a wrong old password throws a PasswordException and
	 * changes nothing.
	 */
	public static void changePassword(String loginName, String oldPassword, String newPassword) throws Exception
	{
		SelectQuery sq = passwordQuery();
		sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		if (!dobj.containsTable("AaaPassword"))
		{
			throw new PasswordException("No password for " + loginName);
		}
		// Compares against the first password row, exactly and with case, as plain text.
		String stored = (String) dobj.getFirstValue("AaaPassword", "PASSWORD");
		// A null stored or given password never matches.
		if (stored == null || oldPassword == null || !stored.equals(oldPassword))
		{
			throw new PasswordException("The old password is incorrect");
		}
		if (newPassword == null || newPassword.length() == 0)
		{
			throw new PasswordException("The new password is empty");
		}
		// Every password row of the login's accounts gets the new password.
		Iterator it = dobj.getRows("AaaPassword");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			row.set("PASSWORD", newPassword);
			dobj.updateRow(row);
		}
		persistence().update(dobj);
	}

	private static SelectQuery passwordQuery()
	{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		// Left joins, so setPassword also finds accounts without a password.
		sq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		return sq;
	}

	/** Stores the password for every account of the user, adding the password rows he lacks. */
	private static void setPassword(Long userId, String password) throws Exception
	{
		SelectQuery sq = passwordQuery();
		sq.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		Iterator it = dobj.getRows("AaaAccount");
		while (it != null && it.hasNext())
		{
			Row accRow = (Row) it.next();
			Row accPass = dobj.getRow("AaaAccPassword", accRow);
			Row passRow = accPass == null ? null : dobj.getRow("AaaPassword", accPass);
			// Three cases: a password exists and is updated; a link exists without a password and
			// is repointed; or there is no link, and a link and password are added.
			if (passRow != null)
			{
				passRow.set("PASSWORD", password);
				dobj.updateRow(passRow);
			}
			else
			{
				passRow = new Row("AaaPassword");
				passRow.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 2"));
				passRow.set("PASSWORD", password);
				dobj.addRow(passRow);
				if (accPass == null)
				{
					accPass = new Row("AaaAccPassword");
					accPass.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
					accPass.set("PASSWORD_ID", passRow.get("PASSWORD_ID"));
					dobj.addRow(accPass);
				}
				else
				{
					accPass.set("PASSWORD_ID", passRow.get("PASSWORD_ID"));
					dobj.updateRow(accPass);
				}
			}
		}
		persistence().update(dobj);
	}

	/**
	 * Gives each user a new generated password and mails it with the "template.reset.password"
	 * mail. Returns login name to the e-mail address the password went to, for each user.
	 */
	public static HashMap resetPasswords(List userIds) throws Exception
	{
		HashMap users = new LinkedHashMap();
		for (int i = 0; i < userIds.size(); i++)
		{
			// Each id must be a Long.
			Long userId = (Long) userIds.get(i);
			Details user = getUser(userId);
			// Unknown users and users without a login are skipped and left out of the result.
			if (user.getLoginName() == null)
			{
				continue;
			}
			String password = genPasswd();
			// The password is changed before the mail. A failed or skipped mail leaves the new
			// password, and the user still appears in the result.
			setPassword(userId, password);
			users.put(user.getLoginName(), user.getEmail());
			String template = System.getProperty("template.reset.password");
			if (user.getEmail() != null && template != null)
			{
				Properties props = new Properties();
				props.setProperty("\\$USERID", user.getLoginName());
				props.setProperty("\\$PASSWORD", password);
				props.setProperty("\\$NAME", user.getFullName() == null ? "" : user.getFullName());
				try
				{
					sendLoginConfirmation("Password Reset", template, fromAddress(), user.getEmail(), props);
				}
				catch (Exception e)
				{
					logger.log(Level.WARNING, "The reset password mail to " + user.getEmail() + " was not sent", e);
				}
			}
		}
		return users;
	}

	/**
	 * The user id of the login when the question is the secret question of the new-user mails
	 * and the answer is the user's last name (both compared without case), else null.
	 */
	public static Long isValidHint(String loginName, String question, String answer) throws Exception
	{
		if (loginName == null || question == null || answer == null)
		{
			return null;
		}
		// The question is trimmed and compared without case.
		if (!question.trim().equalsIgnoreCase(HINT_QUESTION))
		{
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		// The login name is trimmed and must match exactly.
		sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName.trim(), QueryConstants.EQUAL));
		DataObject dobj = persistence().get(sq);
		if (!dobj.containsTable("AaaUser"))
		{
			return null;
		}
		Row userRow = dobj.getFirstRow("AaaUser");
		String lastName = (String) userRow.get("LAST_NAME");
		// The answer is trimmed and compared without case; a user without a last name never
		// matches.
		if (lastName == null || !lastName.trim().equalsIgnoreCase(answer.trim()))
		{
			return null;
		}
		return (Long) userRow.get("USER_ID");
	}

	/**
	 * Gives the user a new generated password. Returns "PROPERTY": Properties with "\$USERID",
	 * "\$PASSWORD" and "\$NAME" (the keys the mail templates replace), and "EMAIL" when the user
	 * has an address.
	 */
	public static Hashtable forgotPassword(Long userId) throws Exception
	{
		// An unknown id is not rejected: setPassword then changes nothing and USERID is "".
		Details user = getUser(userId);
		String password = genPasswd();
		setPassword(userId, password);
		Properties props = new Properties();
		props.setProperty("\\$USERID", user.getLoginName() == null ? "" : user.getLoginName());
		props.setProperty("\\$PASSWORD", password);
		props.setProperty("\\$NAME", user.getFullName() == null ? "" : user.getFullName());
		Hashtable details = new Hashtable();
		details.put("PROPERTY", props);
		if (user.getEmail() != null)
		{
			details.put("EMAIL", user.getEmail());
		}
		return details;
	}

	/**
	 * The organization for its pages and mails: "Company Information" (Name, Description, URL,
	 * Phone, Mobile, Fax, Street, City, State, Country, Zip: the columns of the "Organization"
	 * fields of ReportDBUtil.getFields), "Address Information" (Street, City, State, Zip,
	 * Country), "Primary Contact" (CONTACTINFO_ID, Name, Email) and "Contacts" (CONTACTINFO_ID to
	 * "name <e-mail>" of each user, the choices of primary contact), each a HashMap of Strings;
	 * and the Strings "ORG_ID" and, when it has a logo, "LOGO" (its file name).
	 */
	public static HashMap getOrganization(Long orgId) throws Exception
	{
		HashMap company = new LinkedHashMap();
		HashMap address = new LinkedHashMap();
		HashMap primary = new LinkedHashMap();
		HashMap contacts = new LinkedHashMap();
		HashMap org = new LinkedHashMap();
		org.put("Company Information", company);
		org.put("Address Information", address);
		org.put("Primary Contact", primary);
		org.put("Contacts", contacts);
		// A null id gives "" and all fields empty.
		org.put("ORG_ID", orgId == null ? "" : orgId.toString());

		Row orgRow = null;
		Row contRow = null;
		Row addrRow = null;
		if (orgId != null)
		{
			SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
			sq.addJoin(new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrganization", "AaaOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
			// The logo table links by COMPANYID, not ORG_ID.
			sq.addJoin(new Join("AaaOrganization", "CrmCompanyLogo", new String[]{"ORG_ID"}, new String[]{"COMPANYID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(new Column(null, "*"));
			sq.setCriteria(new Criteria(new Column("AaaOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
			DataObject dobj = persistence().get(sq);
			if (dobj.containsTable("AaaOrganization"))
			{
				orgRow = dobj.getFirstRow("AaaOrganization");
			}
			if (dobj.containsTable("AaaContactInfo"))
			{
				contRow = dobj.getFirstRow("AaaContactInfo");
			}
			if (dobj.containsTable("AaaPostalAddress"))
			{
				addrRow = dobj.getFirstRow("AaaPostalAddress");
			}
			if (dobj.containsTable("CrmCompanyLogo"))
			{
				Object logo = dobj.getFirstValue("CrmCompanyLogo", "FILENAME");
				if (logo != null)
				{
					org.put("LOGO", logo.toString());
				}
			}
		}
		// text() gives "" for a missing row or value, so every key is always present.
		company.put("Name", text(orgRow, "NAME"));
		company.put("Description", text(orgRow, "DESCRIPTION"));
		company.put("URL", text(contRow, "WEB_URL"));
		company.put("Phone", text(contRow, "RES_PHONE"));
		company.put("Mobile", text(contRow, "MOBILE"));
		company.put("Fax", text(contRow, "FAX"));
		company.put("Street", text(addrRow, "STREET"));
		company.put("City", text(addrRow, "CITY"));
		company.put("State", text(addrRow, "STATE"));
		company.put("Country", text(addrRow, "COUNTRY"));
		company.put("Zip", text(addrRow, "POSTALCODE"));
		address.put("Street", text(addrRow, "STREET"));
		address.put("City", text(addrRow, "CITY"));
		address.put("State", text(addrRow, "STATE"));
		address.put("Zip", text(addrRow, "POSTALCODE"));
		address.put("Country", text(addrRow, "COUNTRY"));

		Object primaryId = orgRow == null ? null : orgRow.get("PRIMARY_CONTACT");
		primary.put("CONTACTINFO_ID", primaryId == null ? "" : primaryId.toString());
		primary.put("Name", "");
		primary.put("Email", "");
		if (orgId != null)
		{
			SelectQuery sq = new SelectQueryImpl(new Table("AaaOrgUser"));
			sq.addJoin(new Join("AaaOrgUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			// Inner joins, so users without contact rows are not offered as contacts.
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
			sq.addSelectColumn(new Column(null, "*"));
			sq.addSortColumn(new SortColumn(new Column("AaaUser", "USER_ID"), true));
			sq.setCriteria(new Criteria(new Column("AaaOrgUser", "ORG_ID"), orgId, QueryConstants.EQUAL));
			DataObject dobj = persistence().get(sq);
			Iterator it = dobj.getRows("AaaUser");
			while (it != null && it.hasNext())
			{
				Row userRow = (Row) it.next();
				Row userCont = dobj.getRow("AaaUserContactInfo", userRow);
				Row cont = userCont == null ? null : dobj.getRow("AaaContactInfo", userCont);
				if (cont == null)
				{
					continue;
				}
				String id = String.valueOf(cont.get("CONTACTINFO_ID"));
				String name = fullName(userRow);
				String email = text(cont, "EMAILID");
				// The entry is "name <e-mail>", or just the name when the user has no e-mail.
				contacts.put(id, email.length() > 0 ? name + " <" + email + ">" : name);
				// Compared as text, matching the String ids used as keys.
				if (primaryId != null && id.equals(primaryId.toString()))
				{
					primary.put("Name", name);
					primary.put("Email", email);
				}
			}
		}
		return org;
	}

	private static String text(Row row, String column)
	{
		if (row == null)
		{
			return "";
		}
		Object value = row.get(column);
		return value == null ? "" : value.toString();
	}

	/**
	 * Saves the organization form (orgForm.getOrgId()): name, description, contact, address and,
	 * when one is uploaded, the logo. A name another organization has fails with a
	 * DataAccessException.
	 */
	public static void updateOrganization(Details orgForm) throws Exception
	{
		// The id must be numeric text; it is parsed before anything is written.
		Long orgId = Long.valueOf(orgForm.getOrgId().trim());
		String name = trim(orgForm.getOrganizationName());
		// The name check runs before the transaction begins.
		if (name != null && orgExists(name, orgId))
		{
			throw new DataAccessException("Duplicate organization name " + name + " [AaaOrganization]");
		}
		TransactionManager tm = PersistenceCacheUtil.getTransactionManager();
		boolean own = beginIfNone(tm);
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
			sq.addJoin(new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrganization", "AaaOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaOrganization", "CrmCompanyLogo", new String[]{"ORG_ID"}, new String[]{"COMPANYID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(new Column(null, "*"));
			sq.setCriteria(new Criteria(new Column("AaaOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
			DataObject dobj = persistence().get(sq);
			if (!dobj.containsTable("AaaOrganization"))
			{
				throw new Exception("No such organization " + orgId);
			}
			Row orgRow = dobj.getFirstRow("AaaOrganization");
			if (name != null)
			{
				orgRow.set("NAME", name);
			}
			// The description is always overwritten, so a blank clears it; the name changes only
			// when one is given.
			orgRow.set("DESCRIPTION", trim(orgForm.getDescription()));
			dobj.updateRow(orgRow);

			if (dobj.containsTable("AaaContactInfo"))
			{
				Row contRow = dobj.getFirstRow("AaaContactInfo");
				setOrgContact(contRow, orgForm);
				dobj.updateRow(contRow);
			}
			else
			{
				Row contRow = new Row("AaaContactInfo");
				setOrgContact(contRow, orgForm);
				dobj.addRow(contRow);
				Row link = new Row("AaaOrgContactInfo");
				link.set("ORG_ID", orgId);
				link.set("CONTACTINFO_ID", contRow.get("CONTACTINFO_ID"));
				dobj.addRow(link);
			}
			if (dobj.containsTable("AaaPostalAddress"))
			{
				Row addrRow = dobj.getFirstRow("AaaPostalAddress");
				setAddress(addrRow, orgForm);
				dobj.updateRow(addrRow);
			}
			else
			{
				Row addrRow = new Row("AaaPostalAddress");
				setAddress(addrRow, orgForm);
				dobj.addRow(addrRow);
				Row link = new Row("AaaOrgPostalAddr");
				link.set("ORG_ID", orgId);
				link.set("POSTALADDR_ID", addrRow.get("POSTALADDR_ID"));
				dobj.addRow(link);
			}

			FormFile logo = orgForm.getCompanyLogo();
			if (logo != null && logo.getFileName() != null && logo.getFileName().trim().length() > 0 && logo.getFileSize() > 0)
			{
				// Backslashes become slashes so the last path part is taken on any platform:
				// "C:\logos\a.gif" gives "a.gif".
				String fileName = new File(logo.getFileName().replace('\\', '/')).getName();
				// Each organization has its own store, named after its id.
				String storeName = orgId.toString().trim();
				if (!StoreManager.doesExist(storeName))
				{
					StoreManager.addFileStore(storeName, LOGO_STORE_CONF);
				}
				FileStore store = FileStore.getStore(storeName);
				InputStream in = logo.getInputStream();
				OutputStream out = store.write("/" + fileName);
				try
				{
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1)
					{
						out.write(buf, 0, n);
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				if (dobj.containsTable("CrmCompanyLogo"))
				{
					Row logoRow = dobj.getFirstRow("CrmCompanyLogo");
					String old = (String) logoRow.get("FILENAME");
					// The old file is deleted only when the name differs; a file of the same name
					// was just overwritten. A failed delete is only logged.
					if (old != null && !old.equals(fileName))
					{
						try
						{
							store.delete("/" + old);
						}
						catch (Exception e)
						{
							logger.log(Level.FINE, "Old logo " + old + " not deleted", e);
						}
					}
					logoRow.set("FILENAME", fileName);
					dobj.updateRow(logoRow);
				}
				else
				{
					Row logoRow = new Row("CrmCompanyLogo");
					logoRow.set("COMPANYID", orgId);
					logoRow.set("FILENAME", fileName);
					dobj.addRow(logoRow);
				}
			}
			persistence().update(dobj);
			if (own)
			{
				tm.commit();
			}
		}
		catch (Exception e)
		{
			if (own)
			{
				tm.rollback();
			}
			throw e;
		}
	}

	private static void setOrgContact(Row contRow, Details d)
	{
		contRow.set("WEB_URL", trim(d.getUrl()));
		contRow.set("RES_PHONE", trim(d.getPhone()));
		contRow.set("MOBILE", trim(d.getMobile()));
		contRow.set("FAX", trim(d.getFax()));
		// A null e-mail keeps the stored address, while an empty one clears it.
		if (d.getEmail() != null)
		{
			contRow.set("EMAILID", trim(d.getEmail()));
		}
	}

	/**
	 * Rows of a new organization: AaaOrganization with its own contact and address, filled from
	 * the form when one is given. Returns the AaaOrganization row.
	 */
	private static Row addOrganizationRows(DataObject dobj, String name, Details d) throws Exception
	{
		// A taken name throws before any row is added.
		if (orgExists(name, null))
		{
			throw new DataAccessException("Duplicate organization name " + name + " [AaaOrganization]");
		}
		Row orgRow = new Row("AaaOrganization");
		orgRow.set("NAME", name);
		orgRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
		if (d != null)
		{
			orgRow.set("DESCRIPTION", trim(d.getDescription()));
		}
		dobj.addRow(orgRow);

		Row contRow = new Row("AaaContactInfo");
		// Without a form the contact and address rows are still added, empty, so their link rows
		// have something to point to.
		if (d != null)
		{
			setOrgContact(contRow, d);
		}
		dobj.addRow(contRow);
		Row contLink = new Row("AaaOrgContactInfo");
		contLink.set("ORG_ID", orgRow.get("ORG_ID"));
		contLink.set("CONTACTINFO_ID", contRow.get("CONTACTINFO_ID"));
		dobj.addRow(contLink);

		Row addrRow = new Row("AaaPostalAddress");
		if (d != null)
		{
			setAddress(addrRow, d);
		}
		dobj.addRow(addrRow);
		Row addrLink = new Row("AaaOrgPostalAddr");
		addrLink.set("ORG_ID", orgRow.get("ORG_ID"));
		addrLink.set("POSTALADDR_ID", addrRow.get("POSTALADDR_ID"));
		dobj.addRow(addrLink);
		return orgRow;
	}

	private static void setPrimaryContact(Long orgId, Long contactInfoId) throws Exception
	{
		UpdateQuery uq = new UpdateQueryImpl("AaaOrganization");
		uq.setUpdateColumn("PRIMARY_CONTACT", contactInfoId);
		uq.setCriteria(new Criteria(new Column("AaaOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
		persistence().update(uq);
	}

	/** Makes the contact (a CONTACTINFO_ID) the primary contact of the signed-in user's organization. */
	public static void changePrimaryContact(String contactInfo_Id) throws Exception
	{
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null)
		{
			return;
		}
		Long orgId = PersistenceCacheUtil.getCompanyId(credential.getLoginName());
		if (orgId == null)
		{
			return;
		}
		// The id must be numeric text; a signed-in user without an organization changes nothing.
		setPrimaryContact(orgId, Long.valueOf(contactInfo_Id.trim()));
	}

	/**
	 * The e-mail address of the primary contact of the signed-in user's organization (of the
	 * first organization when no user is signed in, as for the licence jobs); the
	 * organization's own address when it has no primary contact; null when there is none.
	 */
	public static String getPrimaryContact() throws Exception
	{
		Long orgId = null;
		Credential credential = AuthUtil.getUserCredential();
		if (credential != null)
		{
			orgId = PersistenceCacheUtil.getCompanyId(credential.getLoginName());
		}
		SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
		sq.addJoin(new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		// Sorted by ORG_ID, so with no signed-in user the first organization is the lowest id.
		sq.addSortColumn(new SortColumn(new Column("AaaOrganization", "ORG_ID"), true));
		if (orgId != null)
		{
			sq.setCriteria(new Criteria(new Column("AaaOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
		}
		DataObject dobj = persistence().get(sq);
		if (!dobj.containsTable("AaaOrganization"))
		{
			return null;
		}
		Row orgRow = dobj.getFirstRow("AaaOrganization");
		Object primaryId = orgRow.get("PRIMARY_CONTACT");
		// A primary contact with no usable e-mail falls back to the organization's own address.
		if (primaryId != null)
		{
			DataObject contDo = persistence().get("AaaContactInfo", new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), primaryId, QueryConstants.EQUAL));
			if (contDo.containsTable("AaaContactInfo"))
			{
				String email = (String) contDo.getFirstValue("AaaContactInfo", "EMAILID");
				if (email != null && email.trim().length() > 0)
				{
					return email.trim();
				}
			}
		}
		Row orgCont = dobj.getRow("AaaOrgContactInfo", orgRow);
		Row cont = orgCont == null ? null : dobj.getRow("AaaContactInfo", orgCont);
		String email = cont == null ? null : (String) cont.get("EMAILID");
		return email == null || email.trim().length() == 0 ? null : email.trim();
	}

	/** The whole content of the file. */
	public static byte[] readFile(String fileName) throws Exception
	{
		// The whole file is held in memory.
		InputStream in = new FileInputStream(fileName);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Mails the HTML template to the address, each key of props (a regular expression such as
	 * "\\$NAME") replaced by its value, with the logo (the "logo.file" property) as the inline
	 * image "loginlogo.gif". Sent like the program's other mails, through MailReport and the
	 * stored mail server settings.
	 */
	public static void sendLoginConfirmation(String subject, String template, String fromAddress, String toAddress, Properties props) throws Exception
	{
		// A blank address fails before the template is read.
		if (toAddress == null || toAddress.trim().length() == 0)
		{
			throw new SendFailedException("No address to send to");
		}
		// The template file is read as UTF-8.
		String text = new String(readFile(template), "UTF-8");
		if (props != null)
		{
			Enumeration keys = props.propertyNames();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String value = props.getProperty(key);
				// quoteReplacement keeps "$" and "\" in values, such as in a name, from being read
				// as group references.
				text = text.replaceAll(key, Matcher.quoteReplacement(value == null ? "" : value));
			}
		}
		String logo = System.getProperty("logo.file");
		// The logo is attached only when the setting names an existing file; otherwise no image is
		// sent.
		DataSource[] images = (logo != null && new File(logo).isFile()) ? new DataSource[] {new FileDataSource(logo)} : new DataSource[0];
		new MailReport(CommonDBService.getSmtpServerName()).send(toAddress.split("\\s*,\\s*"), fromAddress, subject,
				new ByteArrayDataSource("Body", text, "text/html"), images, null);
	}

	private static Persistence persistence() throws Exception
	{
		return PersistenceCacheUtil.getNonCachePersistenceHandle();
	}

	/** Begins a transaction when the thread has none; true when it did. */
	private static boolean beginIfNone(TransactionManager tm) throws Exception
	{
		// Any status other than no transaction, such as one marked for rollback, leaves control
		// with the caller.
		if (tm.getStatus() == Status.STATUS_NO_TRANSACTION)
		{
			tm.begin();
			return true;
		}
		return false;
	}

	private static String trim(String value)
	{
		if (value == null)
		{
			return null;
		}
		value = value.trim();
		// A blank value becomes null, and callers treat null as not given.
		return value.length() == 0 ? null : value;
	}

	/** Whether another user (not exceptUserId) has this login name. */
	private static boolean loginExists(String loginName, Long exceptUserId) throws Exception
	{
		DataObject dobj = persistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		Iterator it = dobj.getRows("AaaLogin");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			// A null exceptUserId makes any row count.
			if (exceptUserId == null || !exceptUserId.equals(row.get("USER_ID")))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether another organization (not exceptOrgId) has this name. */
	private static boolean orgExists(String name, Long exceptOrgId) throws Exception
	{
		DataObject dobj = persistence().get("AaaOrganization", new Criteria(new Column("AaaOrganization", "NAME"), name, QueryConstants.EQUAL));
		Iterator it = dobj.getRows("AaaOrganization");
		while (it != null && it.hasNext())
		{
			Row row = (Row) it.next();
			if (exceptOrgId == null || !exceptOrgId.equals(row.get("ORG_ID")))
			{
				return true;
			}
		}
		return false;
	}

	/** The distinct non-null values of the column over the rows of the table. */
	private static List values(DataObject dobj, String table, String column) throws Exception
	{
		List values = new ArrayList();
		if (!dobj.containsTable(table))
		{
			return values;
		}
		Iterator it = dobj.getRows(table);
		while (it != null && it.hasNext())
		{
			Object value = ((Row) it.next()).get(column);
			// Duplicates and nulls are dropped, because the same id repeats across joined rows.
			if (value != null && !values.contains(value))
			{
				values.add(value);
			}
		}
		return values;
	}

	/** column = v1 OR column = v2 ... */
	private static Criteria anyOf(String table, String column, List values)
	{
		// An empty list gives null, so callers check for an empty list first.
		Criteria crt = null;
		for (int i = 0; i < values.size(); i++)
		{
			Criteria c = new Criteria(new Column(table, column), values.get(i), QueryConstants.EQUAL);
			crt = crt == null ? c : crt.or(c);
		}
		return crt;
	}
}
