package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.crm.workflow.util.WorkFlowTaskUtil;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.Test;
import org.subethamail.wiser.WiserMessage;

/**
 * Workflow task templates, rules (and the rule evaluation when a lead is saved), e-mail alerts,
 * e-mail templates and scheduled report mails, as a browser drives them.
 */
public class WorkflowTest extends WebAppTestBase {

    /** The task of a rule's task template that the rule evaluation gave the record, by subject. */
    private static final String TASK_OF_RECORD =
            "SELECT COUNT(*) FROM CrmActivity a JOIN CrmSeActivityRel r ON r.ACTIVITYID = a.ACTIVITYID"
            + " WHERE r.SEID = ? AND a.SUBJECT = ?";
    private static final String DUE_OF_RECORD_TASK =
            "SELECT t.DUEDATE FROM CrmTask t JOIN CrmActivity a ON a.ACTIVITYID = t.TASKID"
            + " JOIN CrmSeActivityRel r ON r.ACTIVITYID = a.ACTIVITYID WHERE r.SEID = ? AND a.SUBJECT = ?";

    private static Object createTaskTemplate(String subject, String ruleName, String sign, String days) throws Exception {
        post("/WorkFlowTask.do", "step", "createTask", "taskSubject", subject, "entityType", "Leads", "ownerId", "",
                "taskPriority", "High", "taskStatus", "Not Started", "ruleName", ruleName, "sign", sign, "days", days,
                "taskDescription", "made by a rule");
        return queryValue("SELECT WFTASKID FROM CrmWorkFlowTask WHERE SUBJECT = ?", subject);
    }

    /** A rule on Leads whose criteria is "Company contains <company>"; active when asked, for new and edited records or new only. */
    private static Object createLeadRule(String name, String company, boolean active, boolean newOnly) throws Exception {
        // an unticked "active" box sends nothing
        post("/WorkFlowRule.do", "step", "createRule", "module", "Leads", "ruleName", name, "ruleDesc", "",
                active ? "active" : "inactive", "on", "newRecordOnly", String.valueOf(newOnly), "booleanoperator", "and",
                "searchfield1", "CrmLeadDetails:COMPANY:Company:2", "searchfieldtype1", "T",
                "textcondition1", "contains", "searchtext1", company, "searchnum1", "", "searchdate1", "",
                "numcondition1", "None", "datecondition1", "None");
        return queryValue("SELECT RULEID FROM CrmWorkFlowRule WHERE RULENAME = ?", name);
    }

    private static Object createLead(String lastName, String company) throws Exception {
        post("/CreateLead.do", "module", "Leads", "property(Last Name)", lastName, "property(Company)", company);
        return queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", lastName);
    }

    private static long count(String sql, Object... params) throws Exception {
        return ((Number) queryValue(sql, params)).longValue();
    }

