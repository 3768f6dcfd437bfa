<%-- Potentials settings (tiles body of crm.potentialsettings), one view for the steps that edit numbered rows:
     the contact roles of a potential (/potentials/ContactsRolesMapping: form contactsRolesMappingForm, rows
     CID/CNTNAME/CNTROLEID/CHECKBOX 1..count, posted to UpdateContactsRolesMapping; a ticked row can be removed
     through DeleteContPotRel), the contact-role list (/potentials/ShowContactRole: cntRoleId/cntRoleName 1..noOfRows,
     posted with cricnt to UpdateContactRole) and the potential stages (/potentials/PotentialStage: name/value/
     sortOrder/fcType/fcCategory 1..noOfRows, posted with cricnt to UpdatePotentialStage), which also offers replacing
     a stage (ReplacePotStage), the quarter's quotas (StoreQuota) and the fiscal year (FiscalStorage).
     A list ends with one blank row for a new entry; it is sent only when filled in. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, org.apache.struts.Globals, org.apache.struts.action.ActionMapping,
                 org.apache.struts.util.LabelValueBean, com.adventnet.crm.common.actions.CreateEntityForm,
                 com.adventnet.crm.common.util.PersistenceCacheUtil, com.adventnet.ds.query.Criteria,
                 com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
    CreateEntityForm f = mapping == null || mapping.getName() == null ? null : (CreateEntityForm) request.getAttribute(mapping.getName());
    Object rowsAttr = request.getAttribute("noOfRows");
    int rows = rowsAttr == null ? 0 : ((Integer) rowsAttr).intValue();
