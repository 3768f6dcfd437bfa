<%@ page import="com.adventnet.crm.common.util.PersistenceCacheUtil" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- Links to the settings and administration pages, which no module tab leads to. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>Setup</h1>
<h2>Users and organization</h2>
<ul>
  <li><a href="${ctx}/Security.do?actionName=viewAllUsers">Users</a></li>
  <li><a href="${ctx}/Security.do?actionName=viewAllRoles">Roles</a></li>
  <li><a href="${ctx}/Security.do?actionName=viewFieldRoles">Field permissions</a></li>
  <li><a href="${ctx}/Security.do?actionName=viewOrg">Organization</a></li>
  <li><a href="${ctx}/Security.do?actionName=changePassword">Change my password</a></li>
  <li><a href="${ctx}/License.do?actionType=LicOrderList">Licence</a></li>
  <li><a href="${ctx}/LoginHistory.do">Login history</a>, <a href="${ctx}/ViewAuditTrail.do">audit trail</a></li>
  <li><a href="${ctx}/MailServerConfig.do?action=view">Mail server</a></li>
</ul>
<h2>Customization</h2>
<ul>
  <li><a href="${ctx}/CustomizeTab.do">Tabs</a>, <a href="${ctx}/ViewTabList.do">tab names</a></li>
  <li><a href="${ctx}/potentials/PotentialStage.do">Potential stages</a>, <a href="${ctx}/potentials/ShowContactRole.do">contact roles</a></li>
  <li><a href="${ctx}/CustomFieldMapping.do">Lead conversion mapping</a></li>
</ul>
<form method="get" action="${ctx}/EntityFieldCustomize.do">
  Fields, pick lists, layout and related lists of
  <select name="module">
    <c:forEach var="tab" items="${tabmodulemap}"><option value="${tab.key}">${tab.value}</option></c:forEach>
  </select>
  <input type="submit" value="Show">
</form>
<h2>Data</h2>
<ul>
  <li><a href="${ctx}/ImportWizard.do?step=1&module=Leads&dataScope=myData">Import leads</a>, <a href="${ctx}/ImportHistory.do">import history</a></li>
  <li><a href="${ctx}/DataMigration.do">Data migration</a></li>
  <li><a href="${ctx}/ViewRecycleBin.do">Recycle bin</a></li>
  <li><a href="${ctx}/Documents.do">Documents</a></li>
</ul>
<form method="get" action="${ctx}/ExportEntity.do">
  Export
  <select name="module">
    <%-- the modules the export action writes: not Home, Reports, Dashboards, nor Activities (its Tasks and Events are) --%>
    <c:forEach var="tab" items="${tabmodulemap}"><c:if test="${tab.key != 'Home' && tab.key != 'Activities' && tab.key != 'Reports' && tab.key != 'Dashboards'}"><option value="${tab.key}">${tab.value}</option></c:if></c:forEach>
    <option value="Tasks">Tasks</option><option value="Events">Events</option>
  </select>
  <input type="submit" value="Export">
</form>
<h2>Automation</h2>
<ul>
  <li><a href="${ctx}/WorkFlowRule.do?step=showAllRules">Workflow rules</a>, <a href="${ctx}/WorkFlowTask.do?step=showAllTasks">workflow tasks</a>, <a href="${ctx}/WorkFlowAlert.do?step=newAlert">new alert</a></li>
  <li><a href="${ctx}/potentials/ShowBigDealInfo.do">Big-deal alert</a></li>
  <li><a href="${ctx}/Template.do?step=showAllTemplates">E-mail templates</a></li>
  <li><a href="${ctx}/LAR.do?action=viewRules">Lead assignment rules</a></li>
  <li><a href="${ctx}/WebToLeadSet.do">Web-to-lead</a>, <a href="${ctx}/WebToCaseSet.do">web-to-case</a>, <a href="${ctx}/WebLeadApproval.do">web leads to approve</a>; web form builder: <a href="${ctx}/Web2EntityWizard.do?module=Leads">leads</a>, <a href="${ctx}/Web2EntityWizard.do?module=Cases">cases</a></li>
  <li><a href="${ctx}/MailToCase.do?actionName=mailtocase">Mail-to-case</a></li>
  <li><a href="${ctx}/ScheduleReport.do?step=showAllSchedules">Scheduled reports</a></li>
  <li><a href="${ctx}/PortalSetUp.do?step=view">Customer portal</a>: <a href="${ctx}/PortalUsers.do">its users</a>, <a href="${ctx}/ShowMassRecordsWizard.do?actiontype=PortalSearchUsers&amp;module=Contacts">enable contacts as portal users</a></li>
</ul>
<h2>My account</h2>
<% pageContext.setAttribute("myName", PersistenceCacheUtil.getUserName(request.getUserPrincipal().getName())); %>
<%-- /ChangeUserName.do answers with an empty page: the form posts in the background and shows this page again --%>
<form method="post" action="${ctx}/ChangeUserName.do"
      onsubmit="fetch(this.action, {method: 'POST', body: new URLSearchParams(new FormData(this))}).then(function () { location.reload(); }); return false;">
  <label>Name (first and last) <input type="text" name="userName" value="<c:out value="${myName}"/>"></label>
  <input type="submit" value="Change name">
</form>
<form method="post" action="${ctx}/ShowSelectedSkin.do">
  <label>Skin <select name="skintype"><option<c:if test="${skintype == 'metallic'}"> selected</c:if>>metallic</option></select></label>
  <input type="submit" value="Change skin">
</form>
<form method="post" action="${ctx}/Lang.do">
  <label>Language <select name="language">
    <c:set var="lang" value="${sessionScope['org.apache.struts.action.LOCALE']}"/>
    <option value="en_US"<c:if test="${lang == 'en_US'}"> selected</c:if>>English</option>
    <option value="ja_JP"<c:if test="${lang == 'ja_JP'}"> selected</c:if>>Japanese</option>
    <option value="zh_CN"<c:if test="${lang == 'zh_CN'}"> selected</c:if>>Chinese</option>
  </select></label>
  <input type="submit" value="Change language">
</form>
<h2>Feedback</h2>
<form method="post" action="${ctx}/SendFeedback.do">
  <table>
    <tr><td><label for="fbName">Name</label></td><td><input type="text" name="name" id="fbName" value="<c:out value="${myName}"/>"></td></tr>
    <tr><td><label for="fbEmail">Your e-mail address</label></td><td><input type="text" name="email" id="fbEmail"></td></tr>
    <tr><td><label for="fbSubject">Subject</label></td><td><input type="text" name="subject" id="fbSubject"></td></tr>
    <tr><td><label for="fbMessage">Message</label></td><td><textarea name="message" id="fbMessage" rows="6" cols="50"></textarea></td></tr>
  </table>
  <input type="submit" value="Send feedback">
</form>
