// Stand-in for the work engine's object store of a task run: named objects handed to a Task, e.g. "TaskInput" (written from its callers).
package com.adventnet.workengine.task.internal;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore
{
	private Map objects = new HashMap();

	public void putObject(String name, Object value)
	{
		objects.put(name, value);
	}

	public Object getObject(String name)
	{
		return objects.get(name);
	}
}
