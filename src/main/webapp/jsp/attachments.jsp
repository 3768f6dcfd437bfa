<%-- The attachments of a record (included by record.jsp; relatedListModel: the ATTACHMENTSPERSONALITY
     rows): each file with its download link (/ViewAttachmentServlet: creatorId, parentId, name, id) and
     a link that deletes it (/DeleteAttachment.do). --%>
<%@ page import="javax.swing.table.TableModel, java.net.URLEncoder" %>
<%!
    static int column(TableModel m, String name) {
        for (int c = 0; c < m.getColumnCount(); c++) if (name.equals(m.getColumnName(c))) return c;
        return -1;
    }

    static String esc(Object o) {
        return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    TableModel files = (TableModel) request.getAttribute("relatedListModel");
    String module = request.getParameter("module");
    String record = request.getParameter("id");
    if (files == null || files.getRowCount() == 0) {
%><p>No attachments.</p><%
    } else {
        int name = column(files, "File Name"), size = column(files, "Size"), creator = column(files, "SMCREATORID"), id = column(files, "ATTACHMENTSID");
%><table border="1"><tr><th>File</th><th>Size</th><th></th></tr>
<%      for (int r = 0; r < files.getRowCount(); r++) {
            String file = String.valueOf(files.getValueAt(r, name)); %>
<tr><td><a href="<%= ctx %>/ViewAttachmentServlet?creatorId=<%= esc(files.getValueAt(r, creator)) %>&amp;parentId=<%= esc(record) %>&amp;name=<%= URLEncoder.encode(file, "UTF-8") %>&amp;id=<%= esc(files.getValueAt(r, id)) %>&amp;module=<%= esc(module) %>"><%= esc(file) %></a></td>
<td><%= esc(files.getValueAt(r, size)) %></td>
<td><a href="<%= ctx %>/DeleteAttachment.do?attachmentid=<%= esc(files.getValueAt(r, id)) %>&amp;id=<%= esc(record) %>&amp;module=<%= esc(module) %>&amp;returnAnchor=attachments">Delete</a></td></tr>
<%      } %></table>
<%  } %>
