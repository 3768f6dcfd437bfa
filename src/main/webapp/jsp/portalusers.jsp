<%-- The customer portal users (/PortalUsers: tableModel of CONTACTID, First Name, Last Name, Email, Last Login Time):
     each contact links to its page and has a button that mails it a new password (/PortalResetPassword, contactIds:
     contact ids separated by ";"); a last form resets the passwords of all of them. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    TableModel model = (TableModel) request.getAttribute("tableModel");
    StringBuffer all = new StringBuffer();
    if (model == null || model.getRowCount() == 0) {
%><p>No portal users.</p><%
    } else {
%><table border="1">
<tr><% for (int c = 1; c < model.getColumnCount(); c++) { %><th><%= esc(model.getColumnName(c)) %></th><% } %><th></th></tr>
<% for (int r = 0; r < model.getRowCount(); r++) {
       Object id = model.getValueAt(r, 0);
       all.append(id).append(';'); %>
<tr><% for (int c = 1; c < model.getColumnCount(); c++) {
         if (c == 1 || c == 2) { %><td><a href="<%= ctx %>/ShowEntityInfo.do?module=Contacts&amp;id=<%= esc(id) %>"><%= esc(model.getValueAt(r, c)) %></a></td><% }
         else { %><td><%= esc(model.getValueAt(r, c)) %></td><% } } %>
<td><form method="post" action="<%= ctx %>/PortalResetPassword.do"><input type="hidden" name="contactIds" value="<%= esc(id) %>"><input type="submit" value="Reset password"></form></td></tr>
<% } %>
</table>
<form method="post" action="<%= ctx %>/PortalResetPassword.do"><input type="hidden" name="contactIds" value="<%= esc(all) %>"><input type="submit" value="Reset all passwords"></form>
<%
    }
%>
<p><a href="<%= ctx %>/PortalSetUp.do?step=view">Portal settings</a></p>
