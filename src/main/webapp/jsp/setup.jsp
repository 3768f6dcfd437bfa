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
  <li><a href="${ctx}/ViewRecycleBin.do">Recycle bin</a></li>
  <li><a href="${ctx}/Documents.do">Documents</a></li>
</ul>
<form method="get" action="${ctx}/ExportEntity.do">
  Export
  <select name="module">
    <c:forEach var="tab" items="${tabmodulemap}"><option value="${tab.key}">${tab.value}</option></c:forEach>
  </select>
  <input type="submit" value="Export">
</form>
<h2>Automation</h2>
<ul>
  <li><a href="${ctx}/WorkFlowRule.do?step=showAllRules">Workflow rules</a>, <a href="${ctx}/WorkFlowTask.do?step=showAllTasks">workflow tasks</a>, <a href="${ctx}/WorkFlowAlert.do?step=newAlert">new alert</a></li>
  <li><a href="${ctx}/Template.do?step=showAllTemplates">E-mail templates</a></li>
  <li><a href="${ctx}/LAR.do?action=viewRules">Lead assignment rules</a></li>
  <li><a href="${ctx}/WebToLeadSet.do">Web-to-lead</a>, <a href="${ctx}/WebToCaseSet.do">web-to-case</a>, <a href="${ctx}/WebLeadApproval.do">web leads to approve</a></li>
  <li><a href="${ctx}/MailToCase.do?actionName=mailtocase">Mail-to-case</a></li>
  <li><a href="${ctx}/ScheduleReport.do?step=showAllSchedules">Scheduled reports</a></li>
  <li><a href="${ctx}/PortalSetUp.do?step=view">Customer portal</a>: <a href="${ctx}/PortalUsers.do">its users</a>, <a href="${ctx}/ShowMassRecordsWizard.do?actiontype=PortalSearchUsers&amp;module=Contacts">enable contacts as portal users</a></li>
</ul>
