<%-- Fragment answers (no layout) of the actions a page calls in the background:
     /SaveField: the saved value (outputValue) or, when isSuccess is false, nothing;
     /AutoCompleteFetch: the matching names (acResult, name -> id), one list item each;
     a record saved with ajax=1 (/CreateContact, /CreateCommonModule...): a link to it (id, type and module parameters);
     /WorkFlowRule (tasks or alerts added to a rule): a link back to the rule;
     /PortalSetUp (portal settings saved): a link back to the settings;
     the rest (custom view or search results, dashboard, field permissions): the
     request attributes the action set, as plain HTML. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, javax.swing.table.TableModel, org.apache.struts.Globals, org.apache.struts.action.ActionMapping" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String render(Object v, int depth) {
        if (v == null) return "";
        if (depth > 3) return esc(v);
        StringBuffer b = new StringBuffer();
        if (v instanceof TableModel) {
            TableModel m = (TableModel) v;
            b.append("<table border=\"1\"><tr>");
            for (int c = 0; c < m.getColumnCount(); c++) b.append("<th>").append(esc(m.getColumnName(c))).append("</th>");
            b.append("</tr>");
            for (int r = 0; r < m.getRowCount(); r++) {
                b.append("<tr>");
                for (int c = 0; c < m.getColumnCount(); c++) b.append("<td>").append(esc(m.getValueAt(r, c))).append("</td>");
                b.append("</tr>");
            }
            b.append("</table>");
        } else if (v instanceof Map) {
            b.append("<table border=\"1\">");
            for (Iterator it = ((Map) v).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                b.append("<tr><td>").append(render(e.getKey(), depth + 1)).append("</td><td>").append(render(e.getValue(), depth + 1)).append("</td></tr>");
            }
            b.append("</table>");
        } else if (v instanceof Collection || v instanceof Object[]) {
            Collection col = v instanceof Collection ? (Collection) v : Arrays.asList((Object[]) v);
            b.append("<ul>");
            for (Iterator it = col.iterator(); it.hasNext(); ) b.append("<li>").append(render(it.next(), depth + 1)).append("</li>");
            b.append("</ul>");
        } else {
            b.append(esc(v));
        }
        return b.toString();
    }
%>
<%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
    String ctx = request.getContextPath();
    if (path.equals("/SaveField")) {
        if (!Boolean.FALSE.equals(request.getAttribute("isSuccess")) && !"false".equals(String.valueOf(request.getAttribute("isSuccess")))) {
            out.write(esc(request.getAttribute("outputValue")));
        }
    } else if (path.equals("/AutoCompleteFetch")) {
        Map result = (Map) request.getAttribute("acResult");
%><ul>
<%      for (Iterator it = result == null ? Collections.EMPTY_LIST.iterator() : result.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next(); %><li id="<%= esc(e.getValue()) %>"><%= esc(e.getKey()) %></li>
<%      } %></ul>
<%
    } else if (path.equals("/Security") && "view".equals(request.getParameter("actionName"))) {
        // field permissions saved (the ajaxeditsave forward)
%><p>Saved. <a href="<%= ctx %>/Security.do?actionName=viewFields&amp;roleId=<%= esc(request.getParameter("roleId")) %>&amp;module=<%= esc(request.getParameter("module")) %>">Back to the fields</a></p>
<%
    } else if (path.equals("/WorkFlowRule")) {
        // tasks or alerts added to a rule (the ajaxRule and alertRule forwards)
%><p>Added. <a href="<%= ctx %>/WorkFlowRule.do?step=showRule&amp;ruleId=<%= esc(request.getAttribute("ruleId")) %>">Back to the rule</a></p>
<%
    } else if (path.equals("/PortalSetUp")) {
        // portal settings saved (the ajaxview forward)
%><p>Saved. <a href="<%= ctx %>/PortalSetUp.do?step=view">Back to the portal settings</a></p>
<%
    } else if (mapping == null || request.getParameter("ajax") != null && request.getAttribute("id") != null) {
        // a record saved in the background: its page
        Object id = request.getParameter("id") != null ? request.getParameter("id") : request.getAttribute("id");
        String module = request.getParameter("module") != null ? request.getParameter("module") : (String) request.getAttribute("module");
        if (id != null) {
%><p>Saved: <a href="<%= ctx %>/ShowEntityInfo.do?module=<%= esc(module) %>&amp;id=<%= esc(id) %>"><%= esc(module) %> <%= esc(id) %></a></p>
<%      }
    } else {
        Set skip = new HashSet(Arrays.asList(new String[]{"title_key", "title_param_key", "reqTime", "skintype", "modulemap", "singular_modmap"}));
        List names = new ArrayList();
        for (Enumeration en = request.getAttributeNames(); en.hasMoreElements(); ) {
            String name = (String) en.nextElement();
            if (name.indexOf('.') >= 0 || skip.contains(name) || name.equals(mapping.getName())) continue;
            names.add(name);
        }
        Collections.sort(names);
%><table border="1">
<%      for (int i = 0; i < names.size(); i++) { String name = (String) names.get(i); %><tr><th><%= esc(name) %></th><td><%= render(request.getAttribute(name), 0) %></td></tr>
<%      } %></table>
<%
    }
%>
