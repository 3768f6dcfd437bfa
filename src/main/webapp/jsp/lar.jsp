<%-- Lead assignment rules (tiles body of crm.lar), /LAR.do. LARAction leaves the rules and their entries to the
     view (only the entry form gets leadFields, and on edit criteria, userName, userId), so they are read here
     through LARUtil. The page follows the request parameter action the way LARAction chooses its forward:
     the rules (viewRules, deleteRule, updateRuleName with target ViewRules), a new rule's name (newRule, or a
     refused createEmptyRule), a new name (rename, or a refused updateRuleName), a rule with its entries
     (viewRuleEntries, createEmptyRule, changeOrder, addRuleEntry, updateRuleEntry, deleteRuleEntry,
     updateRuleName with target ViewRuleEntries) and an entry's form (createRuleEntry, editRuleEntry): the lead
     criteria (searchfieldN, searchfieldtypeN, textconditionN / numconditionN / dateconditionN, searchtextN /
     searchnumN / searchdateN, booleanoperator), the user the matching leads go to (assignToId) and a
     workflow task to give them (assignTaskId, chkTask). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, org.apache.struts.Globals, com.adventnet.crm.common.util.LARUtil,
                 com.adventnet.crm.common.util.PersistenceCacheUtil, com.adventnet.crm.security.util.SecurityUtil,
                 com.adventnet.crm.workflow.util.WorkFlowTaskUtil" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(Object o) throws java.io.UnsupportedEncodingException {
        return o == null ? "" : java.net.URLEncoder.encode(String.valueOf(o), "UTF-8");
    }

    static String sel(boolean b) {
        return b ? " selected" : "";
    }

    // <option>s of the lead fields (section -> (label -> "table:column:label:...")); the one whose
    // "table:column" starts the selected "table:column:alias" is chosen
    static String fieldOptions(Map sections, String selected) {
        StringBuffer b = new StringBuffer("<option value=\"none\">none</option>");
        if (sections == null) return b.toString();
        String[] want = selected == null ? null : selected.split(":");
        for (Iterator s = sections.entrySet().iterator(); s.hasNext(); ) {
            Map.Entry sec = (Map.Entry) s.next();
            if (!(sec.getValue() instanceof Map) || ((Map) sec.getValue()).isEmpty()) continue;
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
    String ctx = request.getContextPath();
    String lar = ctx + "/LAR.do";
    String action = request.getParameter("action");
    if (action == null) action = "";
    boolean refused = request.getAttribute(Globals.ERROR_KEY) != null;
    String ruleName = request.getParameter("ruleName");
    String ruleIdStr = request.getParameter("ruleId");
    Long ruleId = ruleIdStr == null || ruleIdStr.length() == 0 ? null : Long.valueOf(ruleIdStr);

    String view;
    if (action.equals("newRule") || (action.equals("createEmptyRule") && refused)) view = "NewRule";
    else if (action.equals("rename") || (action.equals("updateRuleName") && refused)) view = "Rename";
    else if (action.equals("updateRuleName")) view = String.valueOf(request.getParameter("target"));
    else if (action.equals("createRuleEntry") || action.equals("editRuleEntry")) view = "CreateRuleEntry";
    else if (Arrays.asList(new String[]{"viewRuleEntries", "createEmptyRule", "changeOrder", "addRuleEntry",
            "updateRuleEntry", "deleteRuleEntry"}).contains(action)) view = "ViewRuleEntries";
    else view = "ViewRules";

    if (view.equals("ViewRuleEntries") && ruleId == null && ruleName != null) {
        // a rule just made: the last one of that name
        List all = LARUtil.getAllRules();
        for (int i = 0; i < all.size(); i++) {
            String[] r = (String[]) all.get(i);
            if (r[0].equals(ruleName)) ruleId = Long.valueOf(r[3]);
        }
    }
    if (view.equals("ViewRuleEntries") && ruleId == null) view = "ViewRules";

    if (view.equals("NewRule")) {
%><form method="post" action="<%= lar %>">
<input type="hidden" name="action" value="createEmptyRule">
<p><label for="ruleName">Rule name</label> <input type="text" name="ruleName" id="ruleName" value="<%= esc(ruleName) %>"></p>
<input type="submit" value="Save">
</form>
<p><a href="<%= lar %>?action=viewRules">All rules</a></p>
<%
    } else if (view.equals("Rename")) {
        String target = request.getParameter("target");
%><form method="post" action="<%= lar %>">
<input type="hidden" name="action" value="updateRuleName">
<input type="hidden" name="ruleId" value="<%= esc(ruleId) %>">
<input type="hidden" name="target" value="<%= esc(target == null ? "ViewRules" : target) %>">
<p><label for="ruleName">Rule name</label> <input type="text" name="ruleName" id="ruleName" value="<%= esc(ruleName) %>"></p>
<input type="submit" value="Save">
</form>
<p><a href="<%= lar %>?action=viewRules">All rules</a></p>
<%
    } else if (view.equals("CreateRuleEntry")) {
        boolean edit = action.equals("editRuleEntry");
        String entryId = request.getParameter("entryId");
        Map sections = (Map) request.getAttribute("leadFields");
        Map crt = (Map) request.getAttribute("criteria");
        List criterias = crt == null ? null : (List) crt.get("criterias");
        boolean any = crt != null && "OR".equalsIgnoreCase(String.valueOf(crt.get("logical_operator")));
        Object[] entry = edit ? LARUtil.getRuleEntry(ruleId, Long.valueOf(entryId)) : null;
        Object userId = request.getAttribute("userId");
        String login = request.getUserPrincipal().getName();
        List users = SecurityUtil.getAllUsers(PersistenceCacheUtil.getCompanyId(login));
        List tasks = WorkFlowTaskUtil.getAllTasks(PersistenceCacheUtil.getUserId(login));
%><form method="post" action="<%= lar %>">
<input type="hidden" name="action" value="<%= edit ? "updateRuleEntry" : "addRuleEntry" %>">
<input type="hidden" name="ruleId" value="<%= esc(ruleId) %>">
<input type="hidden" name="ruleName" value="<%= esc(ruleName) %>">
<% if (edit) { %><input type="hidden" name="entryId" value="<%= esc(entryId) %>"><% } %>
<h2>Leads that match</h2>
<p><label><input type="radio" name="booleanoperator" value="and"<%= any ? "" : " checked" %>> all of these</label>
<label><input type="radio" name="booleanoperator" value="or"<%= any ? " checked" : "" %>> any of these</label></p>
<table border="1">
<tr><th>Field</th><th>Kind</th><th>Condition</th><th>Value</th></tr>
<%      for (int i = 1; i <= 3; i++) {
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
<%      } %>
</table>
<p><label for="assignToId">Assign to</label> <select name="assignToId" id="assignToId">
<%      for (int i = 0; i < users.size(); i++) { Object[] u = (Object[]) users.get(i); %><option value="<%= esc(u[1]) %>"<%= sel(u[1].equals(userId)) %>><%= esc(u[0]) %></option>
<%      } %></select></p>
<p><label for="assignTaskId">Task</label> <select name="assignTaskId" id="assignTaskId"><option value="">none</option>
<%      for (int i = 0; i < tasks.size(); i++) { Object[] t = (Object[]) tasks.get(i);
            if (!"Leads".equals(t[0])) continue; %><option value="<%= esc(t[6]) %>"<%= sel(entry != null && t[6].equals(entry[4])) %>><%= esc(t[2]) %></option>
<%      } %></select>
<label><input type="checkbox" name="chkTask" value="true"<%= entry != null && "true".equals(entry[5]) ? " checked" : "" %>> associate the task with the rule</label></p>
<input type="submit" value="Save">
</form>
<p><a href="<%= lar %>?action=viewRuleEntries&amp;ruleId=<%= esc(ruleId) %>">Back to the rule</a></p>
<%
    } else if (view.equals("ViewRuleEntries")) {
        Object[] rule = LARUtil.getRule(ruleId);
        List entries = LARUtil.getRuleEntries(ruleId);
        String name = enc(rule[0]);
%><table border="1">
<tr><th>Rule name</th><td><%= esc(rule[0]) %></td></tr>
<tr><th>Created by</th><td><%= esc(rule[1]) %></td></tr>
<tr><th>Created on</th><td><%= esc(rule[2]) %></td></tr>
</table>
<h2>Entries</h2>
<form method="post" action="<%= lar %>">
<input type="hidden" name="action" value="changeOrder">
<input type="hidden" name="ruleId" value="<%= esc(ruleId) %>">
<table border="1">
<tr><th>Order</th><th>Leads that match</th><th>Assigned to</th><th>Task</th><th></th></tr>
<%      for (int i = 0; i < entries.size(); i++) { Object[] e = (Object[]) entries.get(i); %>
<tr><td><input type="text" size="3" name="<%= esc(e[3]) %>" value="<%= esc(e[2]) %>"></td><td><%= esc(e[0]) %></td><td><%= esc(e[1]) %></td><td><%= esc(e[6]) %></td>
<td><a href="<%= lar %>?action=editRuleEntry&amp;ruleId=<%= esc(ruleId) %>&amp;entryId=<%= esc(e[3]) %>&amp;ruleName=<%= name %>">Edit</a>
 | <a href="<%= lar %>?action=deleteRuleEntry&amp;ruleId=<%= esc(ruleId) %>&amp;entryId=<%= esc(e[3]) %>&amp;ruleName=<%= name %>">Delete</a></td></tr>
<%      } %>
</table>
<% if (!entries.isEmpty()) { %><input type="submit" value="Save the order"><% } %>
</form>
<p><a href="<%= lar %>?action=createRuleEntry&amp;ruleId=<%= esc(ruleId) %>&amp;ruleName=<%= name %>">New entry</a> |
<a href="<%= lar %>?action=rename&amp;ruleId=<%= esc(ruleId) %>&amp;ruleName=<%= name %>&amp;target=ViewRuleEntries">Rename</a> |
<a href="<%= lar %>?action=viewRules">All rules</a></p>
<%
    } else {
        List all = LARUtil.getAllRules();
%><table border="1">
<tr><th>Rule</th><th>Created by</th><th>Created on</th><th></th></tr>
<%      for (int i = 0; i < all.size(); i++) { String[] r = (String[]) all.get(i); %>
<tr><td><a href="<%= lar %>?action=viewRuleEntries&amp;ruleId=<%= esc(r[3]) %>"><%= esc(r[0]) %></a></td><td><%= esc(r[1]) %></td><td><%= esc(r[2]) %></td>
<td><a href="<%= lar %>?action=rename&amp;ruleId=<%= esc(r[3]) %>&amp;ruleName=<%= enc(r[0]) %>&amp;target=ViewRules">Rename</a>
 | <a href="<%= lar %>?action=deleteRule&amp;ruleId=<%= esc(r[3]) %>&amp;ruleName=<%= enc(r[0]) %>">Delete</a></td></tr>
<%      } %>
</table>
<p><a href="<%= lar %>?action=newRule">New rule</a></p>
<%  } %>
