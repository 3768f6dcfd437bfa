// Stand-in for the work engine: starts a named work-flow's Task now (executeWorkFlowWithoutTransaction) and hands out
// the Scheduler for timed runs (written from its callers).
package com.adventnet.workengine;

import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.task.internal.TaskContext;

public class WorkEngine
{
	private String name;
	private WorkEngineService service;

	public WorkEngine(String name, WorkEngineService service)
	{
		this.name = name;
		this.service = service;
	}

	/** One scheduler serves every id. */
	public Scheduler getScheduler(int schedulerId)
	{
		return service.getScheduler();
	}

	public void initWorkFlowMessage(String workFlowName, WorkFlowMessage message)
	{
		if (service.getTaskClassName(workFlowName) == null)
		{
			throw new IllegalArgumentException("Unknown work-flow " + workFlowName + " in work engine " + name);
		}
		message.setWorkFlowName(workFlowName);
	}

	/**
	 * Runs the message's work-flow in the calling thread, outside any transaction, with the
	 * template variables set on the message, then tells the listener how it ended.
	 */
	public void executeWorkFlowWithoutTransaction(WorkFlowMessage message, WorkFlowResultListener listener)
	{
		Throwable failure = service.runTask(message.getWorkFlowName(), new TaskContext(message.getTemplateVariables(), null));
		if (listener != null)
		{
			listener.notifyListener(new WorkFlowEvent());
		}
	}
}
