// Stand-in for the work engine's start-up hook: a ServletContextListener (registered in web.xml) that starts the scheduler
// and the periodic cleaners with the web application and stops them with it (written from its callers).
package com.adventnet.workengine;

import com.adventnet.workengine.service.WorkEngineService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WorkEngineStarter implements ServletContextListener
{
	private static Logger logger = Logger.getLogger(WorkEngineStarter.class.getName());

	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			WorkEngineService.getInstance().start();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Work engine did not start", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		WorkEngineService.getInstance().stop();
	}
}
