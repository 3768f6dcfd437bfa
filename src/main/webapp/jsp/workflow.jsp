<%-- Workflow pages (tiles body of crm.workflow): rules (/WorkFlowRule.do), e-mail alerts (/WorkFlowAlert.do), task
     templates (/WorkFlowTask.do) and scheduled report mails (/ScheduleReport.do). Which page is shown follows the
     mapping and the request parameter step, the way the actions choose their forwards. The workflow actions leave the
     lists and the records to the view (only the edit steps put the record in the request), so they are read here
     through WorkFlowRuleUtil, WorkFlowAlertUtil and WorkFlowTaskUtil; the schedule pages show what ScheduleReportAction
     put in the request. Every form posts to its action with the step that follows and the parameters that step reads. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, org.apache.struts.Globals, org.apache.struts.action.ActionMapping,
                 com.adventnet.crm.common.util.PersistenceCacheUtil, com.adventnet.crm.common.util.TemplateUtil,
                 com.adventnet.crm.reports.util.ReportDBUtil, com.adventnet.crm.security.util.SecurityUtil,
                 com.adventnet.crm.workflow.util.*" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sel(boolean b) {
        return b ? " selected" : "";
    }

    static Object at(Object[] a, int i) {
        return a != null && a.length > i ? a[i] : null;
    }

    // <option>s of a module's fields (section -> (label -> "table:column:label:presence")); the one whose
    // "table:column" starts the selected "table:column:alias" is chosen
    static String fieldOptions(Map sections, String selected) {
        StringBuffer b = new StringBuffer("<option value=\"none\">none</option>");
        if (sections == null) return b.toString();
        String[] want = selected == null ? null : selected.split(":");
        for (Iterator s = sections.entrySet().iterator(); s.hasNext(); ) {
            Map.Entry sec = (Map.Entry) s.next();
            if (!(sec.getValue() instanceof Map)) continue;
            Object key = sec.getKey() instanceof Object[] ? ((Object[]) sec.getKey())[0] : sec.getKey();
            b.append("<optgroup label=\"").append(esc(key)).append("\">");
            for (Iterator f = ((Map) sec.getValue()).entrySet().iterator(); f.hasNext(); ) {
                Map.Entry fld = (Map.Entry) f.next();
                String v = String.valueOf(fld.getValue());
                String[] p = v.split(":");
                boolean on = want != null && want.length > 1 && p.length > 1 && p[0].equals(want[0]) && p[1].equals(want[1]);
                b.append("<option value=\"").append(esc(v)).append("\"").append(sel(on)).append(">").append(esc(fld.getKey())).append("</option>");
            }
            b.append("</optgroup>");
        }
        return b.toString();
    }

    static String options(String[] values, String selected) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            b.append("<option").append(sel(values[i].equals(selected))).append(">").append(esc(values[i])).append("</option>");
        }
        return b.toString();
    }
