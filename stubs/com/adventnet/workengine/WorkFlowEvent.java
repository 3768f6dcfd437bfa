// Stand-in for the work engine's WorkFlowEvent: the result of one work-flow run, handed to a WorkFlowResultListener (written from its callers).
package com.adventnet.workengine;

public class WorkFlowEvent
{
	private String workFlowName;
	private Throwable failure;

	public WorkFlowEvent(String workFlowName, Throwable failure)
	{
		this.workFlowName = workFlowName;
		this.failure = failure;
	}

	public String getWorkFlowName()
	{
		return workFlowName;
	}

	/** What the Task threw, or null when it ran through. */
	public Throwable getFailure()
	{
		return failure;
	}
}
