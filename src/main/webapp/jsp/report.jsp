<%-- Reports and dashboards (tiles body of crm.report).
     /ShowDetails.do?module=Reports: the report folders and their reports (reportsList).
     /CustomReport.do (CustomizeReportAction): step=0 chooses the modules of a new report (posts curstep=0);
       the wizard (showWizard: ReportObject, sections, numericCols, discreteColSections, mtxColHeaderSections,
       dateCols) posts actionItem=updateAndRun; addChart/editChart (chartConfig) post actionItem=updateChartAndRun;
       a run (jasperPrint, chartDetails, ReportObject, reportId) shows the report, its chart (/ChartServlet) and
       the report's actions.
     /Dashboard.do: the dashboards (DashboardUtil) and their items as images (/ImageServlet). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, net.sf.jasperreports.engine.*, net.sf.jasperreports.engine.export.*,
                 org.apache.struts.Globals, org.apache.struts.action.ActionMapping,
                 com.adventnet.crm.reports.util.Report, com.adventnet.crm.reports.util.ReportCustomizationUtil,
                 com.adventnet.crm.dashboards.util.DashboardUtil" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // whether two "table:column:alias" names are the same table and column (stored filters keep another alias)
    static boolean sameColumn(String a, String b) {
        if (a == null || b == null) return false;
        String[] x = a.split(":"), y = b.split(":");
        return a.equals(b) || x.length > 1 && y.length > 1 && x[0].equals(y[0]) && x[1].equals(y[1]);
    }

    // <option>s of the columns of sections (section name -> (label -> column)), with "none" first when asked
    static String options(Map sections, String selected, boolean none) {
        StringBuffer b = new StringBuffer();
        if (none) b.append("<option value=\"none\">none</option>");
        if (sections == null) return b.toString();
        for (Iterator s = sections.entrySet().iterator(); s.hasNext(); ) {
            Map.Entry sec = (Map.Entry) s.next();
            if (!(sec.getValue() instanceof Map)) continue;
            b.append("<optgroup label=\"").append(esc(sec.getKey())).append("\">");
            for (Iterator f = ((Map) sec.getValue()).entrySet().iterator(); f.hasNext(); ) {
                Map.Entry fld = (Map.Entry) f.next();
                String v = String.valueOf(fld.getValue());
                b.append("<option value=\"").append(esc(v)).append("\"").append(sameColumn(v, selected) ? " selected" : "").append(">")
                 .append(esc(fld.getKey())).append("</option>");
            }
            b.append("</optgroup>");
        }
        return b.toString();
    }

    // a column of the report as the wizard names it, "table:column:alias" (the report keeps String[]{table, column, alias, ...})
    static String col(Object o) {
        if (o instanceof String[]) {
            String[] a = (String[]) o;
            return a[0] + ":" + a[1] + ":" + a[2];
        }
        return o == null ? null : String.valueOf(o);
    }

    // The chart's data as a table: the XML data set of DashboardUtil.getXMLDataSet (graph > set name/value [> series name/value];
    // it writes the links' "&" bare)
    static String chartData(String xml) throws Exception {
        org.w3c.dom.Element g = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;)", "&amp;")))).getDocumentElement();
        StringBuffer b = new StringBuffer("<table border=\"1\" class=\"chart\"><caption>").append(esc(g.getAttribute("chartType"))).append("</caption><tr><th>")
            .append(esc(g.getAttribute("xaxisname"))).append("</th>");
        if (g.getAttribute("seriesname").length() > 0) b.append("<th>").append(esc(g.getAttribute("seriesname"))).append("</th>");
        b.append("<th>").append(esc(g.getAttribute("yaxisname"))).append("</th></tr>");
        org.w3c.dom.NodeList sets = g.getElementsByTagName("set");
        for (int i = 0; i < sets.getLength(); i++) {
            org.w3c.dom.Element set = (org.w3c.dom.Element) sets.item(i);
            org.w3c.dom.NodeList series = set.getElementsByTagName("series");
            if (series.getLength() == 0) {
                b.append("<tr><td>").append(esc(set.getAttribute("name"))).append("</td><td>").append(esc(set.getAttribute("value"))).append("</td></tr>");
            }
            for (int j = 0; j < series.getLength(); j++) {
                org.w3c.dom.Element se = (org.w3c.dom.Element) series.item(j);
                b.append("<tr><td>").append(esc(set.getAttribute("name"))).append("</td><td>").append(esc(se.getAttribute("name")))
                 .append("</td><td>").append(esc(se.getAttribute("value"))).append("</td></tr>");
            }
        }
        return b.append("</table>").toString();
    }

    static String tableData(javax.swing.table.TableModel m) {
        StringBuffer b = new StringBuffer("<table border=\"1\"><tr>");
        for (int c = 0; c < m.getColumnCount(); c++) b.append("<th>").append(esc(m.getColumnName(c))).append("</th>");
        b.append("</tr>");
        for (int r = 0; r < m.getRowCount(); r++) {
            b.append("<tr>");
            for (int c = 0; c < m.getColumnCount(); c++) b.append("<td>").append(esc(m.getValueAt(r, c))).append("</td>");
            b.append("</tr>");
        }
        return b.append("</table>").toString();
    }

    static Object at(List l, int i) {
        return l != null && l.size() > i ? col(l.get(i)) : null;
    }

    // whether a column of the form (one or more "table:column:alias;" parts) is among the report's columns
    static boolean chosen(List cols, String value) {
        if (cols == null) return false;
        String[] parts = value.split(";");
        for (int i = 0; i < cols.size(); i++) {
            String c = col(cols.get(i));
            for (int j = 0; j < parts.length; j++) if (parts[j].equals(c)) return true;
        }
        return false;
    }

    static String sortOptions(List cols, int i) {
        boolean asc = true;
        if (cols != null && cols.size() > i && cols.get(i) instanceof String[] && ((String[]) cols.get(i)).length > 3) asc = !"false".equals(((String[]) cols.get(i))[3]);
        return "<option" + (asc ? " selected" : "") + ">Ascending</option><option" + (asc ? "" : " selected") + ">Descending</option>";
    }