%>
<%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
    String step = request.getParameter("step");
    if (step == null) step = "";
    String ctx = request.getContextPath();
    String login = request.getUserPrincipal().getName();
    Long userId = PersistenceCacheUtil.getUserId(login);

    if (path.equals("/WorkFlowRule")) {
        String rules = ctx + "/WorkFlowRule.do";
        Object ruleIdObj = request.getAttribute("ruleId") != null ? request.getAttribute("ruleId") : request.getParameter("ruleId");
        Long ruleId = ruleIdObj == null || String.valueOf(ruleIdObj).length() == 0 ? null : Long.valueOf(String.valueOf(ruleIdObj));

        if (step.equals("newRuleStep1")) {
%><form method="post" action="<%= rules %>">
<input type="hidden" name="step" value="newRuleStep2">
<p><label for="module">Module of the records the rule watches</label>
<select name="module" id="module">
<%          Vector modules = WorkFlowRuleUtil.getAllModules();
            for (int i = 0; i < modules.size(); i++) { %><option><%= esc(modules.get(i)) %></option>
<%          } %></select></p>
<input type="submit" value="Next">
</form>
<%
        } else if (step.equals("newRuleStep2") || step.equals("editRule")) {
            String module = (String) request.getAttribute("module");
            Object[] rule = (Object[]) request.getAttribute("ruleDetails");
            Map crt = rule == null ? null : (Map) rule[7];
            List criterias = crt == null ? null : (List) crt.get("criterias");
            Map sections = (Map) ReportDBUtil.getSections(Arrays.asList(new String[]{module})).get(module);
            boolean any = crt != null && "OR".equalsIgnoreCase(String.valueOf(crt.get("logical_operator")));
%><form method="post" action="<%= rules %>">
<input type="hidden" name="step" value="<%= rule == null ? "createRule" : "updateRule" %>">
<% if (rule != null) { %><input type="hidden" name="ruleId" value="<%= esc(rule[5]) %>"><% } %>
<input type="hidden" name="module" value="<%= esc(module) %>">
<table>
<tr><td><label for="ruleName">Rule name</label></td><td><input type="text" name="ruleName" id="ruleName" value="<%= esc(at(rule, 0)) %>"></td></tr>
<tr><td><label for="ruleDesc">Description</label></td><td><input type="text" name="ruleDesc" id="ruleDesc" value="<%= esc(at(rule, 1)) %>"></td></tr>
<tr><td><label for="active">Active</label></td><td><input type="checkbox" name="active" id="active" value="on"<%= rule == null || Boolean.TRUE.equals(rule[3]) ? " checked" : "" %>></td></tr>
<tr><td><label for="newRecordOnly">Records</label></td><td><select name="newRecordOnly" id="newRecordOnly">
<option value="true"<%= sel(rule == null || Boolean.TRUE.equals(rule[4])) %>>new records only</option>
<option value="false"<%= sel(rule != null && !Boolean.TRUE.equals(rule[4])) %>>new and edited records</option>
</select></td></tr>
</table>
<h2>Criteria: <%= esc(module) %> records</h2>
<p><label><input type="radio" name="booleanoperator" value="and"<%= any ? "" : " checked" %>> all of these</label>
<label><input type="radio" name="booleanoperator" value="or"<%= any ? " checked" : "" %>> any of these</label></p>
<table border="1">
<tr><th>Field</th><th>Kind</th><th>Condition</th><th>Value</th></tr>
<%          for (int i = 1; i <= 3; i++) {
                String[] c = criterias != null && criterias.size() >= i ? (String[]) criterias.get(i - 1) : null;
                String type = c == null ? "T" : ("B".equals(c[3]) ? "T" : c[3]); %>
<tr>
<td><select name="searchfield<%= i %>"><%= fieldOptions(sections, c == null ? null : c[0]) %></select></td>
<td><select name="searchfieldtype<%= i %>"><option value="T"<%= sel(type.equals("T")) %>>text</option><option value="N"<%= sel(type.equals("N")) %>>number</option><option value="D"<%= sel(type.equals("D")) %>>date</option></select></td>
<td>text: <select name="textcondition<%= i %>"><%= options(new String[]{"None", "is", "isn't", "contains", "doesn't contain", "starts with", "ends with"}, c != null && type.equals("T") ? c[1] : "None") %></select><br>
number: <select name="numcondition<%= i %>"><%= options(new String[]{"None", "=", "<>", "<", "<=", ">", ">="}, c != null && type.equals("N") ? c[1] : "None") %></select><br>
date: <select name="datecondition<%= i %>"><%= options(new String[]{"None", "is", "isn't", "is before", "is after"}, c != null && type.equals("D") ? c[1] : "None") %></select></td>
<td>text: <input type="text" name="searchtext<%= i %>" value="<%= c != null && type.equals("T") ? esc(c[2]) : "" %>"><br>
number: <input type="text" name="searchnum<%= i %>" value="<%= c != null && type.equals("N") ? esc(c[2]) : "" %>"><br>
date: <input type="text" name="searchdate<%= i %>" value="<%= c != null && type.equals("D") ? esc(c[2]) : "" %>"></td>
</tr>
<%          } %>
</table>
<input type="submit" value="Save">
</form>
<%
        } else if ((step.equals("selectTask") || step.equals("selectAlert")) && ruleId != null) {
            Object[] rule = WorkFlowRuleUtil.getRuleDetails(ruleId);
            boolean tasks = step.equals("selectTask");
            List rows = tasks ? WorkFlowTaskUtil.getAllTasks(userId) : WorkFlowAlertUtil.getAllAlerts();
%><p>Rule <a href="<%= rules %>?step=showRule&amp;ruleId=<%= ruleId %>"><%= esc(rule[0]) %></a> (<%= esc(rule[2]) %>)</p>
<script type="text/javascript">
// the action reads the chosen ids as one string, each followed by ";"
function joinIds(form) {
  var s = "";
  for (var i = 0; i < form.elements.length; i++) {
    var e = form.elements[i];
    if (e.name == "pick" && e.checked) s += e.value + ";";
  }
  form.id.value = s;
  return true;
}
</script>
<form method="post" action="<%= rules %>" onsubmit="return joinIds(this)">
<input type="hidden" name="step" value="<%= tasks ? "relateTaskToRule" : "relateAlertToRule" %>">
<input type="hidden" name="ruleId" value="<%= ruleId %>">
<input type="hidden" name="id" value="">
<table border="1">
<% if (tasks) { %><tr><th></th><th>Subject</th><th>Module</th><th>Owner</th><th>Due</th></tr>
<%      for (int i = 0; i < rows.size(); i++) { Object[] t = (Object[]) rows.get(i);
            if (!String.valueOf(rule[2]).equals(t[0])) continue; %>
<tr><td><input type="checkbox" name="pick" value="<%= esc(t[6]) %>"></td><td><%= esc(t[2]) %></td><td><%= esc(t[0]) %></td><td><%= esc(t[1]) %></td><td><%= esc(t[5]) %></td></tr>
<%      }
   } else { %><tr><th></th><th>Alert</th><th>E-mail template</th></tr>
<%      for (int i = 0; i < rows.size(); i++) { Object[] a = (Object[]) rows.get(i); %>
<tr><td><input type="checkbox" name="pick" value="<%= esc(a[2]) %>"></td><td><%= esc(a[0]) %></td><td><%= esc(a[1]) %></td></tr>
<%      }
   } %>
</table>
<input type="submit" value="Add to the rule">
</form>
<%
        } else if (ruleId != null && !step.equals("delRule") && !step.equals("showAllRules")) {
            // showRule, after createRule, updateRule, removeTask and removeAlert
            Object[] rule = WorkFlowRuleUtil.getRuleDetails(ruleId);
            List tasks = WorkFlowTaskUtil.getTasksRelatedToRule(ruleId, userId);
            List alerts = WorkFlowAlertUtil.getAlertsRelatedToRule(ruleId);
%><table border="1">
<tr><th>Rule name</th><td><%= esc(rule[0]) %></td></tr>
<tr><th>Description</th><td><%= esc(rule[1]) %></td></tr>
<tr><th>Module</th><td><%= esc(rule[2]) %></td></tr>
<tr><th>Active</th><td><%= esc(rule[3]) %></td></tr>
<tr><th>New records only</th><td><%= esc(rule[4]) %></td></tr>
<tr><th>Criteria</th><td><%= esc(rule[6]) %></td></tr>
</table>
<h2>Tasks</h2>
<table border="1">
<tr><th>Subject</th><th>Owner</th><th>Priority</th><th>Status</th><th>Due</th><th></th></tr>
<%          for (int i = 0; i < tasks.size(); i++) { Object[] t = (Object[]) tasks.get(i); %>
<tr><td><a href="<%= ctx %>/WorkFlowTask.do?step=showTask&amp;taskId=<%= esc(t[6]) %>"><%= esc(t[2]) %></a></td><td><%= esc(t[1]) %></td><td><%= esc(t[3]) %></td><td><%= esc(t[4]) %></td><td><%= esc(t[5]) %></td>
<td><a href="<%= rules %>?step=removeTask&amp;ruleId=<%= ruleId %>&amp;taskId=<%= esc(t[6]) %>">Remove</a></td></tr>
<%          } %>
</table>
<p><a href="<%= rules %>?step=selectTask&amp;ruleId=<%= ruleId %>">Add tasks</a></p>
<h2>E-mail alerts</h2>
<table border="1">
<tr><th>Alert</th><th>E-mail template</th><th></th></tr>
<%          for (int i = 0; i < alerts.size(); i++) { Object[] a = (Object[]) alerts.get(i); %>
<tr><td><a href="<%= ctx %>/WorkFlowAlert.do?step=showAlert&amp;alertId=<%= esc(a[2]) %>"><%= esc(a[0]) %></a></td><td><%= esc(a[1]) %></td>
<td><a href="<%= rules %>?step=removeAlert&amp;ruleId=<%= ruleId %>&amp;alertId=<%= esc(a[2]) %>">Remove</a></td></tr>
<%          } %>
</table>
<p><a href="<%= rules %>?step=selectAlert&amp;ruleId=<%= ruleId %>">Add e-mail alerts</a></p>
<p><a href="<%= rules %>?step=editRule&amp;ruleId=<%= ruleId %>">Edit</a> |
<a href="<%= rules %>?step=delRule&amp;ruleId=<%= ruleId %>">Delete</a> |
<a href="<%= rules %>?step=showAllRules">All rules</a></p>
<%
        } else {
            // showAllRules, delRule
            List all = WorkFlowRuleUtil.getAllRules();
%><table border="1">
<tr><th>Rule</th><th>Module</th><th>Active</th><th>New records only</th><th>Description</th><th></th></tr>
<%          for (int i = 0; i < all.size(); i++) { Object[] r = (Object[]) all.get(i); %>
<tr><td><a href="<%= rules %>?step=showRule&amp;ruleId=<%= esc(r[5]) %>"><%= esc(r[0]) %></a></td><td><%= esc(r[2]) %></td><td><%= esc(r[3]) %></td><td><%= esc(r[4]) %></td><td><%= esc(r[1]) %></td>
<td><a href="<%= rules %>?step=editRule&amp;ruleId=<%= esc(r[5]) %>">Edit</a> | <a href="<%= rules %>?step=delRule&amp;ruleId=<%= esc(r[5]) %>">Delete</a></td></tr>
<%          } %>
</table>
<p><a href="<%= rules %>?step=newRuleStep1">New rule</a> | <a href="<%= ctx %>/WorkFlowTask.do?step=showAllTasks">Tasks</a> |
<a href="<%= ctx %>/WorkFlowAlert.do?step=showAllAlerts">E-mail alerts</a></p>
<%
        }
    } else if (path.equals("/WorkFlowTask")) {
        String tasksUrl = ctx + "/WorkFlowTask.do";
        Object taskIdObj = request.getAttribute("taskId") != null ? request.getAttribute("taskId") : request.getParameter("taskId");
        Long taskId = taskIdObj == null || String.valueOf(taskIdObj).length() == 0 ? null : Long.valueOf(String.valueOf(taskIdObj));

        if (step.equals("newTask") || step.equals("editTask")) {
            // the form bean, or on edit the stored task the action put under the same name
            TaskDetails t = (TaskDetails) request.getAttribute("taskDetails");
            if (t == null) t = new TaskDetails();
            boolean edit = step.equals("editTask");
            Vector modules = WorkFlowRuleUtil.getAllModules();
            List users = SecurityUtil.getAllUsers(PersistenceCacheUtil.getCompanyId(login));
%><form method="post" action="<%= tasksUrl %>">
<input type="hidden" name="step" value="<%= edit ? "updateTask" : "createTask" %>">
<% if (edit) { %><input type="hidden" name="taskId" value="<%= esc(taskId) %>"><% } %>
<table>
<tr><td><label for="taskSubject">Subject</label></td><td><input type="text" name="taskSubject" id="taskSubject" value="<%= esc(t.getTaskSubject()) %>"></td></tr>
<tr><td><label for="entityType">Module</label></td><td><select name="entityType" id="entityType">
<%          for (int i = 0; i < modules.size(); i++) { %><option<%= sel(modules.get(i).equals(t.getEntityType())) %>><%= esc(modules.get(i)) %></option>
<%          } %></select></td></tr>
<tr><td><label for="ownerId">Owner</label></td><td><select name="ownerId" id="ownerId">
<option value="">the record's owner</option>
<%          for (int i = 0; i < users.size(); i++) { Object[] u = (Object[]) users.get(i); %><option value="<%= esc(u[1]) %>"<%= sel(u[1].equals(t.getOwnerId())) %>><%= esc(u[0]) %></option>
<%          } %></select></td></tr>
<tr><td><label for="taskPriority">Priority</label></td><td><select name="taskPriority" id="taskPriority"><%= options(new String[]{"Highest", "High", "Normal", "Low", "Lowest"}, t.getTaskPriority() == null ? "Normal" : t.getTaskPriority()) %></select></td></tr>
<tr><td><label for="taskStatus">Status</label></td><td><select name="taskStatus" id="taskStatus"><%= options(new String[]{"Not Started", "Deferred", "In Progress", "Completed", "Waiting on someone else"}, t.getTaskStatus()) %></select></td></tr>
<tr><td><label for="ruleName">Due date from</label></td><td><select name="ruleName" id="ruleName"><%= options(new String[]{"WFRule Trigger Date", "LARRule Trigger Date"}, t.getRuleName()) %></select>
<select name="sign"><%= options(new String[]{"plus", "minus"}, t.getSign()) %></select>
<input type="text" name="days" size="4" value="<%= t.getDays() == null ? "0" : esc(t.getDays()) %>"> days</td></tr>
<tr><td><label for="taskNotify">Notify the owner by e-mail</label></td><td><input type="checkbox" name="taskNotify" id="taskNotify" value="true"<%= "true".equals(t.getTaskNotify()) ? " checked" : "" %>></td></tr>
<tr><td><label for="taskDescription">Description</label></td><td><textarea name="taskDescription" id="taskDescription" rows="4" cols="60"><%= esc(t.getTaskDescription()) %></textarea></td></tr>
</table>
<input type="submit" value="Save">
</form>
<%
        } else if (taskId != null && !step.equals("delTask")) {
            // showTask, after createTask and updateTask
            TaskDetails t = WorkFlowTaskUtil.getTaskDetails(taskId, userId);
%><table border="1">
<tr><th>Subject</th><td><%= esc(t.getTaskSubject()) %></td></tr>
<tr><th>Module</th><td><%= esc(t.getEntityType()) %></td></tr>
<tr><th>Owner</th><td><%= t.getOwnerId() == null ? "the record's owner" : esc(t.getOwnerName()) %></td></tr>
<tr><th>Priority</th><td><%= esc(t.getTaskPriority()) %></td></tr>
<tr><th>Status</th><td><%= esc(t.getTaskStatus()) %></td></tr>
<tr><th>Due date</th><td><%= esc(t.getTaskDueDate()) %></td></tr>
<tr><th>Notify the owner</th><td><%= esc(t.getTaskNotify()) %></td></tr>
<tr><th>Description</th><td><%= esc(t.getTaskDescription()) %></td></tr>
</table>
<p><a href="<%= tasksUrl %>?step=editTask&amp;taskId=<%= taskId %>">Edit</a> |
<a href="<%= tasksUrl %>?step=delTask&amp;taskId=<%= taskId %>">Delete</a> |
<a href="<%= tasksUrl %>?step=showAllTasks">All tasks</a></p>
<%
        } else {
            // showAllTasks, delTask
            List all = WorkFlowTaskUtil.getAllTasks(userId);
%><table border="1">
<tr><th>Subject</th><th>Module</th><th>Owner</th><th>Priority</th><th>Status</th><th>Due</th><th></th></tr>
<%          for (int i = 0; i < all.size(); i++) { Object[] t = (Object[]) all.get(i); %>
<tr><td><a href="<%= tasksUrl %>?step=showTask&amp;taskId=<%= esc(t[6]) %>"><%= esc(t[2]) %></a></td><td><%= esc(t[0]) %></td><td><%= esc(t[1]) %></td><td><%= esc(t[3]) %></td><td><%= esc(t[4]) %></td><td><%= esc(t[5]) %></td>
<td><a href="<%= tasksUrl %>?step=editTask&amp;taskId=<%= esc(t[6]) %>">Edit</a> | <a href="<%= tasksUrl %>?step=delTask&amp;taskId=<%= esc(t[6]) %>">Delete</a></td></tr>
<%          } %>
</table>
<p><a href="<%= tasksUrl %>?step=newTask">New task</a> | <a href="<%= ctx %>/WorkFlowRule.do?step=showAllRules">Rules</a></p>
<%
        }
    } else if (path.equals("/WorkFlowAlert")) {
        String alertsUrl = ctx + "/WorkFlowAlert.do";
        Object alertIdObj = request.getAttribute("alertId") != null ? request.getAttribute("alertId") : request.getParameter("alertId");
        Long alertId = alertIdObj == null || String.valueOf(alertIdObj).length() == 0 ? null : Long.valueOf(String.valueOf(alertIdObj));

        if (step.equals("newAlert") || step.equals("editAlert")) {
            // the form bean, or on edit the stored alert the action put under the same name
            AlertDetails a = (AlertDetails) request.getAttribute("alertDetails");
            if (a == null) a = new AlertDetails();
            boolean edit = step.equals("editAlert");
            Map folders = TemplateUtil.getAllTemplates();
            boolean personal = SecurityUtil.isPersonalAccount();
            List users = SecurityUtil.getAllUsers(PersistenceCacheUtil.getCompanyId(login));
            List roles = personal ? new ArrayList() : SecurityUtil.getAllRoles();
%><script type="text/javascript">
// the action reads the recipients as one string: "user:<id>;", "role:<id>;", "owner;", "creator;"
function joinRecipients(form) {
  var s = "";
  for (var i = 0; i < form.elements.length; i++) {
    var e = form.elements[i];
    if (e.name == "recipient" && e.checked) s += e.value + ";";
  }
  form.sellist.value = s;
  return true;
}
</script>
<form method="post" action="<%= alertsUrl %>" onsubmit="return joinRecipients(this)">
<input type="hidden" name="step" value="<%= edit ? "updateAlert" : "createAlert" %>">
<% if (edit) { %><input type="hidden" name="alertId" value="<%= esc(alertId) %>"><% } %>
<input type="hidden" name="sellist" value="">
<table>
<tr><td><label for="alertDescription">Alert</label></td><td><input type="text" name="alertDescription" id="alertDescription" value="<%= esc(a.getAlertDescription()) %>"></td></tr>
<tr><td><label for="emailTemplateId">E-mail template</label></td><td><select name="emailTemplateId" id="emailTemplateId">
<%          for (Iterator f = folders.entrySet().iterator(); f.hasNext(); ) {
                Map.Entry folder = (Map.Entry) f.next();
                List templates = (List) folder.getValue(); %><optgroup label="<%= esc(((String[]) folder.getKey())[0]) %>">
<%              for (int i = 0; i < templates.size(); i++) { Object[] tp = (Object[]) templates.get(i); %><option value="<%= esc(tp[1]) %>"<%= sel(String.valueOf(tp[1]).equals(String.valueOf(a.getEmailTemplateId()))) %>><%= esc(tp[0]) %></option>
<%              } %></optgroup>
<%          } %></select></td></tr>
<tr><td>Recipients</td><td>
<%          for (int i = 0; i < users.size(); i++) { Object[] u = (Object[]) users.get(i); %><label><input type="checkbox" name="recipient" value="user:<%= esc(u[1]) %>"<%= a.getRecptUsers().contains(u[1]) ? " checked" : "" %>> <%= esc(u[0]) %></label><br>
<%          }
            for (int i = 0; i < roles.size(); i++) { Object[] r = (Object[]) roles.get(i); %><label><input type="checkbox" name="recipient" value="role:<%= esc(r[1]) %>"<%= a.getRecptRoles().contains(r[1]) ? " checked" : "" %>> role <%= esc(r[0]) %></label><br>
<%          }
            if (!personal) { %><label><input type="checkbox" name="recipient" value="owner"<%= a.isNotifyOwner() ? " checked" : "" %>> the record's owner</label><br>
<label><input type="checkbox" name="recipient" value="creator"<%= a.isNotifyCreator() ? " checked" : "" %>> the record's creator</label>
<%          } %></td></tr>
<tr><td><label for="otherEMails">Other addresses (separated by commas)</label></td><td><input type="text" name="otherEMails" id="otherEMails" value="<%= esc(a.getOtherEMails()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<%
        } else if (alertId != null && !step.equals("delAlert")) {
            // showAlert, after createAlert and updateAlert
            AlertDetails a = WorkFlowAlertUtil.getAlertDetails(alertId);
            List names = new ArrayList(a.getRecptUserNames());
            for (Iterator it = a.getRecptRoleNames().iterator(); it.hasNext(); ) names.add("role " + it.next());
            if (a.isNotifyOwner()) names.add("the record's owner");
            if (a.isNotifyCreator()) names.add("the record's creator");
            if (a.getOtherEMails() != null) names.add(a.getOtherEMails());
%><table border="1">
<tr><th>Alert</th><td><%= esc(a.getAlertDescription()) %></td></tr>
<tr><th>E-mail template</th><td><a href="<%= ctx %>/Template.do?step=viewEmailTemplate&amp;emailTemplateId=<%= esc(a.getEmailTemplateId()) %>"><%= esc(a.getEmailTemplateName()) %></a></td></tr>
<tr><th>Recipients</th><td><%  for (int i = 0; i < names.size(); i++) { %><%= i > 0 ? ", " : "" %><%= esc(names.get(i)) %><% } %></td></tr>
</table>
<p><a href="<%= alertsUrl %>?step=editAlert&amp;alertId=<%= alertId %>">Edit</a> |
<a href="<%= alertsUrl %>?step=delAlert&amp;alertId=<%= alertId %>">Delete</a> |
<a href="<%= alertsUrl %>?step=showAllAlerts">All e-mail alerts</a></p>
<%
        } else {
            // showAllAlerts, delAlert
            List all = WorkFlowAlertUtil.getAllAlerts();
%><table border="1">
<tr><th>Alert</th><th>E-mail template</th><th></th></tr>
<%          for (int i = 0; i < all.size(); i++) { Object[] a = (Object[]) all.get(i); %>
<tr><td><a href="<%= alertsUrl %>?step=showAlert&amp;alertId=<%= esc(a[2]) %>"><%= esc(a[0]) %></a></td><td><%= esc(a[1]) %></td>
<td><a href="<%= alertsUrl %>?step=editAlert&amp;alertId=<%= esc(a[2]) %>">Edit</a> | <a href="<%= alertsUrl %>?step=delAlert&amp;alertId=<%= esc(a[2]) %>">Delete</a></td></tr>
<%          } %>
</table>
<p><a href="<%= alertsUrl %>?step=newAlert">New e-mail alert</a> | <a href="<%= ctx %>/WorkFlowRule.do?step=showAllRules">Rules</a></p>
<%
        }
    } else if (path.equals("/ScheduleReport")) {
        String schUrl = ctx + "/ScheduleReport.do";
        AlertDetails a = (AlertDetails) request.getAttribute("alertDetails");

        if (step.equals("newReportSchedule") || step.equals("editRepSchedule")) {
            // on edit the stored schedule, which the action put under the form bean's name
            if (a == null) a = new AlertDetails();
            boolean edit = step.equals("editRepSchedule");
            Map folders = (Map) request.getAttribute("reportList");
            List users = (List) request.getAttribute("usersList");
            List roles = (List) request.getAttribute("rolesList");
            // a report's page links here with its reportId
            String report = a.getSrcReport() != null ? String.valueOf(a.getSrcReport()) : request.getParameter("reportId");
%><script type="text/javascript">
// the action reads the recipients as one string: "user:<id>;", "role:<id>;"
function joinRecipients(form) {
  var s = "";
  for (var i = 0; i < form.elements.length; i++) {
    var e = form.elements[i];
    if (e.name == "recipient" && e.checked) s += e.value + ";";
  }
  form.sellist.value = s;
  return true;
}
</script>
<form method="post" action="<%= schUrl %>" onsubmit="return joinRecipients(this)">
<input type="hidden" name="step" value="<%= edit ? "updateSchedule" : "createSchedule" %>">
<% if (edit) { %><input type="hidden" name="instanceId" value="<%= esc(a.getAlertId()) %>"><% } %>
<input type="hidden" name="sellist" value="">
<table>
<tr><td><label for="alertDescription">Schedule</label></td><td><input type="text" name="alertDescription" id="alertDescription" value="<%= esc(a.getAlertDescription()) %>"></td></tr>
<tr><td><label for="srcReport">Report</label></td><td><select name="srcReport" id="srcReport">
<%          for (Iterator f = folders == null ? Collections.EMPTY_LIST.iterator() : folders.entrySet().iterator(); f.hasNext(); ) {
                Map.Entry folder = (Map.Entry) f.next();
                List reports = (List) folder.getValue(); %><optgroup label="<%= esc(((String[]) folder.getKey())[0]) %>">
<%              for (int i = 0; i < reports.size(); i++) { Object[] r = (Object[]) reports.get(i); %><option value="<%= esc(r[2]) %>"<%= sel(String.valueOf(r[2]).equals(report)) %>><%= esc(r[0]) %></option>
<%              } %></optgroup>
<%          } %></select></td></tr>
<tr><td><label for="status">Active</label></td><td><input type="checkbox" name="status" id="status" value="true"<%= !edit || a.isStatus() ? " checked" : "" %>></td></tr>
<tr><td><label for="repeatRate">Repeat</label></td><td><select name="repeatRate" id="repeatRate"><%= options(new String[]{"none", "Hourly", "Daily", "Weekly", "Monthly", "Yearly", "Custom"}, "None".equals(a.getRepeatRate()) ? "none" : a.getRepeatRate()) %></select>
(Custom: every <input type="text" name="hours" size="3" value="<%= a.getHours() == null ? "0" : esc(a.getHours()) %>"> hours
<input type="text" name="minutes" size="3" value="<%= a.getMinutes() == null ? "0" : esc(a.getMinutes()) %>"> minutes)</td></tr>
<tr><td><label for="startDate">Start date (<%= esc(com.adventnet.crm.common.util.DateTimeUtils.getUserDatePattern(userId)) %>)</label></td><td><input type="text" name="startDate" id="startDate" value="<%= esc(a.getStartDate()) %>"></td></tr>
<tr><td><label for="startTime">Start time (HH:mm)</label></td><td><input type="text" name="startTime" id="startTime" value="<%= esc(a.getStartTime()) %>"></td></tr>
<tr><td><label for="fromId">From address</label></td><td><input type="text" name="fromId" id="fromId" value="<%= esc(a.getFromId()) %>"></td></tr>
<tr><td>Recipients</td><td>
<%          for (int i = 0; users != null && i < users.size(); i++) { Object[] u = (Object[]) users.get(i); %><label><input type="checkbox" name="recipient" value="user:<%= esc(u[1]) %>"<%= a.getRecptUsers().contains(u[1]) ? " checked" : "" %>> <%= esc(u[0]) %></label><br>
<%          }
            for (int i = 0; roles != null && i < roles.size(); i++) { Object[] r = (Object[]) roles.get(i); %><label><input type="checkbox" name="recipient" value="role:<%= esc(r[1]) %>"<%= a.getRecptRoles().contains(r[1]) ? " checked" : "" %>> role <%= esc(r[0]) %></label><br>
<%          } %></td></tr>
<tr><td><label for="otherEMails">Other addresses (separated by commas)</label></td><td><input type="text" name="otherEMails" id="otherEMails" value="<%= esc(a.getOtherEMails()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<%
        } else if (step.equals("viewRepSchedule") && a != null) {
            List names = new ArrayList(a.getRecptUserNames());
            for (Iterator it = a.getRecptRoleNames().iterator(); it.hasNext(); ) names.add("role " + it.next());
            if (a.getOtherEMails() != null) names.add(a.getOtherEMails());
%><table border="1">
<tr><th>Schedule</th><td><%= esc(a.getAlertDescription()) %></td></tr>
<tr><th>Report</th><td><a href="<%= ctx %>/CustomReport.do?actionItem=run&amp;reportId=<%= esc(a.getSrcReport()) %>"><%= esc(a.getSrcReportName()) %></a></td></tr>
<tr><th>Active</th><td><%= a.isStatus() %></td></tr>
<tr><th>Repeat</th><td><%= esc(a.getRepeatRate()) %><%= "Custom".equals(a.getRepeatRate()) ? ": every " + esc(a.getHours()) + " hours " + esc(a.getMinutes()) + " minutes" : "" %></td></tr>
<tr><th>Starts</th><td><%= esc(a.getStartDate()) %> <%= esc(a.getStartTime()) %></td></tr>
<tr><th>From address</th><td><%= esc(a.getFromId()) %></td></tr>
<tr><th>Recipients</th><td><%  for (int i = 0; i < names.size(); i++) { %><%= i > 0 ? ", " : "" %><%= esc(names.get(i)) %><% } %></td></tr>
</table>
<p><a href="<%= schUrl %>?step=editRepSchedule&amp;instanceId=<%= esc(a.getAlertId()) %>">Edit</a> |
<a href="<%= schUrl %>?step=delRepSchedule&amp;instanceId=<%= esc(a.getAlertId()) %>">Delete</a> |
<a href="<%= schUrl %>?step=showAllSchedules">All schedules</a></p>
<%
        } else {
            // showAllSchedules, createSchedule, updateSchedule, delRepSchedule
            List all = (List) request.getAttribute("scheduledReports");
%><table border="1">
<tr><th>Schedule</th><th>Active</th><th></th></tr>
<%          for (int i = 0; all != null && i < all.size(); i++) { Object[] r = (Object[]) all.get(i); %>
<tr><td><a href="<%= schUrl %>?step=viewRepSchedule&amp;instanceId=<%= esc(r[0]) %>"><%= esc(r[1]) %></a></td>
<td><%= Integer.valueOf(com.adventnet.workengine.workflow.bean.WorkEngineConstants.ENABLE).equals(r[2]) %></td>
<td><a href="<%= schUrl %>?step=editRepSchedule&amp;instanceId=<%= esc(r[0]) %>">Edit</a> | <a href="<%= schUrl %>?step=delRepSchedule&amp;instanceId=<%= esc(r[0]) %>">Delete</a></td></tr>
<%          } %>
</table>
<p><a href="<%= schUrl %>?step=newReportSchedule">New schedule</a></p>
<%
        }
    }
%>
