<%-- Forecast pages (tiles body of crm.forecast), told apart by the mapping that led here:
     /CreateEntity (module Forecasts): choose year and quarter, on to /potentials/ForecastDetails;
     /potentials/ForecastDetails: the forecast sheet (form bean forecastForm, potFCModel1..3 = the user's potentials
       closing in each month) posting to /potentials/CreateForecast (actionType=Edit and forecastId when editing),
       or back to itself with reCalculate=reCalculate; fcPotIdList / fcCatIdList carry the potentials' forecast
       categories as "," lists in the same order;
     /potentials/ViewForecast: the stored forecast (forecastForm, potFCModel1..3, fcHModel = history). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, javax.swing.table.TableModel, org.apache.struts.Globals, org.apache.struts.action.ActionMapping,
                 org.apache.struts.action.DynaActionForm, org.apache.struts.util.LabelValueBean,
                 com.adventnet.crm.potentials.util.PotentialDBService" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    static String month(Object m) {
        if (!(m instanceof Integer)) return "";
        int i = ((Integer) m).intValue();
        return i >= 1 && i <= 12 ? new java.text.DateFormatSymbols().getMonths()[i - 1] : String.valueOf(i);
    }
    static Object val(DynaActionForm f, String name) {
        Object v = f == null ? null : f.get(name);
        return v == null || v.getClass() == Object.class ? "" : v; // an unset Object property holds a bare Object
    }
