/*
 * Checked exception carrying only a message, thrown here for unparsable expression strings.
 */
package com.adventnet.workengine.parser.exception;

public class WelException extends Exception
{
	public WelException(String msg)
	{
		super(msg);
	}
}
