// Stand-in for the framework's service registry (mfw.service.ServiceUtil), written from its
// callers: lookup("WorkEngineService") gives the workengine service stand-in
// (com.adventnet.workengine.service.WorkEngineService.getInstance()).
package com.adventnet.mfw.service;

public class ServiceUtil
{
	public static Object lookup(String name) throws Exception
	{
		if ("WorkEngineService".equals(name)) {
			// looked up by name so that this class does not depend on the workengine stand-in
			return Class.forName("com.adventnet.workengine.service.WorkEngineService").getMethod("getInstance").invoke(null);
		}
		throw new Exception("No service named " + name);
	}
}
