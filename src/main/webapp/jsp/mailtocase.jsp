<%-- Mail-to-case settings (tiles body of crm.mailtocase), /MailToCase.do with the form bean mailDetails. When the
     organization has stored settings (the bean holds its support address) and the step is not mailtocaseedit,
     they are shown with a link to change them (actionName mailtocaseedit); otherwise the form posts them
     (actionName submailcase; actionType edit when stored settings are changed): the support address's local
     part (supportId), its owner (supportOwnerId), enabled (status), per-product addresses (enableProduct, and
     per product productId(id), supportedProduct(id), productSupportId(id), productOwnerId(id)), and how often
     the mailbox is read (repeatRate; Custom: every hours/minutes from startDate startTime). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, com.adventnet.crm.common.util.PersistenceCacheUtil, com.adventnet.crm.common.util.DateTimeUtils,
                 com.adventnet.crm.common.util.CommonDBService,
                 com.adventnet.crm.security.util.SecurityUtil, com.adventnet.crm.workflow.util.MailDetails" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sel(boolean b) {
        return b ? " selected" : "";
    }

    static String users(List users, Object chosen) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < users.size(); i++) {
            Object[] u = (Object[]) users.get(i);
            b.append("<option value=\"").append(esc(u[1])).append("\"").append(sel(String.valueOf(u[1]).equals(String.valueOf(chosen))))
             .append(">").append(esc(u[0])).append("</option>");
        }
        return b.toString();
    }
%>
<%
    String ctx = request.getContextPath();
    MailDetails details = (MailDetails) request.getAttribute("mailDetails");
    String actionName = request.getParameter("actionName");
    boolean stored = details.getSupportId() != null && details.getSupportId().indexOf('@') >= 0;
    Map names = details.getProductNameHashMap() == null ? new HashMap() : details.getProductNameHashMap();
    Map owners = details.getProductOwnerNameHashMap() == null ? new HashMap() : details.getProductOwnerNameHashMap();
    Map addresses = details.getProductSupportIdHashMap() == null ? new HashMap() : details.getProductSupportIdHashMap();
    Map supported = details.getSupportedProductHashMap() == null ? new HashMap() : details.getSupportedProductHashMap();
    Map ownerIds = details.getProductOwnerIdHashMap() == null ? new HashMap() : details.getProductOwnerIdHashMap();

