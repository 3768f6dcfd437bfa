<%-- The recycle bin (/ViewRecycleBin: the deleted records' table model under the name in "module"):
     each record with links to restore it or to delete it for good (/Restore.do, actionperform
     Restore or Delete, idlist "<id>$<type>;"), and a link that empties the bin (EmptyBin). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel, java.net.URLEncoder" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static int column(TableModel m, String name) {
        for (int c = 0; c < m.getColumnCount(); c++) if (name.equals(m.getColumnName(c))) return c;
        return -1;
    }
%>
<%
    String ctx = request.getContextPath();
    TableModel model = (TableModel) request.getAttribute((String) request.getAttribute("module"));
    if (model == null || model.getRowCount() == 0) {
%><p>The recycle bin is empty.</p><%
    } else {
        int seid = column(model, "SEID"), name = column(model, "Name"), type = column(model, "Type"), time = column(model, "Deleted Time");
        int first = column(model, "First Name"), last = column(model, "Last Name");
%><table border="1">
<tr><th>Name</th><th>Type</th><th>Deleted by</th><th>Deleted time</th><th></th></tr>
<%      for (int r = 0; r < model.getRowCount(); r++) {
            String idlist = URLEncoder.encode(model.getValueAt(r, seid) + "$" + model.getValueAt(r, type) + ";", "UTF-8");
            Object deleted = model.getValueAt(r, time);
            if (deleted instanceof Number) deleted = new java.util.Date(((Number) deleted).longValue()); %>
<tr><td><%= esc(model.getValueAt(r, name)) %></td><td><%= esc(model.getValueAt(r, type)) %></td>
<td><%= esc(model.getValueAt(r, first)) %> <%= esc(model.getValueAt(r, last)) %></td><td><%= esc(deleted) %></td>
<td><a href="<%= ctx %>/Restore.do?actionperform=Restore&amp;idlist=<%= idlist %>">Restore</a>
 | <a href="<%= ctx %>/Restore.do?actionperform=Delete&amp;idlist=<%= idlist %>">Delete for good</a></td></tr>
<%      } %>
</table>
<p><a href="<%= ctx %>/Restore.do?actionperform=EmptyBin&amp;idlist=">Empty the recycle bin</a></p>
<%  } %>
