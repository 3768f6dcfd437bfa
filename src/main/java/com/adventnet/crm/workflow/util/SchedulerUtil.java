/*
 * Creates, replaces, deletes and reads scheduled mail-report jobs held by the work engine's
 * scheduler. Each job is a Task_Input row whose INSTANCE_ID is shared by one CrmRepSchedule row
 * and any number of CrmRepRecpts rows, plus a named Schedule row with either a Periodic row (for
 * "Custom" repeat rates) or a Calendar row. createReportSchedule saves the Schedule rows first and
 * then hands the task-input rows to the scheduler under the "Mail Report" workflow. The read
 * methods rebuild AlertDetails or summary arrays from joined queries. Date text is parsed and
 * formatted with the current user's date pattern plus "HH:mm", so values written by create read
 * back in the same form.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.workflow.bean.WorkEngineConstants;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Utility class to add the scheduled task
 */
public class SchedulerUtil
{
	private static Logger logger = Logger.getLogger(SchedulerUtil.class.getName());
	
	/**
	 * Relative paths that setScheduleProperties appends to server.dir plus "/webapps/crm/" when
	 * the matching system property is unset.
	 */
	public static final String MAIL_REPORT_TEMPLATE = "html/MailReport.html";
	public static final String MAIL_NODATA_REPORT_TEMPLATE = "html/MailNoDataReport.html";

