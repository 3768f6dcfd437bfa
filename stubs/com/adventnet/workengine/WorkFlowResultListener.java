// Stand-in for the work engine's WorkFlowResultListener: told when a work-flow run has finished (written from its callers).
package com.adventnet.workengine;

public interface WorkFlowResultListener
{
	public void notifyListener(WorkFlowEvent workFlowEvent);
}
