<%-- New or edited custom view (/CustomView: module, category, tablename, columnnames label -> "Table:COLUMN";
     /EditCustomView also cvid, display_cust_view_name, hidden_customviewname, default_cv_status and
     customviewhash with the view's columns and criteria). Posts to /CreateCustomView.do: the view's name,
     defaultcv when it is to be my default view, one criterion (searchfield1, searchfieldtype1,
     textcondition1, searchtext1) and the columns col1..colN ("Table:COLUMN:Label").
     /ViewAllCustomView: the choice of my default view (customviewlist, form bean customViewForm), posted
     to /EditDefaultCustomView.do as CVName with the present default in display_cust_view_name.
     /ListAllCustomView: my views of the module in the category asked for (list_all_custom_views), each
     linked to its list. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Object at(Map m, String key, int i) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List && ((List) v).size() > i ? ((List) v).get(i) : null;
    }

    static final String[] CONDITIONS = {"is", "isn't", "contains", "doesn't contain", "starts with", "ends with", "<", ">", "<=", ">="};
%>
<% if (request.getAttribute("list_all_custom_views") != null) {
       request.setAttribute("viewColumns", Arrays.asList(new String[]{"DISPLAYNAME", "CATEGORY"})); %>
<p>My views of <%= esc(request.getAttribute("module")) %></p>
<jsp:include page="model.jsp">
  <jsp:param name="model" value="list_all_custom_views"/>
  <jsp:param name="link" value="/ShowSelectedCustomView.do?module=${module}&cvid="/>
  <jsp:param name="columns" value="viewColumns"/>
</jsp:include>
<%
        return;
    }
    String ctx = request.getContextPath();
    org.apache.struts.action.DynaActionForm defaults = (org.apache.struts.action.DynaActionForm) request.getAttribute("customViewForm");
    if (defaults != null) {
        Map groups = (Map) request.getAttribute("customviewlist");
%>
<form method="post" action="<%= ctx %>/EditDefaultCustomView.do">
<input type="hidden" name="module" value="<%= esc(defaults.get("module")) %>">
<input type="hidden" name="display_cust_view_name" value="<%= esc(defaults.get("display_cust_view_name")) %>">
<p>My default view <select name="CVName">
<% for (Iterator g = groups.values().iterator(); g.hasNext(); ) for (Iterator it = ((Map) g.next()).keySet().iterator(); it.hasNext(); ) { Object name = it.next(); %>
<option<%= name.equals(defaults.get("CVName")) ? " selected" : "" %>><%= esc(name) %></option>
<% } %></select> <input type="submit" value="Save"></p>
</form>
<%
        return;
    }
    Map columns = (Map) request.getAttribute("columnnames");
    if (columns == null) columns = new LinkedHashMap();
    Map details = (Map) request.getAttribute("customviewhash");
    Object cvid = request.getAttribute("cvid");
    boolean isDefault = Boolean.TRUE.equals(request.getAttribute("default_cv_status"));
    List chosen = new ArrayList();
    List selected = details == null ? null : (List) details.get("selected_columns_list");
    if (selected != null) chosen.addAll(selected);
    for (Iterator it = columns.keySet().iterator(); chosen.size() < 4 && it.hasNext(); ) {
        Object label = it.next();
        if (!chosen.contains(label)) chosen.add(label);
    }
    Object critColumn = at(details, "column_name", 0), critCondition = at(details, "column_comparator", 0), critValue = at(details, "column_value", 0);
%>
<form method="post" action="<%= ctx %>/CreateCustomView.do">
<input type="hidden" name="module" value="<%= esc(request.getAttribute("module")) %>">
<input type="hidden" name="category" value="<%= esc(request.getAttribute("category")) %>">
<input type="hidden" name="tablename" value="<%= esc(request.getAttribute("tablename")) %>">
<% if (cvid != null) { %>
<input type="hidden" name="cvid" value="<%= esc(cvid) %>">
<input type="hidden" name="hidden_customviewname" value="<%= esc(request.getAttribute("hidden_customviewname")) %>">
<% } %>
<p><label>View name <input type="text" name="customviewname" value="<%= esc(request.getAttribute("display_cust_view_name")) %>"></label>
<label><input type="checkbox" name="defaultcv" value="true"<%= isDefault ? " checked" : "" %>> My default view</label></p>
<p>Shown to <select name="allowedUsers"><option value="allUsers">all users</option><option value="noUsers">only me</option></select></p>
<p>Records where
<select name="searchfield1"><option value="None">-None-</option>
<% for (Iterator it = columns.entrySet().iterator(); it.hasNext(); ) { Map.Entry e = (Map.Entry) it.next(); %>
<option value="<%= esc(e.getValue()) %>"<%= e.getKey().equals(critColumn) ? " selected" : "" %>><%= esc(e.getKey()) %></option>
<% } %></select>
<input type="hidden" name="searchfieldtype1" value="T">
<select name="textcondition1">
<% for (int i = 0; i < CONDITIONS.length; i++) { %><option<%= CONDITIONS[i].equals(critCondition) ? " selected" : "" %>><%= esc(CONDITIONS[i]) %></option><% } %>
</select>
<input type="text" name="searchtext1" value="<%= esc(critValue) %>">
<input type="hidden" name="match1" value="and"></p>
<p>Columns</p>
<ol>
<% for (int i = 0; i < chosen.size(); i++) { %>
<li><select name="col<%= i + 1 %>">
<% for (Iterator it = columns.entrySet().iterator(); it.hasNext(); ) { Map.Entry e = (Map.Entry) it.next(); %>
<option value="<%= esc(e.getValue() + ":" + e.getKey()) %>"<%= e.getKey().equals(chosen.get(i)) ? " selected" : "" %>><%= esc(e.getKey()) %></option>
<% } %></select></li>
<% } %>
</ol>
<input type="submit" value="Save view">
</form>
