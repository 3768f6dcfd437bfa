// Stand-in for the work engine's WorkFlowEvent: handed to a WorkFlowResultListener when a work-flow run ends; the
// project's listener reads nothing from it (written from its callers).
package com.adventnet.workengine;

public class WorkFlowEvent
{
}
