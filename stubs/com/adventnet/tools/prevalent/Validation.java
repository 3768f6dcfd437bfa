// Stand-in for the framework's licence file validation (tools.prevalent.Validation), written from
// its callers (LicenseScheduler, LicenseAction). It always refuses: no licence file is accepted
// or copied.
package com.adventnet.tools.prevalent;

public class Validation
{
	private static final Validation INSTANCE = new Validation();

	public static Validation getInstance()
	{
		return INSTANCE;
	}

	/** Always false: no licence file is valid. */
	public boolean doValidation(String licenseDir, String user, String licenseFile, boolean flag)
	{
		return false;
	}

	/** Refused: no licence file is installed. */
	public void copyLicenseFile(String licenseDir, String licenseFile)
	{
	}
}
