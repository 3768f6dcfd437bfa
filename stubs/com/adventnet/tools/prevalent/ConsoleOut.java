// Stand-in for the framework's console printer (tools.prevalent.ConsoleOut), written from its
// caller (LicenseScheduler): prints a line on standard output.
package com.adventnet.tools.prevalent;

public class ConsoleOut
{
	public static void println(String message)
	{
		System.out.println(message);
	}
}
