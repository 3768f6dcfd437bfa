<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.Iterator, com.adventnet.crm.common.util.CommonDBService,
                 com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%-- Web-to-lead / web-to-case form builder (crm.web2entity, /Web2EntityWizard.do?module=Leads|Cases):
     one check box per field of the module the user's role may see (CommonDBService.getColumnObject,
     as GenerateHtmlAction reads them), named by the field's label and ticked when the field is on the
     web form now (CrmField WEBTOLEAD / WEBTOCASE), and the password the generated form signs in with
     (webPassword). Posts to /GenerateHtml.do. --%>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<') b.append("&lt;");
            else if (ch == '>') b.append("&gt;");
            else if (ch == '&') b.append("&amp;");
            else if (ch == '"') b.append("&quot;");
            else b.append(ch);
        }
        return b.toString();
    }
%>
<%
    String ctx = request.getContextPath();
    String module = request.getParameter("module");
    String column = "Cases".equals(module) ? "WEBTOCASE" : "WEBTOLEAD";
    DataObject fields = CommonDBService.getColumnObject(module);
%>
<p><a href="<%= ctx %><%= "Cases".equals(module) ? "/WebToCaseSet.do" : "/WebToLeadSet.do" %>">Settings</a></p>
<form method="post" action="<%= ctx %>/GenerateHtml.do">
<input type="hidden" name="module" value="<%= esc(module) %>">
<table>
<%
    Iterator rows = fields == null ? null : fields.getRows("CrmField");
    int n = 0;
    while (rows != null && rows.hasNext()) {
        Row row = (Row) rows.next();
        String label = (String) row.get("FIELDLABEL");
        boolean on = Boolean.TRUE.equals(row.get(column));
        n++;
%><tr><td><input type="checkbox" name="<%= esc(label) %>" id="field<%= n %>"<%= on ? " checked" : "" %>></td><td><label for="field<%= n %>"><%= esc(label) %></label></td></tr>
<%  } %>
<tr><td><label for="webPassword">webPassword</label></td><td><input type="password" name="webPassword" id="webPassword"></td></tr>
</table>
<input type="submit" value="Generate">
</form>