%><h2>Mail to case</h2>
<%
    if (stored && !"mailtocaseedit".equals(actionName)) {
%><table border="1">
<tr><th>Support address</th><td><%= esc(details.getSupportId()) %></td></tr>
<tr><th>Cases go to</th><td><%= esc(details.getSupportOwner() != null ? details.getSupportOwner() : CommonDBService.getSalesManName(details.getSupportOwnerId())) %></td></tr>
<tr><th>Enabled</th><td><%= details.getStatus() ? "yes" : "no" %></td></tr>
<tr><th>Mailbox read</th><td><%= "Custom".equals(details.getRepeatRate()) ? "every " + esc(details.getHours()) + " h " + esc(details.getMinutes()) + " min" : esc(details.getRepeatRate()) %>
 from <%= esc(details.getStartDate()) %> <%= esc(details.getStartTime()) %></td></tr>
<tr><th>Created</th><td><%= esc(details.getCreatedBy()) %>, <%= esc(details.getCreatedTime()) %></td></tr>
<tr><th>Modified</th><td><%= esc(details.getModifiedBy()) %>, <%= esc(details.getModifiedTime()) %></td></tr>
<tr><th>Per-product addresses</th><td><%= details.getEnableProduct() ? "yes" : "no" %></td></tr>
</table>
<% if (details.getEnableProduct() && !names.isEmpty()) { %>
<table border="1">
<tr><th>Product</th><th>Supported</th><th>Support address</th><th>Cases go to</th></tr>
<%      for (Iterator it = names.entrySet().iterator(); it.hasNext(); ) { Map.Entry p = (Map.Entry) it.next(); %>
<tr><td><%= esc(p.getValue()) %></td><td><%= Boolean.TRUE.equals(supported.get(p.getKey())) ? "yes" : "no" %></td><td><%= esc(addresses.get(p.getKey())) %></td><td><%= esc(owners.get(p.getKey())) %></td></tr>
<%      } %>
</table>
<% } %>
<p><a href="<%= ctx %>/MailToCase.do?actionName=mailtocaseedit">Change</a></p>
<%
    } else {
        String login = request.getUserPrincipal().getName();
        List users = SecurityUtil.getAllUsers(PersistenceCacheUtil.getCompanyId(login));
        String datePattern = DateTimeUtils.getUserDatePattern(PersistenceCacheUtil.getUserId(login));
        String rate = details.getRepeatRate() == null ? "Custom" : details.getRepeatRate();
        String startDate = details.getStartDate() == null ? new java.text.SimpleDateFormat(datePattern).format(new Date()) : details.getStartDate();
        String startTime = details.getStartTime() == null ? new java.text.SimpleDateFormat("HH:mm").format(new Date()) : details.getStartTime();
%><form method="post" action="<%= ctx %>/MailToCase.do">
<input type="hidden" name="actionName" value="submailcase">
<% if ("edit".equals(details.getActionType())) { %><input type="hidden" name="actionType" value="edit"><% } %>
<table>
<tr><td><label for="supportId">Support address</label></td><td><input type="text" name="supportId" id="supportId" value="<%= esc(details.getSupportId()) %>">@helpdesk.example</td></tr>
<tr><td><label for="supportOwnerId">Cases go to</label></td><td><select name="supportOwnerId" id="supportOwnerId"><%= users(users, details.getSupportOwnerId()) %></select></td></tr>
<tr><td><label for="status">Enabled</label></td><td><input type="checkbox" name="status" id="status" value="true"<%= details.getStatus() || details.getSupportId() == null ? " checked" : "" %>></td></tr>
<tr><td><label for="repeatRate">Read the mailbox</label></td><td><select name="repeatRate" id="repeatRate">
<%      String[] rates = {"Custom", "Hourly", "Daily", "Weekly", "Monthly", "Yearly"};
        for (int i = 0; i < rates.length; i++) { %><option<%= sel(rates[i].equalsIgnoreCase(rate)) %>><%= rates[i] %></option><% } %></select>
 Custom: every <input type="text" size="2" name="hours" value="<%= esc(details.getHours() == null ? "1" : details.getHours()) %>"> h
 <input type="text" size="2" name="minutes" value="<%= esc(details.getMinutes() == null ? "0" : details.getMinutes()) %>"> min</td></tr>
<tr><td><label for="startDate">Starting (<%= esc(datePattern) %>, HH:mm)</label></td><td><input type="text" name="startDate" id="startDate" value="<%= esc(startDate) %>">
 <input type="text" name="startTime" value="<%= esc(startTime) %>"></td></tr>
<tr><td><label for="enableProduct">Per-product addresses</label></td><td><input type="checkbox" name="enableProduct" id="enableProduct" value="true"<%= details.getEnableProduct() ? " checked" : "" %>></td></tr>
</table>
<% if (!names.isEmpty()) { %>
<table border="1">
<tr><th>Product</th><th>Supported</th><th>Support address</th><th>Cases go to</th></tr>
<%      for (Iterator it = names.entrySet().iterator(); it.hasNext(); ) { Map.Entry p = (Map.Entry) it.next(); String k = esc(p.getKey()); %>
<tr><td><input type="hidden" name="productId(<%= k %>)" value="<%= k %>"><%= esc(p.getValue()) %></td>
<td><input type="checkbox" name="supportedProduct(<%= k %>)" value="true"<%= Boolean.TRUE.equals(supported.get(p.getKey())) ? " checked" : "" %>></td>
<td><input type="text" name="productSupportId(<%= k %>)" value="<%= esc(addresses.get(p.getKey())) %>">@helpdesk.example</td>
<td><select name="productOwnerId(<%= k %>)"><option value="">the support address's owner</option><%= users(users, ownerIds.get(p.getKey())) %></select></td></tr>
<%      } %>
</table>
<% } %>
<input type="submit" value="Save">
</form>
<%  } %>
