<%@ page import="javax.swing.table.TableModel, com.adventnet.model.table.CVTableModelImpl" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- One table for a TableNavigatorModel put in the request under the name given in param "model".
     A column whose name ends in ID is not shown; the first such column (not an owner) links the
     row's first cell to param "link" followed by that id. With param "navigate" (the list's URL),
     the headers sort (sortColumnString, sortOrderString) and the pages link to each other
     (FROM_INDEX, TO_INDEX). Param "idColumn" names the id column instead; param "action" (a URL the
     row's id is appended to) with "actionLabel" adds a link at the end of each row; param "select" (a name)
     adds a check box of that name with the row's id at the start of each row; param "columns" names a request
     attribute, a list of the column names to show (when it names any, the others are not shown; a name that two
     joined tables both give is shown once, from the later table). --%>
<%!
    static boolean hidden(TableModel model, int c, java.util.List shown) {
        String name = model.getColumnName(c);
        if (name == null || name.toUpperCase().endsWith("ID")) return true;
        if (shown == null || shown.isEmpty()) return false;
        if (!shown.contains(name)) return true;
        for (int d = c + 1; d < model.getColumnCount(); d++) if (name.equals(model.getColumnName(d))) return true;
        return false;
    }
%>
<%
    TableModel model = (TableModel) request.getAttribute(request.getParameter("model"));
    String link = request.getParameter("link");
    String navigate = request.getParameter("navigate");
    String idColumn = request.getParameter("idColumn");
    String action = request.getParameter("action");
    String select = request.getParameter("select");
    java.util.List shown = request.getParameter("columns") == null ? null : (java.util.List) request.getAttribute(request.getParameter("columns"));
    if ("".equals(link)) link = null;
    if ("".equals(idColumn)) idColumn = null;
    String sortColumn = (String) request.getAttribute("previous_sort_column");
    boolean ascending = !"sort_asc".equals(request.getAttribute("previous_sort_order"));
    String ctx = request.getContextPath();
    if (model == null || model.getRowCount() == 0) {
%><p>No records.</p><%
    } else {
%><table border="1">
<tr><% if (select != null) { %><th></th><% }
       for (int c = 0; c < model.getColumnCount(); c++) {
         String name = model.getColumnName(c);
         if (hidden(model, c, shown)) continue;
         // a user column shows as <column>_FIRSTNAME/_LASTNAME; the list sorts by view labels only, so these are not sort links
         if (navigate == null || name.endsWith("_FIRSTNAME") || name.endsWith("_LASTNAME")) { %><th><%= name %></th><% } else { %><th><a href="<%= ctx %><%= navigate %>&sortColumnString=<%= java.net.URLEncoder.encode(name, "UTF-8") %>&sortOrderString=<%= name.equals(sortColumn) && !ascending ? "sort_desc" : "sort_asc" %>"><%= name %></a></th><% } }
       if (action != null) { %><th></th><% } %></tr>
<% for (int r = 0; r < model.getRowCount(); r++) {
       Object id = null;
       for (int c = 0; c < model.getColumnCount() && id == null; c++) {
           String name = model.getColumnName(c);
           if (name != null && (idColumn != null ? name.equals(idColumn) : name.toUpperCase().endsWith("ID") && !name.toUpperCase().endsWith("OWNERID"))) id = model.getValueAt(r, c);
       }
       boolean linked = false; %>
<tr><% if (select != null) { %><td><% if (id != null) { %><input type="checkbox" name="<%= select %>" value="<%= id %>"><% } %></td><% }
       for (int c = 0; c < model.getColumnCount(); c++) {
         String name = model.getColumnName(c);
         if (hidden(model, c, shown)) continue;
         Object value = model.getValueAt(r, c);
         String text = value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
         if (!linked && link != null && id != null) { linked = true; %><td><a href="<%= ctx %><%= link %><%= id %>"><%= text %></a></td><%
         } else { %><td><%= text %></td><% }
       }
       if (action != null) { %><td><a href="<%= ctx %><%= action %><%= id %>"><%= request.getParameter("actionLabel") %></a></td><% } %></tr>
<% } %>
</table><%
        if (navigate != null && model instanceof CVTableModelImpl) {
            CVTableModelImpl pages = (CVTableModelImpl) model;
            long from = pages.getStartIndex(), to = pages.getEndIndex(), size = pages.getPageLength();
            long total = pages.getTotalRecordsCount(); %>
<p>Records <%= from %> to <%= to %> of <%= total %>
<% if (from > 1) { %> <a href="<%= ctx %><%= navigate %>&FROM_INDEX=<%= Math.max(1, from - size) %>&TO_INDEX=<%= from - 1 %>">Previous</a><% } %>
<% if (to < total) { %> <a href="<%= ctx %><%= navigate %>&FROM_INDEX=<%= to + 1 %>&TO_INDEX=<%= to + size %>">Next</a><% } %>
</p><%
        }
    }
%>
