/*
 * Mails one scheduled report to its recipients as a workengine task. executeTask finds the
 * CrmRepSchedule row tied to the task's Task_Input row and hands it to mailReport. mailReport runs
 * two joined queries to gather recipient addresses into one map of email to display name: text and
 * user recipients from the first, role recipients from the second. It then builds the mail
 * settings, produces the Jasper print with the current transaction suspended, and sends the mail.
 * Exceptions from these steps are printed and not rethrown to the engine.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.JRUtil;
import com.adventnet.crm.reports.util.ReportUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import net.sf.jasperreports.engine.JasperPrint;

/**
   * ReportScheduler.java - Task : Mails the reports to the recipients.
*/

public class ReportScheduler implements Task{

private static Logger logger = Logger.getLogger(ReportScheduler.class.getName());

	public void executeTask(com.adventnet.workengine.task.internal.TaskContext taskContext) throws TaskExecutionException {

		try {
			DataObject taskInputDo = (DataObject) taskContext.getObjectStore().getObject("TaskInput");
			Row taskInputRow = taskInputDo.getFirstRow("Task_Input");

			Row repSchRow = null;
			// When reading the schedule row linked to Task_Input from the input DataObject throws
			// DataAccessException, the schedule is loaded from the database instead, using the
			// Task_Input row as the lookup key.
			try {
			   repSchRow = taskInputDo.getFirstRow("CrmRepSchedule", taskInputRow);
			}
			catch (DataAccessException dae) {
				DataObject extTaskInputDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmRepSchedule", taskInputRow);
				repSchRow = extTaskInputDO.getFirstRow("CrmRepSchedule");
			}
		   // mailReport reads only INSTANCE_ID from this row and then re-reads the full schedule
		   // through its own query.
		   mailReport(repSchRow);
   	    }
		catch(Exception ex){
	        ex.printStackTrace();
	    }

   }

	public void stopTask() throws TaskExecutionException {
	}

