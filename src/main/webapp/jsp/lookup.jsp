<%-- Lookup popup of /Search.do (no layout). Lists the table model the action set (subjectNameTable, wfTaskTable,
     ProductNameTable, PriceBookNameTable, ownerNameTable, or <searchmodule>_model for a record lookup); choosing a row
     writes its name and id into the opener's fields named by the parameters fldName and fldId and closes the popup.
     The search box sends fldValue back to /Search.do. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // a column's name in capitals without spaces and underscores: "First Name" and FIRST_NAME give FIRSTNAME
    static String norm(Object name) {
        return String.valueOf(name).toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    static int column(TableModel m, String name) {
        for (int c = 0; c < m.getColumnCount(); c++) {
            if (name.equals(norm(m.getColumnName(c)))) return c;
        }
        return -1;
    }

    static boolean isId(TableModel m, int c) {
        return String.valueOf(m.getColumnName(c)).endsWith("ID");
    }
%>
<%
    String searchmodule = request.getParameter("searchmodule");
    String[] names = {"subjectNameTable", "wfTaskTable", "ProductNameTable", "PriceBookNameTable", "ownerNameTable", searchmodule + "_model"};
    TableModel model = null;
    for (int i = 0; i < names.length && model == null; i++) {
        Object o = request.getAttribute(names[i]);
        if (o instanceof TableModel) model = (TableModel) o;
    }
%>
<html>
<head>
<title>Lookup</title>
<script type="text/javascript">
// writes the chosen row into the opener's form fields and closes the popup
function choose(name, id) {
  var doc = window.opener.document;
  var nameField = doc.getElementsByName('<%= esc(request.getParameter("fldName")) %>')[0];
  var idField = doc.getElementsByName('<%= esc(request.getParameter("fldId")) %>')[0];
  if (nameField) nameField.value = name;
  if (idField) idField.value = id;
  window.close();
  return false;
}
</script>
</head>
<body>
<c:choose>
  <c:when test="${!empty title_key}"><h1><bean:message key="${title_key}" arg0="${title_param_key}"/></h1></c:when>
  <c:otherwise><h1>Lookup</h1></c:otherwise>
</c:choose>
<form method="get" action="${pageContext.request.contextPath}/Search.do">
  <input type="hidden" name="searchmodule" value="<c:out value='${param.searchmodule}'/>">
  <input type="hidden" name="fldName" value="<c:out value='${param.fldName}'/>">
  <input type="hidden" name="fldId" value="<c:out value='${param.fldId}'/>">
  <input type="hidden" name="fldLabel" value="<c:out value='${param.fldLabel}'/>">
  <input type="hidden" name="productId" value="<c:out value='${param.productId}'/>">
  <label>Search <input type="text" name="fldValue" value="<c:out value='${param.fldValue}'/>"></label>
  <input type="submit" value="Search">
</form>
<%
    if (model == null || model.getRowCount() == 0) {
%><p>No records.</p><%
    } else {
        // the id: the module's own id column (LEADID for Leads), else the first column named ...ID;
        // the name: first and last name, or the first column that is not an id
        String own = searchmodule == null ? "" : norm(searchmodule.endsWith("s") ? searchmodule.substring(0, searchmodule.length() - 1) : searchmodule) + "ID";
        int idCol = column(model, own);
        for (int c = 0; c < model.getColumnCount() && idCol < 0; c++) {
            if (isId(model, c)) idCol = c;
        }
        int first = column(model, "FIRSTNAME");
        int last = column(model, "LASTNAME");
        int nameCol = -1;
        for (int c = 0; c < model.getColumnCount() && nameCol < 0; c++) {
            if (!isId(model, c)) nameCol = c;
        }
%><table border="1">
<tr><th>Choose</th><% for (int c = 0; c < model.getColumnCount(); c++) { if (isId(model, c)) continue; %><th><%= esc(model.getColumnName(c)) %></th><% } %></tr>
<%      for (int r = 0; r < model.getRowCount(); r++) {
            String name;
            if (last >= 0) {
                Object f = first >= 0 ? model.getValueAt(r, first) : null;
                Object l = model.getValueAt(r, last);
                name = ((f == null ? "" : f + " ") + (l == null ? "" : l)).trim();
            } else {
                Object v = nameCol >= 0 ? model.getValueAt(r, nameCol) : null;
                name = v == null ? "" : String.valueOf(v);
            }
            Object id = idCol >= 0 ? model.getValueAt(r, idCol) : name;
            // the values are written into a JavaScript string literal inside an HTML attribute
            String jsName = esc(name.replace("\\", "\\\\").replace("'", "\\'"));
            String jsId = esc(String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'"));
%><tr><td><a href="#" onclick="return choose('<%= jsName %>', '<%= jsId %>');"><%= name.length() == 0 ? "(no name)" : esc(name) %></a></td><%
           for (int c = 0; c < model.getColumnCount(); c++) {
             if (isId(model, c)) continue; %><td><%= esc(model.getValueAt(r, c)) %></td><%
           } %></tr>
<%      } %>
</table>
<%  } %>
</body>
</html>
