<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, com.adventnet.crm.common.util.ImportDBService" %>
<%-- Import history (crm.importhistory, /ImportHistory.do): the imports done but not yet confirmed
     (ImportDBService.getImportHistory: {id, file, module, imported by, time}), each with a check box
     import_<id>; actionName rollBack deletes the records the checked imports added, confirm keeps
     them and takes the imports off this list. --%>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<') b.append("&lt;");
            else if (ch == '>') b.append("&gt;");
            else if (ch == '&') b.append("&amp;");
            else if (ch == '"') b.append("&quot;");
            else b.append(ch);
        }
        return b.toString();
    }
%>
<%
    String ctx = request.getContextPath();
    List history = ImportDBService.getImportHistory();
%>
<% if (history.isEmpty()) { %>
<p>No imports to confirm or roll back.</p>
<% } else { %>
<form method="post" action="<%= ctx %>/ImportHistory.do">
<table border="1">
<tr><th></th><th>File</th><th>Module</th><th>Imported by</th><th>Time</th></tr>
<% for (int i = 0; i < history.size(); i++) {
       Object[] row = (Object[]) history.get(i); %>
<tr><td><input type="checkbox" name="import_<%= row[0] %>" id="import_<%= row[0] %>"></td>
<td><label for="import_<%= row[0] %>"><%= esc(row[1]) %></label></td><td><%= esc(row[2]) %></td><td><%= esc(row[3]) %></td><td><%= esc(row[4]) %></td></tr>
<% } %>
</table>
<button type="submit" name="actionName" value="rollBack">Roll back</button>
<button type="submit" name="actionName" value="confirm">Confirm</button>
</form>
<% } %>
<p><a href="<%= ctx %>/ImportWizard.do?step=1&amp;module=Leads&amp;dataScope=myData">Import</a></p>