   /**
    * Collects every recipient address for the schedule's instance, then builds and mails the
    * report print.
    */
   private static void mailReport(Row repSchRow) throws Exception
   {
		// First query: the schedule joined to its recipients, its report and the user contact
		// tables, used for "Text" and "User" recipients.
		SelectQuery qry = new SelectQueryImpl(new Table("CrmRepSchedule"));
		qry.addSelectColumn(new Column(null, "*"));
		Criteria crt = new Criteria(new Column("CrmRepSchedule", "INSTANCE_ID"), repSchRow.get("INSTANCE_ID"), 0);
		qry.setCriteria(crt);
		Join join = new Join("CrmRepSchedule", "CrmRepRecpts", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, 1);
		qry.addJoin(join);
		join = new Join("CrmRepSchedule", "CrmReport", new String[] {"REPORTID"}, new String[] {"REPORTID"}, 1);
		qry.addJoin(join);
		join = new Join("CrmRepRecpts", "AaaUserContactInfo", new String[] {"RECPTID"}, new String[] {"USER_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaUserContactInfo", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
		qry.addJoin(join);

		DataObject usersDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		HashMap emails = new HashMap();
		// The schedule row is replaced by the one from the query result, so later lookups by
		// recipient link against rows of this same DataObject.
		repSchRow = usersDo.getFirstRow("CrmRepSchedule");
		Row repRow = usersDo.getFirstRow("CrmReport");
		String repName = (String)repRow.get("REPORTNAME");

		// RECPTTYPE decides how an address is found: "Text" takes the EMAIL column with the fixed
		// name "Sir/Madam", and "User" follows RECPTID as a user id. Other types are ignored in
		// this pass. Because the map is keyed by email, a repeated address keeps the name written
		// last.
		Iterator alertRecpts = usersDo.getRows("CrmRepRecpts", repSchRow);
		while(alertRecpts != null && alertRecpts.hasNext()) {
			Row alertRecpt = (Row)alertRecpts.next();
			String recptType = (String)alertRecpt.get("RECPTTYPE");
			if(recptType.equals("Text")) {
				String email = (String)alertRecpt.get("EMAIL");
				emails.put(email, "Sir/Madam");
			}
			else if(recptType.equals("User")) {
				Iterator users = usersDo.getRows("AaaUserContactInfo", alertRecpt);
				HashMap userEmails = collectUserEmailAddresses(users, usersDo);
				emails.putAll(userEmails);
			}
		}

		// Role recipients reach contact info through a different chain, with RECPTID as ROLE_ID
		// and then AaaAuthorizedRole, AaaAccount, AaaLogin and AaaUserContactInfo, so a second
		// query is built for them.
		qry = new SelectQueryImpl(new Table("CrmRepSchedule"));
		qry.addSelectColumn(new Column(null, "*"));
		crt = new Criteria(new Column("CrmRepSchedule", "INSTANCE_ID"), repSchRow.get("INSTANCE_ID"), 0);
		qry.setCriteria(crt);
		join = new Join("CrmRepSchedule", "CrmRepRecpts", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, 1);
		qry.addJoin(join);
		join = new Join("CrmRepRecpts", "AaaAuthorizedRole", new String[] {"RECPTID"}, new String[] {"ROLE_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaLogin", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1);
		qry.addJoin(join);
		join = new Join("AaaUserContactInfo", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
		qry.addJoin(join);

		usersDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		repSchRow = usersDo.getFirstRow("CrmRepSchedule");
		// The creator id is kept as the source of the sender address when FROMID is blank.
		Long createdBy = (Long)repSchRow.get("CREATEDBY");
		alertRecpts = usersDo.getRows("CrmRepRecpts", repSchRow);

		while(alertRecpts != null && alertRecpts.hasNext()) {
			Row alertRecpt = (Row)alertRecpts.next();
			String recptType = (String)alertRecpt.get("RECPTTYPE");
			if(recptType.equals("Role")) {
				Iterator authAccs = usersDo.getRows("AaaAuthorizedRole", alertRecpt);
				HashMap userEmails = collectRoleEmailAddresses(authAccs, usersDo);
				emails.putAll(userEmails);
			}
		}
		// A null or empty FROMID falls back to the email looked up for the schedule's creator.
		String loginName = (String)repSchRow.get("FROMID");
		if(loginName == null || loginName.equals("")) {
			loginName = CommonDBService.getSalesManEmail(createdBy);
		}
		// Settings handed together with the print to JRUtil.sendMail; toAddresses maps each
		// address to the name stored for it.
		HashMap map = new HashMap();
		map.put("smtpHost", CommonDBService.getSmtpServerName());
		map.put("reportName",repName);
		map.put("fromAddress",loginName );
		map.put("toAddresses",emails);

		map.put("subject","Acme Suite Scheduled Report: "+(String)repSchRow.get("SCHDULE_DESC"));
		map.put("message","You are recieving this mail from Acme Suite Report Scheduler.");
		Long repId = (Long)repSchRow.get("REPORTID");
		map.put("reportId",repId);
		// The active transaction is suspended while the report print is built and resumed in
		// finally, so it is restored even if getReport throws. When suspend returns null there is
		// nothing to resume.
		Transaction tr = null;
		JasperPrint jasperPrint = null;
		try
		{
			tr = PersistenceCacheUtil.getTransactionManager().suspend();
			 jasperPrint = ReportUtil.getReport(repId, true,true,false); //creates the report print object
		}
		finally
		{
			if(tr != null){
				PersistenceCacheUtil.getTransactionManager().resume(tr);
			}
		}
		// Sending happens only after the print is built and the transaction is resumed.
		JRUtil.sendMail(map, jasperPrint); //mail the reports
   }

   //Given an Iterator of rows of users as elements, the function collects, the row - email and user- name to a Hashmap and return the hash map.
   private static HashMap collectUserEmailAddresses(Iterator users, DataObject dObj) throws Exception {
	   	HashMap emails = new HashMap();
		while(users != null && users.hasNext()){
			Row userContactRow = (Row)users.next();
			Row contactInfo = dObj.getFirstRow("AaaContactInfo", userContactRow);
			String email = (String)contactInfo.get("EMAILID");
			Row userRow = dObj.getFirstRow("AaaUser", userContactRow);
			// Null name parts are skipped. For first "Ann", no middle name and last "Lee", the
			// result is "Ann " + " " + "Lee", giving "Ann  Lee" with two spaces.
			String fullName = (userRow.get("FIRST_NAME")==null) ? "" :(String)userRow.get("FIRST_NAME")+" ";    //NO I18N
			fullName = (userRow.get("MIDDLE_NAME")==null) ? fullName :fullName+" "+(String)userRow.get("MIDDLE_NAME")+" ";     //NO I18N
			fullName = (userRow.get("LAST_NAME")==null) ? fullName : fullName+" "+(String)userRow.get("LAST_NAME");      //NO I18N
			emails.put(email, fullName);
		}
		return emails;
   }

   //Given an Iterator of rows of AaaAuthorizedRole as elements, the function collects, the row - email and user- name to a Hashmap and return the hash map.
   private static HashMap collectRoleEmailAddresses(Iterator authAccs, DataObject dObj) throws Exception {
   		HashMap emails = new HashMap();
		while(authAccs != null && authAccs.hasNext())
		{
			Row authAcc = (Row)authAccs.next();
			Row accRow = dObj.getFirstRow("AaaAccount", authAcc);
			Row loginRow = dObj.getFirstRow("AaaLogin", accRow);
			Row contactRow = dObj.getFirstRow("AaaUserContactInfo", loginRow);
			Row contactInfo = dObj.getFirstRow("AaaContactInfo", contactRow);
			String email = (String)contactInfo.get("EMAILID");
			Row userRow = dObj.getFirstRow("AaaUser", contactRow);
			String fullName = (userRow.get("FIRST_NAME")==null) ? "" :(String)userRow.get("FIRST_NAME")+" ";   //NO I18N
			fullName = (userRow.get("MIDDLE_NAME")==null) ? fullName :fullName+" "+(String)userRow.get("MIDDLE_NAME")+" "; //NO I18N
			fullName = (userRow.get("LAST_NAME")==null) ? fullName : fullName+" "+(String)userRow.get("LAST_NAME");    //NO I18N
			// A user reached through more than one role produces the same key again, so the
			// address appears once in the map.
			emails.put(email, fullName);
		}
	    return emails;
   }
}
