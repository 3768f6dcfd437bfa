<%-- A task or event (/ShowActivityInfo, /tasks/ShowTaskInfo, /events/ShowEventInfo): the activity's
     fields from the form bean createActivityForm, the record it belongs to, and links to edit it, to mark
     a task completed (/EditActivity.do with statChange Completed) and to delete it (/DeleteActivity.do). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="act" value="${createActivityForm.hashMap}"/>
<c:set var="actType" value="${title_param_key}"/>
<c:set var="recordId" value="${not empty act.preEntityId ? act.preEntityId : ''}"/>
<table>
  <tr><th>Subject</th><td><c:out value="${act.subject}"/></td></tr>
  <tr><th>Assigned to</th><td><c:out value="${act.assignedto}"/></td></tr>
  <c:choose>
    <c:when test="${actType == 'Task'}">
      <tr><th>Due date</th><td><c:out value="${act.duedate}"/></td></tr>
      <tr><th>Status</th><td><c:out value="${act.status}"/></td></tr>
      <tr><th>Priority</th><td><c:out value="${act.priority}"/></td></tr>
    </c:when>
    <c:otherwise>
      <tr><th>Date</th><td><c:out value="${act.date} ${act.time}"/></td></tr>
      <tr><th>Duration</th><td><c:out value="${act.durationhrs}"/> h <c:out value="${act.durationmins}"/> min</td></tr>
      <tr><th>Venue</th><td><c:out value="${act.location}"/></td></tr>
    </c:otherwise>
  </c:choose>
  <tr><th>Related to</th><td>
    <c:if test="${not empty recordId}"><a href="${ctx}/ShowEntityInfo.do?module=${act.actModule}&id=${recordId}"><c:out value="${not empty act.modname ? act.modname : act.leContModName}"/></a></c:if>
  </td></tr>
  <tr><th>Description</th><td><c:out value="${act.comments}"/></td></tr>
  <tr><th>Created</th><td><c:out value="${act.createdTime} ${act.createdBy}"/></td></tr>
  <tr><th>Modified</th><td><c:out value="${act.modifiedTime} ${act.modifiedBy}"/></td></tr>
</table>
<c:set var="back" value="${not empty recordId ? 'AllModules' : 'Home'}"/>
<p><a href="${ctx}/EditActivity.do?actType=${actType}&activityId=${act.activityId}">Edit</a>
<c:if test="${actType == 'Task' && act.status != 'Completed'}">
 | <a href="${ctx}/EditActivity.do?actType=Task&activityId=${act.activityId}&statChange=Completed&viewTransfer=${back}">Mark completed</a>
</c:if>
 | <a href="${ctx}/DeleteActivity.do?actType=${actType}&activityId=${act.activityId}&viewTransfer=${back}<c:if test="${not empty recordId}">&id=${recordId}&module=${act.actModule}&returnAnchor=activities</c:if>">Delete</a>
 | <a href="${ctx}/ChangeActivityOwner.do?activitytype=${actType}&activityId=${act.activityId}">Change owner</a></p>
