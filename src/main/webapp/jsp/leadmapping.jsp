<%-- Lead custom field mapping for conversion (tiles body of crm.leadmapping), /CustomFieldMapping.do: for each
     lead custom field, the account, contact and potential custom field of the same data type its value is
     copied to when a lead is converted (form bean leadCustomMappingForm, properties "<lead field id>_Accounts",
     "_Contacts", "_Potentials"; 0 for none). The fields come from the maps CustomFieldMappingAction left in
     CustomFieldMappingDBService.maptable ("<module>FldName": id -> label, "<module>FldDataType": id -> type).
     Posts to /UpdateCustomFieldMapping.do. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, com.adventnet.crm.common.actions.LeadCustomMappingForm,
                 com.adventnet.crm.leads.util.CustomFieldMappingDBService" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    LeadCustomMappingForm form = (LeadCustomMappingForm) request.getAttribute("leadCustomMappingForm");
    Map leadNames = (Map) CustomFieldMappingDBService.maptable.get("LeadsFldName");
    Map leadTypes = (Map) CustomFieldMappingDBService.maptable.get("LeadsFldDataType");
    String[] modules = {"Accounts", "Contacts", "Potentials"};
%>
<form method="post" action="<%= ctx %>/UpdateCustomFieldMapping.do">
<table border="1">
<tr><th>Lead field</th><% for (int m = 0; m < modules.length; m++) { %><th><%= modules[m] %></th><% } %></tr>
<%  for (Iterator it = leadNames.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry lead = (Map.Entry) it.next();
        Object type = leadTypes.get(lead.getKey()); %>
<tr><td><%= esc(lead.getValue()) %></td>
<%      for (int m = 0; m < modules.length; m++) {
            String property = lead.getKey() + "_" + modules[m];
            Object chosen = form == null ? null : form.getProperty(property);
            Map names = (Map) CustomFieldMappingDBService.maptable.get(modules[m] + "FldName");
            Map types = (Map) CustomFieldMappingDBService.maptable.get(modules[m] + "FldDataType"); %>
<td><select name="property(<%= property %>)">
<%          for (Iterator f = names.entrySet().iterator(); f.hasNext(); ) {
                Map.Entry fld = (Map.Entry) f.next();
                boolean none = Long.valueOf(0).equals(fld.getKey());
                if (!none && !types.get(fld.getKey()).equals(type)) continue; %>
<option value="<%= esc(fld.getKey()) %>"<%= String.valueOf(fld.getKey()).equals(String.valueOf(chosen)) ? " selected" : "" %>><%= esc(fld.getValue()) %></option>
<%          } %></select></td>
<%      } %>
</tr>
<%  } %>
</table>
<input type="submit" value="Save">
</form>
