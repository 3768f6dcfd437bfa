<%-- The criteria step of the mass-action wizard /ShowMassRecordsWizard.do (actiontype mass_transfer, mass_delete,
     mass_email, mass_changestatus, and PortalSearchUsers: the contacts to enable as portal users), included by page.jsp above its generic part. One row per field of
     searchFieldSections (the action's map of section -> label -> "table:column:label:presence"): searchfieldN,
     searchfieldtypeN (T, N or D from the field's UI type), a condition and a value, the way CriteriaUtil.getCriteriaInput
     reads them; rows left empty are skipped by the action. The form posts back to /ShowMassRecordsWizard.do with
     operation_mode=search. Once the action has listed the matching records (DisplayRecordDetails), their ids
     ("id1;id2;") are left in the request under the name the next step reads, for page.jsp's next-step form. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, javax.swing.table.TableModel, com.adventnet.crm.common.util.FieldUtil,
                 com.adventnet.crm.common.util.PersistenceCacheUtil, com.adventnet.crm.common.util.DateTimeUtils,
                 com.adventnet.crm.common.util.TemplateUtil, com.adventnet.ds.query.Criteria" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String options(String[] values, String selected) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            b.append("<option").append(values[i].equals(selected) ? " selected" : "").append(">").append(esc(values[i])).append("</option>");
        }
        return b.toString();
    }

    // the conditions CriteriaUtil.getQueryConstants knows, by field type
    static final String[] TEXT = {"is", "isn't", "contains", "doesn't contain", "starts with", "ends with"};
    static final String[] NUMBER = {"=", "<>", "<", ">", "<=", ">="};
    static final String[] DATE = {"is", "isn't", "is before", "is after"};
%>
<%
    String ctx = request.getContextPath();
    String actiontype = request.getParameter("actiontype");
    String module = request.getParameter("module");
    Map sections = (Map) request.getAttribute("searchFieldSections");
    com.adventnet.persistence.DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", (Criteria) null);
    String datePattern = DateTimeUtils.getUserDatePattern(PersistenceCacheUtil.getUserId(request.getUserPrincipal().getName()));
%>
<form method="post" action="<%= ctx %>/ShowMassRecordsWizard.do">
<input type="hidden" name="actiontype" value="<%= esc(actiontype) %>">
<input type="hidden" name="module" value="<%= esc(module) %>">
<input type="hidden" name="operation_mode" value="search">
<input type="hidden" name="cvid" value="<%= esc(request.getParameter("cvid")) %>">
<input type="hidden" name="display_cust_view_name" value="<%= esc(request.getParameter("display_cust_view_name")) %>">
<table>
<% if ("mass_transfer".equals(actiontype)) { %>
<tr><td><label for="fromUserId">From user (id)</label></td><td><input type="text" name="fromUserId" id="fromUserId" value="<%= esc(request.getParameter("fromUserId")) %>">
  <a href="<%= ctx %>/Search.do?searchmodule=ownername&amp;fldName=fromUserName&amp;fldId=fromUserId" target="lookup">Choose user</a></td></tr>
<tr><td><label for="SalesManId">To user (id)</label></td><td><input type="text" name="SalesManId" id="SalesManId" value="<%= esc(request.getParameter("SalesManId")) %>">
  <a href="<%= ctx %>/Search.do?searchmodule=ownername&amp;fldName=SalesManName&amp;fldId=SalesManId" target="lookup">Choose user</a></td></tr>
<% } %>
<% if ("mass_email".equals(actiontype)) { %>
<tr><td><label for="emailTemplateId">E-mail template</label><input type="hidden" name="val" value="search"></td><td><select name="emailTemplateId" id="emailTemplateId">
<%
        Map folders = TemplateUtil.getAllTemplates();
        for (Iterator f = folders.values().iterator(); f.hasNext(); ) {
            for (Iterator t = ((List) f.next()).iterator(); t.hasNext(); ) {
                Object[] template = (Object[]) t.next();
                String id = String.valueOf(template[1]);
%><option value="<%= esc(id) %>"<%= id.equals(request.getParameter("emailTemplateId")) ? " selected" : "" %>><%= esc(template[0]) %></option>
<%
            }
        }
%></select></td></tr>
<% } %>
<tr><td><label for="booleanoperator">Match</label></td><td><select name="booleanoperator" id="booleanoperator">
  <option value="and"<%= "or".equals(request.getParameter("booleanoperator")) ? "" : " selected" %>>all of the conditions</option>
  <option value="or"<%= "or".equals(request.getParameter("booleanoperator")) ? " selected" : "" %>>any of the conditions</option></select></td></tr>
<%
    int n = 0;
    for (Iterator s = sections == null ? Collections.EMPTY_LIST.iterator() : sections.values().iterator(); s.hasNext(); ) {
        Map fields = (Map) s.next();
        for (Iterator it = fields.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry field = (Map.Entry) it.next();
            String value = (String) field.getValue();
            String[] parts = value.split(":");
            String type = FieldUtil.getFieldDataType(fieldDo, parts[0], parts[1]);
            n++;
            String valueName = type.equals("D") ? "searchdate" : type.equals("N") ? "searchnum" : "searchtext";
            String conditionName = type.equals("D") ? "datecondition" : type.equals("N") ? "numcondition" : "textcondition";
            String[] conditions = type.equals("D") ? DATE : type.equals("N") ? NUMBER : TEXT;
%><tr><td><label for="v<%= n %>"><%= esc(field.getKey()) %></label>
  <input type="hidden" name="searchfield<%= n %>" value="<%= esc(value) %>"><input type="hidden" name="searchfieldtype<%= n %>" value="<%= type %>"></td>
  <td><select name="<%= conditionName + n %>"><%= options(conditions, request.getParameter(conditionName + n)) %></select>
  <input type="text" name="<%= valueName + n %>" id="v<%= n %>" value="<%= esc(request.getParameter(valueName + n)) %>"><%= type.equals("D") ? " (" + esc(datePattern) + ")" : "" %></td></tr>
<%
        }
    }
%>
</table>
<input type="submit" value="Search">
</form>
<%
    // the listed records' ids for the next step, under the name it reads
    Object listed = request.getAttribute("DisplayRecordDetails");
    if (listed instanceof TableModel) {
        TableModel m = (TableModel) listed;
        StringBuffer ids = new StringBuffer();
        for (int r = 0; r < m.getRowCount(); r++) ids.append(m.getValueAt(r, 0)).append(';');
        if ("mass_delete".equals(actiontype)) {
            request.setAttribute("idlist", ids.toString());
        } else if ("mass_changestatus".equals(actiontype)) {
            request.setAttribute("listofids", ids.toString());
            request.setAttribute("target", "MassRecords");
        } else {
            request.setAttribute("id", ids.toString());
            if ("mass_transfer".equals(actiontype)) request.setAttribute("target", "listview");
        }
    }
%>
