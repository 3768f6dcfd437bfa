// Stand-in for the work engine's TaskExecutionException: the checked exception a Task may throw (written from its callers).
package com.adventnet.workengine.task;

public class TaskExecutionException extends Exception
{
}
