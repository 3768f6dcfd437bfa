<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, com.adventnet.authentication.util.AuthUtil,
                 com.adventnet.crm.common.actions.ExcelDO, com.adventnet.crm.common.util.ExcelParser,
                 com.adventnet.crm.common.util.ImportDBHelper, com.adventnet.crm.common.util.ImportDBService,
                 com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%-- Import wizard (crm.import, every forward of /ImportWizard.do). Which step this is follows from
     what the action put in the request:
       upload  the file form (theFile: a .csv, or an Excel 97-2003 .xls whose first row holds the
               headers), posting curStep=1;
       map     after the upload (headers, importDataTable, importId): one choice of sheet column per
               field of the module (ImportDBService.getSections), the user's saved mapping or a header
               equal to the field's label chosen first; posts curStep=2 with currentEntityMapString
               ("table:column:index;" ..., the index of the file's column or none, as
               ImportDBService.dumpMappingsToDB reads it) and entityMapString (the same after
               "<module>=", as ImportDBHelper reads it);
       check   the mapping is saved (curStep was 2): posts curStep=3, the duplicate check;
       run     duplicateExists: the rows that match a stored record (the staging table's SEID) with
               what to do with each (operationString "row:clone|skip|overwrite;", the row key being
               ROWNUMBER, followed by SHEETNUMBER for a workbook), the lead source and assignment rule
               of imported leads; posts curStep=4, the import;
       result  accountsCreated (the import ran) or step=importOver: the summary of the staging table
               (ImportDBHelper.getLogs).
     Each step but the first can be cancelled (curStep=cancel), which drops the staging table and the
     import. A data migration (toolType=datamigration, from /DataMigration.do) carries toolType along;
     its mapping also names the file's record id column, and posting it runs the migration (result). --%>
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

    static String hidden(String name, Object value) {
        return "<input type=\"hidden\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\">\n";
    }
%>
<%
    String ctx = request.getContextPath();
    ExcelDO bean = (ExcelDO) session.getAttribute("excelDO");
    String module = bean == null ? null : bean.getModule();
    if (module == null) module = request.getParameter("module");
    String dataScope = request.getParameter("dataScope");
    if (dataScope == null && bean != null) dataScope = bean.getDataScope();
    if (dataScope == null) dataScope = "myData";
    Object importId = request.getAttribute("importId");
    if (importId == null) importId = request.getParameter("importId");
    Object table = request.getAttribute("importDataTable");
    if (table == null) table = request.getParameter("importDataTable");
    // a data migration (toolType=datamigration) maps the file's record ids too and imports right after the mapping
    String toolType = request.getParameter("toolType");
    boolean migration = "datamigration".equals(toolType);
    String curStep = request.getParameter("curStep");
    String step = request.getParameter("step");
    List headers = (List) request.getAttribute("headers");

    String stage = "upload";
    if (request.getAttribute("accountsCreated") != null || "importOver".equals(step)) stage = "result";
    else if (request.getAttribute("duplicateExists") != null || "duplicateExists".equals(step)) stage = "run";
    else if (headers != null && "2".equals(curStep)) stage = "check";
    else if (headers != null || (table != null && ("2".equals(step) || "entityMapDisplay".equals(step)))) stage = "map";
    if (!stage.equals("upload") && table == null) stage = "upload";

    String carried = hidden("module", module) + hidden("dataScope", dataScope) + hidden("importId", importId)
        + hidden("importDataTable", table) + (migration ? hidden("toolType", toolType) : "");
%>
<% if (stage.equals("upload")) { %>
<%-- toolType in the address: the page after the upload reads the request's own parameters, not the multipart fields --%>
<form method="post" action="<%= ctx %>/ImportWizard.do<%= migration ? "?toolType=datamigration" : "" %>" enctype="multipart/form-data">
<%= hidden("curStep", "1") %><%= hidden("step", "2") %>
<table>
<tr><td><label for="module">module</label></td><td><input type="text" name="module" id="module" value="<%= esc(module) %>"></td></tr>
<tr><td><label for="dataScope">dataScope</label></td><td><select name="dataScope" id="dataScope">
<option<%= "myData".equals(dataScope) ? " selected" : "" %>>myData</option>
<option<%= "myOrgData".equals(dataScope) ? " selected" : "" %>>myOrgData</option></select></td></tr>
<tr><td><label for="theFile">theFile</label></td><td><input type="file" name="theFile" id="theFile"> (.csv or Excel 97-2003 .xls, headers in the first row, at most 1000 rows and 2 MB)</td></tr>
</table>
<input type="submit" value="Upload">
</form>
<% } else if (stage.equals("map")) {
    if (headers == null) headers = ExcelParser.getHeaders(String.valueOf(table));
    Map saved = ImportDBService.getColumnMappings(AuthUtil.getUserCredential().getUserId(), module, "Excel");
    Map sections = ImportDBService.getSections(module, migration);
    StringBuffer cems = new StringBuffer();
%>
<p>File <%= esc(request.getAttribute("filename")) %>: choose the column of the file for each field (* mandatory).</p>
<form method="post" action="<%= ctx %>/ImportWizard.do" onsubmit="return buildMaps(this)">
<%= carried %><%= hidden("curStep", "2") %><%= hidden("step", "3") %>
<% if (migration) { %><%-- a migration adds every row: no row operations left in the session's form from an earlier import --%><%= hidden("operationString", "") %><% } %>
<table border="1">
<%
    for (Iterator s = sections.entrySet().iterator(); s.hasNext(); ) {
        Map.Entry section = (Map.Entry) s.next();
%><tr><th colspan="2"><%= esc(section.getKey()) %></th></tr>
<%
        for (Iterator f = ((Map) section.getValue()).entrySet().iterator(); f.hasNext(); ) {
            Map.Entry field = (Map.Entry) f.next();
            String label = (String) field.getKey();
            Object[] detail = (Object[]) field.getValue();
            String tableColumn = (String) detail[0];
            String savedHeader = saved == null ? null : (String) saved.get(tableColumn);
            int chosen = -1;
            for (int h = 0; h < headers.size() && chosen < 0; h++) {
                if (savedHeader != null && savedHeader.equals(headers.get(h))) chosen = h;
            }
            for (int h = 0; h < headers.size() && chosen < 0; h++) {
                if (label.equalsIgnoreCase(((String) headers.get(h)).trim())) chosen = h;
            }
            cems.append(tableColumn).append(':').append(chosen < 0 ? "none" : String.valueOf(chosen)).append(';');
%><tr><td><label for="map:<%= esc(tableColumn) %>"><%= esc(label) %><%= Boolean.TRUE.equals(detail[1]) ? " *" : "" %></label></td>
<td><select name="map:<%= esc(tableColumn) %>" id="map:<%= esc(tableColumn) %>"><option value="none">-None-</option>
<%          for (int h = 0; h < headers.size(); h++) { %><option value="<%= h %>"<%= h == chosen ? " selected" : "" %>><%= esc(headers.get(h)) %></option>
<%          } %></select></td></tr>
<%
        }
    }
%>
</table>
<%= hidden("entityMapString", module + "=" + cems) %><%= hidden("currentEntityMapString", cems) %>
<input type="submit" value="<%= migration ? "Save mapping and migrate" : "Save mapping" %>">
</form>
<script type="text/javascript">
function buildMaps(form) {
    var cems = "";
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.name.indexOf("map:") != 0) continue;
        cems += e.name.substring(4) + ":" + e.options[e.selectedIndex].value + ";";
    }
    form.entityMapString.value = "<%= esc(module) %>=" + cems;
    form.currentEntityMapString.value = cems;
    return true;
}
</script>
<% } else if (stage.equals("check")) { %>
<p>The mapping is saved. The next step looks for records that are already stored.</p>
<form method="post" action="<%= ctx %>/ImportWizard.do">
<%= carried %><%= hidden("curStep", "3") %><%= hidden("step", "4") %>
<input type="submit" value="Find duplicates">
</form>
<% } else if (stage.equals("run")) {
    DataObject dups = ImportDBHelper.getDuplicateImportData(String.valueOf(table));
    List dupRows = new ArrayList();
    for (Iterator it = dups.getRows(String.valueOf(table)); it != null && it.hasNext(); ) dupRows.add(it.next());
%>
<form method="post" action="<%= ctx %>/ImportWizard.do" onsubmit="return buildOperations(this)">
<%= carried %><%= hidden("curStep", "4") %><%= hidden("step", "5") %>
<% if (dupRows.isEmpty()) { %>
<p>No row of the file matches a stored record.</p>
<% } else { %>
<p>These rows match a stored record:</p>
<table border="1"><tr><th>Row</th><th>Record</th><th>Action</th></tr>
<%  for (int i = 0; i < dupRows.size(); i++) {
        Row r = (Row) dupRows.get(i);
        String key = String.valueOf(r.get("ROWNUMBER")) + (r.getColumns().contains("SHEETNUMBER") ? String.valueOf(r.get("SHEETNUMBER")) : "");
%><tr><td><%= ((Long) r.get("ROWNUMBER")).longValue() + 1 %></td>
<td><a href="<%= ctx %>/ShowEntityInfo.do?module=<%= esc(module) %>&amp;id=<%= r.get("SEID") %>"><%= r.get("SEID") %></a></td>
<td><select name="op:<%= esc(key) %>"><option value="clone">add as new</option><option value="skip">skip</option><option value="overwrite">overwrite</option></select></td></tr>
<%  } %>
</table>
<% } %>
<%= hidden("operationString", "") %>
<% if ("Leads".equals(module)) { List sources = ImportDBService.getLeadSourceTypes(); %>
<table>
<tr><td><label for="leadSource">leadSource</label></td><td><select name="leadSource" id="leadSource"><option value=""></option>
<%  for (int i = 0; i < sources.size(); i++) { %><option><%= esc(sources.get(i)) %></option>
<%  } %></select></td></tr>
<tr><td><label for="lar">lar</label></td><td><input type="text" name="lar" id="lar" value=""> (id of a lead assignment rule)</td></tr>
</table>
<% } %>
<input type="submit" value="Import">
</form>
<script type="text/javascript">
function buildOperations(form) {
    var ops = "";
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.name.indexOf("op:") == 0) ops += e.name.substring(3) + ":" + e.options[e.selectedIndex].value + ";";
    }
    form.operationString.value = ops;
    return true;
}
</script>
<% } else {
    List lines = ImportDBHelper.getLogs(String.valueOf(table), Arrays.asList(new String[] {module}));
%>
<% for (int i = 0; i < lines.size(); i++) { if (lines.get(i) != null) { %><p><%= esc(lines.get(i)) %></p>
<% } } %>
<% if (request.getAttribute("accountsCreated") != null && !"0".equals(request.getAttribute("accountsCreated"))) { %><p><%= esc(request.getAttribute("accountsCreated")) %> Accounts created.</p>
<% } %>
<p><a href="<%= ctx %>/ImportHistory.do">Import history</a> (confirm or roll back the import)</p>
<% } %>
<% if (!stage.equals("upload") && !stage.equals("result")) { %>
<form method="post" action="<%= ctx %>/ImportWizard.do">
<%= carried %><%= hidden("curStep", "cancel") %>
<input type="submit" value="Cancel import">
</form>
<% } %>
