// Stand-in for the framework's authorization exception (authorization.AuthorizationException),
// written from its callers: thrown with a message when the user may not do something, caught as
// such or found as the cause of another exception. Unchecked: the callers catch it around code
// that cannot throw it (e.g. CreateProductAction), which javac allows only for an unchecked one.
package com.adventnet.authorization;

public class AuthorizationException extends RuntimeException
{
	public AuthorizationException(String message)
	{
		super(message);
	}
}