    @Test
    public void taskTemplateIsCreatedEditedAndListed() throws Exception {
        assertTrue(get("/WorkFlowTask.do?step=newTask").body().contains("name=\"taskSubject\""));
        Object taskId = createTaskTemplate("Welcome call", "WFRule Trigger Date", "plus", "2");
        assertNotNull(taskId);
        assertEquals("WFRule Trigger Date plus 2 ", queryValue("SELECT DUEDATE FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));
        assertNull(queryValue("SELECT ASSIGNEDTO FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));
        // a task loaded with its notification off is saved back with it still off
        WorkFlowTaskUtil.updateTask(WorkFlowTaskUtil.getTaskDetails((Long) taskId, 1L), 1L);
        assertEquals("false", queryValue("SELECT SENDNOTIFICATION FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));

        assertTrue(get("/WorkFlowTask.do?step=editTask&taskId=" + taskId).body().contains("value=\"Welcome call\""));
        HttpResponse<String> shown = post("/WorkFlowTask.do", "step", "updateTask", "taskId", taskId.toString(),
                "taskSubject", "Welcome call", "entityType", "Leads", "ownerId", "1", "taskPriority", "Low",
                "taskStatus", "Not Started", "ruleName", "WFRule Trigger Date", "sign", "plus", "days", "5",
                "taskDescription", "", "taskNotify", "true");
        assertTrue(shown.body().contains("Admin Administrator"));
        assertEquals("Low", queryValue("SELECT PRIORITY FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));
        assertEquals(1L, ((Number) queryValue("SELECT ASSIGNEDTO FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId)).longValue());
        assertEquals("true", queryValue("SELECT SENDNOTIFICATION FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));
        assertTrue(get("/WorkFlowTask.do?step=showAllTasks").body().contains("Welcome call"));
    }

    @Test
    public void ruleOnLeadsAssignsItsTaskWhenAMatchingLeadIsSaved() throws Exception {
        Object taskId = createTaskTemplate("Call the Flowcorp lead", "WFRule Trigger Date", "plus", "2");
        assertTrue(get("/WorkFlowRule.do?step=newRuleStep1").body().contains("<option>Leads</option>"));
        assertTrue(get("/WorkFlowRule.do?step=newRuleStep2&module=Leads").body().contains("CrmLeadDetails:COMPANY:Company"));
        Object ruleId = createLeadRule("Flowcorp leads", "Flowcorp", true, true);
        assertNotNull(ruleId);
        HttpResponse<String> added = post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", ruleId.toString(), "id", taskId + ";");
        assertTrue(added.body().contains("Back to the rule"));
        String rule = get("/WorkFlowRule.do?step=showRule&ruleId=" + ruleId).body();
        assertTrue(rule, rule.contains("Company contains Flowcorp") && rule.contains("Call the Flowcorp lead"));
        assertTrue(get("/WorkFlowRule.do?step=showAllRules").body().contains("Flowcorp leads"));

        Object matching = createLead("Rulematch", "Flowcorp Ltd");
        assertEquals(1L, count(TASK_OF_RECORD, matching, "Call the Flowcorp lead"));
        assertEquals(LocalDate.now().plusDays(2).toString(),
                String.valueOf(queryValue(DUE_OF_RECORD_TASK, matching, "Call the Flowcorp lead")));
        Object other = createLead("Rulemiss", "Plain Ltd");
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmSeActivityRel WHERE SEID = ?", other));
    }

    @Test
    public void alertWithItsRecipientsIsAddedToARule() throws Exception {
        Object publicFolder = queryValue("SELECT FOLDERID FROM CrmTemplateFolder WHERE FOLDERNAME = ?", "Public Email Templates");
        post("/Template.do", "step", "createEmailTemplate", "module", "Leads", "name", "Alert mail", "subject",
                "New lead ${Leads.Company}", "folderId", publicFolder.toString(), "recordType", "Leads", "fromId", "crm@example.com",
                "body", "Lead ${Leads.Last Name}");
        Object templateId = queryValue("SELECT EMAILTEMPLATEID FROM CrmEmailTemplate WHERE NAME = ?", "Alert mail");
        assertTrue(get("/WorkFlowAlert.do?step=newAlert").body().contains("Alert mail"));

        HttpResponse<String> shown = post("/WorkFlowAlert.do", "step", "createAlert", "alertDescription", "Tell the boss",
                "emailTemplateId", templateId.toString(), "sellist", "user:1;owner;", "otherEMails", "boss@example.com");
        assertTrue(shown.body(), shown.body().contains("Admin Administrator") && shown.body().contains("boss@example.com"));
        Object alertId = queryValue("SELECT ALERTID FROM CrmWorkFlowAlert WHERE DESCRIPTION = ?", "Tell the boss");
        assertEquals(3L, count("SELECT COUNT(*) FROM CrmAlertRecpts WHERE ALERTID = ? AND RECPTTYPE IN ('User', 'Owner', 'Text')", alertId));

        Object ruleId = createLeadRule("Alerting rule", "Alertco", true, true);
        post("/WorkFlowRule.do", "step", "relateAlertToRule", "ruleId", ruleId.toString(), "id", alertId + ";");
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmWorkFlowRel WHERE RULEID = ? AND ALERTID = ?", ruleId, alertId));
        assertTrue(get("/WorkFlowRule.do?step=showRule&ruleId=" + ruleId).body().contains("Tell the boss"));

        // a matching lead is saved: the alert's template goes out with the lead's values merged in
        int before = mail.getMessages().size();
        createLead("Flowalert", "Alertco Ltd");
        java.util.Set<String> to = new java.util.HashSet<>();
        for (WiserMessage m : mail.getMessages().subList(before, mail.getMessages().size())) {
            if ("New lead Alertco Ltd".equals(m.getMimeMessage().getSubject())) {
                to.add(m.getEnvelopeReceiver());
            }
        }
        assertTrue(to.toString(), to.contains("boss@example.com") && to.contains("admin@localhost"));

        post("/WorkFlowAlert.do", "step", "updateAlert", "alertId", alertId.toString(), "alertDescription", "Tell the boss",
                "emailTemplateId", templateId.toString(), "sellist", "role:1;", "otherEMails", "");
        assertEquals("Role", queryValue("SELECT RECPTTYPE FROM CrmAlertRecpts WHERE ALERTID = ?", alertId));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmAlertRecpts WHERE ALERTID = ?", alertId));
    }

    @Test
    public void emailTemplateIsFiledEditedAndDeleted() throws Exception {
        post("/Template.do", "step", "createEmailTemplateFolder", "folderName", "Lead letters", "folderDesc", "to leads",
                "allowedUsers", "allUsers");
        Object folderId = queryValue("SELECT FOLDERID FROM CrmTemplateFolder WHERE FOLDERNAME = ?", "Lead letters");
        assertNotNull(folderId);
        HttpResponse<String> again = post("/Template.do", "step", "createEmailTemplateFolder", "folderName", "Lead letters",
                "folderDesc", "", "allowedUsers", "allUsers");
        assertTrue(again.body(), again.body().contains("A folder with this name already exists."));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmTemplateFolder WHERE FOLDERNAME = ?", "Lead letters"));
        String form = get("/Template.do?step=newEmailTemplate&module=Leads").body();
        assertTrue(form.contains("Lead letters") && form.contains("Company"));

        HttpResponse<String> list = post("/Template.do", "step", "createEmailTemplate", "module", "Leads", "name", "Greeting",
                "subject", "Hello ${Leads.First Name}", "folderId", folderId.toString(), "recordType", "Leads",
                "fromId", "", "body", "Dear ${Leads.Last Name}");
        assertTrue(list.body().contains("Greeting"));
        Object templateId = queryValue("SELECT EMAILTEMPLATEID FROM CrmEmailTemplate WHERE NAME = ?", "Greeting");
        assertEquals(folderId, queryValue("SELECT FOLDERID FROM CrmEmailTemplate WHERE EMAILTEMPLATEID = ?", templateId));
        assertTrue(get("/Template.do?step=viewEmailTemplate&emailTemplateId=" + templateId).body().contains("Hello ${Leads.First Name}"));
        // the edit form opened without a module takes the template's record type
        HttpResponse<String> edit = get("/Template.do?step=editEmailTemplate&module=&emailTemplateId=" + templateId);
        assertTrue(edit.body(), edit.statusCode() == 200 && edit.body().contains("Company"));

        post("/Template.do", "step", "updateEmailTemplate", "emailTemplateId", templateId.toString(), "name", "Greeting",
                "subject", "Welcome", "folderId", folderId.toString(), "recordType", "Leads", "fromId", "", "body", "Dear all");
        assertEquals("Welcome", queryValue("SELECT SUBJECT FROM CrmEmailTemplate WHERE EMAILTEMPLATEID = ?", templateId));
        get("/Template.do?step=delEmailTemplate&emailTemplateId=" + templateId);
        assertNull(queryValue("SELECT NAME FROM CrmEmailTemplate WHERE EMAILTEMPLATEID = ?", templateId));
    }

    @Test
    public void reportMailIsScheduledShownAndUnscheduled() throws Exception {
        Object folder = queryValue("SELECT FOLDERID FROM CrmReportFolder WHERE FOLDERNAME = ?", "Account and Contact Reports");
        post("/CustomReport.do", "actionItem", "updateAndRun", "modulesString", "Accounts", "reportName", "Scheduled accounts",
                "reportDesc", "", "folder", folder.toString(), "isSaved", "true", "reportType", "tabular",
                "selectedColumnsString", "CrmAccount:ACCOUNTNAME:Account Name:2;", "booleanoperator", "and");
        Object reportId = queryValue("SELECT REPORTID FROM CrmReport WHERE REPORTNAME = ?", "Scheduled accounts");
        assertNotNull(reportId);
        assertTrue(get("/ScheduleReport.do?step=newReportSchedule").body().contains("Scheduled accounts"));

        post("/ScheduleReport.do", "step", "createSchedule", "alertDescription", "Accounts every week",
                "srcReport", reportId.toString(), "status", "true", "repeatRate", "Weekly", "startDate", "01/15/2030",
                "startTime", "09:00", "hours", "0", "minutes", "0", "fromId", "", "sellist", "user:1;role:2;",
                "otherEMails", "board@example.com");
        Object instanceId = queryValue("SELECT INSTANCE_ID FROM CrmRepSchedule WHERE SCHDULE_DESC = ?", "Accounts every week");
        assertNotNull(instanceId);
        assertEquals("Mail Report", queryValue("SELECT tp.NAME FROM Task_Input ti JOIN Templates tp"
                + " ON tp.TEMPLATE_ID = ti.WORKFLOW_TEMPLATE_ID WHERE ti.INSTANCE_ID = ?", instanceId));
        assertEquals(540L, ((Number) queryValue("SELECT c.TIME_OF_DAY FROM Task_Input ti JOIN Calendar c"
                + " ON c.SCHEDULE_ID = ti.SCHEDULE_ID WHERE ti.INSTANCE_ID = ?", instanceId)).longValue());
        assertEquals(3L, count("SELECT COUNT(*) FROM CrmRepRecpts WHERE INSTANCE_ID = ?", instanceId));

        String shown = get("/ScheduleReport.do?step=viewRepSchedule&instanceId=" + instanceId).body();
        assertTrue(shown, shown.contains("Weekly") && shown.contains("board@example.com") && shown.contains("role Standard User"));
        assertTrue(get("/ScheduleReport.do?step=showAllSchedules").body().contains("Accounts every week"));
        String bad = get("/ScheduleReport.do?step=viewRepSchedule&instanceId=x").body();
        assertTrue(bad, bad.contains("An unexpected error occurred."));

        get("/ScheduleReport.do?step=delRepSchedule&instanceId=" + instanceId);
        assertEquals(0L, count("SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID = ?", instanceId));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmRepSchedule WHERE INSTANCE_ID = ?", instanceId));

        // schedules saved without a start date or time (the form's blank fields) are shown too
        String[][] blanks = {{"Accounts weekly untimed", "Weekly", "0"}, {"Accounts daily custom", "Custom", "24"}};
        for (String[] blank : blanks) {
            post("/ScheduleReport.do", "step", "createSchedule", "alertDescription", blank[0],
                    "srcReport", reportId.toString(), "status", "false", "repeatRate", blank[1], "startDate", "",
                    "startTime", "", "hours", blank[2], "minutes", "0", "fromId", "", "sellist", "user:1;", "otherEMails", "");
            Object untimed = queryValue("SELECT INSTANCE_ID FROM CrmRepSchedule WHERE SCHDULE_DESC = ?", blank[0]);
            assertNotNull(untimed);
            HttpResponse<String> untimedShown = get("/ScheduleReport.do?step=viewRepSchedule&instanceId=" + untimed);
            assertEquals(200, untimedShown.statusCode());
            assertTrue(untimedShown.body(), untimedShown.body().contains(blank[1]));
            get("/ScheduleReport.do?step=delRepSchedule&instanceId=" + untimed);
        }
    }

    @Test
    public void onlyActiveRulesFireAndNewRecordRulesSkipEdits() throws Exception {
        createTaskTemplate("Edited lead task", "WFRule Trigger Date", "plus", "0");
        createTaskTemplate("New lead task", "WFRule Trigger Date", "plus", "0");
        createTaskTemplate("Inactive rule task", "WFRule Trigger Date", "plus", "0");
        Object onEdit = createLeadRule("Flowedit any", "Flowedit", true, false);
        Object onNew = createLeadRule("Flowedit new", "Flowedit", true, true);
        Object inactive = createLeadRule("Flowedit off", "Flowedit", false, false);
        post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", onEdit.toString(),
                "id", queryValue("SELECT WFTASKID FROM CrmWorkFlowTask WHERE SUBJECT = ?", "Edited lead task") + ";");
        post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", onNew.toString(),
                "id", queryValue("SELECT WFTASKID FROM CrmWorkFlowTask WHERE SUBJECT = ?", "New lead task") + ";");
        post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", inactive.toString(),
                "id", queryValue("SELECT WFTASKID FROM CrmWorkFlowTask WHERE SUBJECT = ?", "Inactive rule task") + ";");

        // a lead that matches only after it is edited: the new-records rule does not look at edits
        Object edited = createLead("Flowedited", "Nothing yet");
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmSeActivityRel WHERE SEID = ?", edited));
        post("/CreateLead.do", "module", "Leads", "ActionType", "Edit", "property(id)", edited.toString(),
                "property(ownerId)", "1", "property(Last Name)", "Flowedited", "property(Company)", "Flowedit Co");
        assertEquals(1L, count(TASK_OF_RECORD, edited, "Edited lead task"));
        assertEquals(0L, count(TASK_OF_RECORD, edited, "New lead task"));
        assertEquals(0L, count(TASK_OF_RECORD, edited, "Inactive rule task"));

        Object fresh = createLead("Flownew", "Flowedit Two");
        assertEquals(1L, count(TASK_OF_RECORD, fresh, "Edited lead task"));
        assertEquals(1L, count(TASK_OF_RECORD, fresh, "New lead task"));
        assertEquals(0L, count(TASK_OF_RECORD, fresh, "Inactive rule task"));
    }

    @Test
    public void dueDateOffsetAppliesOnlyToTheWorkflowTriggerDate() throws Exception {
        Object before = createTaskTemplate("Three days before", "WFRule Trigger Date", "minus", "3");
        Object larDate = createTaskTemplate("Offset of the LAR date", "LARRule Trigger Date", "plus", "5");
        Object ruleId = createLeadRule("Flowdue leads", "Flowdue", true, true);
        post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", ruleId.toString(), "id", before + ";" + larDate + ";");

        Object lead = createLead("Flowdue", "Flowdue Inc");
        assertEquals(LocalDate.now().minusDays(3).toString(), String.valueOf(queryValue(DUE_OF_RECORD_TASK, lead, "Three days before")));
        assertEquals(LocalDate.now().toString(), String.valueOf(queryValue(DUE_OF_RECORD_TASK, lead, "Offset of the LAR date")));
    }

    @Test
    public void linksAreAddedOnceAndRemovingOrDeletingKeepsTheTemplates() throws Exception {
        Object taskId = createTaskTemplate("Linked once", "WFRule Trigger Date", "plus", "1");
        Object ruleId = createLeadRule("Flowlink leads", "Flowlink", true, true);
        post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", ruleId.toString(), "id", taskId + ";");
        HttpResponse<String> again = post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", ruleId.toString(), "id", taskId + ";");
        assertTrue(again.body().contains("Back to the rule"));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmWorkFlowTaskRel WHERE RULEID = ?", ruleId));

        // removed from the rule: the template stays and the rule no longer gives the task
        get("/WorkFlowRule.do?step=removeTask&ruleId=" + ruleId + "&taskId=" + taskId);
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmWorkFlowTaskRel WHERE RULEID = ?", ruleId));
        Object lead = createLead("Flowlinked", "Flowlink Ltd");
        assertEquals(0L, count(TASK_OF_RECORD, lead, "Linked once"));

        // the rule deleted: its links go with it, the template stays
        post("/WorkFlowRule.do", "step", "relateTaskToRule", "ruleId", ruleId.toString(), "id", taskId + ";");
        get("/WorkFlowRule.do?step=delRule&ruleId=" + ruleId);
        assertNull(queryValue("SELECT RULENAME FROM CrmWorkFlowRule WHERE RULEID = ?", ruleId));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmWorkFlowTaskRel WHERE WFTASKID = ?", taskId));
        assertEquals("Linked once", queryValue("SELECT SUBJECT FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));
        assertTrue(get("/WorkFlowTask.do?step=delTask&taskId=" + taskId).body().contains("Workflow all task"));
        assertNull(queryValue("SELECT SUBJECT FROM CrmWorkFlowTask WHERE WFTASKID = ?", taskId));
    }

    @Test
    public void userWithoutTheWorkflowRoleIsRefused() throws Exception {
        Object ruleId = createLeadRule("Guarded rule", "Flowguard", true, true);
        post("/Security.do", "actionName", "createUser", "j_username", "flowuser", "j_password", "flow1pass",
                "firstName", "Flow", "lastName", "User", "email", "flowuser@example.com", "role", "2",
                "status", "ACTIVE", "phone", "", "mobile", "", "fax", "", "street", "", "city", "",
                "state", "", "country", "", "zip", "");
        HttpClient browser = newClient();
        post(browser, "/zohologin", "j_username", "flowuser", "j_password", "flow1pass");

        String refused = get(browser, "/WorkFlowRule.do?step=showAllRules").body();
        assertTrue(refused, refused.contains("You do not have permission to do this."));
        assertTrue(get(browser, "/WorkFlowRule.do?step=delRule&ruleId=" + ruleId).body().contains("You do not have permission to do this."));
        assertEquals("Guarded rule", queryValue("SELECT RULENAME FROM CrmWorkFlowRule WHERE RULEID = ?", ruleId));
        assertTrue(get(browser, "/WorkFlowTask.do?step=newTask").body().contains("You do not have permission to do this."));
    }
}
