// Stand-in for the work engine's constants: the Task_Input.ADMIN_STATUS values that switch a schedule on and off (written from its callers).
package com.adventnet.workengine.workflow.bean;

public class WorkEngineConstants
{
	public static final int ENABLE = 1;
	public static final int DISABLE = 0;
}
