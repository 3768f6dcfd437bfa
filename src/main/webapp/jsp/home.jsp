<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Open tasks</h2>
<form method="get" action="${ctx}/Home.do">
  <select name="searchCr">
    <option value="SUBJECT">Subject</option>
  </select>
  <input type="text" name="searchString" value="${param.searchString}">
  <input type="submit" value="Search">
</form>
<jsp:include page="model.jsp"><jsp:param name="model" value="AllTasksModel"/><jsp:param name="link" value="/tasks/ShowTaskInfo.do?activityId="/></jsp:include>
<p><a href="${ctx}/CreateActivity.do?actType=Task">New task</a></p>
<h2>Today's events</h2>
<jsp:include page="model.jsp"><jsp:param name="model" value="EventModel"/><jsp:param name="link" value="/events/ShowEventInfo.do?activityId="/></jsp:include>
