<%-- Included by page.jsp for the module customization steps. It adds what those actions leave to the view:
     the links of a module's field list (/EntityFieldCustomize), the fields of a task or event with the same
     links (/ActivityFieldCustomize, actType Task or Event: the fields of the Tasks or Events tab), the current
     pick-list values (/DBtoSession, posted as listarea), the current terms (/EditTCValue), the current layout as the XML that /SaveLayout
     reads (/PageLayout), and the form that replaces a pick-list value in the records (/ReplaceComboValue). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, java.net.URLEncoder, javax.swing.table.TableModel, org.apache.struts.Globals,
                 org.apache.struts.action.ActionMapping, com.adventnet.ds.query.Column, com.adventnet.ds.query.Criteria,
                 com.adventnet.persistence.DataObject, com.adventnet.persistence.Row,
                 com.adventnet.crm.common.util.CommonDBService, com.adventnet.crm.common.util.ComboDBService,
                 com.adventnet.crm.common.util.PersistenceCacheUtil" %>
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

    static String enc(Object o) throws Exception {
        return o == null ? "" : URLEncoder.encode(String.valueOf(o), "UTF-8");
    }

    static int column(TableModel m, String name) {
        for (int c = 0; c < m.getColumnCount(); c++) if (name.equals(m.getColumnName(c))) return c;
        return -1;
    }

    // The rows of a table of the tab, in the order of a sequence column.
    static List rows(String table, Long tabId, final String sequence) throws Exception {
        DataObject d = PersistenceCacheUtil.getNonCachePersistenceHandle().get(table, new Criteria(new Column(table, "TABID"), tabId, 0));
        List l = new ArrayList();
        for (Iterator it = d.getRows(table); it != null && it.hasNext(); ) l.add(it.next());
        Collections.sort(l, new Comparator() {
            public int compare(Object a, Object b) {
                Object x = ((Row) a).get(sequence), y = ((Row) b).get(sequence);
                long i = x == null ? 0 : ((Number) x).longValue(), j = y == null ? 0 : ((Number) y).longValue();
                return i < j ? -1 : (i == j ? 0 : 1);
            }
        });
        return l;
    }

    // One <field> element as SaveLayoutAction reads it; its behavior from PRESENCE 2 (required) and READONLYTYPE.
    static String field(Row f, String extra) {
        Object presence = f.get("PRESENCE");
        String behavior = Boolean.TRUE.equals(f.get("READONLYTYPE")) ? "readonly"
            : (presence != null && ((Number) presence).longValue() == 2 ? "required" : "normal");
        return "<field id=\"" + f.get("FIELDID") + "\" name=\"" + esc(f.get("FIELDLABEL")) + "\" type=\"" + f.get("GENERATEDTYPE")
            + "\" colname=\"" + esc(f.get("COLUMNNAME")) + "\" tablename=\"" + esc(f.get("TABLENAME")) + "\" behavior=\"" + behavior
            + "\" uitype=\"" + f.get("UITYPE") + "\" order=\"" + f.get("FIELDSEQUENCE") + "\"" + extra + "/>";
    }
