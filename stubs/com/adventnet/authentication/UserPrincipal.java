// Stand-in for the framework's principal (written from its callers): the signed-in user's login
// name, user id, role names and profile locale, kept in the session by SignInFilter.
package com.adventnet.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UserPrincipal implements Principal, Serializable
{
	private String name;
	private Long userId;
	private Set roles;
	private Locale locale;

	public UserPrincipal(String name, Long userId, Set roles, Locale locale)
	{
		this.name = name;
		this.userId = userId;
		this.roles = new HashSet(roles);
		this.locale = locale;
	}

	/** The locale of the user's profile, or null. */
	public Locale getLocale()
	{
		return locale;
	}

	public String getName()
	{
		return name;
	}

	public Long getUserId()
	{
		return userId;
	}

	public boolean hasRole(String role)
	{
		return roles.contains(role);
	}

	public Set getRoles()
	{
		return roles;
	}

	public String toString()
	{
		return name;
	}

	public boolean equals(Object o)
	{
		return (o instanceof UserPrincipal) && name.equals(((UserPrincipal) o).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}
}