%>
<%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
    String ctx = request.getContextPath();
    DynaActionForm f = (DynaActionForm) request.getAttribute("forecastForm");
    if (path.equals("/CreateEntity")) {
        Calendar now = Calendar.getInstance();
        int quarter = now.get(Calendar.MONTH) / 3 + 1;
%>
<form method="post" action="<%= ctx %>/potentials/ForecastDetails.do">
<table>
<tr><td><label for="forecastYear">Year</label></td><td><input type="text" id="forecastYear" name="forecastYear" value="<%= now.get(Calendar.YEAR) %>"></td></tr>
<tr><td><label for="forecastQuarter">Quarter</label></td><td><select id="forecastQuarter" name="forecastQuarter">
<% for (int q = 1; q <= 4; q++) { %><option value="<%= q %>"<%= q == quarter ? " selected" : "" %>>Q<%= q %></option><% } %>
</select></td></tr>
</table>
<input type="submit" value="Next">
</form>
<%
    } else if (path.equals("/potentials/ForecastDetails")) {
        boolean editing = "Edit".equals(request.getParameter("actionType"));
        List categories = PotentialDBService.getAllFcCategoriesList();
        StringBuffer potIds = new StringBuffer(), catIds = new StringBuffer();
%>
<h2><%= esc(val(f, "forecastName")) %> (<%= esc(val(f, "fcStartDate")) %> - <%= esc(val(f, "fcEndDate")) %>)</h2>
<form method="post" action="<%= ctx %>/potentials/CreateForecast.do" onsubmit="var l=[];for(var i=0;i<this.elements.length;i++){var e=this.elements[i];if(e.name.indexOf('fcCat_')==0)l.push(e.value);}this.fcCatIdList.value=l.join(',');">
<input type="hidden" name="forecastName" value="<%= esc(val(f, "forecastName")) %>">
<input type="hidden" name="forecastYear" value="<%= esc(val(f, "forecastYear")) %>">
<input type="hidden" name="forecastQuarter" value="<%= esc(val(f, "forecastQuarter")) %>">
<% if (editing) { %>
<input type="hidden" name="actionType" value="Edit">
<input type="hidden" name="forecastId" value="<%= esc(val(f, "forecastId")) %>">
<% } %>
<table border="1">
<tr><th>Month</th><th>Quota</th><th>Commit</th><th>Best case</th><th>Closed</th><th>Pipeline</th></tr>
<% for (int i = 1; i <= 3; i++) { %>
<tr><td><%= month(f.get("forecastMonth" + i)) %>
  <input type="hidden" name="forecastMonth<%= i %>" value="<%= esc(val(f, "forecastMonth" + i)) %>">
  <input type="hidden" name="forecastDetailsId<%= i %>" value="<%= esc(val(f, "forecastDetailsId" + i)) %>"></td>
  <td><input type="text" name="forecastQuota<%= i %>" value="<%= esc(val(f, "forecastQuota" + i)) %>"></td>
  <td><input type="text" name="commitAmount<%= i %>" value="<%= esc(val(f, "commitAmount" + i)) %>"></td>
  <td><input type="text" name="bestcaseAmount<%= i %>" value="<%= esc(val(f, "bestcaseAmount" + i)) %>"></td>
  <td><%= esc(val(f, "closedAmount" + i)) %></td><td><%= esc(val(f, "pipelineAmount" + i)) %></td></tr>
<% } %>
<tr><th>Total</th><td></td><td></td><td></td><td><%= esc(val(f, "totalClosedAmount")) %></td><td><%= esc(val(f, "totalPipelineAmount")) %></td></tr>
</table>
<%
        Map chosen = (Map) request.getAttribute("potFcCatMap");
        for (int i = 1; i <= 3; i++) {
            TableModel m = (TableModel) request.getAttribute("potFCModel" + i);
%>
<h3><%= month(f.get("forecastMonth" + i)) %></h3>
<% if (m == null || m.getRowCount() == 0) { %><p>No potentials.</p><% } else { %>
<table border="1">
<tr><th>Potential</th><th>Amount</th><th>Stage</th><th>Closing date</th><th>Forecast category</th></tr>
<%
            for (int r = 0; r < m.getRowCount(); r++) {
                Object potId = m.getValueAt(r, 0);
                Object catId = m.getValueAt(r, 5);
                if (chosen != null && chosen.get(potId) != null) catId = chosen.get(potId);
                potIds.append(potIds.length() > 0 ? "," : "").append(potId);
                catIds.append(catIds.length() > 0 ? "," : "").append(catId);
%>
<tr><td><a href="<%= ctx %>/ShowEntityInfo.do?module=Potentials&id=<%= potId %>"><%= esc(m.getValueAt(r, 1)) %></a></td>
  <td><%= esc(m.getValueAt(r, 2)) %></td><td><%= esc(m.getValueAt(r, 3)) %></td><td><%= esc(m.getValueAt(r, 4)) %></td>
  <td><select name="fcCat_<%= potId %>">
<%              for (Iterator it = categories.iterator(); it.hasNext(); ) { LabelValueBean c = (LabelValueBean) it.next(); %>
    <option value="<%= esc(c.getValue()) %>"<%= c.getValue().equals(String.valueOf(catId)) ? " selected" : "" %>><%= esc(c.getLabel()) %></option>
<%              } %>
  </select></td></tr>
<%          } %>
</table>
<%      } } %>
<input type="hidden" name="fcPotIdList" value="<%= potIds %>">
<input type="hidden" name="fcCatIdList" value="<%= catIds %>">
<input type="submit" value="Save">
<input type="submit" name="reCalculate" value="reCalculate" formaction="<%= ctx %>/potentials/ForecastDetails.do">
</form>
<%
    } else if (f != null) {
%>
<p><a href="<%= ctx %>/potentials/ForecastDetails.do?actionType=Edit&forecastId=<%= esc(val(f, "forecastId")) %>">Edit</a> |
   <a href="<%= ctx %>/ShowDetails.do?module=Forecasts">Back to the list</a></p>
<table>
<tr><th>Forecast</th><td><%= esc(val(f, "forecastName")) %></td><th>Owner</th><td><%= esc(val(f, "fctOwnerName")) %></td></tr>
<tr><th>Created by</th><td><%= esc(val(f, "fctCrBy")) %> <%= esc(val(f, "fctCreatedTime")) %></td>
    <th>Modified by</th><td><%= esc(val(f, "fctModBy")) %> <%= esc(val(f, "fctModifiedTime")) %></td></tr>
</table>
<table border="1">
<tr><th>Month</th><th>Quota</th><th>Commit</th><th>% of quota</th><th>Best case</th><th>Closed</th><th>Pipeline</th></tr>
<% for (int i = 1; i <= 3; i++) { %>
<tr><td><%= month(f.get("forecastMonth" + i)) %></td><td><%= esc(val(f, "forecastQuota" + i)) %></td>
  <td><%= esc(val(f, "commitAmount" + i)) %></td><td><%= esc(val(f, "quotaPercent" + i)) %></td>
  <td><%= esc(val(f, "bestcaseAmount" + i)) %></td><td><%= esc(val(f, "closedAmount" + i)) %></td>
  <td><%= esc(val(f, "pipelineAmount" + i)) %></td></tr>
<% } %>
<tr><th>Total</th><td><%= esc(val(f, "totalQuota")) %></td><td><%= esc(val(f, "totalCommitAmount")) %></td>
  <td><%= esc(val(f, "totalquotaPercent")) %></td><td><%= esc(val(f, "totalBestcaseAmount")) %></td>
  <td><%= esc(val(f, "totalClosedAmount")) %></td><td><%= esc(val(f, "totalPipelineAmount")) %></td></tr>
</table>
<% for (int i = 1; i <= 3; i++) { %>
<h3><%= month(f.get("forecastMonth" + i)) %></h3>
<jsp:include page="model.jsp"><jsp:param name="model" value="<%= \"potFCModel\" + i %>"/><jsp:param name="link" value="/ShowEntityInfo.do?module=Potentials&id="/></jsp:include>
<% } %>
<h3>History</h3>
<jsp:include page="model.jsp"><jsp:param name="model" value="fcHModel"/></jsp:include>
<%
    }
%>
