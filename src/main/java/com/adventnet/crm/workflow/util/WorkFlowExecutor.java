/*
 * Runs workflow rules against one CRM record and carries out their actions: creating follow-up
 * tasks and mailing alerts. The public evaluateRules(module, seId, ...) packs the record id,
 * acting user, optional organization, module and new-record flag into a workflow message. The
 * engine then runs executeTask, which reads those same variables back, loads the record with its
 * joined rows and hands it to the private evaluateRules. That method keeps each active rule whose
 * stored criteria match the record, then calls assignTask for every linked task and sendAlert for
 * every linked alert. sendAlert gathers recipient addresses and fills the mail template through
 * processMessage, which replaces ${Entity.Field} placeholders with record, user or organization
 * values.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.MassActionUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SendMail;
import com.adventnet.crm.common.util.TemplateDetails;
import com.adventnet.crm.common.util.TemplateUtil;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.crm.security.util.Details;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

/**
 * Workflow task whose executeTask runs for each message built in the public evaluateRules. Every
 * other member is static, and the only state they share is the two lazily filled field maps.
 */
public class WorkFlowExecutor implements Task
{
	private static Logger logger = Logger.getLogger(WorkFlowExecutor.class.getName());
	/**
	 * Placeholder-label map for ${User.x} fields, whose values processMessage splits on ':'. It is
	 * loaded and flattened on the first processMessage call and reused by every later call.
	 */
	private static HashMap userFields = null;
	/**
	 * The same lazily built map, for ${Organization.x} fields.
	 */
	private static HashMap orgFields = null;
	public WorkFlowExecutor ( )
	{
		
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			// These names match the template variables set by the public evaluateRules under the
			// "Rule Evaluator" task.
			Long id = (Long) taskContext.getWorkFlowTemplateVariable("SEID");
	    Long userId = (Long) taskContext.getWorkFlowTemplateVariable("USER_ID");
	    Long orgId = null;
	    // ORG_ID is set only when the caller passed an organization, so a failed read is swallowed
	    // and orgId stays null. A null orgId later disables the owner, creator and role recipients
	    // of alerts.
	    try { 
	      orgId = (Long) taskContext.getWorkFlowTemplateVariable("ORG_ID");
	    }
	    catch (Exception ex) {}
			String type = (String) taskContext.getWorkFlowTemplateVariable("SETYPE");
			Boolean isNewRec = (Boolean) taskContext.getWorkFlowTemplateVariable("ISNEWRECORD");
			
			String personality = type.toUpperCase() + "PERSONALITY";
			String table = CommonDBService.getEntityTableName(type);
			String column = CommonDBService.getPrimaryKeyFor(type);
			
			// Selects just this one record: the entity table's primary key must equal SEID. This
			// criterion is later kept as the base onto which every rule's criteria is ANDed.
			Criteria crt = new Criteria (new Column (table, column), id, QueryConstants.EQUAL);
			
			SelectQuery sq = new SelectQueryImpl ( new Table ("CrmSalesEntity") );
			sq.setCriteria ( crt );
			// Personality joins and foreign key joins put the module's detail rows and referenced
			// records into the same DataObject. processMessage later reads values from it, such as
			// an account name for an ACCOUNTID field.
			List personalityJoins = CustomViewUtil.getPersonalityJoins(type);
			for (Iterator joinsIterator = personalityJoins.iterator(); joinsIterator.hasNext(); ) 
			{
				Join join = (Join) joinsIterator.next();
				sq.addJoin(join);
			}
			MassActionUtil.addForeignKeyJoins(sq,type);
			sq.addSelectColumn ( new Column (null, "*") );
			DataObject seDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			// The query itself is passed too, so rule evaluation can re-run it with extra
			// criteria.
			evaluateRules (type, seDo, isNewRec.booleanValue (), userId, orgId, sq );
		}
		catch (Exception ex)
		{
			// The failure is only printed and not rethrown, so no TaskExecutionException leaves
			// this method.
			ex.printStackTrace ( );
		}
	}

	/**
	 * Empty, since executeTask keeps no running state that would need stopping.
	 */
	public void stopTask() throws TaskExecutionException
	{
	}

	/**
	 * Entry point for a saved record: queues the "Rule Evaluator" workflow with a
	 * RuleEvaluationListener for the record. seId and userId must be non-null because their
	 * longValue is taken; orgId may be null.
	 */
	public static void evaluateRules (String module, Long seId, boolean isNewRec, Long userId, Long orgId) throws Exception
	{
		WorkEngineService weService = (WorkEngineService) ServiceUtil.lookup("WorkEngineService") ;
		WorkEngine we = weService.getWorkEngine("AdventNetCRMSFA");
		WorkFlowMessage mesg = new WorkFlowMessage();
		we.initWorkFlowMessage("Rule Evaluator", mesg);
		mesg.setTemplateVariable("Rule Evaluator", "SEID", seId.longValue ( ) );
    mesg.setTemplateVariable("Rule Evaluator", "USER_ID", userId.longValue ( ) );
    // ORG_ID is left unset rather than set to null, which is why executeTask guards its read.
    if ( orgId != null )
    {
      mesg.setTemplateVariable("Rule Evaluator", "ORG_ID", orgId.longValue ( ) );
    }
		mesg.setTemplateVariable("Rule Evaluator", "SETYPE", module );
		mesg.setTemplateVariable("Rule Evaluator", "ISNEWRECORD", isNewRec );
		// Runs outside a transaction; the listener is given the record id and module.
		we.executeWorkFlowWithoutTransaction(mesg, new RuleEvaluationListener (seId, module ));
	}

	/**
	 * Decides which rules pass for the loaded record, then performs their actions. Every linked
	 * task is created before any alert is mailed.
	 */
	private static void evaluateRules ( String module, DataObject recordDo, boolean isNewRecord, Long userId, Long orgId, SelectQuery sq) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl ( new Table ("CrmWorkFlowRule" ) );
		qry.addSelectColumn ( new Column ( null, "*") );
		
		// Example: for module "Leads" on an edit, the filter ends as RULETYPE = 'Leads' AND ACTIVE
		// = true AND NEWRECORDSONLY = false. On a new record the last term is dropped, so rules of
		// both kinds run.
		Criteria crt = new Criteria ( new Column ( "CrmWorkFlowRule", "RULETYPE"), module, QueryConstants.EQUAL);

		crt = crt.and ( new Criteria ( new Column ("CrmWorkFlowRule", "ACTIVE"), Boolean.TRUE, QueryConstants.EQUAL) );
		if ( isNewRecord == false)
		{
			crt = crt.and ( new Criteria ( new Column ("CrmWorkFlowRule", "NEWRECORDSONLY"), Boolean.FALSE, QueryConstants.EQUAL) );
		}
		
		qry.setCriteria ( crt );
		
		DataObject rulesDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Iterator rules = rulesDo.getRows ( "CrmWorkFlowRule");
		List passedRules = new ArrayList ( );
		// cr1 is captured once before the loop so each rule is tested against the record's key
		// criterion alone. Reading sq's criteria inside the loop would stack the previous rule's
		// conditions onto the next. After the loop sq still holds the last rule's criteria.
		Criteria cr1 = sq.getCriteria ( );
		while ( rules != null && rules.hasNext ( ) )
		{
			Row rule = (Row) rules.next ( );
			
			Long qryId = (Long) rule.get ( "CRITERIAID" );
			
			// Each rule stores its condition as a saved query; only that query's criteria are
			// used, applied to this record's query.
			SelectQuery ruleQry = QueryUtil.getSelectQuery ( qryId );
			Criteria ruleCrt = ruleQry.getCriteria ( );
			
			String table = CommonDBService.getEntityTableName ( module );
			
			Criteria cr2 = cr1.and (ruleCrt);
			sq.setCriteria ( cr2 );
			// sq is reused: each rule replaces its criteria and the full join query runs again.
			DataObject ruleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			// A non-empty result means the record satisfies the rule's condition.
			if ( ruleDo.isEmpty ( ) == false )
			{
				passedRules.add ( rule.get ( "RULEID") );
			}
		}
		
		// When no rule passes, nothing more is done, not even the field and user lookups.
		if ( passedRules.size ( ) > 0)
		{
			Criteria alertCrt = null;
			Criteria taskCrt = null;
			// Both criteria OR together one RULEID test per passed rule, and the null check seeds
			// each chain with the first test. With passed rules 5 and 9, each becomes RULEID = 5
			// OR RULEID = 9.
			for ( int i = 0; i < passedRules.size ( ); i++)
			{
				if ( alertCrt == null)
				{
					alertCrt = new Criteria ( new Column ( "CrmWorkFlowRel", "RULEID"), (Long) passedRules.get (i), QueryConstants.EQUAL);
				}
				else
				{
					alertCrt = alertCrt.or ( new Criteria ( new Column ( "CrmWorkFlowRel", "RULEID"), (Long) passedRules.get (i), QueryConstants.EQUAL) );
				}
				
				if ( taskCrt == null)
				{
					taskCrt = new Criteria ( new Column ( "CrmWorkFlowTaskRel", "RULEID"), (Long) passedRules.get (i), QueryConstants.EQUAL);
				}
				else
				{
					taskCrt = taskCrt.or ( new Criteria ( new Column ( "CrmWorkFlowTaskRel", "RULEID"), (Long) passedRules.get (i), QueryConstants.EQUAL) );
				}
			}
			
			SelectQuery alertQry = new SelectQueryImpl ( new Table ( "CrmWorkFlowRel") );
			alertQry.addSelectColumn ( new Column ( null, "*"));
			alertQry.setCriteria ( alertCrt );
			
			SelectQuery taskQry = new SelectQueryImpl ( new Table ( "CrmWorkFlowTaskRel" ));
			taskQry.addSelectColumn ( new Column ( null, "*"));
			taskQry.setCriteria ( taskCrt );
			
			List modules = new ArrayList ( );
			modules.add ( module );
			// The module's field sections are flattened into one placeholder map, used for
			// ${Module.Field} lookups in templates.
			HashMap moduleSecs = ReportDBUtil.getSections ( modules );
			HashMap sections = (HashMap) moduleSecs.get ( module );
			HashMap fields = mergeSections ( sections );
			
			// The acting user's details fill ${User.x} placeholders in every alert.
			Details userDetails = SecurityUtil.getUser( userId );
			HashMap orgDetails = null;
			if( orgId != null )
			{
			  orgDetails = SecurityUtil.getOrganization( orgId );
			  // Only the "Company Information" part of the organization details is kept, and
			  // processMessage looks Organization columns up in it.
			  orgDetails = (HashMap)orgDetails.get("Company Information");
			}
			
			DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(taskQry);
			Iterator taskRows = taskDo.getRows ( "CrmWorkFlowTaskRel" );
			while ( taskRows != null && taskRows.hasNext ( ) )
			{
				Row taskRow = (Row) taskRows.next ( );
				Long taskId = (Long) taskRow.get ( "WFTASKID" );
				// Each task template linked to a passed rule creates one task for this record.
				// fillDo is null here, so assignTask persists the task itself.
				TaskDetails taskDetails = WorkFlowTaskUtil.getTaskDetails (taskId, userId);
				assignTask ( taskDetails, recordDo, userId,module, null );
			}
						
			// Alerts are read after the tasks are created; each linked alert is mailed once.
			DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(alertQry);
			Iterator relRows = alertDo.getRows ( "CrmWorkFlowRel" );
			while ( relRows != null && relRows.hasNext ( ) )
			{
				Row relRow = (Row) relRows.next ( );
				
				Long alertId = (Long) relRow.get ( "ALERTID" );
				
				AlertDetails alertDetails = WorkFlowAlertUtil.getAlertDetails ( alertId );
				
				sendAlert ( alertDetails, recordDo, fields, userId, userDetails, orgDetails );
			}
		}
		
	}

	/**
	 * Builds a new task from CrmSalesEntity, CrmActivity and CrmTask rows, a sales-entity–activity
	 * link and, for Contacts, a contact–activity link. With fillDo null, the rows go into a fresh
	 * DataObject that is persisted here, and the assignee may be mailed. With fillDo given, the
	 * rows are added to the caller's DataObject instead.
	 */
	public static void assignTask(TaskDetails taskDetails, DataObject recordDo, Long userId,String module, DataObject fillDo) throws Exception
	{
		try
		{
			DataObject newTask = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			Row entityRow = recordDo.getFirstRow("CrmSalesEntity");
			Long taskId = null;
			
			String subj = taskDetails.getTaskSubject ();
			String commt = taskDetails.getTaskDescription ();
			Long ownerId = taskDetails.getOwnerId ();
			// When the task has no owner, the record's owner gets the task.
			if(ownerId == null || ownerId.equals(""))
			{
				ownerId=(Long)entityRow.get("SMOWNERID");
			}
	
			Row seRow = new Row ("CrmSalesEntity");
			seRow.set("SETYPE","Task");
			int days = 0;
			// The day offset is used only when the rule name fits the mode: "LARRule Trigger Date"
			// with fillDo, or "WFRule Trigger Date" without it. Otherwise days stays 0 and the due
			// date is today.
			if( (fillDo != null && taskDetails.getRuleName().equals("LARRule Trigger Date")) || (fillDo == null && taskDetails.getRuleName().equals("WFRule Trigger Date")))
			{
				days = taskDetails.getDays();
			}
			Calendar cal = Calendar.getInstance();
			// The due date counts from today. With days 3, sign "minus" gives three days before
			// today and "plus" three days after; any other sign leaves today. getSign must not
			// return null.
			if(taskDetails.getSign().equals("minus"))
			{
				cal.add(Calendar.DATE, -days);
			}
			else if(taskDetails.getSign().equals("plus"))
			{
				cal.add(Calendar.DATE, days);
			}
			Date dueSqlDate = new Date(cal.getTime().getTime());
			Timestamp currentTime = new Timestamp ( System.currentTimeMillis ( ) );
			
			seRow.set("CREATEDTIME",  currentTime);
			seRow.set("MODIFIEDTIME", currentTime);
			// Rows built for a caller's DataObject take the record's owner; otherwise the owner
			// chosen above is used.
			if(fillDo != null)
				seRow.set("SMOWNERID", entityRow.get("SMOWNERID") );
			else
				seRow.set("SMOWNERID", ownerId);
			seRow.set("MODIFIEDBY", userId);
			seRow.set("SMCREATORID", userId);
			seRow.set("VERSION",     new Long (1));
			seRow.set("DESCRIPTION",  taskDetails.getTaskDescription ( ));
			if(fillDo != null)
				fillDo.addRow( seRow );
			else
				newTask.addRow( seRow );
			
			Row actRow = new Row ("CrmActivity");  
			// ACTIVITYID, TASKID and both link rows all reuse the SEID value read from the new
			// sales-entity row, so the rows share one key.
			actRow.set("ACTIVITYID",  seRow.get("SEID") );
			actRow.set("SUBJECT", taskDetails.getTaskSubject ( ) );
			actRow.set("ACTIVITYTYPE", "Task");
			// SEMODULE comes from the task details, not from the module argument.
			actRow.set("SEMODULE",  taskDetails.getEntityType ( ) );
			if(fillDo != null)
				fillDo.addRow( actRow );
			else
				newTask.addRow( actRow );
			
			Row taskRow = new Row ("CrmTask");
		
			// Notification is stored as the string "true" only when the task setting is "true" or
			// "on"; anything else, including null, gives "false".
			String snotify = "false";
			String notifyStr1 = taskDetails.getTaskNotify ( );
			if(notifyStr1!=null)
			{	
				if( notifyStr1.equals("true") || notifyStr1.equals("on"))
					snotify = "true";
			}
			taskRow.set("SENDNOTIFICATION", snotify);
			taskRow.set("TASKID", actRow.get("ACTIVITYID") );
			taskRow.set("PRIORITY", taskDetails.getTaskPriority ( ) );
			taskRow.set("STATUS", taskDetails.getTaskStatus ( ) );
			taskRow.set("DUEDATE", dueSqlDate);
			if(fillDo != null)
				fillDo.addRow(taskRow);
			else
				newTask.addRow(taskRow);
			
			Row slsEntActRelRow = new Row ("CrmSeActivityRel");
			slsEntActRelRow.set("SEID", entityRow.get("SEID"));
			slsEntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
			if(fillDo != null)
				fillDo.addRow(slsEntActRelRow);
			else
				newTask.addRow(slsEntActRelRow);
			
			if ( module.equals("Contacts") )
			{
				// For Contacts, the record's SEID serves as the CONTACTID of the extra link.
				Row cntActRelRow = new Row ("CrmCntActivityRel");
				cntActRelRow.set("CONTACTID", entityRow.get("SEID"));
				cntActRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
				// The contact relation row goes into the same DataObject as the other task rows.
				if(fillDo != null)
					fillDo.addRow(cntActRelRow);
				else
					newTask.addRow(cntActRelRow);
			}
			
			// The returned DataObject carries the persisted rows, so TASKID is read back from it
			// for the link in the mail.
			DataObject returnObject = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newTask);
			if(!returnObject.isEmpty())
				taskId = (Long) returnObject.getFirstRow("CrmTask").get("TASKID");
			
			// The task link is built from the serverName and serverPort system properties. It is
			// made before the null check below but used only when a task id exists.
			String url = "http://"+System.getProperty ("serverName")+":"+ System.getProperty ("serverPort" )+"/crm/tasks/ShowTaskInfo.do?activityId="+taskId;
			String mailSubject = "A New Task (Subject: " + subj + ") is assigned to you";
			String mesg = "A New Task is assigned to you with the following information<br><br>";
			mesg = mesg + "<b>Subject:</b>&nbsp;<a href="+url+">"+subj+"</a><br>";
			mesg = mesg + "<b>Due Date:</b>&nbsp;" + dueSqlDate;
			
			// Without a saved task id, nothing is mailed.
			if ( taskId == null )
					return;
			
			if ( snotify.equals("true"))
			{
				// The mail goes from the acting user to the task owner, and its HTML body comes
				// from CommonDBService under a fixed "Task Assignment" heading.
				String salesManEmail = CommonDBService.getSalesManEmail (ownerId);
				String fromAdd = CommonDBService.getSalesManEmail (userId);
				String name = CommonDBService.getSalesManName ( ownerId );
				String curUserName = CommonDBService.getSalesManName (userId);
				StringBuffer buf = new StringBuffer ( "Dear " + name + ",\n\n" );
				buf.append ( mesg + "\n\n");
				buf.append ( "Regards,\n" );
				
				buf.append( curUserName );
				String htmlMesg = CommonDBService.getHtmlMesg ("Task Assignment", name, mesg, curUserName );
				commt = buf.toString ( );
				
				try
				{
					
					SendMail.sendMail (fromAdd, salesManEmail, mailSubject, htmlMesg );
				}
				catch ( Exception ex )
				{
					// A mail failure is logged and does not undo the saved task.
					logger.log(Level.WARNING, ex.toString(), ex );
				}
				
			}
		}
		catch ( Exception ex )
		{
			// Every exception is printed and logged here, so no checked exception leaves this
			// method despite its throws clause.
			ex.printStackTrace ( );
			logger.log(Level.WARNING, ex.toString(), ex );
		}
	}

	/**
	 * Mails one alert about the record. Recipients collect in a map from address to display name,
	 * drawn from the owner, creator, users, roles and extra addresses. An address reached through
	 * several of these is mailed once, with the name from the last one that added it.
	 */
	public static void sendAlert (AlertDetails alertDetails, DataObject recordDo, HashMap fields, Long userId, Details userDetails, HashMap orgDetails) throws Exception
	{
		HashMap emails = new HashMap ( );
		
		TemplateDetails templateDetails = TemplateUtil.getTemplateDetails ( alertDetails.getEmailTemplateId ( ) );
		
		// The owner and creator are notified only when organization details were loaded, that is,
		// when an ORG_ID was given.
		if(orgDetails!=null)
		{
	    boolean nOwner = alertDetails.isNotifyOwner (); 
	    if ( nOwner )
	    {
	      Row seRow = recordDo.getFirstRow ("CrmSalesEntity" );
	      Long ownerId = (Long) seRow.get ( "SMOWNERID" );
	      Details userInfo = SecurityUtil.getUser ( ownerId );
	      
	      emails.put ( userInfo.getEmail ( ), userInfo.getFullName ( ) );
	    }
	    
	    boolean nCreator = alertDetails.isNotifyCreator ( ); 
	    if ( nCreator )
	    {
	      Row seRow = recordDo.getFirstRow ("CrmSalesEntity" );
	      Long creatorId = (Long) seRow.get ( "SMCREATORID" );
	      Details userInfo = SecurityUtil.getUser ( creatorId );
	      
	      emails.put ( userInfo.getEmail ( ), userInfo.getFullName ( ) );
	    }
		}
    
    List userIds = alertDetails.getRecptUsers ( );
		// In a personal account, the configured recipient users are replaced by the acting user
		// alone.
		if( SecurityUtil.isPersonalAccount ( ) )
    {
      userIds = new ArrayList ( );
      userIds.add ( userId );
    }
		if ( userIds != null && userIds.size ( ) > 0 )
		{
			// Same OR chain as for rules: one USER_ID test per recipient.
			Criteria userCrt = null;
			for ( int i = 0; i < userIds.size ( ); i++ )
			{
				if ( userCrt == null )
				{
					userCrt = new Criteria (new Column ("AaaUserContactInfo", "USER_ID"), (Long) userIds.get (i), QueryConstants.EQUAL);
				}
				else
				{
					userCrt = userCrt.or (new Criteria (new Column ("AaaUserContactInfo", "USER_ID"), (Long) userIds.get (i), QueryConstants.EQUAL) );
				}
			}
			
			SelectQuery userQry = new SelectQueryImpl ( new Table ("AaaUserContactInfo") );
			userQry.addSelectColumn ( new Column (null, "*") );
			userQry.setCriteria ( userCrt );
			// Inner joins to contact info and user supply the address and the name parts. A user
			// lacking either row drops out of the result.
			Join join = new Join ( "AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String [] {"CONTACTINFO_ID"}, Join.INNER_JOIN); 
			userQry.addJoin (join);
			join = new Join ( "AaaUserContactInfo", "AaaUser", new String[] {"USER_ID"}, new String [] {"USER_ID"}, Join.INNER_JOIN); 
			userQry.addJoin (join);
			DataObject usersDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(userQry);
			Iterator users = usersDo.getRows ( "AaaUserContactInfo" );
			HashMap userEmails = collectUserEmailAddresses ( users, usersDo );
			emails.putAll ( userEmails );
		}
		
    // Role recipients also depend on organization details.
    if(orgDetails!=null)
    {
      List roleIds = alertDetails.getRecptRoles ( );
      if ( roleIds != null && roleIds.size ( ) > 0 )
      {
        Criteria roleCrt = null;
        for ( int i = 0; i < roleIds.size ( ); i++ )
        {
          if ( roleCrt == null )
          {
            roleCrt = new Criteria (new Column ("AaaAuthorizedRole", "ROLE_ID"), (Long) roleIds.get (i), QueryConstants.EQUAL);
          }
          else
          {
            roleCrt = roleCrt.or (new Criteria (new Column ("AaaAuthorizedRole", "ROLE_ID"), (Long) roleIds.get (i), QueryConstants.EQUAL) );
          }
        }
        
        SelectQuery roleQry = new SelectQueryImpl ( new Table ("AaaAuthorizedRole") );
        roleQry.addSelectColumn ( new Column (null, "*") );
        roleQry.setCriteria ( roleCrt );
        // Join chain from role to account, login, user contact info, then contact info and user.
        // It lets collectRoleEmailAddresses walk each authorized-role row down to an address.
        Join join = new Join ("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" },Join.INNER_JOIN);
        roleQry.addJoin ( join );
        join = new Join ("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },Join.INNER_JOIN);
        roleQry.addJoin ( join );
        join = new Join ("AaaLogin", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" },Join.INNER_JOIN);
        roleQry.addJoin ( join );
        join = new Join ("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String [] {"CONTACTINFO_ID"}, Join.INNER_JOIN); 
        roleQry.addJoin (join);
        join = new Join ( "AaaUserContactInfo", "AaaUser", new String[] {"USER_ID"}, new String [] {"USER_ID"}, Join.INNER_JOIN); 
        roleQry.addJoin (join);
        
        DataObject roleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(roleQry);
        Iterator authAccs = roleDo.getRows ( "AaaAuthorizedRole" );
        HashMap userEmails = collectRoleEmailAddresses ( authAccs, roleDo );
        emails.putAll ( userEmails );
      }
    }
    
		String otherEmails = alertDetails.getOtherEMails ( );
		if ( otherEmails != null )
		{
			// Extra addresses are split on commas and spaces. Each is keyed by itself and named by
			// the text before its '@', so "sales@host" is named "sales".
			StringTokenizer otherEmailsTokens = new StringTokenizer ( otherEmails, ", " );
			while ( otherEmailsTokens.hasMoreTokens ( ) )
			{
				String otherEmail = otherEmailsTokens.nextToken ( );
				emails.put ( otherEmail, otherEmail.substring ( 0, otherEmail.indexOf ("@") ) );
			}
		}
		
		// No mail is built when nobody was collected.
		if ( emails.size ( ) > 0 )
		{
			String fromAddress = templateDetails.getFromId ( );
			// An empty template sender falls back to the acting user's address.
			if ( fromAddress == null || fromAddress.equals ("") )
			{
				fromAddress = CommonDBService.getSalesManEmail ( userId );
			}
			
			// Every collected address goes into one To list.
			String[] toAddresses = (String[]) emails.keySet ( ).toArray ( new String[0] );
			// The subject is filled as plain text. The body is filled with html set, so
			// substituted values are escaped before going into the HTML mail.
			String subject = processMessage (templateDetails.getSubject ( ), recordDo, fields, userDetails, orgDetails );
			String mesg = templateDetails.getBody ( );
			String Name = templateDetails.getName ( );
			
			mesg = processMessage (mesg, recordDo, fields, userDetails, orgDetails, true );
			
			// The pre element keeps the template's line breaks and spacing in the HTML body.
			String changedMessage = "<html><body>"+"<font size=3><pre>" + mesg + "</pre></font></body></html>";
			// The mail goes through the SMTP server named by CommonDBService.
			MailReport send = new MailReport (CommonDBService.getSmtpServerName ( ) );
			String htmlMesg = getHtmlMesg (Name, changedMessage);
			
			// The logo path comes from the logo.file system property and is sent as an inline
			// image. getHtmlMesg's header refers to an inline image by content id loginlogo.gif.
			String logo = System.getProperty ( "logo.file" );

		  // the logo file is embedded in the mail as an inline image
			javax.activation.DataSource[] adsImages = { new FileDataSource ( logo ) };
			// No file attachments are sent.
			javax.activation.DataSource[] aAttachment = new javax.activation.DataSource[ 0 ];
			send.send(toAddresses, fromAddress, subject, 
					  new ByteArrayDataSource("Body", htmlMesg, "text/html"), 
					  adsImages, aAttachment); 
			
		}
	}
	
	/**
	 * Wraps a heading and an HTML body in a fixed 700-pixel table layout with an image in the
	 * header row. Both arguments are inserted as given, without escaping.
	 */
	public static String getHtmlMesg (String header, String body )
	{
		String htmlMesg="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\"><meta name=\"GENERATOR\" content=\"Microsoft FrontPage 4.0\"><meta name=\"ProgId\" content=\"FrontPage.Editor.Document\"><title>Zoho CRM</title></head><body>" +
		"<table style=\"width: 700px;\"><tbody><tr>" +
		"<td style=\"vertical-align: top; text-align: left; height: 200px;\"><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" color=\"#C6314D\" size=\"2\"><table width='700' border='0' align=\"center\" cellpadding='0' cellspacing='0' style=\"border-bottom: 4px solid #C6314D; background-color: rgb(255, 255, 255); height: 70px;\"><tbody><tr><td nowrap><h3>"
		+header+"</h3></td><td width='179' align=\"right\"><img src=\"cid:loginlogo.gif\" border='0'></td></tr></tbody></table><br>";
		htmlMesg=htmlMesg+"</font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" color=\"#C6314D\" size='2'><strong><font color=\"#C6314D\"></font></strong></font><br>";
		htmlMesg = htmlMesg+"<font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'><br>"+body+"<br></font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'></font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'><br><font color=\"#C6314D\"></font></font></td></tr></tbody></table></body></html>";
		return htmlMesg;
	}

	/**
	 * Plain-text form, used for subjects: values are inserted without HTML escaping.
	 */
	public static String processMessage (String mesg, DataObject recordDo, HashMap fields, Details userDetails, HashMap orgDetails) throws Exception
	{
		return processMessage (mesg, recordDo, fields, userDetails, orgDetails, false );
	}

	/**
	 * Escapes the five HTML-special characters; for example "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	 * Null stays null.
	 */
	private static String htmlText (String text)
	{
		if ( text == null )
		{
			return null;
		}
		// Starts at the input length, since the output is never shorter.
		StringBuffer buf = new StringBuffer ( text.length ( ) );
		for ( int i = 0; i < text.length ( ); i++ )
		{
			char c = text.charAt ( i );
			switch ( c )
			{
				case '&': buf.append ( "&amp;" ); break;
				case '<': buf.append ( "&lt;" ); break;
				case '>': buf.append ( "&gt;" ); break;
				case '"': buf.append ( "&quot;" ); break;
				case '\'': buf.append ( "&#39;" ); break;
				default: buf.append ( c );
			}
		}
		return buf.toString ( );
	}

	/**
	 * Replaces each ${Entity.Field} placeholder in mesg. Entity "User" reads the user details by
	 * reflection, "Organization" reads orgDetails, and anything else reads the record through
	 * fields. An unknown field, or a lookup that throws inside the try blocks, leaves empty text
	 * in place of the placeholder.
	 */
	private static String processMessage (String mesg, DataObject recordDo, HashMap fields, Details userDetails, HashMap orgDetails, boolean html) throws Exception
	{
    // Built on first use and kept in the static fields for all later calls.
    if ( userFields == null )
    {
      userFields = ReportDBUtil.getFields ( "User");
      userFields = mergeSections( userFields ); 
    }
    if(orgFields == null)
    {
      orgFields = ReportDBUtil.getFields ( "Organization" );
      orgFields = mergeSections( orgFields );
    }
		StringBuffer sbuf = new StringBuffer ( );
		// Example: in "Dear ${Leads.Last Name}," group 1 is "Leads" and group 2 is "Last Name".
		// The lazy groups stop at the first '.' and the first '}'.
		Pattern dollerFields = Pattern.compile("\\$\\{([^\\}].*?)\\.([^\\}].*?)\\}");
		Matcher matcher = dollerFields.matcher( mesg );
		while ( matcher.find() )
		{
      String entity = matcher.group(1);
      String grp2 = matcher.group(2);
			// Module fields are the default lookup; User and Organization placeholders switch to
			// their own maps.
			String propName = (String) fields.get(grp2);
      if( entity.equals("User") )
      {
        propName = (String)userFields.get(grp2);
      }
      else if( entity.equals("Organization") )
      {
        propName = (String)orgFields.get(grp2);
      }
			// An unknown field is dropped from the text.
			if(propName == null)
			{
				matcher.appendReplacement(sbuf,"");
				continue;
			}
			// The first two ':' tokens of the property are used as table and column.
			List tokens = ReportCustomizationUtil.parseString (propName, ":");

			String table = (String) tokens.get (0);
			String column = (String) tokens.get (1);
      
      if( entity.equals("User") || entity.equals("Organization") )
      {
        try 
        {
          if(entity.equals("User"))
          {
            // The column becomes a getter name on Details, so a column Email would call getEmail()
            // with no arguments.
            String method = "get"+column;
            Class classObj = Class.forName("com.adventnet.crm.security.util.Details");
            String val = (String) ( classObj.getMethod(method, null) ).invoke(userDetails, null);
            
            // quoteReplacement keeps '$' and '\' in values literal; without it, appendReplacement
            // would treat them as group references. A null value fails here and lands in the
            // catch, leaving empty text.
            matcher.appendReplacement( sbuf, Matcher.quoteReplacement( html ? htmlText( val ) : val ) );
          }
          else if(entity.equals("Organization"))
          {
            // Without organization details, the placeholder becomes empty.
            if(orgDetails != null)
            {
              String val = (String) orgDetails.get(column);
              matcher.appendReplacement( sbuf, Matcher.quoteReplacement( html ? htmlText( val ) : val ) );
            }
            else
            {
              matcher.appendReplacement(sbuf, "");
            }
          }
        }
    		catch(Exception ex)
    		{
    			ex.printStackTrace ( );
    			matcher.appendReplacement(sbuf, "");
    			logger.log(Level.WARNING, "3.Dollar field {0} replaced by empty space", new Object[]{grp2});
    		}
      }
      else
      {
      
	  		try
	  		{
					Row row = recordDo.getFirstRow ( table );
					
					// foreign key columns are shown by the name of the referenced record
					if ( ( table.equals ( "CrmContactDetails" ) || table.equals ( "CrmPotential" ) || table.equals ( "CrmSalesOrder" ) || table.equals ( "CrmQuote" ) || table.equals ( "CrmInvoice" ) ) && column.equals ( "ACCOUNTID" ) )
					{
						table = "CrmAccount";
						column = "ACCOUNTNAME";
					}
					else if ( table.equals ( "CrmAccount" ) && column.equals ("PARENTACCOUNTID") )
					{
						table = "CrmAccount";
						column = "ACCOUNTNAME";
					}
					else if ( ( table.equals ( "CrmLeadDetails" ) ||  table.equals ( "CrmPotential" ) )  && column.equals ( "CAMPAIGNID" ) )
					{
						table = "CrmCampaign";
						column = "CAMPAIGNNAME";
					}
					else if ( ( table.equals ( "CrmSolution" ) ||  table.equals ( "CrmCase" ) )  && column.equals ( "PRODUCTID" ) )
					{
						table = "CrmProducts";
						column = "PRODUCTNAME";
					}
					else if ( ( table.equals ( "CrmProducts" ) ||  table.equals ( "CrmPurchaseOrder" ) )  && column.equals ( "VENDORID" ) )
					{
						table = "CrmProducts";
						column = "VENDORNAME";
					}
          else if ( ( table.equals ( "CrmPurchaseOrder" ) ||  table.equals ( "CrmQuote" ) || table.equals ( "CrmSalesOrder" ) )  && column.equals ( "CONTACTID" ) )
					{
						table = "CrmContactDetails";
						column = "FULLNAME";
					}
					else if ( ( table.equals ( "CrmQuote" ) ||  table.equals ( "CrmSalesOrder" ) )  && column.equals ( "POTENTIALID" ) )
					{
						table = "CrmPotential";
						column = "POTENTIALNAME";
					}
					else if ( table.equals ( "CrmSalesOrder" ) && column.equals ( "QUOTEID" ) )
					{
						table = "CrmQuote";
						column = "QUOTESUBJECT";
					}
					else if ( table.equals ( "CrmInvoice" ) && column.equals ( "INVOICEID" ) )
					{
						table = "CrmSalesOrder";
						column = "SALESORDERSUBJECT";
					}
					
					
					// getFirstValue takes the first row of the table, which is the record's own
					// row or, after a swap, the joined referenced row.
					Object value = recordDo.getFirstValue ( table, column );
					// Dates use the date pattern of the user whose credential is current, not of
					// the userId passed to the alert.
					if(value instanceof java.sql.Date )
					{
						Long userID = AuthUtil.getUserCredential ( ).getUserId ( ) ;
						String dtPtn = DateTimeUtils.getUserDatePattern ( userID ) ;
						SimpleDateFormat sdf = new SimpleDateFormat ( dtPtn );
						value = sdf.format( value );
					}
					// Owner, creator and modifier ids are shown as that user's full name.
					if ( column.equals ("SMOWNERID") || column.equals ("SMCREATORID") || column.equals ("MODIFIEDBY") )
					{
						Details userInfo = SecurityUtil.getUser ( (Long) value );
						value = userInfo.getFullName ( );
					}
					// A null value throws on toString and is handled by the catch, as is a missing
					// table.
					matcher.appendReplacement(sbuf, Matcher.quoteReplacement( html ? htmlText( value.toString ( ) ) : value.toString ( ) ) );
	  		}
	  		catch(Exception ex)
	  		{
	  			matcher.appendReplacement(sbuf, "");
	  			logger.log(Level.WARNING, "5.Doller field {0} replaced by empty space", new Object[]{grp2});
	  		}
      }
		}
		// The text after the last placeholder is copied unchanged.
		matcher.appendTail(sbuf);
		return sbuf.toString( );
	}
	
	/**
	 * Maps each fetched user's address to a display name built from first, middle and last name.
	 * Each non-null part adds its own spacing, so first name X and last name Y give "X  Y" with
	 * two spaces.
	 */
	private static HashMap collectUserEmailAddresses ( Iterator users, DataObject dObj ) throws Exception
	{
		HashMap emails = new HashMap ( );
		while ( users != null && users.hasNext ( ) )
		{
			Row userContactRow = (Row) users.next ( );
			// getFirstRow with a row argument finds the joined row related to that row.
			Row contactInfo = dObj.getFirstRow ("AaaContactInfo", userContactRow );
			String email = (String) contactInfo.get ( "EMAILID" );
			
			Row userRow = dObj.getFirstRow ("AaaUser", userContactRow );
			String fullName = (userRow.get ( "FIRST_NAME" ) == null ? "" : ( (String) userRow.get ( "FIRST_NAME" ) + " ") );
			fullName = (userRow.get ( "MIDDLE_NAME" ) == null ? fullName : fullName + " " + ( (String) userRow.get ( "MIDDLE_NAME" ) + " ") );
			fullName = (userRow.get ( "LAST_NAME" ) == null ? fullName : fullName + " " + ( (String) userRow.get ( "LAST_NAME" ) ) );
			emails.put ( email, fullName );
		}
		return emails;
	}
	
	/**
	 * Walks each authorized-role row along the join chain built in sendAlert, through account,
	 * login and user contact info, to the contact info and user rows. The name is built exactly as
	 * in collectUserEmailAddresses. A user holding several listed roles appears once, since
	 * addresses are the keys.
	 */
	private static HashMap collectRoleEmailAddresses ( Iterator authAccs, DataObject dObj ) throws Exception
	{
		HashMap emails = new HashMap ( );
		while ( authAccs != null && authAccs.hasNext ( ) )
		{
			Row authAcc = (Row) authAccs.next ( );
			Row accRow = dObj.getFirstRow ("AaaAccount", authAcc );
			Row loginRow = dObj.getFirstRow ("AaaLogin", accRow );
			Row contactRow = dObj.getFirstRow ("AaaUserContactInfo", loginRow );
			
			Row contactInfo = dObj.getFirstRow ("AaaContactInfo", contactRow );
			String email = (String) contactInfo.get ( "EMAILID" );
			
			
			Row userRow = dObj.getFirstRow ("AaaUser", contactRow );
			String fullName = (userRow.get ( "FIRST_NAME" ) == null ? "" : ( (String) userRow.get ( "FIRST_NAME" ) + " ") );
			fullName = (userRow.get ( "MIDDLE_NAME" ) == null ? fullName : fullName + " " + ( (String) userRow.get ( "MIDDLE_NAME" ) + " ") );
			fullName = (userRow.get ( "LAST_NAME" ) == null ? fullName : fullName + " " + ( (String) userRow.get ( "LAST_NAME" ) ) );
			emails.put ( email, fullName );
		}
		return emails;
	}
	/**
	 * Flattens a map of section maps into one field map; where two sections share a key, the
	 * section visited later wins. The input must be non-null, and every value must be a HashMap.
	 */
	public static HashMap mergeSections (HashMap sections)
	{
		HashMap fields = new HashMap ( );
		Object[] keys = sections.keySet ( ).toArray ( );
		
		for ( int i = 0; i < keys.length; i++ )
		{
			HashMap sectionFields = (HashMap) sections.get ( keys[ i ] );
			fields.putAll ( sectionFields );
		}
		return fields;
	}	
}
