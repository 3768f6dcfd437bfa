// Stand-in for the work engine's Scheduler: runs a work-flow's Task at the times its schedule rows (Schedule with Periodic or
// Calendar, Task_Input) give. The rows are the schedule, so schedules survive a restart (written from its callers).
package com.adventnet.workengine.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.task.internal.ObjectStore;
import com.adventnet.workengine.task.internal.TaskContext;
import com.adventnet.workengine.util.PersistenceUtil;
import com.adventnet.workengine.workflow.bean.WorkEngineConstants;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler
{
	private static Logger logger = Logger.getLogger(Scheduler.class.getName());

	private WorkEngineService service;
	/** Task_Input.INSTANCE_ID (Long) to the pending run of that instance. */
	private Map pending = new HashMap();

	public Scheduler(WorkEngineService service)
	{
		this.service = service;
	}

	/**
	 * Ties the task input to the stored schedule of that name and to the work-flow, stores it, and
	 * arms its first run. The TaskInput DataObject a run sees is read again from these rows.
	 */
	public void scheduleWorkFlow(String scheduleName, String workFlowName, WorkFlowMessage message, DataObject taskInputDo) throws Exception
	{
		if (service.getTaskClassName(workFlowName) == null)
		{
			throw new IllegalArgumentException("Unknown work-flow " + workFlowName);
		}
		Persistence persistence = PersistenceUtil.getPersistence();
		DataObject scheduleDo = persistence.get("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		if (!scheduleDo.containsTable("Schedule"))
		{
			throw new IllegalArgumentException("No schedule named " + scheduleName);
		}
		Row scheduleRow = scheduleDo.getFirstRow("Schedule");

		StringBuffer inputTables = new StringBuffer();
		List tableNames = taskInputDo.getTableNames();
		for (int i = 0; i < tableNames.size(); i++)
		{
			String tableName = (String) tableNames.get(i);
			if (!tableName.equals("Task_Input"))
			{
				inputTables.append(inputTables.length() == 0 ? "" : ",").append(tableName);
			}
		}
		Row taskInputRow = taskInputDo.getFirstRow("Task_Input");
		taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		taskInputRow.set("WORKFLOW_TEMPLATE_ID", getTemplateId(workFlowName));
		taskInputRow.set("INPUT_TABLES", inputTables.toString());
		persistence.add(taskInputDo);

		arm((Long) taskInputRow.get("INSTANCE_ID"), true);
	}

	/** Stops the schedule of that name and deletes its rows (Task_Input and what hangs on it, Periodic/Calendar). */
	public void unscheduleWorkFlow(String scheduleName, String workFlowName) throws Exception
	{
		Persistence persistence = PersistenceUtil.getPersistence();
		SelectQuery query = new SelectQueryImpl(new Table("Schedule"));
		query.addSelectColumn(new Column(null, "*"));
		query.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		DataObject scheduleDo = persistence.get(query);
		if (!scheduleDo.containsTable("Schedule"))
		{
			logger.log(Level.WARNING, "No schedule named {0} for work-flow {1}", new Object[]{scheduleName, workFlowName});
			return;
		}
		Object scheduleId = scheduleDo.getFirstRow("Schedule").get("SCHEDULE_ID");
		Iterator taskInputRows = scheduleDo.getRows("Task_Input");
		while (taskInputRows != null && taskInputRows.hasNext())
		{
			cancel((Long) ((Row) taskInputRows.next()).get("INSTANCE_ID"));
		}
		persistence.delete(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		persistence.delete(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
	}

	/** Arms every stored task instance that has a schedule; called at start. */
	public void armStoredSchedules() throws Exception
	{
		DataObject taskInputs = PersistenceUtil.getPersistence().get("Task_Input", (Criteria) null);
		Iterator rows = taskInputs.getRows("Task_Input");
		while (rows != null && rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (row.get("SCHEDULE_ID") == null)
			{
				continue;
			}
			try
			{
				arm((Long) row.get("INSTANCE_ID"), false);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Schedule of task instance " + row.get("INSTANCE_ID") + " could not be armed", e);
			}
		}
	}

	/** Drops the pending runs (their threads are stopped by the service). */
	public void forgetAll()
	{
		synchronized (pending)
		{
			for (Iterator it = pending.values().iterator(); it.hasNext(); )
			{
				((ScheduledFuture) it.next()).cancel(false);
			}
			pending.clear();
		}
	}

	private void cancel(Long instanceId)
	{
		synchronized (pending)
		{
			ScheduledFuture future = (ScheduledFuture) pending.remove(instanceId);
			if (future != null)
			{
				future.cancel(false);
			}
		}
	}

	/** Arms the next run of a task instance from its rows; nothing when the schedule has no run left. */
	private void arm(Long instanceId, boolean fresh) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(new Table("Task_Input"));
		query.addSelectColumn(new Column(null, "*"));
		query.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
		DataObject scheduleDo = PersistenceUtil.getPersistence().get(query);
		if (!scheduleDo.containsTable("Schedule"))
		{
			return;
		}
		long now = System.currentTimeMillis();
		long next = nextRun(scheduleDo, now, fresh);
		if (next < 0)
		{
			logger.log(Level.FINE, "Task instance {0} has no further run", instanceId);
			return;
		}
		synchronized (pending)
		{
			cancel(instanceId);
			pending.put(instanceId, service.getExecutor().schedule(new Run(instanceId), Math.max(0, next - now), TimeUnit.MILLISECONDS));
		}
		logger.log(Level.FINE, "Task instance {0} runs at {1}", new Object[]{instanceId, new Timestamp(next)});
	}

	/**
	 * The next run after now, or -1. Periodic: START_DATE (or now) plus whole TIME_PERIODs in
	 * minutes. Calendar: DATE_OF_MONTH, MONTH_OF_YEAR (0-based) of the current year at TIME_OF_DAY
	 * minutes, repeated by REPEAT_FREQUENCY (Hourly, Daily, Weekly, Monthly, Yearly); any other
	 * frequency runs once, right away when it is new and its time has passed.
	 */
	private long nextRun(DataObject scheduleDo, long now, boolean fresh) throws Exception
	{
		if (scheduleDo.containsTable("Periodic"))
		{
			Row periodic = scheduleDo.getFirstRow("Periodic");
			Long minutes = (Long) periodic.get("TIME_PERIOD");
			if (minutes == null || minutes.longValue() <= 0)
			{
				return -1;
			}
			long period = minutes.longValue() * 60000L;
			Timestamp start = (Timestamp) periodic.get("START_DATE");
			if (start == null)
			{
				return now + period;
			}
			if (start.getTime() > now)
			{
				return start.getTime();
			}
			return start.getTime() + ((now - start.getTime()) / period + 1) * period;
		}
		if (!scheduleDo.containsTable("Calendar"))
		{
			return -1;
		}
		Row calendar = scheduleDo.getFirstRow("Calendar");
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(now);
		Long timeOfDay = (Long) calendar.get("TIME_OF_DAY");
		if (timeOfDay != null)
		{
			Integer month = (Integer) calendar.get("MONTH_OF_YEAR");
			Integer date = (Integer) calendar.get("DATE_OF_MONTH");
			if (month != null)
			{
				at.set(Calendar.DATE, 1);
				at.set(Calendar.MONTH, month.intValue());
			}
			if (date != null)
			{
				at.set(Calendar.DATE, date.intValue());
			}
			at.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay.longValue() / 60));
			at.set(Calendar.MINUTE, (int) (timeOfDay.longValue() % 60));
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
		}
		String frequency = (String) calendar.get("REPEAT_FREQUENCY");
		frequency = frequency == null ? "NONE" : frequency.toUpperCase();
		int field;
		if (frequency.equals("HOURLY"))
		{
			field = Calendar.HOUR_OF_DAY;
		}
		else if (frequency.equals("DAILY"))
		{
			field = Calendar.DATE;
		}
		else if (frequency.equals("WEEKLY"))
		{
			field = Calendar.WEEK_OF_YEAR;
		}
		else if (frequency.equals("MONTHLY"))
		{
			field = Calendar.MONTH;
		}
		else if (frequency.equals("YEARLY"))
		{
			field = Calendar.YEAR;
		}
		else
		{
			if (at.getTimeInMillis() > now && timeOfDay != null)
			{
				return at.getTimeInMillis();
			}
			return fresh ? now : -1;
		}
		while (at.getTimeInMillis() <= now)
		{
			at.add(field, 1);
		}
		return at.getTimeInMillis();
	}

	/** Work-flow name to Templates.TEMPLATE_ID; the Workflow_Unit and Templates rows are made when missing. */
	private synchronized Long getTemplateId(String workFlowName) throws Exception
	{
		Persistence persistence = PersistenceUtil.getPersistence();
		DataObject templates = persistence.get("Templates", new Criteria(new Column("Templates", "NAME"), workFlowName, QueryConstants.EQUAL));
		if (templates.containsTable("Templates"))
		{
			return (Long) templates.getFirstRow("Templates").get("TEMPLATE_ID");
		}
		Row workflowUnitRow = new Row("Workflow_Unit");
		Row templatesRow = new Row("Templates");
		templatesRow.set("TEMPLATE_ID", workflowUnitRow.get("WORKFLOW_UNIT_ID"));
		templatesRow.set("NAME", workFlowName);
		templatesRow.set("DESCRIPTION", workFlowName);
		DataObject dataObject = persistence.constructDataObject();
		dataObject.addRow(workflowUnitRow);
		dataObject.addRow(templatesRow);
		persistence.add(dataObject);
		return (Long) workflowUnitRow.get("WORKFLOW_UNIT_ID");
	}

	/** One run of a scheduled task instance: reads its rows again, runs the Task if enabled, arms the next run. */
	private class Run implements Runnable
	{
		private Long instanceId;

		Run(Long instanceId)
		{
			this.instanceId = instanceId;
		}

		public void run()
		{
			synchronized (pending)
			{
				pending.remove(instanceId);
			}
			try
			{
				Persistence persistence = PersistenceUtil.getPersistence();
				SelectQuery query = new SelectQueryImpl(new Table("Task_Input"));
				query.addSelectColumn(new Column(null, "*"));
				query.addJoin(new Join("Task_Input", "Templates", new String[]{"WORKFLOW_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
				query.setCriteria(new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
				DataObject instanceDo = persistence.get(query);
				if (!instanceDo.containsTable("Task_Input"))
				{
					return;
				}
				Row taskInputRow = instanceDo.getFirstRow("Task_Input");
				String workFlowName = (String) instanceDo.getFirstRow("Templates").get("NAME");
				Integer status = (Integer) taskInputRow.get("ADMIN_STATUS");
				if (status != null && status.intValue() == WorkEngineConstants.ENABLE)
				{
					ObjectStore store = new ObjectStore();
					store.putObject("TaskInput", readTaskInput(persistence, taskInputRow));
					service.runTask(workFlowName, new TaskContext(null, store));
				}
				else
				{
					logger.log(Level.FINE, "Task instance {0} is disabled; run skipped", instanceId);
				}
				arm(instanceId, false);
			}
			catch (Throwable t)
			{
				logger.log(Level.SEVERE, "Scheduled run of task instance " + instanceId + " failed", t);
			}
		}

		/** Task_Input with the rows of the INPUT_TABLES that share its INSTANCE_ID. */
		private DataObject readTaskInput(Persistence persistence, Row taskInputRow) throws Exception
		{
			SelectQuery query = new SelectQueryImpl(new Table("Task_Input"));
			query.addSelectColumn(new Column(null, "*"));
			String inputTables = (String) taskInputRow.get("INPUT_TABLES");
			StringTokenizer tables = new StringTokenizer(inputTables == null ? "" : inputTables, ",");
			while (tables.hasMoreTokens())
			{
				query.addJoin(new Join("Task_Input", tables.nextToken().trim(), new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
			}
			query.setCriteria(new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
			return persistence.get(query);
		}
	}
}
