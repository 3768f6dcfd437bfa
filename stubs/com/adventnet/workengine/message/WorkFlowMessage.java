// Stand-in for the work engine's WorkFlowMessage: names the work-flow to run and carries its template variables (written from its callers).
package com.adventnet.workengine.message;

import java.util.HashMap;
import java.util.Map;

public class WorkFlowMessage
{
	private String workFlowName;
	private Map templateVariables = new HashMap();

	public WorkFlowMessage()
	{
	}

	public String getWorkFlowName()
	{
		return workFlowName;
	}

	public void setWorkFlowName(String workFlowName)
	{
		this.workFlowName = workFlowName;
	}

	/** Values are kept boxed (Long, Boolean, String) under their variable name. */
	public void setTemplateVariable(String workFlowName, String name, Object value)
	{
		templateVariables.put(name, value);
	}

	public void setTemplateVariable(String workFlowName, String name, long value)
	{
		setTemplateVariable(workFlowName, name, new Long(value));
	}

	public void setTemplateVariable(String workFlowName, String name, boolean value)
	{
		setTemplateVariable(workFlowName, name, Boolean.valueOf(value));
	}

	public Map getTemplateVariables()
	{
		return templateVariables;
	}
}
