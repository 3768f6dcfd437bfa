<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p>
<c:forEach var="tab" items="${tabmodulemap}">
  <c:choose>
    <c:when test="${tab.key == selectedTab}"><strong>${tab.value}</strong></c:when>
    <c:when test="${tab.key == 'Home'}"><a href="${ctx}/Home.do">${tab.value}</a></c:when>
    <c:otherwise><a href="${ctx}/ShowDetails.do?module=${tab.key}">${tab.value}</a></c:otherwise>
  </c:choose> |
</c:forEach>
<a href="${ctx}/Setup.do">Setup</a> |
<a href="${ctx}/logout">Sign out</a>
</p>
<form method="get" action="${ctx}/GSearch.do">
  <input type="hidden" name="searchCategory" value="AllEntities">
  <input type="text" name="searchword"> <input type="submit" value="Search">
</form>
