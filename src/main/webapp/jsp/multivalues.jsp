<%-- Relating records of one module to a record of another (/ShowMultiValuesForAdd.do): products and price books.
     Lists the model <tomodule>ForAdd with a check box and, where the relation has an attribute (relAttr, the list
     price), a value for each row; posts the chosen ids and values as "id;id;" / "value;value;" (idlist, pricelist)
     to /AddMultiValues.do, with Edit=true when the rows are already related (EditAll / Edit: change the values). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="javax.swing.table.TableModel, java.util.Map" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    static int column(TableModel m, String name) {
        for (int c = 0; c < m.getColumnCount(); c++) if (name.equals(m.getColumnName(c))) return c;
        return -1;
    }
%>
<%
    String toModule = request.getParameter("tomodule");
    TableModel model = (TableModel) request.getAttribute(toModule + "ForAdd");
    String relAttr = (String) request.getAttribute("relAttr");
    Map psuedo = (Map) request.getAttribute("psuedoColumns");
    String[] op = (String[]) request.getAttribute("operation_names");
    String button = (String) request.getAttribute("buttonName");
    boolean editing = "Edit".equals(request.getAttribute("actionType"));
    pageContext.setAttribute("opKey", op == null ? null : op[0]);
    // the title's key and its two words (what is added, and to what)
    if (op != null && op.length > 2) { pageContext.setAttribute("opArg0", op[1]); pageContext.setAttribute("opArg1", op[2]); }
    pageContext.setAttribute("buttonKey", button);
%>
<c:if test="${not empty opKey}"><h2><bean:message key="${opKey}" arg0="${opArg0}" arg1="${opArg1}"/>: <c:out value="${entity_name}"/></h2></c:if>
<% if (psuedo != null) for (java.util.Iterator it = psuedo.entrySet().iterator(); it.hasNext(); ) { Map.Entry e = (Map.Entry) it.next(); %>
<p><%= esc(e.getKey()) %>: <%= esc(e.getValue()) %></p>
<% } %>
<form method="post" action="${pageContext.request.contextPath}/AddMultiValues.do" onsubmit="return chosen(this)">
<input type="hidden" name="frommodule" value="<c:out value='${param.frommodule}'/>">
<input type="hidden" name="tomodule" value="<c:out value='${param.tomodule}'/>">
<input type="hidden" name="moduleid" value="<c:out value='${param.moduleid}'/>">
<% if (editing) { %><input type="hidden" name="Edit" value="true">
<input type="hidden" name="module" value="MultiValued"><input type="hidden" name="actModule" value="<c:out value='${param.frommodule}'/>">
<input type="hidden" name="actId" value="<c:out value='${param.moduleid}'/>"><% } %>
<input type="hidden" name="idlist"><input type="hidden" name="pricelist">
<%
    if (model == null || model.getRowCount() == 0) {
%><p>No records.</p><%
    } else {
        // the row's id: the to-module's key column (the last id column the action selects)
        int idCol = -1;
        for (int c = 0; c < model.getColumnCount(); c++) if (String.valueOf(model.getColumnName(c)).endsWith("ID")) idCol = c;
        int oldCol = column(model, "OLD_VALUE");
        int priceCol = column(model, "Unit Price");
        Object defaultValue = psuedo == null ? null : psuedo.get("Unit Price");
%><table border="1">
<tr><th></th><% for (int c = 0; c < model.getColumnCount(); c++) { String n = String.valueOf(model.getColumnName(c)); if (n.endsWith("ID") || c == oldCol) continue; %><th><%= esc(n) %></th><% } %>
<% if (relAttr != null) { %><th><%= esc(relAttr) %></th><% } %></tr>
<%      for (int r = 0; r < model.getRowCount(); r++) {
            Object id = model.getValueAt(r, idCol);
            Object value = oldCol >= 0 ? model.getValueAt(r, oldCol) : priceCol >= 0 ? model.getValueAt(r, priceCol) : defaultValue;
%><tr><td><input type="checkbox" name="chosen" value="<%= esc(id) %>" <%= editing ? "checked" : "" %>></td>
<%          for (int c = 0; c < model.getColumnCount(); c++) { String n = String.valueOf(model.getColumnName(c)); if (n.endsWith("ID") || c == oldCol) continue; %><td><%= esc(model.getValueAt(r, c)) %></td><% } %>
<% if (relAttr != null) { %><td><input type="text" name="value<%= esc(id) %>" value="<%= esc(value) %>" size="8"></td><% } %></tr>
<%      } %>
</table>
<%  } %>
<p><input type="submit" value="<c:choose><c:when test="${fn:startsWith(buttonKey, 'crm.')}"><bean:message key="${buttonKey}"/></c:when><c:otherwise><c:out value="${buttonKey}"/></c:otherwise></c:choose>">
<% if (editing) { %><input type="submit" formaction="${pageContext.request.contextPath}/MassDelete.do" value="Remove"><% } %></p>
</form>
<script type="text/javascript">
// the action reads the chosen ids and their values as "id;id;" and "value;value;"
function chosen(form) {
  var ids = '', values = '';
  var boxes = form.elements['chosen'];
  if (!boxes) return false;
  if (!boxes.length) boxes = [boxes];
  for (var i = 0; i < boxes.length; i++) {
    if (!boxes[i].checked) continue;
    ids += boxes[i].value + ';';
    var value = form.elements['value' + boxes[i].value];
    if (value) values += value.value + ';';
  }
  form.elements['idlist'].value = ids;
  form.elements['pricelist'].value = values;
  return ids != '';
}
</script>
