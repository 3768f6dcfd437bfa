// Stand-in for the framework's licence file reader (tools.prevalent.CMDClass), written from its
// caller (LicenseAction). No licence file is read or accepted, so the user list is empty.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass
{
	public CMDClass()
	{
	}

	/** Always empty: no licence file is accepted. */
	public Vector getUserList(String licenseFile)
	{
		return new Vector();
	}
}
