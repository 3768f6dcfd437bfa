// Stand-in for the framework's authorization utilities (authorization.util.AuthorizationUtil),
// written from its callers: the id of an AaaService row by its name.
package com.adventnet.authorization.util;

import com.adventnet.authentication.util.AuthUtil;

public class AuthorizationUtil
{
	public static Long getServiceId(String serviceName) throws Exception
	{
		return AuthUtil.getServiceId(serviceName);
	}
}
