<%-- The audit trail (/ViewAuditTrail: AuditTrailListModel) and the login history (/LoginHistory:
     LoginHistoryModel): one table, sorted by a column when its header is followed (sortColumnString,
     sortOrderString); the session times (milliseconds) shown as dates. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel, java.net.URLEncoder" %>
<%
    boolean audit = request.getAttribute("AuditTrailListModel") != null;
    TableModel model = (TableModel) request.getAttribute(audit ? "AuditTrailListModel" : "LoginHistoryModel");
    String list = request.getContextPath() + (audit ? "/ViewAuditTrail.do" : "/LoginHistory.do");
    String sortColumn = (String) request.getAttribute("previous_sort_column");
    boolean ascending = !"sort_asc".equals(request.getAttribute("previous_sort_order"));
    if (model == null || model.getRowCount() == 0) {
%><p>No records.</p><%
    } else {
%><table border="1">
<tr><% for (int c = 0; c < model.getColumnCount(); c++) {
         String name = model.getColumnName(c);
         if (name == null || name.equals("AUDITID")) continue; %><th><a href="<%= list %>?sortColumnString=<%= URLEncoder.encode(name, "UTF-8") %>&sortOrderString=<%= name.equals(sortColumn) && !ascending ? "sort_desc" : "sort_asc" %>"><%= name %></a></th><% } %></tr>
<% for (int r = 0; r < model.getRowCount(); r++) { %>
<tr><% for (int c = 0; c < model.getColumnCount(); c++) {
         String name = model.getColumnName(c);
         if (name == null || name.equals("AUDITID")) continue;
         Object value = model.getValueAt(r, c);
         if (value instanceof Long && name.endsWith("TIME")) value = new java.util.Date(((Long) value).longValue());
         String text = value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"); %><td><%= text %></td><% } %></tr>
<% } %>
</table><%
    }
%>
