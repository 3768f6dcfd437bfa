// Stand-in for the work engine's service: hands out the WorkEngine, maps work-flow names to the project's Task classes
// (workflows.properties), owns the daemon threads that run scheduled and periodic work-flows (written from its callers).
package com.adventnet.workengine.service;

import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkEngineService
{
	private static Logger logger = Logger.getLogger(WorkEngineService.class.getName());

	private static final String SETTINGS = "workflows.properties";
	private static final String WORKFLOW_PREFIX = "workflow.";
	private static final String PERIODIC_PREFIX = "periodic.";

	private static WorkEngineService instance = new WorkEngineService();

	private Properties settings;
	private Map engines = new HashMap();
	private Scheduler scheduler = new Scheduler(this);
	private ScheduledExecutorService executor;

	public static WorkEngineService getInstance()
	{
		return instance;
	}

	public synchronized WorkEngine getWorkEngine(String name)
	{
		WorkEngine engine = (WorkEngine) engines.get(name);
		if (engine == null)
		{
			engine = new WorkEngine(name, this);
			engines.put(name, engine);
		}
		return engine;
	}

	public Scheduler getScheduler()
	{
		return scheduler;
	}

	/**
	 * Arms the schedules stored in Task_Input and registers the periodic work-flows of the settings
	 * file. Called when the web application starts.
	 */
	public synchronized void start()
	{
		ScheduledExecutorService exec = getExecutor();
		try
		{
			scheduler.armStoredSchedules();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Stored schedules could not be loaded", e);
		}
		long delay = Long.parseLong(getSettings().getProperty("periodic.initialDelayMinutes", "5"));
		for (Iterator it = getSettings().keySet().iterator(); it.hasNext(); )
		{
			String key = (String) it.next();
			if (!key.startsWith(PERIODIC_PREFIX) || key.equals("periodic.initialDelayMinutes"))
			{
				continue;
			}
			final String workFlowName = key.substring(PERIODIC_PREFIX.length());
			long period = Long.parseLong(getSettings().getProperty(key).trim());
			exec.scheduleWithFixedDelay(new Runnable()
			{
				public void run()
				{
					runTask(workFlowName, new TaskContext(null, null));
				}
			}, delay, period, TimeUnit.MINUTES);
			logger.log(Level.INFO, "Periodic work-flow {0} registered, every {1} minutes", new Object[]{workFlowName, new Long(period)});
		}
	}

	/** Stops every scheduled and periodic run. Called when the web application stops. */
	public synchronized void stop()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
		scheduler.forgetAll();
	}

	/** The daemon threads that run scheduled work; made on first use. */
	public synchronized ScheduledExecutorService getExecutor()
	{
		if (executor == null)
		{
			ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(2, new ThreadFactory()
			{
				private int count = 0;

				public synchronized Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "workengine-" + (++count));
					thread.setDaemon(true);
					return thread;
				}
			});
			exec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			executor = exec;
		}
		return executor;
	}

	/** The Task class named for the work-flow in the settings file, or null. */
	public String getTaskClassName(String workFlowName)
	{
		String className = getSettings().getProperty(WORKFLOW_PREFIX + workFlowName);
		return className == null ? null : className.trim();
	}

	/**
	 * Runs a new instance of the work-flow's Task in the calling thread. A failure is logged and
	 * returned, never thrown.
	 */
	public Throwable runTask(String workFlowName, TaskContext taskContext)
	{
		try
		{
			String className = getTaskClassName(workFlowName);
			if (className == null)
			{
				throw new IllegalArgumentException("No Task is configured for work-flow " + workFlowName);
			}
			Task task = (Task) Class.forName(className, true, WorkEngineService.class.getClassLoader()).newInstance();
			task.executeTask(taskContext);
			return null;
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Work-flow " + workFlowName + " failed", t);
			return t;
		}
	}

	private synchronized Properties getSettings()
	{
		if (settings == null)
		{
			Properties props = new Properties();
			try
			{
				InputStream in = WorkEngineService.class.getClassLoader().getResourceAsStream(SETTINGS);
				if (in == null)
				{
					logger.log(Level.SEVERE, "{0} not found on the class path", SETTINGS);
				}
				else
				{
					try
					{
						props.load(in);
					}
					finally
					{
						in.close();
					}
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Could not read " + SETTINGS, e);
			}
			settings = props;
		}
		return settings;
	}
}
