// Stand-in for the framework's authentication utilities (authentication.util.AuthUtil), written
// from its callers: the credential of the signed-in user bound to the current thread (set by
// SignInFilter for each request), the ids of the Aaa* service, profile and role rows by name, and
// account creation from a DataObject of Aaa* rows.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AuthUtil
{
	private static ThreadLocal credentials = new ThreadLocal();

	/** The credential of the user the current thread works for, or null. */
	public static Credential getUserCredential()
	{
		return (Credential) credentials.get();
	}

	/** Binds a credential to the current thread (null unbinds). */
	public static void setUserCredential(Credential credential)
	{
		if (credential == null) {
			credentials.remove();
		}
		else {
			credentials.set(credential);
		}
	}

	public static Long getServiceId(String serviceName) throws Exception
	{
		return getId("SELECT SERVICE_ID FROM AaaService WHERE NAME = ?", serviceName);
	}

	public static Long getAccountProfileId(String profileName) throws Exception
	{
		return getId("SELECT ACCOUNTPROFILE_ID FROM AaaAccountProfile WHERE NAME = ?", profileName);
	}

	public static Long getPasswordProfileId(String profileName) throws Exception
	{
		return getId("SELECT PASSWDPROFILE_ID FROM AaaPasswordProfile WHERE NAME = ?", profileName);
	}

	public static Long getRoleId(String roleName) throws Exception
	{
		return getId("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName);
	}

	/** The first column of the first row the query gives for the name, or null. */
	static Long getId(String sql, String name) throws Exception
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				Long id = null;
				if (rs.next()) {
					long value = rs.getLong(1);
					if (!rs.wasNull()) {
						id = new Long(value);
					}
				}
				rs.close();
				return id;
			}
			finally {
				ps.close();
			}
		}
		finally {
			con.close();
		}
	}

	/**
	 * Adds the user's Aaa* rows (AaaUser, AaaLogin, AaaAccount, AaaPassword, AaaAccPassword,
	 * AaaAuthorizedRole ...) as one DataObject. A user given without an AaaUserStatus row gets one
	 * with STATUS "ACTIVE", so that the new account can sign in and is counted as active.
	 */
	public static void createUserAccount(DataObject userDO) throws Exception
	{
		if (!userDO.containsTable("AaaUserStatus") && userDO.containsTable("AaaUser")) {
			Row userRow = userDO.getFirstRow("AaaUser");
			Row statusRow = new Row("AaaUserStatus");
			statusRow.set("USER_ID", userRow.get("USER_ID"));
			statusRow.set("STATUS", "ACTIVE");
			userDO.addRow(statusRow);
		}
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		persistence.add(userDO);
	}
}
