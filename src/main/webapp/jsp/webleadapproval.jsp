<%-- Web leads waiting for approval (tiles body of crm.webleadapproval), /WebLeadApproval.do: the unapproved
     leads (table model "tablemodel"; the last name links to the lead), each with a link that approves it
     (/ConfirmApproval.do, idlist "<id>"), and a link that approves every lead on the page (idlist
     "<id>;<id>;..."); pages of the list via mod, FROM_INDEX and TO_INDEX. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel, com.adventnet.model.table.CVTableModelImpl" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    TableModel model = (TableModel) request.getAttribute("tablemodel");
    int id = -1;
    for (int c = 0; model != null && c < model.getColumnCount(); c++) {
        if ("LEADID".equalsIgnoreCase(model.getColumnName(c))) id = c;
    }
    if (model == null || model.getRowCount() == 0 || id < 0) {
%><p>No web leads wait for approval.</p><%
    } else {
        StringBuffer all = new StringBuffer();
%><table border="1">
<tr><% for (int c = 0; c < model.getColumnCount(); c++) { String name = model.getColumnName(c);
         if (name == null || name.toUpperCase().endsWith("ID")) continue; %><th><%= esc(name.equals("SMOWNERID_FIRSTNAME") ? "Owner first name" : name.equals("SMOWNERID_LASTNAME") ? "Owner last name" : name) %></th><% } %><th></th></tr>
<%      for (int r = 0; r < model.getRowCount(); r++) {
            Object lead = model.getValueAt(r, id);
            all.append(lead).append(';'); %>
<tr><% for (int c = 0; c < model.getColumnCount(); c++) { String name = model.getColumnName(c);
         if (name == null || name.toUpperCase().endsWith("ID")) continue;
         if (name.equals("Last Name")) { %><td><a href="<%= ctx %>/ShowEntityInfo.do?module=Leads&amp;id=<%= esc(lead) %>"><%= esc(model.getValueAt(r, c)) %></a></td><% }
         else { %><td><%= esc(model.getValueAt(r, c)) %></td><% } } %>
<td><a href="<%= ctx %>/ConfirmApproval.do?idlist=<%= esc(lead) %>">Approve</a></td></tr>
<%      } %>
</table>
<%      if (model instanceof CVTableModelImpl) {
            CVTableModelImpl pages = (CVTableModelImpl) model;
            long from = pages.getStartIndex(), to = pages.getEndIndex(), size = pages.getPageLength(); %>
<p>Leads <%= from %> to <%= to %> of <%= pages.getTotalRecordsCount() %>
<% if (from > 1) { %> <a href="<%= ctx %>/WebLeadApproval.do?mod=Leads&amp;FROM_INDEX=<%= Math.max(1, from - size) %>&amp;TO_INDEX=<%= from - 1 %>">Previous</a><% } %>
<% if (to < pages.getTotalRecordsCount()) { %> <a href="<%= ctx %>/WebLeadApproval.do?mod=Leads&amp;FROM_INDEX=<%= to + 1 %>&amp;TO_INDEX=<%= to + size %>">Next</a><% } %></p>
<%      } %>
<p><a href="<%= ctx %>/ConfirmApproval.do?idlist=<%= java.net.URLEncoder.encode(all.toString(), "UTF-8") %>">Approve all leads on this page</a></p>
<%  } %>