%>
<%
    String ctx = request.getContextPath();
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
    String actionItem = request.getParameter("actionItem");
    Report report = (Report) request.getAttribute("ReportObject");
    Object reportId = request.getAttribute("reportId");
    Map reportsList = (Map) request.getAttribute("reportsList");
    String show;
    if (path.equals("/Dashboard")) show = "dashboard";
    else if (path.equals("/DashboardComponentWizard")) show = "dbwizard";
    else if (path.equals("/CustomizeReportFolder")) show = "folder";
    else if (path.equals("/ShowDetails")) show = "list";
    else if ("0".equals(request.getParameter("step"))) show = "step0";
    else if ("addChart".equals(actionItem) || "editChart".equals(actionItem)) show = "chart";
    else if (request.getAttribute("sections") != null && request.getAttribute("jasperPrint") == null
             && ("0".equals(request.getParameter("curstep")) || "customize".equals(actionItem))) show = "wizard";
    else show = "run";
%>
<% if (!path.equals("/Dashboard") && !path.equals("/DashboardComponentWizard")) { %>
<p>
  <a href="<%= ctx %>/ShowDetails.do?module=Reports">All reports</a> |
  <a href="<%= ctx %>/CustomReport.do?step=0">New report</a> |
  <a href="<%= ctx %>/CustomizeReportFolder.do?step=newReportFolder">New folder</a> |
  <a href="<%= ctx %>/ScheduleReport.do?step=showAllSchedules">Scheduled reports</a> |
  <a href="<%= ctx %>/Dashboard.do?action=showAllDashboards">Dashboards</a>
</p>
<% } %>
<%
    if (show.equals("list")) {
        // folder {name, description, id, category} -> reports {name, description, id, customizable, category, type}
        if (reportsList == null || reportsList.isEmpty()) {
%><p>No reports.</p><%
        }
        for (Iterator it = reportsList == null ? Collections.EMPTY_LIST.iterator() : reportsList.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            Object[] folder = (Object[]) e.getKey();
            List reports = (List) e.getValue();
%><h2><%= esc(folder[0]) %></h2>
<p><%= esc(folder[1]) %> <a href="<%= ctx %>/CustomizeReportFolder.do?step=editReportFolder&amp;reportFolderId=<%= esc(folder[2]) %>">Edit folder</a></p>
<%          if (reports.isEmpty()) { %><p>No reports in this folder.</p><% } else { %>
<table border="1">
<tr><th>Report</th><th>Description</th><th>Type</th></tr>
<%              for (int i = 0; i < reports.size(); i++) { Object[] r = (Object[]) reports.get(i); %>
<tr><td><a href="<%= ctx %>/CustomReport.do?actionItem=run&amp;reportId=<%= esc(r[2]) %>&amp;repType=<%= esc(r[5]) %>"><%= esc(r[0]) %></a></td><td><%= esc(r[1]) %></td><td><%= esc(r[5]) %></td></tr>
<%              } %>
</table>
<%          }
        }
    } else if (show.equals("folder")) {
        // a new folder (posts step=createReportFolder) or one to edit (folderDetails {name, description, id, "-1" everyone | "<id>" only me | {user, role}, ..., category})
        Object[] fd = (Object[]) request.getAttribute("folderDetails");
        String access = fd == null ? "-1" : fd[3] == null ? "selUsers" : String.valueOf(fd[3]);
%><form method="post" action="<%= ctx %>/CustomizeReportFolder.do">
<input type="hidden" name="step" value="<%= fd == null ? "createReportFolder" : "updateReportFolder" %>">
<% if (fd != null) { %><input type="hidden" name="reportFolderId" value="<%= esc(fd[2]) %>"><% } %>
<table>
<tr><td><label for="folderName">Name</label></td><td><input type="text" name="folderName" id="folderName" value="<%= esc(fd == null ? null : fd[0]) %>"></td></tr>
<tr><td><label for="folderDesc">Description</label></td><td><input type="text" name="folderDesc" id="folderDesc" value="<%= esc(fd == null ? null : fd[1]) %>"></td></tr>
<tr><td>Visible to</td><td><label><input type="radio" name="allowedUsers" value="allUsers"<%= access.equals("-1") ? " checked" : "" %>> everyone</label>
<label><input type="radio" name="allowedUsers" value="noUsers"<%= !access.equals("-1") && !access.equals("selUsers") ? " checked" : "" %>> only me</label>
<label><input type="radio" name="allowedUsers" value="selUsers"<%= access.equals("selUsers") ? " checked" : "" %>> these users and roles</label>
<input type="text" name="selUsers" title="role:&lt;id&gt;;user:&lt;id&gt;;"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (fd != null) { %>
<form method="post" action="<%= ctx %>/CustomizeReportFolder.do">
<input type="hidden" name="step" value="delReportFolder">
<input type="hidden" name="reportFolderId" value="<%= esc(fd[2]) %>">
<input type="submit" value="Delete this folder">
</form>
<%  }
    } else if (show.equals("step0")) {
        // a new report: the primary module and, for it, the related modules to report with it
        String[] primaries = ReportCustomizationUtil.getPrimaryModules();
%><form method="post" action="<%= ctx %>/CustomReport.do">
<input type="hidden" name="curstep" value="0">
<table border="1">
<tr><th>Primary module</th><th>Related modules</th></tr>
<%      for (int i = 0; i < primaries.length; i++) {
            String[] related = ReportCustomizationUtil.getRelatedModules(primaries[i]); %>
<tr><td><label><input type="radio" name="primarymodule" value="<%= esc(primaries[i]) %>"<%= i == 0 ? " checked" : "" %>> <%= esc(primaries[i]) %></label></td>
<td><% for (int j = 0; related != null && j < related.length; j++) { %><label><input type="checkbox" name="<%= esc(primaries[i]) %>relatedmodule" value="<%= esc(related[j]) %>"> <%= esc(related[j]) %></label> <% } %></td></tr>
<%      } %>
</table>
<input type="submit" value="Next">
</form>
<%
    } else if (show.equals("wizard")) {
        Map sections = (Map) request.getAttribute("sections");
        Map numericCols = (Map) request.getAttribute("numericCols");
        Map discrete = (Map) request.getAttribute("discreteColSections");
        Map mtxCols = (Map) request.getAttribute("mtxColHeaderSections");
        List selected = report.getSelectColumns();
        List groups = report.getGroupingColumns();
        List rowHdr = report.getRowHeaderColumns();
        List colHdr = report.getColHeaderColumns();
        List totals = report.getColumnsToTotal();
        List folders = ReportCustomizationUtil.getAllFolders();
        String type = report.getReportType() == null ? "tabular" : report.getReportType();
%><form method="post" action="<%= ctx %>/CustomReport.do" onsubmit="return joinColumns(this);">
<input type="hidden" name="actionItem" value="updateAndRun">
<input type="hidden" name="reportId" value="<%= esc(report.getId()) %>">
<% if (report.getOrgRepId() != null) { %><input type="hidden" name="orgRepId" value="<%= esc(report.getOrgRepId()) %>"><% } %>
<input type="hidden" name="modulesString" value="<%= esc(report.getReportModulesString()) %>">
<input type="hidden" name="selectedColumnsString" value="">
<script type="text/javascript">
// the action reads the chosen columns as one string, each column followed by ";"
function joinColumns(form) {
  var s = "";
  for (var i = 0; i < form.elements.length; i++) {
    var e = form.elements[i];
    if (e.name == "column" && e.checked) s += e.value + (e.value.charAt(e.value.length - 1) == ";" ? "" : ";");
  }
  form.selectedColumnsString.value = s;
  return true;
}
</script>
<h2>Report</h2>
<table>
<tr><td><label for="reportName">Name</label></td><td><input type="text" name="reportName" id="reportName" value="<%= esc(report.getTitle()) %>"></td></tr>
<tr><td><label for="reportDesc">Description</label></td><td><input type="text" name="reportDesc" id="reportDesc" value="<%= esc(report.getDescription()) %>"></td></tr>
<tr><td><label for="folder">Folder</label></td><td><select name="folder" id="folder">
<%      for (int i = 0; folders != null && i < folders.size(); i++) {
            Object f = folders.get(i);
            Object id = f instanceof Object[] ? ((Object[]) f)[1] : f;
            Object name = f instanceof Object[] ? ((Object[]) f)[0] : f;
            if (f instanceof Object[] && ((Object[]) f).length > 0 && !(((Object[]) f)[0] instanceof String)) { id = ((Object[]) f)[0]; name = ((Object[]) f)[1]; } %>
<option value="<%= esc(id) %>"<%= String.valueOf(id).equals(String.valueOf(report.getRepFolderId())) ? " selected" : "" %>><%= esc(name) %></option>
<%      } %>
</select></td></tr>
<tr><td><label for="isSaved">Keep the report in the folder</label></td><td><input type="checkbox" name="isSaved" id="isSaved" value="true"<%= report.getId() == null || report.getIsSaved() ? " checked" : "" %>></td></tr>
<tr><td>Type</td><td>
<label><input type="radio" name="reportType" value="tabular"<%= type.equals("tabular") ? " checked" : "" %>> tabular</label>
<label><input type="radio" name="reportType" value="summary"<%= type.equals("summary") ? " checked" : "" %>> summary (grouped)</label>
<label><input type="radio" name="reportType" value="matrix"<%= type.equals("matrix") ? " checked" : "" %>> matrix</label>
</td></tr>
</table>

<h2>Columns</h2>
<%      for (Iterator s = sections.entrySet().iterator(); s.hasNext(); ) {
            Map.Entry sec = (Map.Entry) s.next(); %>
<p><strong><%= esc(sec.getKey()) %></strong><br>
<%          for (Iterator f = ((Map) sec.getValue()).entrySet().iterator(); f.hasNext(); ) {
                Map.Entry fld = (Map.Entry) f.next();
                String v = String.valueOf(fld.getValue()); %>
<label><input type="checkbox" name="column" value="<%= esc(v) %>"<%= chosen(selected, v) ? " checked" : "" %>> <%= esc(fld.getKey()) %></label>
<%          } %></p>
<%      } %>

<h2>Totals</h2>
<table border="1">
<tr><th>Column</th><th>Sum</th><th>Average</th><th>Lowest</th><th>Highest</th></tr>
<%      // numericCols: entity -> (label -> "table:column:label"); an operation is the Jasper calculation code (2 sum, 3 average, 4 lowest, 5 highest)
        String[] ops = {"2", "3", "4", "5"};
        for (Iterator m = numericCols == null ? Collections.EMPTY_LIST.iterator() : numericCols.values().iterator(); m.hasNext(); )
        for (Iterator n = ((Map) m.next()).entrySet().iterator(); n.hasNext(); ) {
            Map.Entry col = (Map.Entry) n.next(); %>
<tr><td><%= esc(col.getKey()) %></td><% for (int i = 0; i < ops.length; i++) { %><td><input type="checkbox" name="cb:<%= esc(col.getValue()) %>:<%= ops[i] %>" value="on"<%= totals != null && totals.contains(col.getValue() + ":" + ops[i]) ? " checked" : "" %>></td><% } %></tr>
<%      } %>
</table>

<h2>Grouping (summary reports)</h2>
<% for (int g = 1; g <= 3; g++) { Object cur = at(groups, g - 1); %>
<p>Group <%= g %>: <select name="Group<%= g %>"><%= options(discrete, cur == null ? null : String.valueOf(cur), true) %></select>
<select name="Sort<%= g %>"><%= sortOptions(groups, g - 1) %></select></p>
<% } %>

<h2>Rows and columns (matrix reports)</h2>
<p>Row heading: <select name="RowHeader1"><%= options(discrete, at(rowHdr, 0) == null ? null : String.valueOf(at(rowHdr, 0)), true) %></select>
<select name="RowHdrSort1"><%= sortOptions(rowHdr, 0) %></select></p>
<p>Column heading: <select name="ColHeader1"><%= options(mtxCols, at(colHdr, 0) == null ? null : String.valueOf(at(colHdr, 0)), true) %></select>
<select name="ColHdrSort1"><%= sortOptions(colHdr, 0) %></select></p>

<h2>Filters</h2>
<%      // the report's filters (criterias: {"table:column:alias", condition, value, kind T|B|N|D}), then empty rows
        Map crit = report.getCriteria();
        List cl = crit == null ? null : (List) crit.get("criterias");
        int rows = Math.max(3, cl == null ? 0 : cl.size());
        boolean any = crit != null && "OR".equals(String.valueOf(crit.get("logical_operator")));
        String[][] conds = {{"T", "is", "isn't", "contains", "doesn't contain", "starts with", "ends with"}, {"N", "=", "<>", "<", "<=", ">", ">="}, {"D", "is", "isn't", "is before", "is after"}}; %>
<p><label><input type="radio" name="booleanoperator" value="and"<%= any ? "" : " checked" %>> all of these</label>
<label><input type="radio" name="booleanoperator" value="or"<%= any ? " checked" : "" %>> any of these</label></p>
<table border="1">
<tr><th>Column</th><th>Kind</th><th>Condition</th><th>Value</th></tr>
<% for (int i = 1; i <= rows; i++) {
       String[] c = cl != null && i <= cl.size() ? (String[]) cl.get(i - 1) : null;
       String kind = c == null ? "T" : "B".equals(c[3]) ? "T" : c[3]; %>
<tr>
<td><select name="searchfield<%= i %>"><%= options(sections, c == null ? null : c[0], true) %></select></td>
<td><select name="searchfieldtype<%= i %>"><option value="T"<%= kind.equals("T") ? " selected" : "" %>>text</option><option value="N"<%= kind.equals("N") ? " selected" : "" %>>number</option><option value="D"<%= kind.equals("D") ? " selected" : "" %>>date</option></select></td>
<td><% for (int k = 0; k < conds.length; k++) { String[] cs = conds[k]; %><%= cs[0].equals("T") ? "text" : cs[0].equals("N") ? "number" : "date" %>: <select name="<%= cs[0].equals("T") ? "text" : cs[0].equals("N") ? "num" : "date" %>condition<%= i %>"><option>None</option><%
       for (int j = 1; j < cs.length; j++) { %><option<%= c != null && kind.equals(cs[0]) && cs[j].equals(c[1]) ? " selected" : "" %>><%= esc(cs[j]) %></option><% } %></select><br><% } %></td>
<td>text: <input type="text" name="searchtext<%= i %>" value="<%= c != null && kind.equals("T") ? esc(c[2]) : "" %>"><br>number: <input type="text" name="searchnum<%= i %>" value="<%= c != null && kind.equals("N") ? esc(c[2]) : "" %>"><br>date: <input type="text" name="searchdate<%= i %>" value="<%= c != null && kind.equals("D") ? esc(c[2]) : "" %>"></td>
</tr>
<% } %>
</table>
<input type="submit" value="Run">
</form>
<%
    } else if (show.equals("chart")) {
        Map sections = (Map) request.getAttribute("discreteColSections");
        Map cc = (Map) request.getAttribute("chartConfig");
        Object chartType = cc == null ? null : cc.get("chartType");
        String[][] types = {{"0", "horizontal bar"}, {"1", "horizontal bar, grouped"}, {"2", "horizontal bar, stacked"},
            {"3", "vertical bar"}, {"4", "vertical bar, grouped"}, {"5", "vertical bar, stacked"}, {"10", "vertical bar, stacked to 100%"},
            {"6", "line"}, {"7", "line, grouped"}, {"8", "pie"}, {"9", "funnel"}};
        Report details = report;
        List groups = details == null ? null : details.getGroupingColumns();
%><form method="post" action="<%= ctx %>/CustomReport.do">
<input type="hidden" name="actionItem" value="updateChartAndRun">
<input type="hidden" name="reportId" value="<%= esc(reportId) %>">
<table>
<tr><td><label for="chartType">Chart</label></td><td><select name="chartType" id="chartType">
<%      for (int i = 0; i < types.length; i++) { %><option value="<%= types[i][0] %>"<%= types[i][0].equals(String.valueOf(chartType)) ? " selected" : "" %>><%= types[i][1] %></option><% } %>
</select></td></tr>
<tr><td>Values (y axis)</td><td><select name="yaxis"><option value="none">record count</option>
<%      // the report's totals, "table:column:alias:<Jasper calculation code>" (2 sum, 3 average, 4 lowest, 5 highest)
        List totals = details == null ? null : details.getColumnsToTotal();
        String[] opNames = {"", "count", "sum", "average", "lowest", "highest"};
        for (int i = 0; totals != null && i < totals.size(); i++) {
            String t = String.valueOf(totals.get(i));
            String[] parts = t.split(":");
            int op = Integer.parseInt(parts[parts.length - 1]); %><option value="<%= esc(t) %>"<%= cc != null && sameColumn(t, (String) cc.get("dataColumn")) && t.endsWith(String.valueOf(cc.get("dataColumn")).substring(String.valueOf(cc.get("dataColumn")).lastIndexOf(':'))) ? " selected" : "" %>><%= op < opNames.length ? opNames[op] : "" %> of <%= esc(parts[2]) %></option><%
        } %>
</select></td></tr>
<tr><td>Groups (x axis)</td><td><select name="xaxis"><option value="none">none</option>
<%      for (int i = 0; groups != null && i < groups.size(); i++) { String g = col(groups.get(i)); %><option value="<%= esc(g) %>"<%= cc != null && sameColumn(g, (String) cc.get("catagoryColumn")) ? " selected" : "" %>><%= esc(((String[]) groups.get(i))[2]) %></option><% } %>
</select></td></tr>
<tr><td>Series (stacked bars; the groups of a pie)</td><td><select name="series"><option value="none">none</option>
<%      for (int i = 0; groups != null && i < groups.size(); i++) { String g = col(groups.get(i)); %><option value="<%= esc(g) %>"<%= cc != null && sameColumn(g, (String) cc.get("seriesColumn")) ? " selected" : "" %>><%= esc(((String[]) groups.get(i))[2]) %></option><% } %>
</select></td></tr>
</table>
<input type="submit" value="Save chart and run">
</form>
<%
    } else if (show.equals("run")) {
        JasperPrint print = (JasperPrint) request.getAttribute("jasperPrint");
        Map chart = (Map) request.getAttribute("chartDetails");
        if (report == null && reportId != null) {
            // the action stops short of ReportObject when the report fails to run; its actions are still offered
            try { report = ReportCustomizationUtil.getReportDetails(Long.valueOf(String.valueOf(reportId))); } catch (Exception e) { report = null; }
        }
        if (report != null) {
            // the date filter applied to this run goes on to the exports
            String filter = "";
            if (request.getParameter("stdDateFilterField") != null) {
                String[] names = {"stdDateFilterField", "stdDateFilter", "startdate", "enddate"};
                for (int i = 0; i < names.length; i++) {
                    String v = request.getParameter(names[i]);
                    filter += "&" + names[i] + "=" + java.net.URLEncoder.encode(v == null ? "" : v, "UTF-8");
                }
            }
%><h2><%= esc(report.getTitle()) %></h2>
<p><%= esc(report.getDescription()) %></p>
<p>
  <a href="<%= ctx %>/CustomReport.do?actionItem=customize&amp;reportId=<%= esc(reportId) %>">Customize</a> |
  <a href="<%= ctx %>/CustomReport.do?actionItem=<%= report.getChartConfiguration() == null || report.getChartConfiguration().isEmpty() ? "addChart" : "editChart" %>&amp;reportId=<%= esc(reportId) %>">Chart</a> |
  <a href="<%= ctx %>/CustomReport.do?actionItem=run&amp;showDetails=false&amp;reportId=<%= esc(reportId) %>&amp;repType=<%= esc(report.getReportType()) %>">Hide details</a> |
<% if (print != null) { /* a run without records has nothing to export */ %>
  <a href="<%= ctx %>/ExportReport.do?fileType=pdf&amp;reportId=<%= esc(reportId) %><%= esc(filter) %>">PDF</a> |
  <a href="<%= ctx %>/ExportReport.do?fileType=xls&amp;reportId=<%= esc(reportId) %><%= esc(filter) %>">Excel</a> |
  <a href="<%= ctx %>/ExportReport.do?fileType=csv&amp;reportId=<%= esc(reportId) %><%= esc(filter) %>">CSV</a> |
<% } %>
  <a href="<%= ctx %>/ScheduleReport.do?step=newReportSchedule&amp;reportId=<%= esc(reportId) %>">Schedule</a>
</p>
<%
            // the standard date filter: a date column (dateCols: entity -> (label -> "table:column:label")) and a period
            Map dateCols = (Map) request.getAttribute("dateCols");
            Map saved = report.getStdDateFilters();
            String dateField = request.getParameter("stdDateFilterField");
            if (dateField == null && saved != null) dateField = (String) saved.get("stdDateFilterField");
            String period = request.getParameter("stdDateFilter");
            if (period == null && saved != null) period = (String) saved.get("stdDateFilter");
            String[] periods = {"custom", "yesterday", "today", "tomorrow", "lastweek", "thisweek", "nextweek", "lastmonth", "thismonth", "nextmonth",
                "lastquarter", "thisquarter", "nextquarter", "lastyear", "thisyear", "nextyear", "lastfq", "thisfq", "nextfq", "lastfy", "thisfy", "nextfy",
                "last7days", "last30days", "last60days", "last90days", "last120days", "next7days", "next30days", "next60days", "next90days", "next120days"};
            if (dateCols != null && !dateCols.isEmpty()) {
%><form method="get" action="<%= ctx %>/CustomReport.do">
<input type="hidden" name="actionItem" value="run">
<input type="hidden" name="reportId" value="<%= esc(reportId) %>">
<input type="hidden" name="repType" value="<%= esc(report.getReportType()) %>">
<label>Date column <select name="stdDateFilterField">
<%              for (Iterator m = dateCols.values().iterator(); m.hasNext(); )
                for (Iterator n = ((Map) m.next()).entrySet().iterator(); n.hasNext(); ) {
                    Map.Entry dc = (Map.Entry) n.next(); %><option value="<%= esc(dc.getValue()) %>"<%= String.valueOf(dc.getValue()).equals(dateField) ? " selected" : "" %>><%= esc(dc.getKey()) %></option><%
                } %>
</select></label>
<label>Period <select name="stdDateFilter"><% for (int i = 0; i < periods.length; i++) { %><option<%= periods[i].equals(period) ? " selected" : "" %>><%= periods[i] %></option><% } %></select></label>
<label>From <input type="text" name="startdate" size="10" value="<%= esc(request.getParameter("startdate")) %>"></label>
<label>To <input type="text" name="enddate" size="10" value="<%= esc(request.getParameter("enddate")) %>"></label>
<input type="submit" value="Filter">
</form>
<%          } %>
<% if (!report.getIsSaved()) { %>
<form method="post" action="<%= ctx %>/CustomReport.do">
  <input type="hidden" name="actionItem" value="runAndSave">
  <input type="hidden" name="reportId" value="<%= esc(reportId) %>">
<%          // the save reads the filters again: the report's own, as the wizard posts them
            Map crit = report.getCriteria();
            List cl = crit == null ? null : (List) crit.get("criterias"); %>
  <input type="hidden" name="booleanoperator" value="<%= crit != null && "OR".equals(String.valueOf(crit.get("logical_operator"))) ? "or" : "and" %>">
<%          for (int i = 1; cl != null && i <= cl.size(); i++) {
                String[] c = (String[]) cl.get(i - 1);
                String kind = "B".equals(c[3]) ? "T" : c[3];
                String box = kind.equals("T") ? "text" : kind.equals("N") ? "num" : "date"; %>
  <input type="hidden" name="searchfield<%= i %>" value="<%= esc(c[0]) %>"><input type="hidden" name="searchfieldtype<%= i %>" value="<%= esc(kind) %>">
  <input type="hidden" name="<%= box %>condition<%= i %>" value="<%= esc(c[1]) %>"><input type="hidden" name="search<%= box %><%= i %>" value="<%= esc(c[2]) %>">
<%          } %>
  <input type="submit" value="Save this report">
</form>
<% } %>
<form method="post" action="<%= ctx %>/CustomReport.do">
  <input type="hidden" name="actionItem" value="saveAs">
  <input type="hidden" name="reportId" value="<%= esc(reportId) %>">
  <label>Save as <input type="text" name="reportName"></label>
  <label>Description <input type="text" name="reportDesc"></label>
  <label>Folder <select name="folder">
<%          List folders = ReportCustomizationUtil.getAllFolders();
            for (int i = 0; folders != null && i < folders.size(); i++) {
                Object f = folders.get(i);
                Object id = f, name = f;
                if (f instanceof Object[]) {
                    Object[] a = (Object[]) f;
                    if (a.length > 1 && a[0] instanceof String) { name = a[0]; id = a[1]; } else if (a.length > 1) { id = a[0]; name = a[1]; }
                } %><option value="<%= esc(id) %>"><%= esc(name) %></option><%
            } %>
  </select></label>
  <input type="submit" value="Save as">
</form>
<form method="post" action="<%= ctx %>/CustomReport.do">
  <input type="hidden" name="actionItem" value="delete">
  <input type="hidden" name="reportId" value="<%= esc(reportId) %>">
  <input type="submit" value="Delete this report">
</form>
<%
        }
        if (chart != null && !chart.isEmpty()) {
            // the chart's data (the image servlets draw nothing: no code builds the "chart" image they ask ChartUtil for)
%><%= chartData(DashboardUtil.getXMLDataSet((HashMap) chart, "")) %>
<%      }
        if (print == null) {
%><p>No records to show.</p>
<%      } else {
            StringBuffer html = new StringBuffer();
            JRHtmlExporter exporter = new JRHtmlExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            exporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, html);
            exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
            exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
            exporter.setParameter(JRHtmlExporterParameter.BETWEEN_PAGES_HTML, "");
            exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");
            exporter.exportReport();
            out.write(html.toString());
        }
    } else if (show.equals("dbwizard")) {
        // add/edit a dashboard component: step 0 picks the kind, title and source report (posts curStep=0, step=1);
        // step 1 (ReportObject) picks the chart and its axes, or the rows of a table (posts action=updateDashboardSettings)
        com.adventnet.crm.dashboards.util.DashboardComponent comp = (com.adventnet.crm.dashboards.util.DashboardComponent) request.getAttribute("DashboardComponent");
        Map cc = (Map) request.getAttribute("chartConfig");
        String dbId = request.getParameter("dbId");
        if (dbId == null && comp != null) dbId = comp.getDashboardId();
        String mode = request.getParameter("mode") == null ? "add" : request.getParameter("mode");
        String compType = comp == null || comp.getType() == null ? "chart" : comp.getType();
        String compId = comp == null ? request.getParameter("componentId") : comp.getComponentId();
        String wizStep = String.valueOf(request.getAttribute("title_key"));
        if (wizStep.endsWith("step1") && report != null) {
            List groups = report.getGroupingColumns();
            List totals = report.getColumnsToTotal();
            String[] opNames = {"", "count", "sum", "average", "lowest", "highest"};
            Object chartType = cc == null ? null : cc.get("chartType");
            String[][] types = {{"3", "vertical bar"}, {"5", "vertical bar, stacked"}, {"10", "vertical bar, stacked to 100%"},
                {"6", "line"}, {"8", "pie"}, {"9", "funnel"}};
%><form method="post" action="<%= ctx %>/DashboardComponentWizard.do">
<input type="hidden" name="action" value="updateDashboardSettings">
<input type="hidden" name="mode" value="<%= esc(mode) %>">
<input type="hidden" name="dbId" value="<%= esc(dbId) %>">
<input type="hidden" name="dashboardId" value="<%= esc(comp == null ? dbId : comp.getDashboardId()) %>">
<% if (compId != null) { %><input type="hidden" name="componentId" value="<%= esc(compId) %>"><% } %>
<input type="hidden" name="componentType" value="<%= esc(compType) %>">
<input type="hidden" name="header" value="<%= esc(comp == null ? null : comp.getTitle()) %>">
<input type="hidden" name="srcReport" value="<%= esc(comp == null ? null : comp.getReportId()) %>">
<h2><%= esc(comp == null ? null : comp.getTitle()) %> (<%= esc(report.getTitle()) %>)</h2>
<table>
<% if (compType.equals("chart")) { %>
<tr><td><label for="chartType">Chart</label></td><td><select name="chartType" id="chartType" onchange="pieSeries(this.form)">
<%          for (int i = 0; i < types.length; i++) { %><option value="<%= types[i][0] %>"<%= types[i][0].equals(String.valueOf(chartType)) ? " selected" : "" %>><%= types[i][1] %></option><% } %>
</select></td></tr>
<% } else { %>
<tr><td><label for="maxRows">Rows</label></td><td><input type="text" name="maxRows" id="maxRows" value="<%= esc(cc == null || cc.get("maxRows") == null ? "10" : cc.get("maxRows")) %>"></td></tr>
<% } %>
<tr><td>Values (y axis)</td><td><select name="yaxis"><option value="none">record count</option>
<%          for (int i = 0; totals != null && i < totals.size(); i++) {
                String t = String.valueOf(totals.get(i));
                String[] parts = t.split(":");
                int op = Integer.parseInt(parts[parts.length - 1]); %><option value="<%= esc(t) %>"<%= cc != null && t.equals(cc.get("dataColumn")) ? " selected" : "" %>><%= op < opNames.length ? opNames[op] : "" %> of <%= esc(parts[2]) %></option><%
            } %>
</select></td></tr>
<tr><td>Groups (x axis)</td><td><select name="xaxis">
<%          for (int i = 0; groups != null && i < groups.size(); i++) { String g = col(groups.get(i)); %><option value="<%= esc(g) %>"<%= cc != null && g.equals(cc.get("catagoryColumn")) ? " selected" : "" %>><%= esc(((String[]) groups.get(i))[2]) %></option><% } %>
</select></td></tr>
<% if (compType.equals("chart")) { %>
<%-- a pie's slices are its series (the action draws the pie by it): required for a pie --%>
<tr><td><label for="series">Series (stacked bars; the slices of a pie, required for a pie)</label></td><td><select name="series" id="series"><option value="none"<%= "8".equals(String.valueOf(chartType)) ? " disabled" : "" %>>none</option>
<%          for (int i = 0; groups != null && i < groups.size(); i++) { String g = col(groups.get(i)); %><option value="<%= esc(g) %>"<%= cc != null && g.equals(cc.get("seriesColumn")) ? " selected" : "" %>><%= esc(((String[]) groups.get(i))[2]) %></option><% } %>
</select></td></tr>
<% } %>
</table>
<input type="submit" value="Save">
</form>
<% if (compType.equals("chart")) { %><script type="text/javascript">
// "none" is no series for a pie (chart type 8)
function pieSeries(form) {
  var series = form.elements['series'], none = series.options[0];
  none.disabled = form.elements['chartType'].value == '8';
  if (none.disabled && none.selected && series.options.length > 1) series.selectedIndex = 1;
}
</script><% } %>
<%
        } else {
            // summary and matrix reports: a component groups its values by a grouping column of the report
            Map reportList = (Map) request.getAttribute("reportList");
            String srcReport = comp == null ? null : comp.getReportId();
%><form method="post" action="<%= ctx %>/DashboardComponentWizard.do">
<input type="hidden" name="curStep" value="0">
<input type="hidden" name="step" value="1">
<input type="hidden" name="mode" value="<%= esc(mode) %>">
<input type="hidden" name="dbId" value="<%= esc(dbId) %>">
<input type="hidden" name="dashboardId" value="<%= esc(comp == null ? dbId : comp.getDashboardId()) %>">
<% if (compId != null) { %><input type="hidden" name="componentId" value="<%= esc(compId) %>"><% } %>
<table>
<tr><td>Kind</td><td><label><input type="radio" name="componentType" value="chart"<%= compType.equals("chart") ? " checked" : "" %>> chart</label>
<label><input type="radio" name="componentType" value="table"<%= compType.equals("table") ? " checked" : "" %>> table</label></td></tr>
<tr><td><label for="header">Title</label></td><td><input type="text" name="header" id="header" value="<%= esc(comp == null ? null : comp.getTitle()) %>"></td></tr>
<tr><td><label for="srcReport">Report</label></td><td><select name="srcReport" id="srcReport">
<%          for (Iterator it = reportList == null ? Collections.EMPTY_LIST.iterator() : reportList.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                List reps = (List) e.getValue();
                if (reps.isEmpty()) continue; %><optgroup label="<%= esc(((Object[]) e.getKey())[0]) %>"><%
                for (int i = 0; i < reps.size(); i++) { Object[] r = (Object[]) reps.get(i); %><option value="<%= esc(r[2]) %>"<%= String.valueOf(r[2]).equals(srcReport) ? " selected" : "" %>><%= esc(r[0]) %> (<%= esc(r[5]) %>)</option><% } %></optgroup><%
            } %>
</select></td></tr>
</table>
<input type="submit" value="Next">
</form>
<%
        }
    } else if (show.equals("dashboard")) {
        // the action's target (zoom, showAllDashboards, showDashboard) ends its title key "crm.title.dashboards.<target>"
        String action = String.valueOf(request.getAttribute("title_key"));
        action = action.substring(action.lastIndexOf('.') + 1);
%><p>
  <a href="<%= ctx %>/Dashboard.do?action=showAllDashboards">All dashboards</a> |
  <a href="<%= ctx %>/Dashboard.do?action=newDashboardFolder">New folder</a> |
  <a href="<%= ctx %>/Dashboard.do?action=newDashboard">New dashboard</a> |
  <a href="<%= ctx %>/ShowDetails.do?module=Reports">Reports</a>
</p>
<%
        // folder name -> {folder id, dashboards {name, description, id, default, category}, category}
        Map all = DashboardUtil.getAllDashboards();
        if ("zoom".equals(action)) {
            HashMap item = DashboardUtil.getDashboardItem(false, false, Long.valueOf(request.getParameter("dbItemId")), false, 800, 500);
%><%= item.get("tableModel") == null ? chartData(DashboardUtil.getXMLDataSet(item, "")) : tableData((javax.swing.table.TableModel) item.get("tableModel")) %>
<p><a href="<%= ctx %>/Dashboard.do?action=showDashboard&amp;dbId=<%= esc(request.getParameter("dbId")) %>">Back</a></p>
<%
        } else if ("showAllDashboards".equals(action)) {
            for (Iterator it = all.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                Object[] folder = (Object[]) e.getValue();
                List dbs = (List) folder[1];
%><h2><%= esc(e.getKey()) %></h2>
<p><a href="<%= ctx %>/Dashboard.do?action=editDashboardFolder&amp;dbFolderId=<%= esc(folder[0]) %>">Edit folder</a></p>
<ul>
<%              for (int i = 0; i < dbs.size(); i++) { Object[] d = (Object[]) dbs.get(i); %>
<li><a href="<%= ctx %>/Dashboard.do?action=showDashboard&amp;dbId=<%= esc(d[2]) %>"><%= esc(d[0]) %></a> <%= esc(d[1]) %><%= Boolean.TRUE.equals(d[3]) ? " (default)" : "" %></li>
<%              } %>
</ul>
<%          }
        } else {
            // one dashboard: the one asked for, else the default one, else the first
            Object dbId = request.getParameter("dbId");
            Object dbName = null;
            for (Iterator it = all.values().iterator(); it.hasNext(); ) {
                List dbs = (List) ((Object[]) it.next())[1];
                for (int i = 0; i < dbs.size(); i++) {
                    Object[] d = (Object[]) dbs.get(i);
                    if (dbId != null && String.valueOf(d[2]).equals(dbId)) dbName = d[0];
                    if (dbId == null && (Boolean.TRUE.equals(d[3]) || dbName == null)) { dbName = d[0]; if (Boolean.TRUE.equals(d[3])) dbId = String.valueOf(d[2]); }
                }
            }
            if (dbId == null) {
                for (Iterator it = all.values().iterator(); it.hasNext() && dbId == null; ) {
                    List dbs = (List) ((Object[]) it.next())[1];
                    if (!dbs.isEmpty()) { Object[] d = (Object[]) dbs.get(0); dbId = String.valueOf(d[2]); dbName = d[0]; }
                }
            }
            if (dbId == null) {
%><p>No dashboards.</p>
<%          } else {
                Object[][] items = DashboardUtil.getDashboardItems(Long.valueOf(String.valueOf(dbId)), 2);
%><h2><%= esc(dbName) %></h2>
<p><a href="<%= ctx %>/DashboardComponentWizard.do?step=0&amp;mode=add&amp;dbId=<%= esc(dbId) %>">Add a component</a> |
<a href="<%= ctx %>/Dashboard.do?action=editDashboard&amp;dbId=<%= esc(dbId) %>">Edit</a></p>
<table>
<%              for (int r = 0; r < items.length; r++) { %><tr><%
                    for (int c = 0; c < items[r].length; c++) {
                        Object[] item = (Object[]) items[r][c];
                        if (item == null) { %><td></td><% continue; } %>
<td><p><%= esc(item[0]) %></p>
<%                      HashMap data = DashboardUtil.getDashboardItem(false, false, Long.valueOf(String.valueOf(item[3])), true, 380, 260); %>
<%= data.get("tableModel") == null ? chartData(DashboardUtil.getXMLDataSet(data, "")) : tableData((javax.swing.table.TableModel) data.get("tableModel")) %>
<p><a href="<%= ctx %>/Dashboard.do?action=zoom&amp;dbItemId=<%= esc(item[3]) %>&amp;dbId=<%= esc(dbId) %>">Zoom</a> |
<a href="<%= ctx %>/DashboardComponentWizard.do?step=0&amp;mode=edit&amp;componentId=<%= esc(item[3]) %>&amp;dbId=<%= esc(dbId) %>">Edit component</a></p>
<form method="post" action="<%= ctx %>/Dashboard.do"><input type="hidden" name="action" value="delete"><input type="hidden" name="dbItemId" value="<%= esc(item[3]) %>"><input type="hidden" name="dbId" value="<%= esc(dbId) %>"><input type="submit" value="Remove"></form>
</td>
<%                  } %></tr>
<%              } %>
</table>
<%          }
        }
    }
%>
