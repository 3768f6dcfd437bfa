// Stand-in for the work engine's Task contract: a unit of work the engine runs, for a work-flow or a schedule (written from its callers).
package com.adventnet.workengine.task;

import com.adventnet.workengine.task.internal.TaskContext;

public interface Task
{
	public void executeTask(TaskContext taskContext) throws TaskExecutionException;

	public void stopTask() throws TaskExecutionException;
}
