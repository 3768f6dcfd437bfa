// Stand-in for the framework's licence checker (tools.prevalent.Wield), written from its callers
// (LicenseScheduler, LicenseUtil, LicenseAction). There is no licence server here: it always
// refuses, so the callers' own fallbacks run. It holds and makes no key.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield
{
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	/** Nothing is validated: no licence is ever loaded. */
	public void validateInvoke(String product, String serverDir, boolean flag, String libDir, boolean flag2)
	{
	}

	public void validateInvoke(String product)
	{
	}

	/** Never a licensed installation. */
	public boolean isBare()
	{
		return false;
	}

	/** No licence, so no user type ("F", "R" or "T" are never given). */
	public String getUserType()
	{
		return null;
	}

	/** No licensed module properties: an empty set. */
	public Properties getModuleProperties(String module)
	{
		return new Properties();
	}

	public long getEvaluationDays()
	{
		return 0;
	}
}
