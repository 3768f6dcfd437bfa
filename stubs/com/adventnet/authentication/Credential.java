// Stand-in for the framework's sign-in credential (authentication.Credential), written from its
// callers: the signed-in user's id, login name and locale (and role names), bound to the request's thread by
// SignInFilter through AuthUtil.
package com.adventnet.authentication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Credential
{
	private Long userId;
	private String loginName;
	private Locale userLocale;
	private Set roles;

	public Credential(Long userId, String loginName, Locale userLocale)
	{
		this(userId, loginName, userLocale, null);
	}

	/** roles: the names of the user's roles (with the implied ones), or null for none. */
	public Credential(Long userId, String loginName, Locale userLocale, Set roles)
	{
		this.userId = userId;
		this.loginName = loginName;
		this.userLocale = userLocale;
		this.roles = roles == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(new HashSet(roles));
	}

	/** The names of the user's roles (read by AuthorizationEngine). */
	public Set getRoles()
	{
		return roles;
	}

	public Long getUserId()
	{
		return userId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public Locale getUserLocale()
	{
		return userLocale;
	}

	public String toString()
	{
		return "Credential[" + loginName + "," + userId + "," + userLocale + "]";
	}
}
