// Stand-in for the work engine's TaskContext: what a Task sees of its run, the work-flow's template variables and the object store (written from its callers).
package com.adventnet.workengine.task.internal;

import java.util.HashMap;
import java.util.Map;

public class TaskContext
{
	private Map templateVariables;
	private ObjectStore objectStore;

	public TaskContext(Map templateVariables, ObjectStore objectStore)
	{
		this.templateVariables = templateVariables == null ? new HashMap() : templateVariables;
		this.objectStore = objectStore == null ? new ObjectStore() : objectStore;
	}

	/** The boxed value set with WorkFlowMessage.setTemplateVariable, or null when it was not set. */
	public Object getWorkFlowTemplateVariable(String name)
	{
		return templateVariables.get(name);
	}

	public ObjectStore getObjectStore()
	{
		return objectStore;
	}
}
