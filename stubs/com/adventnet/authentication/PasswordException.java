// Stand-in for the framework's password exception (authentication.PasswordException), written
// from its callers: thrown when a password check fails (SecurityAction catches it around a
// password change).
package com.adventnet.authentication;

public class PasswordException extends Exception
{
	public PasswordException(String message)
	{
		super(message);
	}
}
