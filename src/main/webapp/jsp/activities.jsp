<%-- All tasks (/ViewAllTasks: AllTasksModel, filter searchCr/searchString, sort sortTaskColumnString/sortTaskOrderString)
     or all events (/ViewAllEvents: AllEventsModel, sort sortEventColumnString/sortEventOrderString): one table, each
     subject linking to its activity page, each related record to its page; the headers of the sortable columns sort. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel, java.util.*" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // related record columns: {name column, id column, module}
    static final String[][] RELATED = {
        {"ACCOUNTNAME", "ACCOUNTID", "Accounts"}, {"POTENTIALNAME", "POTENTIALID", "Potentials"},
        {"CAMPAIGNNAME", "CAMPAIGNID", "Campaigns"}, {"PRODUCTNAME", "PRODUCTID", "Products"},
        {"CASESUBJECT", "CASEID", "Cases"}, {"VENDORNAME", "VENDORID", "Vendors"},
        {"QUOTESUBJECT", "QUOTEID", "Quotes"}, {"SALESORDERSUBJECT", "SALESORDERID", "SalesOrders"},
        {"PURCHASEORDERSUBJECT", "PURCHASEORDERID", "PurchaseOrders"}, {"INVOICESUBJECT", "INVOICEID", "Invoices"},
        {"LEADLNAME", "LEADID", "Leads"}, {"CNTLNAME", "CONTACTID", "Contacts"},
    };

    static Object value(TableModel m, int r, String column) {
        for (int c = 0; c < m.getColumnCount(); c++) {
            if (column.equals(m.getColumnName(c))) return m.getValueAt(r, c);
        }
        return null;
    }
%>
<%
    String ctx = request.getContextPath();
    boolean tasks = request.getAttribute("AllTasksModel") != null;
    TableModel model = (TableModel) request.getAttribute(tasks ? "AllTasksModel" : "AllEventsModel");
    String list = ctx + (tasks ? "/ViewAllTasks.do" : "/ViewAllEvents.do");
    String kind = tasks ? "Task" : "Event";
    String sortColumn = (String) request.getAttribute(tasks ? "previous_sort_column_task" : "previous_sort_column_event");
    String sortOrder = (String) request.getAttribute(tasks ? "previous_sort_order_task" : "previous_sort_order_event");
    String[][] columns = tasks
        ? new String[][]{{"SUBJECT", "Subject"}, {"DUEDATE", "Due date"}, {"STATUS", "Status"}, {"PRIORITY", "Priority"}}
        : new String[][]{{"SUBJECT", "Subject"}, {"EVENTSTARTDATETIME", "Start"}};
    String searchCr = request.getParameter("searchCr");
    String searchString = request.getParameter("searchString");
    String filter = tasks ? "&searchCr=" + java.net.URLEncoder.encode(searchCr == null ? "" : searchCr, "UTF-8")
        + "&searchString=" + java.net.URLEncoder.encode(searchString == null ? "" : searchString, "UTF-8") : "";
%>
<% if (tasks) { %>
<form method="get" action="<%= list %>">
  <select name="searchCr">
    <option value="">All tasks</option>
<%  String[] filters = {"Open", "Closed", "MyOpenTasks", "MyClosedTasks", "todayPlusOD", "nextSevenDaysplusOD", "Overdue"};
    String[] labels = {"Open", "Closed", "My open tasks", "My closed tasks", "Today and overdue", "Next seven days and overdue", "Overdue"};
    for (int i = 0; i < filters.length; i++) { %>
    <option value="<%= filters[i] %>"<%= filters[i].equals(searchCr) ? " selected" : "" %>><%= labels[i] %></option>
<%  } %>
  </select>
  <input type="text" name="searchString" value="<%= esc(searchString) %>">
  <input type="submit" value="Search">
</form>
<% } %>
<%
    if (model == null || model.getRowCount() == 0) {
%><p>No records.</p><%
    } else {
%><table border="1">
<tr><% for (int i = 0; i < columns.length; i++) {
         String order = columns[i][0].equals(sortColumn) && "sort_asc".equals(sortOrder) ? "sort_desc" : "sort_asc"; %><th><a href="<%= esc(list + "?sort" + kind + "ColumnString=" + columns[i][0] + "&sort" + kind + "OrderString=" + order + filter) %>"><%= columns[i][1] %></a></th><% } %><th>Related to</th><th>Contact</th></tr>
<% for (int r = 0; r < model.getRowCount(); r++) {
       Object id = value(model, r, "ACTIVITYID"); %>
<tr><% for (int i = 0; i < columns.length; i++) {
         Object v = value(model, r, columns[i][0]);
         if (i == 0) { %><td><a href="<%= ctx %>/<%= tasks ? "tasks/ShowTaskInfo" : "events/ShowEventInfo" %>.do?activityId=<%= esc(id) %>"><%= esc(v) %></a></td><%
         } else { %><td><%= esc(v) %></td><% }
       }
       StringBuffer related = new StringBuffer();
       String contact = "";
       for (int i = 0; i < RELATED.length; i++) {
           Object rid = value(model, r, RELATED[i][1]);
           if (rid == null) continue;
           Object name = value(model, r, RELATED[i][0]);
           if (RELATED[i][0].equals("LEADLNAME") || RELATED[i][0].equals("CNTLNAME")) {
               Object first = value(model, r, RELATED[i][0].equals("LEADLNAME") ? "LEADFNAME" : "CNTFNAME");
               name = (first == null ? "" : first + " ") + (name == null ? "" : name);
           }
           String a = "<a href=\"" + ctx + "/ShowEntityInfo.do?module=" + RELATED[i][2] + "&amp;id=" + esc(rid) + "\">" + esc(name) + "</a>";
           if (RELATED[i][2].equals("Contacts")) contact = a;
           else related.append(a);
       } %><td><%= related %></td><td><%= contact %></td></tr>
<% } %>
</table><%
    }
%>
<p><a href="<%= ctx %>/CreateActivity.do?actType=<%= kind %>">New <%= kind.toLowerCase() %></a></p>