%>
<%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
    String ctx = request.getContextPath();
    String module = request.getParameter("module");
    if (module == null) module = (String) request.getAttribute("module");

    boolean activity = path.equals("/ActivityFieldCustomize") && request.getParameter("actType") != null;
    if (activity) module = request.getParameter("actType") + "s";
    if (path.equals("/EntityFieldCustomize") || activity) {
        TableModel m = activity ? (TableModel) CommonDBService.getModuleFields(module) : (TableModel) request.getAttribute("EntityFieldList");
%><p><a href="<%= ctx %>/PageLayout.do?module=<%= enc(module) %>">Page layout</a>
<% if (!activity) { %>| <a href="<%= ctx %>/FetchRelatedList.do?module=<%= enc(module) %>">Related lists</a><% } %>
<% if ("Activities".equals(module)) { %>| <a href="<%= ctx %>/ActivityFieldCustomize.do?module=Activities&amp;actType=Task">Task fields</a> |
<a href="<%= ctx %>/ActivityFieldCustomize.do?module=Activities&amp;actType=Event">Event fields</a><% } %></p>
<%
        if (m != null) {
            int id = column(m, "FIELDID"), label = column(m, "FIELDLABEL"), ui = column(m, "UITYPE"), gen = column(m, "GENERATEDTYPE"), len = column(m, "MAXIMUMLEN");
%><ul>
<%
            for (int r = 0; r < m.getRowCount(); r++) {
                Object fieldId = m.getValueAt(r, id), fieldLabel = m.getValueAt(r, label);
                String q = "module=" + enc(module) + "&fieldId=" + enc(fieldId) + "&fieldName=" + enc(fieldLabel);
                boolean custom = "2".equals(String.valueOf(m.getValueAt(r, gen)));
                boolean picklist = "2".equals(String.valueOf(m.getValueAt(r, ui)));
                boolean terms = "Terms and Conditions".equals(fieldLabel);
                if (!activity && !custom && !picklist && !terms) continue;
%><li><%= esc(fieldLabel) %>:
<% if (custom) { %><a href="<%= ctx %>/DBtoSession.do?<%= q %>&fieldLength=<%= enc(m.getValueAt(r, len)) %>&actionType=edit">Edit</a>
<a href="<%= ctx %>/DeleteCustomField.do?module=<%= enc(module) %>&id=<%= enc(fieldId) %>">Delete</a><% } %>
<% if (picklist) { %><a href="<%= ctx %>/DBtoSession.do?<%= q %>">Values</a>
<a href="<%= ctx %>/ReplaceComboValue.do?<%= q %>&comboName=<%= enc(fieldLabel) %>&option=Edit">Replace a value</a><% } %>
<% if (terms) { %><a href="<%= ctx %>/EditTCValue.do?<%= q %>">Terms</a><% } %>
</li>
<%
            }
%></ul>
<%
        }
    } else if (path.equals("/DBtoSession") && !"edit".equals(request.getParameter("actionType")) && request.getParameter("fieldId") != null) {
        // the values after "-None-", one a line, as UpdateDBAction reads them
        Vector values = ComboDBService.getAllowedValues(new Long(request.getParameter("fieldId")));
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            if ("-None-".equals(values.get(i))) continue;
            list.append(values.get(i)).append('\n');
        }
        request.setAttribute("listarea", list.toString());
    } else if (path.equals("/EditTCValue") && module != null) {
        request.setAttribute("terms", CommonDBService.getTCValue(module));
    } else if (path.equals("/PageLayout") && module != null) {
        // the sections that are present (but the related lists) with their shown fields; the hidden fields apart
        Long tabId = CommonDBService.getpcId(module);
        List sections = rows("CrmSection", tabId, "SECTIONSEQUENCE");
        List fields = rows("CrmField", tabId, "FIELDSEQUENCE");
        StringBuffer shown = new StringBuffer("<layout>\n");
        StringBuffer hidden = new StringBuffer("<layout>\n");
        for (int i = 0; i < sections.size(); i++) {
            Row s = (Row) sections.get(i);
            if ("Related List Section".equals(s.get("NAME")) || new Long(0).equals(s.get("PRESENCE"))) continue;
            Object tabTraversal = s.get("TABTRAVERSAL");
            shown.append("<section id=\"").append(s.get("SECTIONID")).append("\" state=\"U\" name=\"").append(esc(s.get("NAME")))
                 .append("\" order=\"").append(s.get("SECTIONSEQUENCE")).append("\" tabOrder=\"")
                 .append(tabTraversal != null && ((Number) tabTraversal).intValue() == 1 ? "TD" : "LR").append("\">\n");
            for (int j = 0; j < fields.size(); j++) {
                Row f = (Row) fields.get(j);
                if (!s.get("SECTIONID").equals(f.get("SECTIONID"))) continue;
                if (new Long(0).equals(f.get("PRESENCE"))) {
                    hidden.append("  ").append(field(f, " sectionid=\"" + f.get("SECTIONID") + "\"")).append('\n');
                } else {
                    shown.append("  ").append(field(f, "")).append('\n');
                }
            }
            shown.append("</section>\n");
        }
        request.setAttribute("pcId", String.valueOf(tabId));
        request.setAttribute("xmlcontent1", shown.append("</layout>").toString());
        request.setAttribute("xmlcontent2", hidden.append("</layout>").toString());
    } else if (path.equals("/ReplaceComboValue") && request.getParameter("fieldId") != null) {
        Vector values = ComboDBService.getAllowedValues(new Long(request.getParameter("fieldId")));
        request.setAttribute("pageHandled", Boolean.TRUE);
%><form method="post" action="<%= ctx %>/ReplaceComboValue.do">
<input type="hidden" name="module" value="<%= esc(module) %>">
<input type="hidden" name="fieldId" value="<%= esc(request.getParameter("fieldId")) %>">
<input type="hidden" name="comboName" value="<%= esc(request.getParameter("comboName")) %>">
<table>
<tr><td><label for="originalStr">Replace</label></td><td><select name="originalStr" id="originalStr">
<% for (int i = 0; i < values.size(); i++) { %><option><%= esc(values.get(i)) %></option>
<% } %></select></td></tr>
<tr><td><label for="replaceStr">with</label></td><td><input type="text" name="replaceStr" id="replaceStr"></td></tr>
<tr><td><label for="isNew">add it to the values</label></td><td><input type="checkbox" name="isNew" id="isNew" value="true"></td></tr>
</table>
<input type="submit" value="Replace">
</form>
<%
    }
%>
