<%-- Duplicate leads. /DuplicateLeads and /FindDuplicateLeads: the search (form bean findDuplicatesForm:
     property(First Name|Last Name|Company|Email|Phone), each with its condition property(<Field>_select),
     property(Match) 100 = all conditions, 101 = any) posting to /FindDuplicateLeads.do, and the matches
     (DuplicateLeads) to tick (chk, two or three) for /Merge.do. /Merge: the ticked leads side by side
     (DATA_OBJECT, columns named by the field labels with "_" for blanks; FIELDS_MAP; Ld0..Ld2): the master
     record and, for each field, the lead whose value the merged lead keeps, posted to /MergetoOneLead.do. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, javax.swing.table.TableModel, com.adventnet.crm.common.actions.FindDuplicatesForm" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static int column(TableModel m, String name) {
        for (int c = 0; c < m.getColumnCount(); c++) if (name.equals(m.getColumnName(c))) return c;
        return -1;
    }

    static final String[] CONDITIONS = {"-None-", "is", "isn't", "contains", "doesn't contain", "starts with", "ends with"};
    static final String[][] FIELDS = {{"First Name", "FirstName_select"}, {"Last Name", "LastName_select"},
        {"Company", "Company_select"}, {"Email", "Email_select"}, {"Phone", "Phone_select"}};
%>
<%
    String ctx = request.getContextPath();
    String path = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath();
    if (path.equals("/Merge")) {
        TableModel leads = (TableModel) request.getAttribute("DATA_OBJECT");
        Map fields = (Map) request.getAttribute("FIELDS_MAP");
        int idColumn = column(leads, "LEADID");
%><form method="post" action="<%= ctx %>/MergetoOneLead.do">
<% for (int i = 0; i < 3; i++) { Object ld = request.getAttribute("Ld" + i); %>
<input type="hidden" name="ld<%= i + 1 %>" value="<%= ld == null ? "null" : esc(ld) %>">
<% } %>
<table border="1">
<tr><th>Master record</th><% for (int r = 0; r < leads.getRowCount(); r++) { %><td><label><input type="radio" name="masterrecord" value="<%= esc(leads.getValueAt(r, idColumn)) %>"<%= r == 0 ? " checked" : "" %>> keep this lead</label></td><% } %></tr>
<%      for (Iterator it = new TreeSet(fields.keySet()).iterator(); it.hasNext(); ) {
            String label = (String) it.next();
            int c = column(leads, label.replace(' ', '_').replace('/', '_'));
            if (c < 0) continue; %>
<tr><th><%= esc(label) %></th><% for (int r = 0; r < leads.getRowCount(); r++) { %><td><label><input type="radio" name="property(<%= esc(label) %>)" value="<%= esc(leads.getValueAt(r, idColumn)) %>"<%= r == 0 ? " checked" : "" %>> <%= esc(leads.getValueAt(r, c)) %></label></td><% } %></tr>
<%      } %>
</table>
<input type="submit" value="Merge">
</form>
<%
    } else {
        FindDuplicatesForm search = (FindDuplicatesForm) request.getAttribute("findDuplicatesForm");
        TableModel found = (TableModel) request.getAttribute("DuplicateLeads");
%><form method="post" action="<%= ctx %>/FindDuplicateLeads.do">
<input type="hidden" name="module" value="Leads">
<table>
<%      for (int i = 0; i < FIELDS.length; i++) {
            Object condition = search == null ? null : search.getProperty(FIELDS[i][1]); %>
<tr><td><%= FIELDS[i][0] %></td><td><select name="property(<%= FIELDS[i][1] %>)">
<%          for (int k = 0; k < CONDITIONS.length; k++) { %><option<%= CONDITIONS[k].equals(condition) ? " selected" : "" %>><%= esc(CONDITIONS[k]) %></option><% } %>
</select></td><td><input type="text" name="property(<%= FIELDS[i][0] %>)" value="<%= esc(search == null ? null : search.getProperty(FIELDS[i][0])) %>"></td></tr>
<%      }
        Object match = search == null ? null : search.getProperty("Match"); %>
</table>
<p><label><input type="radio" name="property(Match)" value="100"<%= "100".equals(match) ? " checked" : "" %>> all conditions</label>
<label><input type="radio" name="property(Match)" value="101"<%= "100".equals(match) ? "" : " checked" %>> any condition</label>
<input type="submit" value="Find"></p>
</form>
<%      if (found == null || found.getRowCount() == 0) { %><p>No matching leads.</p><% } else {
            int idColumn = column(found, "LEADID"); %>
<form method="post" action="<%= ctx %>/Merge.do">
<input type="hidden" name="module" value="Leads">
<table border="1">
<tr><th></th><% for (int c = 0; c < found.getColumnCount(); c++) if (c != idColumn) { %><th><%= esc(found.getColumnName(c)) %></th><% } %></tr>
<%          for (int r = 0; r < found.getRowCount(); r++) { Object id = found.getValueAt(r, idColumn); %>
<tr><td><input type="checkbox" name="chk" value="<%= esc(id) %>"></td>
<%              for (int c = 0; c < found.getColumnCount(); c++) if (c != idColumn) { %><td><%= c == idColumn + 1 ? "<a href=\"" + ctx + "/ShowEntityInfo.do?module=Leads&amp;id=" + esc(id) + "\">" + esc(found.getValueAt(r, c)) + "</a>" : esc(found.getValueAt(r, c)) %></td><% } %></tr>
<%          } %>
</table>
<p>Tick two or three leads to merge. <input type="submit" value="Merge"></p>
</form>
<%      }
    } %>
