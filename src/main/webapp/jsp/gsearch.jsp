<%-- Search results (/GSearch): for each searched module (otherModules) its matches, the table model
     under the module's name (none when nothing matched); each row links to its record. --%>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<p>Results for <strong><c:out value="${param.searchword}"/></strong></p>
<c:forEach var="searched" items="${otherModules}">
  <h3><c:out value="${not empty modulemap[searched] ? modulemap[searched] : searched}"/></h3>
  <c:choose>
    <c:when test="${searched == 'Activities'}"><c:set var="recordLink" value="/ShowActivityInfo.do?activityId="/></c:when>
    <c:otherwise><c:set var="recordLink" value="/ShowEntityInfo.do?module=${searched}&id="/></c:otherwise>
  </c:choose>
  <jsp:include page="model.jsp">
    <jsp:param name="model" value="${searched}"/>
    <jsp:param name="link" value="${recordLink}"/>
  </jsp:include>
</c:forEach>