	/**
	 * Replaces a schedule by finding its Schedule name through the Task_Input row for the alert
	 * id, unscheduling that name, and then running createReportSchedule. The replacement gets a
	 * newly generated schedule name rather than reusing the old one.
	 */
	public static void updateReportSchedule(AlertDetails repSchDetails) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("Task_Input"));
		qry.addSelectColumn(new Column(null, "*"));
		
		Criteria crt = new Criteria(new Column("Task_Input", "INSTANCE_ID"), repSchDetails.getAlertId(),QueryConstants.EQUAL);
		qry.setCriteria(crt);
		
		Join join = new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row taskInputRow = schDo.getFirstRow("Task_Input");
		// Passing taskInputRow limits the lookup to the Schedule row joined to that task input by
		// SCHEDULE_ID.
		Row scheduleRow = schDo.getFirstRow("Schedule",taskInputRow); 
		String schName = (String)scheduleRow.get("SCHEDULE_NAME");
		
		Scheduler sch = getWorkEngineHandle();
		sch.unscheduleWorkFlow(schName, "Mail Report");
		
		createReportSchedule(repSchDetails);
	}
	
	/**
	 * Unlike updateReportSchedule, this only unschedules the named workflow and creates nothing
	 * afterwards.
	 */
	public static void deleteReportSchedule(Long instanceId) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("Task_Input"));
		qry.addSelectColumn(new Column(null, "*"));
		
		Criteria crt = new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId,QueryConstants.EQUAL);
		qry.setCriteria(crt);
		
		Join join = new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row taskInputRow = schDo.getFirstRow("Task_Input");
		Row scheduleRow = schDo.getFirstRow("Schedule",taskInputRow); 
		String schName = (String)scheduleRow.get("SCHEDULE_NAME");
		
		Scheduler sch = getWorkEngineHandle();
		sch.unscheduleWorkFlow(schName, "Mail Report");
	}
	
	/**
	 * Builds two data objects. The task-input object holds the Task_Input, CrmRepSchedule and
	 * recipient rows and goes to the scheduler. The schedule object holds the Schedule row and its
	 * timing row and is persisted directly.
	 */
	public static void createReportSchedule(AlertDetails repSchDetails) throws Exception
	{
		DataObject taskInputDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Long userID = AuthUtil.getUserCredential().getUserId();
		String dtPtn = DateTimeUtils.getUserDatePattern(userID);
		
		Row taskInputRow = new Row("Task_Input");
		// ADMIN_STATUS stores the enabled flag that getScheduleDetails and getAllReportSchedules
		// read back.
		if( repSchDetails.isStatus() ) 
		{
			taskInputRow.set("ADMIN_STATUS", new Integer(WorkEngineConstants.ENABLE));
		}
		else
		{
			taskInputRow.set("ADMIN_STATUS", new Integer(WorkEngineConstants.DISABLE));
		}
		taskInputDo.addRow(taskInputRow);
		
		Row repSchRow = new Row("CrmRepSchedule");
		// Copies whatever INSTANCE_ID the new Task_Input row holds, so the schedule row and every
		// recipient row share one key.
		repSchRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
		repSchRow.set("SCHDULE_DESC",repSchDetails.getAlertDescription());
		repSchRow.set("FROMID",repSchDetails.getFromId());
		repSchRow.set("REPORTID",repSchDetails.getSrcReport());
		repSchRow.set("CREATEDBY",AuthUtil.getUserCredential().getUserId());
		repSchRow.set("CREATEDON",new java.sql.Timestamp(System.currentTimeMillis()));

		taskInputDo.addRow(repSchRow);
		
		List recptUsers = repSchDetails.getRecptUsers();
		// A personal account replaces the chosen users with the current user alone, and the role
		// block below is skipped for it too.
		if( SecurityUtil.isPersonalAccount())
		{
			//we need to send mail to the same user
                        recptUsers = new ArrayList();
			recptUsers.add(AuthUtil.getUserCredential().getUserId());
		}
		
		for( int i = 0; i < recptUsers.size(); i++ )
		{
			Long userId = (Long)recptUsers.get(i);
			Row recptRow = new Row("CrmRepRecpts");
			recptRow.set("INSTANCE_ID", repSchRow.get("INSTANCE_ID"));
			recptRow.set("RECPTID", userId);
			recptRow.set("RECPTTYPE", "User");
			recptRow.set("EMAIL", "");
			taskInputDo.addRow(recptRow);
		}
		
		//no need to send the report to roles
		if( !SecurityUtil.isPersonalAccount() )
		{
			// Role ids are stored in the same RECPTID column as user ids, and RECPTTYPE tells them
			// apart when they are read back.
			List recptRoles = repSchDetails.getRecptRoles();
			for( int i = 0; i < recptRoles.size(); i++ )
			{
				Long roleId = (Long)recptRoles.get(i);
				Row recptRow = new Row("CrmRepRecpts");
				recptRow.set("INSTANCE_ID", repSchRow.get("INSTANCE_ID"));
				recptRow.set("RECPTID", roleId);
				recptRow.set("RECPTTYPE", "Role");
				recptRow.set("EMAIL", "");
				taskInputDo.addRow(recptRow);
			}
		}

		String otherEmails = repSchDetails.getOtherEMails();
		// Each comma-separated address becomes one "Text" row after trimming. For example, "a@x,
		// b@y" gives "a@x" and "b@y". StringTokenizer drops empty pieces between adjacent commas.
		if( otherEmails != null && otherEmails.trim().length() != 0 )
		{
			StringTokenizer tokenizer = new StringTokenizer(otherEmails,",");
			while( tokenizer.hasMoreTokens() )
			{
				String token = tokenizer.nextToken();
				Row recptRow = new Row("CrmRepRecpts");
				recptRow.set("INSTANCE_ID", repSchRow.get("INSTANCE_ID"));
				recptRow.set("EMAIL", token.trim());
				recptRow.set("RECPTTYPE", "Text");
				taskInputDo.addRow(recptRow);
			}
		}
		
		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		// The generated name is the key that later lookups pass to unscheduleWorkFlow.
		String schName =  "Report_Sch_" + CommonDBService.getUniqueId();  
		Row schRow = new Row("Schedule");
		schRow.set("SCHEDULE_NAME", schName);
		schDo.addRow(schRow); 
		
		String repeatRate = repSchDetails.getRepeatRate();
		// "Custom" runs every N minutes through a Periodic row, and every other repeat rate uses a
		// Calendar row. getScheduleDetails picks "Custom" whenever a Periodic row exists.
		if( repeatRate.equals("Custom") )
		{
			String hrs = repSchDetails.getHours();
			String mins = repSchDetails.getMinutes();
			// The hours and minutes text is folded into minutes. For example, "2" and "30" give
			// 2*60+30 = 150. Non-numeric text throws NumberFormatException.
			Long totalMins = new Long(Long.valueOf(hrs).longValue() * 60 + Long.valueOf(mins).longValue());
			Row periodicRow = new Row("Periodic");
			periodicRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
			periodicRow.set("TIME_PERIOD",totalMins); 

			String startDate = repSchDetails.getStartDate();
			String startTime = repSchDetails.getStartTime();
			// START_DATE and UNIT_OF_TIME are set only when both the date and the time are
			// non-blank. Otherwise only TIME_PERIOD is saved.
			if( startDate != null && startDate.trim().length() != 0 && startTime != null && startTime.trim().length() != 0 )
			{
				Date startDt = new SimpleDateFormat(dtPtn+" HH:mm").parse(repSchDetails.getStartDate()+" "+repSchDetails.getStartTime());
				periodicRow.set("START_DATE", new Timestamp(startDt.getTime()));
				periodicRow.set("UNIT_OF_TIME","Minutes");
			}
			schDo.addRow(periodicRow);
		}
		else
		{
			Row periodicRow = new Row("Calendar");
			periodicRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
			
			// "none" leaves REPEAT_FREQUENCY unset, and any other value is stored as given.
			if(!repeatRate.equals("none"))
				periodicRow.set("REPEAT_FREQUENCY",repeatRate); 
			
			String startDateStr = repSchDetails.getStartDate();
			// A blank start date falls back to today's date formatted in the user's pattern, so
			// that it can be joined with the time below.
			if( startDateStr == null || startDateStr.trim().length() == 0 )
			{
				startDateStr = new SimpleDateFormat(dtPtn).format(new Date());
			}
			String startTimeStr = repSchDetails.getStartTime();
			// With no start time, no date or time-of-day columns are written at all.
			if( startTimeStr != null && startTimeStr.trim().length() != 0 )
			{
				Date startDt = new SimpleDateFormat(dtPtn+" HH:mm").parse(startDateStr + " " + startTimeStr);
				Calendar cal = Calendar.getInstance();
				cal.setTime(startDt);
				periodicRow.set("DATE_OF_MONTH", new Integer(cal.get(Calendar.DATE)));
				// Calendar.MONTH is zero-based, so March is stored as 2. getScheduleDetails passes
				// the value straight back to Calendar.set. The year is not stored.
				periodicRow.set("MONTH_OF_YEAR", new Integer(cal.get(Calendar.MONTH)));
				
				// Time of day is stored as minutes after midnight. For example, 09:45 becomes
				// 9*60+45 = 585.
				long totalMins = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE); 
				periodicRow.set("TIME_OF_DAY",new Long(totalMins));
			
				periodicRow.set("UNIT_OF_TIME","Minutes");
			}
			schDo.addRow(periodicRow);
		}
		
		// The Schedule rows are persisted before scheduleWorkFlow refers to schName. The
		// task-input rows are not added here and go to the scheduler instead.
		schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(schDo);
		
		Scheduler sch = getWorkEngineHandle();
		sch.scheduleWorkFlow(schName, "Mail Report", new WorkFlowMessage(), taskInputDo);
	}
	
	/**
	 * Returns one Object[] per Mail Report task input, in the order {INSTANCE_ID, SCHDULE_DESC,
	 * ADMIN_STATUS}.
	 */
	public static List getAllReportSchedules() throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("Task_Input"));
		qry.addSelectColumn(new Column(null, "*"));
		
		Criteria crt = new Criteria(new Column("Templates", "NAME"), "Mail Report",QueryConstants.EQUAL);
		qry.setCriteria(crt);
		
		// The inner join on Templates, filtered by NAME, keeps only task inputs of the "Mail
		// Report" workflow. The later joins are left joins.
		Join join = new Join("Task_Input", "Templates", new String[]{"WORKFLOW_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"},Join.INNER_JOIN);
		qry.addJoin(join);
		
		join = new Join("Task_Input", "CrmRepSchedule", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		join = new Join("CrmRepSchedule", "CrmReport", new String[]{"REPORTID"}, new String[]{"REPORTID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		List reportSchedules = new ArrayList();
		
		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Iterator taskInputRows = schDo.getRows("Task_Input");
		while( taskInputRows != null && taskInputRows.hasNext() )
		{
			Row taskInputRow = (Row)taskInputRows.next();
			Object instanceId = taskInputRow.get("INSTANCE_ID");
			
			Integer status = (Integer)taskInputRow.get("ADMIN_STATUS");
			Row reportWfRow = schDo.getFirstRow("CrmRepSchedule",taskInputRow);
			Object desc = reportWfRow.get("SCHDULE_DESC");
			Row reportRow = schDo.getFirstRow("CrmReport",reportWfRow);
			String repName = (String)reportRow.get("REPORTNAME");
			
			reportSchedules.add(new Object[]{instanceId,desc,status});
		}
		
		return reportSchedules;
	}
	
	/**
	 * Rebuilds the AlertDetails that createReportSchedule accepts from one joined query. It fills
	 * in names for the recipient ids and the source report for display.
	 */
	public static AlertDetails getScheduleDetails(Long instanceId) throws Exception
	{
		Long userID = AuthUtil.getUserCredential().getUserId();
		String dtPtn  = DateTimeUtils.getUserDatePattern(userID);

		SelectQuery qry = new SelectQueryImpl(new Table("CrmRepSchedule"));
		qry.addSelectColumn(new Column(null, "*"));
		
		Criteria crt = new Criteria(new Column("CrmRepSchedule", "INSTANCE_ID"), instanceId,QueryConstants.EQUAL);
		qry.setCriteria(crt);
		
		Join join = new Join("CrmRepSchedule", "CrmRepRecpts", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		join = new Join("CrmRepRecpts", "AaaUser", new String[]{"RECPTID"}, new String[]{"USER_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		join = new Join("CrmRepRecpts", "AaaRole", new String[]{"RECPTID"}, new String[]{"ROLE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);

		join = new Join("CrmRepSchedule", "CrmReport", new String[]{"REPORTID"}, new String[]{"REPORTID"},Join.LEFT_JOIN);
		qry.addJoin(join);

		join = new Join("CrmRepSchedule", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		join = new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		join = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);

		join = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		qry.addJoin(join);
		
		AlertDetails details = new AlertDetails();

		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		// Only the first CrmRepSchedule row is used. Criteria on INSTANCE_ID selects the one
		// schedule asked for.
		Row schRow = schDo.getFirstRow("CrmRepSchedule");
		details.setAlertId((Long)schRow.get("INSTANCE_ID"));
		details.setFromId((String)schRow.get("FROMID"));
		details.setAlertDescription((String)schRow.get("SCHDULE_DESC"));
		details.setSrcReport((Long)schRow.get("REPORTID"));
		Row repRow = schDo.getFirstRow("CrmReport",schRow);
		details.setSrcReportName((String)repRow.get("REPORTNAME"));
		
		Row taskInputRow = schDo.getFirstRow("Task_Input",schRow);
		Integer status = (Integer)taskInputRow.get("ADMIN_STATUS");

		Row scheduleRow = schDo.getFirstRow("Schedule",taskInputRow); 
		
		Iterator perRows = schDo.getRows("Periodic", scheduleRow);
		// A Periodic row marks a "Custom" schedule, matching the branch choice in
		// createReportSchedule.
		if( perRows != null && perRows.hasNext() )
		{
			Row perRow = (Row)perRows.next();
			details.setRepeatRate("Custom");
			Timestamp startDate = (Timestamp)perRow.get("START_DATE");
			// A Custom schedule saved without a start date or time has a null START_DATE, and
			// then no start date or time is set.
			if( startDate != null )
			{
				String startDt = new SimpleDateFormat(dtPtn).format(new Date(startDate.getTime()));
				String startTime = new SimpleDateFormat("HH:mm").format(new Date(startDate.getTime()));
				details.setStartDate(startDt);
				details.setStartTime(startTime);
			}
			
			// This reverses the minutes total. For example, 150 gives 150/60 = 2 hours and 150%60
			// = 30 minutes.
			Long timePeriod = (Long)perRow.get("TIME_PERIOD");
			long hr = timePeriod/60;
			long min = timePeriod%60;
			
			details.setHours(hr+"");
			details.setMinutes(min+"");
		}
		else
		{
			// Without a Periodic row the schedule is read from its Calendar row. A null
			// TIME_OF_DAY means no start time was saved, so no date or time is filled in.
			Row calRow = schDo.getFirstRow("Calendar", scheduleRow);
			if( calRow.get("TIME_OF_DAY") != null )
			{
				// Only the month, day, hour and minute are set, so the rebuilt start date takes
				// the current year from Calendar.getInstance.
				Calendar cal = Calendar.getInstance();
				
				cal.set(Calendar.MONTH,((Integer)calRow.get("MONTH_OF_YEAR")).intValue());
				cal.set(Calendar.DATE,((Integer)calRow.get("DATE_OF_MONTH")).intValue());
				
				Long timePeriod = (Long)calRow.get("TIME_OF_DAY");
				long hr = timePeriod/60;
				long min = timePeriod%60;
				
				cal.set(Calendar.HOUR_OF_DAY,(int)hr);
				cal.set(Calendar.MINUTE,(int)min);
				
				
				details.setHours(hr+"");
				details.setMinutes(min+"");
				
				Date startDate = cal.getTime();
				String startDt = new SimpleDateFormat(dtPtn).format(startDate);
				String startTime = new SimpleDateFormat("HH:mm").format(startDate);
				details.setStartDate(startDt);
				details.setStartTime(startTime);
			}
			
			String repeateRate = (String)calRow.get("REPEAT_FREQUENCY");
			// A stored "NONE" is changed to "None" before it is handed back. Other frequencies
			// pass through unchanged.
			if( repeateRate.equals("NONE"))
			{
				repeateRate = "None";
			}
			details.setRepeatRate(repeateRate);
		}
		
		// Any ADMIN_STATUS other than ENABLE, including DISABLE, reads back as false.
		if( status.intValue() == WorkEngineConstants.ENABLE )
		{
			details.setStatus(true);
		}
		else
		{
			details.setStatus(false);
		}
		
		Iterator recpts = schDo.getRows("CrmRepRecpts", schRow);
		String otherEmails = null;
		while( recpts != null && recpts.hasNext() )
		{
			Row recpt = (Row)recpts.next();
			String type = (String)recpt.get("RECPTTYPE");
			// "Text" addresses are joined with ", ", which is the comma-separated form
			// createReportSchedule splits. otherEmails stays null when there are none.
			if( type.equals("Text"))
			{
				String email = (String)recpt.get("EMAIL");
				if( otherEmails == null )
				{
					otherEmails = email;
				}
				else
				{
					otherEmails += ", "+email;
				}
			}
			else if( type.equals("User") )
			{
				Long id = (Long)recpt.get("RECPTID");
				details.addRecptUser(id);
				Row userRow = schDo.getFirstRow("AaaUser", recpt);
				// Each name part that is present is followed by a space, so "Ann" and "Lee" give
				// "Ann Lee " with a trailing space.
				StringBuffer nameSb = new StringBuffer();
				if( userRow.get("FIRST_NAME") != null )
				{
					nameSb.append(userRow.get("FIRST_NAME"));
					nameSb.append(" ");
				}
				
				if( userRow.get("MIDDLE_NAME") != null )
				{
					nameSb.append(userRow.get("MIDDLE_NAME"));
					nameSb.append(" ");
				}
				
				if( userRow.get("LAST_NAME") != null )
				{
					nameSb.append(userRow.get("LAST_NAME"));
					nameSb.append(" ");
				}

				details.addRecptUserName(nameSb.toString());
			}
			else if( type.equals("Role") )
			{
				Long id = (Long)recpt.get("RECPTID");
				details.addRecptRole(id);
				Row roleRow = schDo.getFirstRow("AaaRole", recpt);
				String roleName = (String)roleRow.get("DESCRIPTION");
				details.addRecptRoleName(roleName);
			}
		}
		details.setOtherEMails(otherEmails);
		return details;
	}

	/**
	 * Looks up WorkEngineService, takes the engine registered under the fixed name shown, and
	 * returns its scheduler at index 1. The create, update and delete methods all go through this
	 * handle.
	 */
	public static Scheduler getWorkEngineHandle() throws Exception
	{
		WorkEngineService weSC = (WorkEngineService) ServiceUtil.lookup("WorkEngineService");
		WorkEngine we = weSC.getWorkEngine("AdventNetCRMSFA");
		Scheduler sch = we.getScheduler(1);
		return sch;
	}
	
	/**
	 * Splits on any character in sep, skipping empty pieces. For example, "10-4-7" with "-" gives
	 * ["10", "4", "7"].
	 */
	private static List parseDateString(String dtStr,String sep)
	{
		StringTokenizer tokenizer = new StringTokenizer(dtStr,sep);
		List tokens = new ArrayList();
		while( tokenizer.hasMoreTokens() )
		{
			String token = tokenizer.nextToken();
			tokens.add(token);

		}
		return tokens;
	}

	/**
	 * Each property is set only when it is absent, so a value supplied at startup is kept. Each
	 * default path is built under server.dir plus "/webapps/crm/".
	 */
	public static void setScheduleProperties()
	{
		if(System.getProperty("template.mail.report")  == null)
		{
			String mailReportTemplate = System.getProperty("server.dir") +  "/webapps/crm/"+ MAIL_REPORT_TEMPLATE;
			System.setProperty("template.mail.report", mailReportTemplate);
		}
		if(System.getProperty("template.mail.nodata.report")  == null)
		{
			String mailNoDataReportTemplate = System.getProperty("server.dir") +  "/webapps/crm/"+ MAIL_NODATA_REPORT_TEMPLATE;
			System.setProperty("template.mail.nodata.report", mailNoDataReportTemplate);
		}
		if(System.getProperty("logo.file")  == null)
		{
			String logo = System.getProperty("server.dir") + "/webapps/crm/"+"images/"+"loginlogo.gif";
			System.setProperty("logo.file", logo);
		}


	}
}