%>
<script type="text/javascript">
// the blank last row is sent only when its first field is filled in; cricnt counts the rows sent
function lastRow(form, first, fields, rows) {
  var used = form.elements['property(' + first + (rows + 1) + ')'].value != '';
  for (var i = 0; i < fields.length; i++) {
    var el = form.elements['property(' + fields[i] + (rows + 1) + ')'];
    if (el) el.disabled = !used;
  }
  form.elements['cricnt'].value = used ? rows + 1 : rows;
  return true;
}
</script>
<% if (path.equals("/potentials/ContactsRolesMapping")) {
       DataObject roles = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmContactRole", (Criteria) null);
       com.adventnet.crm.potentials.actions.ContactsRolesMappingForm m = (com.adventnet.crm.potentials.actions.ContactsRolesMappingForm) f;
%>
<form method="post" action="<%= ctx %>/potentials/UpdateContactsRolesMapping.do">
<input type="hidden" name="potentialId" value="<%= m.getPotentialId() %>"><input type="hidden" name="count" value="<%= m.getCount() %>">
<table border="1"><tr><th>Contact</th><th>Role</th><th>Has the role</th><th></th></tr>
<% for (int i = 1; i <= m.getCount(); i++) {
       Object role = m.getProperty("CNTROLEID" + i);
       boolean ticked = m.getProperty("CHECKBOX" + i) != null; %>
<tr><td><input type="hidden" name="property(CID<%= i %>)" value="<%= esc(m.getProperty("CID" + i)) %>"><%= esc(m.getProperty("CNTNAME" + i)) %></td>
<td><select name="property(CNTROLEID<%= i %>)">
<% for (Iterator it = roles.getRows("CrmContactRole"); it.hasNext(); ) { Row r = (Row) it.next(); Object id = r.get("CNTROLEID"); %>
<option value="<%= id %>"<%= id.equals(role) ? " selected" : "" %>><%= esc(r.get("ROLENAME")) %></option>
<% } %></select></td>
<td><input type="checkbox" name="property(CHECKBOX<%= i %>)"<%= ticked ? " checked" : "" %>></td>
<td><% if (ticked) { %><a href="<%= ctx %>/potentials/DeleteContPotRel.do?whatId=<%= m.getPotentialId() %>&amp;whoId=<%= esc(m.getProperty("CID" + i)) %>&amp;roleId=<%= esc(role) %>">Remove</a><% } %></td></tr>
<% } %>
</table>
<p><input type="submit" value="Save"> <a href="<%= ctx %>/ShowEntityInfo.do?module=Potentials&amp;id=<%= m.getPotentialId() %>">Back to the potential</a></p>
</form>
<% } else if (path.equals("/potentials/ShowContactRole") || path.equals("/potentials/UpdateContactRole")) { %>
<form method="post" action="<%= ctx %>/potentials/UpdateContactRole.do" onsubmit="return lastRow(this, 'cntRoleName', ['cntRoleName', 'cntRoleId'], <%= rows %>)">
<input type="hidden" name="cricnt" value="<%= rows %>">
<table border="1"><tr><th>Role</th></tr>
<% for (int i = 1; i <= rows + 1; i++) { %>
<tr><td><input type="hidden" name="property(cntRoleId<%= i %>)" value="<%= esc(f.getProperty("cntRoleId" + i)) %>"><input type="text" name="property(cntRoleName<%= i %>)" value="<%= esc(f.getProperty("cntRoleName" + i)) %>"></td></tr>
<% } %>
</table>
<p>A role left out of the list is deleted. <input type="submit" value="Save"></p>
</form>
<% } else {
       // the potential stages, with replacing a stage, the quotas and the fiscal year
       List categories = (List) request.getAttribute("FcCategoryList");
       if (path.equals("/potentials/PotentialStage") && f != null) { %>
<h3>Stages</h3>
<form method="post" action="<%= ctx %>/potentials/UpdatePotentialStage.do" onsubmit="return lastRow(this, 'name', ['name', 'value', 'sortOrder', 'fcType', 'fcCategory'], <%= rows %>)">
<input type="hidden" name="cricnt" value="<%= rows %>">
<table border="1"><tr><th>Stage</th><th>Probability (%)</th><th>Order</th><th>Forecast type</th><th>Forecast category</th></tr>
<% for (int i = 1; i <= rows + 1; i++) { Object cat = f.getProperty("fcCategory" + i); %>
<tr><td><input type="text" name="property(name<%= i %>)" value="<%= esc(f.getProperty("name" + i)) %>"></td>
<td><input type="text" name="property(value<%= i %>)" value="<%= esc(f.getProperty("value" + i)) %>" size="4"></td>
<td><input type="text" name="property(sortOrder<%= i %>)" value="<%= esc(f.getProperty("sortOrder" + i) == null ? String.valueOf(i) : f.getProperty("sortOrder" + i)) %>" size="4"></td>
<td><select name="property(fcType<%= i %>)"><% String[] types = {"Open", "Closed Won", "Closed Lost"}; for (int t = 0; t < types.length; t++) { %><option<%= types[t].equals(f.getProperty("fcType" + i)) ? " selected" : "" %>><%= types[t] %></option><% } %></select></td>
<td><select name="property(fcCategory<%= i %>)"><% for (int c = 0; categories != null && c < categories.size(); c++) { LabelValueBean b = (LabelValueBean) categories.get(c); %><option value="<%= esc(b.getValue()) %>"<%= b.getValue().equals(String.valueOf(cat)) ? " selected" : "" %>><%= esc(b.getLabel()) %></option><% } %></select></td></tr>
<% } %>
</table>
<p><input type="submit" value="Save stages"></p>
</form>
<h3>Replace a stage</h3>
<form method="post" action="<%= ctx %>/potentials/ReplacePotStage.do">
<input type="hidden" name="action" value="confirm">
<label>Potentials in the stage <select name="originalStr"><% for (int i = 1; i <= rows; i++) { %><option><%= esc(f.getProperty("name" + i)) %></option><% } %></select></label>
<label>move to <select name="replaceStr"><% for (int i = 1; i <= rows; i++) { %><option value="<%= esc(f.getProperty("value" + i)) %>:<%= esc(f.getProperty("name" + i)) %>"><%= esc(f.getProperty("name" + i)) %></option><% } %></select></label>
<input type="submit" value="Replace">
</form>
<% if (request.getParameter("replaceCount") != null) { %><p><%= esc(request.getParameter("replaceCount")) %> potentials moved from <%= esc(request.getParameter("originalStr")) %> to <%= esc(request.getParameter("replaceStr")) %>.</p><% } %>
<p><a href="<%= ctx %>/potentials/ShowContactRole.do">Contact roles</a></p>
<%     } %>
<h3>Quotas of a quarter</h3>
<% if (path.equals("/StoreQuota")) { %><p>The quotas are saved.</p><% } %>
<form method="post" action="<%= ctx %>/StoreQuota.do">
<label>Year <input type="text" name="yr" value="<%= esc(request.getParameter("yr")) %>" size="5"></label>
<label>Quarter <input type="text" name="qtr" value="<%= esc(request.getParameter("qtr")) %>" size="2"></label>
<table border="1"><tr><th>Month</th><th>Quota</th><th>Commit</th><th>Upside</th></tr>
<% for (int i = 0; i < 3; i++) { %>
<tr><td><input type="text" name="months" size="3"></td><td><input type="text" name="quota<%= i %>" size="8"></td>
<td><input type="text" name="commit<%= i %>" size="8"></td><td><input type="text" name="upside<%= i %>" size="8"></td></tr>
<% } %>
</table>
<p><input type="submit" value="Save quotas"></p>
</form>
<h3>Fiscal year</h3>
<% if (path.equals("/FiscalStorage")) { %><p>The fiscal year is saved.</p><% } %>
<form method="post" action="<%= ctx %>/FiscalStorage.do">
<label>Starts in month <input type="text" name="fy_start_month" size="3"></label>
<label>Year <input type="text" name="yr" size="5"></label> <label>Quarter <input type="text" name="qtr" size="2"></label>
<input type="submit" value="Save">
</form>
<% } %>
